// Stand-in for the Firebase JobDispatcher (not served on Maven Central): what runs scheduled jobs.
package com.firebase.jobdispatcher;

public interface Driver {
    int schedule(Job job);

    int cancel(String tag);

    boolean isAvailable();
}
