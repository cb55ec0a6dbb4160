// Stand-in for the doubango SIP/media engine (native, not served on Maven Central):
// the SIP stack object sessions are created on. There is no network behind it; it keeps the
// outbound proxy and identity the last registration was made with.
package org.doubango.ngn.sip;

public class NgnSipStack {
    private boolean stopped;
    private String proxyHost;
    private int proxyPort;
    private String identity;
    private String realm;

    public boolean stop() {
        stopped = true;
        return true;
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Taken from the configuration when a registration is made. */
    public void setProxy(String host, int port, String identity, String realm) {
        this.proxyHost = host;
        this.proxyPort = port;
        this.identity = identity;
        this.realm = realm;
        stopped = false;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getIdentity() {
        return identity;
    }

    public String getRealm() {
        return realm;
    }
}
