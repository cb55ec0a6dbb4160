// Stand-in for the doubango SIP/media engine (native, not served on Maven Central): kinds of call media.
package org.doubango.ngn.media;

public enum NgnMediaType {
    None,
    Audio,
    Video,
    AudioVideo,
    Chat,
    FileTransfer
}
