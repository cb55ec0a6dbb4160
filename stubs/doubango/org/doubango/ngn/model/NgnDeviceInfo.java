// Stand-in for the doubango SIP/media engine (native, not served on Maven Central): what the far end told of its device.
package org.doubango.ngn.model;

public class NgnDeviceInfo {
    public enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }

    private Orientation orientation = Orientation.PORTRAIT;
    private String lang;

    public Orientation getOrientation() {
        return orientation;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
