// Stand-in for firebase-jobdispatcher's FirebaseJobDispatcher, under the minified names the app
// calls: a() = newJobBuilder(), a(Job) = mustSchedule(Job). With no scheduler behind it, a job
// runs at once: its service is started, and the service runs the job on the main thread.
package com.firebase.jobdispatcher;

import android.content.Intent;

public final class FirebaseJobDispatcher {

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder a() {
        return new Job.Builder();
    }

    public void a(Job job) {
        driver.context.startService(new Intent(driver.context, job.service));
    }
}
