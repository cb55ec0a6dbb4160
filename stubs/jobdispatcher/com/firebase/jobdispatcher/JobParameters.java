// Stand-in for the Firebase JobDispatcher (not served on Maven Central): what a running job is told of itself.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {
    String getTag();

    String getService();

    Bundle getExtras();
}
