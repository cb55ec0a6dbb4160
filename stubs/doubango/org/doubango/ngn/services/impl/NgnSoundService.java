// Stand-in for the doubango SIP/media engine (native, not served on Maven Central):
// ring tones: the state is kept, no sound is played.
package org.doubango.ngn.services.impl;

import org.doubango.ngn.services.INgnSoundService;

public class NgnSoundService extends NgnBaseService implements INgnSoundService {
    private boolean ringTone;
    private boolean ringBackTone;

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        ringTone = false;
        ringBackTone = false;
        return true;
    }

    @Override
    public void startRingTone() {
        ringTone = true;
    }

    @Override
    public void stopRingTone() {
        ringTone = false;
    }

    @Override
    public void startRingBackTone() {
        ringBackTone = true;
    }

    @Override
    public void stopRingBackTone() {
        ringBackTone = false;
    }

    public boolean isRingTonePlaying() {
        return ringTone;
    }

    public boolean isRingBackTonePlaying() {
        return ringBackTone;
    }
}
