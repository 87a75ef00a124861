// Stand-in for firebase-jobdispatcher's JobService. The app's subclass overrides the start-job
// callback under the minified name a() with no parameters, so that is the abstract method here.
// Started by FirebaseJobDispatcher, it runs the job on the main thread and stops itself when a()
// returns false (no work left).
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean a();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!a())
            stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
