/*
 * Downloads every resource of each pinned experience, one experience per handled intent, and
 * tracks the work in the download map held by DataProvider. pinExperience and unpinExperience edit
 * that map and send ACTION_DOWNLOAD; each such intent takes the first remaining entry, loads the
 * experience through the shared Store, fetches its resources with retries, then records DOWNLOADED
 * or FAILED and queues another intent while entries remain. Progress goes out both as a local
 * broadcast and as one shared ongoing notification, while the final result is a separate
 * notification tagged with the experience id. Unpinning during a download stops it at the next
 * abort check, since the entry is gone from the map. A partial wake lock is held while work runs
 * and released once nothing remains, or when the service is destroyed.
 */
package net.melvirix.android.jade.service.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.koushikdutta.ion.Ion;
import com.nytimes.android.external.store3.base.impl.BarCode;
import com.nytimes.android.external.store3.base.impl.Store;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.melvirix.android.jade.JADEApplication;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.service.IntentService;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.activities.ExperienceDetailsActivity;

public class DownloadService extends IntentService {
    private static final String TAG = DownloadService.class.getSimpleName();

    /**
     * DATA_UPDATED and DOWNLOAD_PROGRESS are only sent through LocalBroadcastManager; DOWNLOAD is
     * the one action onHandleIntent acts on.
     */
    private static final String ACTION_DATA_UPDATED = "action.DATA_UPDATED";
    private static final String ACTION_DOWNLOAD = "action.DOWNLOAD";
    private static final String ACTION_DOWNLOAD_PROGRESS = "action.DOWNLOAD_PROGRESS";

    /**
     * Key under which broadcastDownloadProgress stores the DownloadProgress, so receivers
     * registered with getDownloadProgressIntentFilter read it back with this key.
     */
    public static final String EXTRA_DOWNLOAD_PROGRESS = "download_progress";

    /**
     * The progress notification uses this id with no tag, so each update replaces the last one,
     * and one notification is shared by all experiences.
     */
    private static final int NOTIFICATION_ID_DOWNLOAD_PROGRESS = 10;
    /**
     * Result notifications share this id but are tagged with the experience id, so each experience
     * keeps its own completed or failed notification.
     */
    private static final int NOTIFICATION_ID_DOWNLOAD = 20;

    /**
     * Number of attempts per resource, not extra retries: the loop runs i = 0, 1, 2.
     */
    private static final int MAX_DOWNLOAD_FAILS = 3;

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes; it is the timeout of each acquire, and every
     * handled download intent acquires again, which renews it.
     */
    private static final long DOWNLOAD_MAX_DURATION = 30*60*1000;

    /**
     * Id and display name of the experience being downloaded, which the progress and result
     * notifications read; reset clears the id but keeps the name.
     */
    private static class NotificationInfo {
        public String id;
        public String name;
        public boolean hasError;

        public NotificationInfo() {
            reset();
        }

        private void reset() {
            id = null;
            hasError = true;
        }
    }

    private NotificationManagerCompat mNotificationManager;
    private NotificationCompat.Builder mDownloadProgressNotificationBuilder;
    private NotificationInfo mNotificationInfo;
    private Experience mCurrentExperience;
    private DownloadProgress mCurrentProgress;
    private PowerManager.WakeLock mWakeLock;

    private Store<Experience, BarCode> mExperienceStore;

