// Stand-in for firebase-jobdispatcher's FirebaseJobDispatcher. With no scheduler behind it, a job
// runs at once: its service is started with the job's tag, and the service runs the job on the main
// thread.
package com.firebase.jobdispatcher;

import android.content.Intent;

public final class FirebaseJobDispatcher {

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * Unlike the library, nothing here can fail with a scheduling error.
     */
    public void mustSchedule(Job job) {
        driver.context.startService(new Intent(driver.context, job.service)
                .putExtra(JobService.EXTRA_TAG, job.getTag()));
    }
}
