// Stand-in for the doubango SIP/media engine (native, not served on Maven Central): media plug-in event kinds
// (STOP_XUANRAN: rendering stopped, as the app's call screen names it).
package org.doubango.ngn.events;

public enum NgnMediaPluginEventTypes {
    STARTING,
    STARTED_OK,
    STARTED_NOK,
    STOPPING,
    STOPPED_OK,
    STOPPED_NOK,
    STOP_XUANRAN
}
