package com.britevio.eccalc.ichat.call;

/**
 * Carries no data, so only its class identifies the event.
 */
public class CallMarker {
}
