// Stand-in for firebase-jobdispatcher's JobParameters: what a JobService is told about the job it
// runs. Only the tag is kept here.
package com.firebase.jobdispatcher;

public interface JobParameters {

    String getTag();
}
