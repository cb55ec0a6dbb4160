package com.britevio.eccalc.gcm;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * An example of how to use the Firebase Job Dispatcher.
 */

public class MyJobService extends JobService {

  @Override
  public boolean onStartJob(JobParameters jobParameters) {
    Log.d("MyJobService", "Performing long running task in scheduled job");
    // Return false to signal that all work is done.
    return false;
  }

  @Override
  public boolean onStopJob(JobParameters jobParameters) {
    // The job is not restarted.
    return false;
  }
}
