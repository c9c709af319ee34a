/*
 * Runs onHandleIntent for each start request on one HandlerThread created in onCreate, in arrival
 * order, then calls stopSelf with that request's start id. Because stopSelf(startId) stops the
 * service only when that id is the latest, a start that arrives mid-work keeps the service alive
 * until its own turn ends.
 */
package net.melvirix.android.jade.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

/**
 * Handles each started intent one at a time on a worker thread, then stops the service for that
 * start id.
 */
public abstract class IntentService extends Service {
    private final String mName;
    private Handler mWorkerHandler;

    public IntentService(String name) {
        mName = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("IntentService[" + mName + "]");
        thread.start();
        mWorkerHandler = new Handler(thread.getLooper());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        mWorkerHandler.post(() -> {
            onHandleIntent(intent);
            stopSelf(startId);
        });
        // If the process is killed, intents are not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Ends the worker thread; queued intents not yet handled are dropped.
        mWorkerHandler.getLooper().quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract void onHandleIntent(Intent intent);
}
