// Stand-in for firebase-jobdispatcher's JobService, with only the start-job callback that the app
// overrides. Started by FirebaseJobDispatcher, it hands the job to onStartJob on the main thread and
// stops itself when onStartJob returns false (no work left).
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";

    public abstract boolean onStartJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String tag = intent == null ? null : intent.getStringExtra(EXTRA_TAG);
        if (!onStartJob(new Job(getClass(), tag)))
            stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