    public DownloadService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Every queued intent acquires it again, so it is not reference counted: the one release
        // when nothing is left, or at destroy, frees it.
        mWakeLock.setReferenceCounted(false);
        mNotificationInfo = new NotificationInfo();
        mNotificationManager = NotificationManagerCompat.from(this);
        // Clears a progress notification left over from a run that ended without reaching its own
        // cancel call.
        mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD_PROGRESS);
        mExperienceStore = ((JADEApplication)getApplicationContext()).getExperienceStore();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removes the ongoing progress notification when the app's task is removed, so it does not
        // outlive the task.
        mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD_PROGRESS);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD_PROGRESS);
        mNotificationInfo.reset();
        try {
            if (mWakeLock.isHeld())
                mWakeLock.release();
        } catch (Exception e) {
            Log.e(TAG, "Error releasing WakeLock", e);
        }
        super.onDestroy();
    }

    public static IntentFilter getDataUpdatedIntentFilter() {
        return new IntentFilter(ACTION_DATA_UPDATED);
    }

    public static IntentFilter getDownloadProgressIntentFilter() {
        return new IntentFilter(ACTION_DOWNLOAD_PROGRESS);
    }

    public static void broadcastDataUpdated(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DATA_UPDATED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void broadcastDownloadProgress(Context context, DownloadProgress progress) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD_PROGRESS);
        intent.putExtra(EXTRA_DOWNLOAD_PROGRESS, progress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * startService can throw, for example when the app may not start services from the background;
     * the error is only logged, so no download starts in that case.
     */
    public static void startDownload(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD);
        try {
            context.startService(intent);
        } catch (Throwable t) {
            Log.e(TAG, "Error occurred starting experience download", t);
        }
    }

    public static void pinExperience(Context context, String id) {
        Log.d(TAG, "pin experience: " + id);
        DownloadProgress progress = DataProvider.getDownloads().get(id);
        LinkedHashMap<String, DownloadProgress> downloads = DataProvider.getDownloads();

        // An existing entry is reused, so its downloadedFiles count survives; that count later
        // decides whether caches are cleared (forceDownload). Re-pinning a FAILED or DOWNLOADED
        // entry sets it back to PENDING.
        if (progress == null)
            progress = new DownloadProgress(id);
        progress.state = DownloadProgress.State.PENDING;
        downloads.put(id, progress);

        DataProvider.setDownloads(downloads);

        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD);
        try {
            context.startService(intent);
        } catch (Throwable t) {
            Log.w(TAG, "Error starting service", t);
        }
        broadcastDataUpdated(context);
    }

    public static void unpinExperience(Context context, String id) {
        Log.d(TAG, "unpin experience: " + id);
        LinkedHashMap<String, DownloadProgress> downloads = DataProvider.getDownloads();

        // Unknown ids are ignored. Removing the entry is what makes a running download of this id
        // abort at its next checkForAbortion, and the started intent then moves on to whatever
        // remains.
        if (downloads.containsKey(id)) {
            downloads.remove(id);
            DataProvider.setDownloads(downloads);
            NotificationManagerCompat.from(context).cancel(id, NOTIFICATION_ID_DOWNLOAD);

            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction(ACTION_DOWNLOAD);
            try {
                context.startService(intent);
            } catch (Throwable t) {
                Log.w(TAG, "Error starting service", t);
            }
            broadcastDataUpdated(context);
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent carries no action and is skipped.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_DOWNLOAD.equals(action)) {
            downloadPendingExperience();
        }
    }

    /**
     * Handles one experience per call and returns true on every path; the caller ignores the
     * result. Continuing the queue is done by sending another ACTION_DOWNLOAD intent rather than
     * by looping here.
     */
    private boolean downloadPendingExperience() {
        mWakeLock.acquire(DOWNLOAD_MAX_DURATION);
        mNotificationInfo.reset();

        ArrayList<DownloadProgress> experiences = DataProvider.getRemainingDownloads();
        if (experiences.size() == 0) {
            // nothing to do
            return true;
        }

        // Only the first remaining entry is taken; later ones are reached through the intents
        // queued at the end.
        mCurrentProgress = experiences.get(0);

        mCurrentExperience = null;
        try {
            // Blocks this thread for up to 30 seconds; a timeout or load error leaves
            // mCurrentExperience null.
            mCurrentExperience = getExperience(mCurrentProgress._id).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e(TAG, "Error occurred retrieving experience data", e);
        }

        // An experience that cannot be loaded is unpinned, which drops it from the map and also
        // starts the service again for the next entry.
        if (mCurrentExperience == null) {
            unpinExperience(this, mCurrentProgress._id);
            return true;
        }

        Log.d(TAG, "start download experience: " + mCurrentExperience._id);
        // Step 1 mark as current
        mNotificationInfo.id = mCurrentExperience._id;
        mNotificationInfo.name = mCurrentExperience.name;
        // Removes this experience's earlier completed or failed notification before the new
        // attempt.
        mNotificationManager.cancel(mNotificationInfo.id, NOTIFICATION_ID_DOWNLOAD);

        // Example: a fresh pin has downloadedFiles 0, so Ion's caches are cleared and every file
        // is fetched again even if it is already on disk; a re-pin after a partial failure with
        // downloadedFiles 4 reuses files already present.
        boolean forceDownload = mCurrentProgress.downloadedFiles == 0;

        if (forceDownload) {
            Ion.getDefault(this).getCache().clear();
            Ion.getDefault(this).getBitmapCache().clear();
        }

        // Counters are rebuilt from scratch on each attempt, so downloadedFiles ends as the number
        // of files present after this run.
        mCurrentProgress.downloadedFiles = 0;
        mCurrentProgress.totalFiles = 0;
        mCurrentProgress.state = DownloadProgress.State.PENDING;

        // Step 2: download resources
        ArrayList<Resource> resourcesToDownload = new ArrayList<>();
        if (mCurrentExperience.resources != null)
            resourcesToDownload.addAll(mCurrentExperience.resources.values());

        // With no resources totalFiles is 0, and the progress math yields 0f/0 = NaN, which
        // Math.round turns into 0, so the notification shows 0%.
        mCurrentProgress.totalFiles = resourcesToDownload.size();

        ArrayList<Resource> failedResources = new ArrayList<>();

        notifyDownloadProgress(mCurrentProgress);

        // Catches an unpin that happened while the experience was loading.
        if(checkForAbortion())
            return abortDownload();

        if (mCurrentExperience.resources != null) {
            for (Resource resource : mCurrentExperience.resources.values()) {
                String url = ResourceLoader.getBestAvailableResource(this, resource);
                File cachedResource = null;
                // Each attempt first checks for an unpin; the timeouts are 300,000, 600,000 and
                // 900,000 ms, so one resource can take up to 30 minutes.
                for (int i = 0; i < MAX_DOWNLOAD_FAILS; i++) {
                    if (checkForAbortion())
                        return abortDownload();

                    // each retry gets a longer timeout
                    cachedResource = downloadResource(url, forceDownload, 5*60*1000*(i+1));
                    if (cachedResource != null) break;
                }

                // A resource that fails all three attempts is recorded and the loop goes on with
                // the rest.
                if (cachedResource != null) {
                    // TODO do we have to mark as downloaded later on?
                    mCurrentProgress.downloadedFiles += 1;
                    notifyDownloadProgress(mCurrentProgress);
                } else {
                    failedResources.add(resource);
                }
            }
        }

        mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD_PROGRESS);
        // Any single failed resource marks the whole experience FAILED; the state is saved through
        // updateDownload before the broadcast and the notifications go out.
        if (failedResources.size() > 0) {
            mCurrentProgress.state = DownloadProgress.State.FAILED;
            DataProvider.updateDownload(mCurrentProgress);
            notifyDownloadProgress(mCurrentProgress);
            notifyDownloadFailed(failedResources.size());
        } else {
            mCurrentProgress.state = DownloadProgress.State.DOWNLOADED;
            DataProvider.updateDownload(mCurrentProgress);
            notifyDownloadProgress(mCurrentProgress);
            notifyDownloadCompleted();
        }
        Log.d(TAG, "experience downloaded: " + mCurrentProgress._id);

        // More entries remain: another ACTION_DOWNLOAD intent is queued and the wake lock stays
        // held, to be acquired again with a fresh timeout.
        if (DataProvider.getRemainingDownloads().size() > 0) {
            // TODO: can this be inline?
            Log.d(TAG, "restart service for pending downloads");
            DownloadService.startDownload(this);
        } else {
            notifyAllWorkFinished();
            try {
                if (mWakeLock.isHeld())
                    mWakeLock.release();
            } catch (Exception e) {
                Log.e(TAG, "Error releasing WakeLock", e);
            }

        }
        return true;
    }

    /**
     * Builds the Store key ("Experience", id), runs the fetch on the io scheduler and exposes the
     * result as a Future that the caller waits on.
     */
    private Future<Experience> getExperience(String id) {
        BarCode barcode = new BarCode("Experience", id);
        return mExperienceStore
                .fetch(barcode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .toFuture();
    }

    /**
     * Returns the final cache file, or null on failure. Without forceDownload a file already on
     * disk is returned without any network access; with it, the file is deleted and fetched again.
     * The data is written to a separate cache file and then renamed, so the final path never holds
     * a partly written download. A timeout from get ends in the catch and returns null, which
     * makes the caller retry.
     */
    private File downloadResource(String url, boolean forceDownload, long timeout) {
        File cachedPath = ResourceLoader.getResourceFile(this, url);

        if (cachedPath != null && cachedPath.exists()) {
            if (!forceDownload) {
                return cachedPath;
            } else {
                try {
                    cachedPath.delete();
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred deleting file", e);
                }
            }
        }

        try {
            File cachedTmpPath = ResourceLoader.getResourceCacheFile(this, url);
            Future<File> download = Ion.with(this).load(url).write(cachedTmpPath);
            File downloadedFile = download.get(timeout, TimeUnit.MILLISECONDS);
            downloadedFile.renameTo(cachedPath);
        } catch (Exception e) {
            cachedPath = null;
            Log.e(TAG, "Error occurred downloading resource", e);
        }

        return cachedPath;
    }

    /**
     * True when the current entry has been removed from the download map, or when there is no
     * current entry at all.
     */
    private boolean checkForAbortion() {
        LinkedHashMap<String, DownloadProgress> downloads = DataProvider.getDownloads();
        if (mCurrentProgress != null)
            return !downloads.containsKey(mCurrentProgress._id);
        return true;
    }

    /**
     * CANCELLED is only broadcast, not saved, because the entry was already removed from the map.
     * Afterwards the service continues with the queue or finishes, the same way a completed
     * download does.
     */
    private boolean abortDownload() {
        mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD_PROGRESS);
        if (mCurrentExperience != null)
            Log.d(TAG, "experience download aborted: " + mCurrentExperience._id);

        mCurrentProgress.state = DownloadProgress.State.CANCELLED;
        notifyDownloadProgress(mCurrentProgress);

        if (DataProvider.getRemainingDownloads().size() > 0) {
            Log.d(TAG, "restart service for pending downloads");
            DownloadService.startDownload(this);
        } else {
            notifyAllWorkFinished();
            try {
                if (mWakeLock.isHeld())
                    mWakeLock.release();
            } catch (Exception e) {
                Log.e(TAG, "Error releasing WakeLock", e);
            }
        }

        return true;
    }

    // notifications //
    private NotificationCompat.Builder createNotificationBuilder() {
        // The channel id must match a channel registered with the system, since from Android 8.0 a
        // notification for an unknown channel is not shown.
        return new NotificationCompat.Builder(this, "channel_download")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setColor(Theme.getInstance().colorPrimary)
                .setLocalOnly(true);
    }

    /**
     * Kept on screen and not dismissed by a tap; setOnlyAlertOnce keeps the frequent progress
     * updates from sounding each time.
     */
    private NotificationCompat.Builder createDownloadingProgressNotificationBuilder() {
        return createNotificationBuilder()
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS);
    }

    /**
     * Example: 3 of 8 files gives 0.375, Math.round(37.5) = 38, so the notification shows "38%"
     * with the bar at 38 of 100. The builder is created once and reused, so each call overwrites
     * only the fields set here.
     */
    protected void notifyDownloadProgress(DownloadProgress progress) {

        float progressValue = (((float)progress.downloadedFiles)/progress.totalFiles);
        Log.d(TAG, "progress: " + progressValue);

        broadcastDownloadProgress(this, progress);

        if (mDownloadProgressNotificationBuilder == null)
            mDownloadProgressNotificationBuilder = createDownloadingProgressNotificationBuilder();

        int progressPercentage = Math.min(100, Math.max(0, Math.round(progressValue*100)));

        mDownloadProgressNotificationBuilder.setContentTitle(mNotificationInfo.name);
        mDownloadProgressNotificationBuilder.setContentText(progressPercentage + "%");
        mDownloadProgressNotificationBuilder.setProgress(100, progressPercentage, false);
        // Summary string formatted with the downloaded and total file counts.
        String strProgress = getString(R.string.download_progress_notification_summary, progress.downloadedFiles, progress.totalFiles);
        mDownloadProgressNotificationBuilder.setSubText(strProgress);

        Notification notification = mDownloadProgressNotificationBuilder.build();
        // Tapping the notification opens the details of the experience being downloaded.
        notification.contentIntent = getExperienceIntent(progress._id);
        mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD_PROGRESS, notification);
    }

    private void notifyDownloadCompleted() {
        Log.d(TAG, "notifyDownloadCompleted");

        // Reads mNotificationInfo, so it must run after downloadPendingExperience has filled it
        // for the current experience.
        NotificationCompat.Builder builder = createNotificationBuilder()
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(mNotificationInfo.name)
                .setContentText(getString(R.string.download_complete_notification_message))
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(getExperienceIntent(mNotificationInfo.id));

        mNotificationManager.notify(mNotificationInfo.id, NOTIFICATION_ID_DOWNLOAD, builder.build());
    }

    private void notifyDownloadFailed(int count) {
        Log.d(TAG, "notifyDownloadFailed");

        // count is the number of resources that failed all attempts, passed into the message
        // string.
        NotificationCompat.Builder builder = createNotificationBuilder()
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(mNotificationInfo.name)
                .setContentText(getString(R.string.download_failed_notification_message, count))
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(getExperienceIntent(mNotificationInfo.id));

        mNotificationManager.notify(mNotificationInfo.id, NOTIFICATION_ID_DOWNLOAD, builder.build());
    }

    private void notifyAllWorkFinished() {
        Log.d(TAG, "notifyAllWorkFinished");
    }

    private PendingIntent getExperienceIntent(String expId) {
        Intent intent = ExperienceDetailsActivity.getLaunchIntent(this, expId);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context;
        // CLEAR_TOP and SINGLE_TOP reuse an existing details screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From Android 12 (S) a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
        // added there.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
    }
}
