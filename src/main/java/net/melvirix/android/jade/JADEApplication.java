/*
 * Sets up process-wide state in onCreate. It initialises the persisted download list, registers
 * the low-importance download notification channel, and builds a Store that fetches an Experience
 * by id from the API through Ion. Activities reach that Store through getExperienceStore, so it
 * exists only after onCreate has run.
 */
package net.melvirix.android.jade;

import android.app.Application;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import com.koushikdutta.ion.Ion;
import com.nytimes.android.external.store3.base.impl.BarCode;
import com.nytimes.android.external.store3.base.impl.Store;
import com.nytimes.android.external.store3.base.impl.StoreBuilder;

import io.reactivex.Single;

import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.provider.DataProvider;

public class JADEApplication extends Application {
    private Store<Experience, BarCode> mExperienceStore;

    @Override
    public void onCreate() {
        super.onCreate();
        // DataProvider keeps its preferences in a static field, so it must be initialised here
        // before any component reads downloads.
        DataProvider.init(this);
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder("channel_download", NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(getString(R.string.download_channel_name))
                        .build());
        // The barcode key is the experience id appended to the api_url string, so id a loads
        // <api_url>experiences/a; Ion's future is wrapped in a Single so the Store can run it.
        mExperienceStore = StoreBuilder.<Experience>barcode()
                .fetcher(barcode -> Single.fromFuture(Ion.with(this)
                        .load(getString(R.string.api_url) + "experiences/" + barcode.getKey())
                        .as(Experience.class)))
                .open();
    }

    public Store<Experience, BarCode> getExperienceStore() {
        return mExperienceStore;
    }
}
