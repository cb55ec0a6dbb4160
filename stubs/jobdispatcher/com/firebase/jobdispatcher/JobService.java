// Stand-in for the Firebase JobDispatcher (not served on Maven Central): the service a job runs in.
// Started by the driver, it calls onStartJob; when that returns false (or jobFinished is called)
// the service stops.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class JobService extends Service {
    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    static final String EXTRA_EXTRAS = "com.firebase.jobdispatcher.EXTRAS";

    public abstract boolean onStartJob(JobParameters job);

    /**
     * This stub never calls it, since nothing here stops a running job.
     */
    public abstract boolean onStopJob(JobParameters job);

    /**
     * needsReschedule is ignored and the service just stops, while the real class reports the
     * result to the dispatcher, which can run the job again.
     */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !ACTION_EXECUTE.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final String tag = intent.getStringExtra(EXTRA_TAG);
        final String service = getClass().getName();
        final Bundle extras = intent.getBundleExtra(EXTRA_EXTRAS);
        JobParameters params = new JobParameters() {
            @Override
            public String getTag() {
                return tag;
            }

            @Override
            public String getService() {
                return service;
            }

            @Override
            public Bundle getExtras() {
                return extras;
            }
        };
        if (!onStartJob(params)) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
