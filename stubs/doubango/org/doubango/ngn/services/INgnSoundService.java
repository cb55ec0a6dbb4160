// Stand-in for the doubango SIP/media engine (native, not served on Maven Central): ring tones.
package org.doubango.ngn.services;

public interface INgnSoundService extends INgnBaseService {
    void startRingTone();

    void stopRingTone();

    void startRingBackTone();

    void stopRingBackTone();
}
