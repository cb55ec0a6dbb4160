// Stand-in for the doubango SIP/media engine (native, not served on Maven Central): a daemon java.util.Timer.
package org.doubango.ngn.utils;

import java.util.Timer;

public class NgnTimer extends Timer {
    public NgnTimer() {
        super(true);
    }
}
