/*
 * Read-only state of an active call screen, plus its screen listener.
 */
package com.britevio.eccalc.ichat.call;

public interface CallScreen {

    public String getDisplayName();

    public boolean isRinging();

    public boolean isConnected();

    public boolean isInCall();

    public ScreenBase.ScreenListener getScreenListener();
}
