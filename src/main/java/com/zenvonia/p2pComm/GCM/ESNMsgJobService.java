/*
 * Runs the job started for each data message. It only logs, and returning false from onStartJob
 * tells the dispatcher the work is already finished.
 */
package com.zenvonia.p2pComm.GCM;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class ESNMsgJobService extends JobService {

    @Override
    public final boolean onStartJob(JobParameters job) {
        Log.d("ESNMsgJobService", "Performing long running task in scheduled job");
        return false;
    }

}
