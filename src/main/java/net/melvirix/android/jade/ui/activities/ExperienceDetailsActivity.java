/*
 * Displays the name of one experience. The id comes from the launch intent's data URI, and the
 * application's Store fetches the experience on an io thread. The name is set on a plain TextView
 * on the main thread, and errors are only logged.
 */
package net.melvirix.android.jade.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.nytimes.android.external.store3.base.impl.BarCode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import net.melvirix.android.jade.JADEApplication;

/** Shows one experience. */
public class ExperienceDetailsActivity extends Activity {
    private static final String TAG = ExperienceDetailsActivity.class.getSimpleName();

    /** The id travels as the intent's data, so intents for different experiences stay distinct. */
    public static Intent getLaunchIntent(Context context, String id) {
        return new Intent(context, ExperienceDetailsActivity.class)
                .setData(Uri.fromParts("experience", id, null));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView nameView = new TextView(this);
        setContentView(nameView);
        // For the URI experience:a the scheme-specific part is a; an intent without data, unlike
        // one from getLaunchIntent, gives null here.
        String id = getIntent().getData().getSchemeSpecificPart();
        ((JADEApplication) getApplication()).getExperienceStore()
                .get(new BarCode("Experience", id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(experience -> nameView.setText(experience.name),
                        e -> Log.e(TAG, "Error occurred retrieving experience data", e));
    }
}
