// Stand-in for the doubango SIP/media engine (native, not served on Maven Central):
// the SIP stack object sessions are created on. There is no network behind it.
package org.doubango.ngn.sip;

public class NgnSipStack {
    private boolean stopped;

    public boolean stop() {
        stopped = true;
        return true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
