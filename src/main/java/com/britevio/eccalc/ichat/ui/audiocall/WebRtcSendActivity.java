/*
 * Adds nothing to BaseWebRtcActivity; it is just a separately launchable class.
 */
package com.britevio.eccalc.ichat.ui.audiocall;

public class WebRtcSendActivity extends BaseWebRtcActivity {
}
