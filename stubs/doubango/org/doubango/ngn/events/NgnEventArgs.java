// Stand-in for the doubango SIP/media engine (native, not served on Maven Central):
// base of the event objects carried in broadcasts under EXTRA_EMBEDDED.
package org.doubango.ngn.events;

import android.os.Parcelable;

public abstract class NgnEventArgs implements Parcelable {
    public static final String EXTRA_EMBEDDED = "EXTRA_EMBEDDED";

    @Override
    public int describeContents() {
        return 0;
    }
}
