// Stand-in for the doubango SIP/media engine (native, not served on Maven Central):
// a media plug-in event, broadcast with the action ACTION_MEDIA_PLUGIN_EVENT.
package org.doubango.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

import org.doubango.ngn.media.NgnMediaType;

public class NgnMediaPluginEventArgs extends NgnEventArgs {
    public static final String ACTION_MEDIA_PLUGIN_EVENT = "org.doubango.ngn.events.NgnMediaPluginEventArgs.ACTION_MEDIA_PLUGIN_EVENT";

    private final long pluginId;
    private final NgnMediaType mediaType;
    private final NgnMediaPluginEventTypes eventType;

    public NgnMediaPluginEventArgs(long pluginId, NgnMediaType mediaType, NgnMediaPluginEventTypes eventType) {
        this.pluginId = pluginId;
        this.mediaType = mediaType;
        this.eventType = eventType;
    }

    protected NgnMediaPluginEventArgs(Parcel in) {
        this(in.readLong(), NgnMediaType.valueOf(in.readString()), NgnMediaPluginEventTypes.valueOf(in.readString()));
    }

    public long getPluginId() {
        return pluginId;
    }

    public NgnMediaType getMediaType() {
        return mediaType;
    }

    public NgnMediaPluginEventTypes getEventType() {
        return eventType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(pluginId);
        dest.writeString(mediaType.name());
        dest.writeString(eventType.name());
    }

    public static final Parcelable.Creator<NgnMediaPluginEventArgs> CREATOR = new Parcelable.Creator<NgnMediaPluginEventArgs>() {
        @Override
        public NgnMediaPluginEventArgs createFromParcel(Parcel in) {
            return new NgnMediaPluginEventArgs(in);
        }

        @Override
        public NgnMediaPluginEventArgs[] newArray(int size) {
            return new NgnMediaPluginEventArgs[size];
        }
    };
}
