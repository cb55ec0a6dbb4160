// Stand-in for the doubango SIP/media engine (native, not served on Maven Central):
// a registration event, broadcast with the action ACTION_REGISTRATION_EVENT.
package org.doubango.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnRegistrationEventArgs extends NgnEventArgs {
    public static final String ACTION_REGISTRATION_EVENT = "org.doubango.ngn.events.NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT";

    private final long sessionId;
    private final NgnRegistrationEventTypes eventType;
    private final short sipCode;
    private final String phrase;

    public NgnRegistrationEventArgs(long sessionId, NgnRegistrationEventTypes eventType, short sipCode, String phrase) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.sipCode = sipCode;
        this.phrase = phrase;
    }

    protected NgnRegistrationEventArgs(Parcel in) {
        this(in.readLong(), NgnRegistrationEventTypes.valueOf(in.readString()), (short) in.readInt(), in.readString());
    }

    public long getSessionId() {
        return sessionId;
    }

    public NgnRegistrationEventTypes getEventType() {
        return eventType;
    }

    public short getSipCode() {
        return sipCode;
    }

    public String getPhrase() {
        return phrase;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sessionId);
        dest.writeString(eventType.name());
        dest.writeInt(sipCode);
        dest.writeString(phrase);
    }

    public static final Parcelable.Creator<NgnRegistrationEventArgs> CREATOR = new Parcelable.Creator<NgnRegistrationEventArgs>() {
        @Override
        public NgnRegistrationEventArgs createFromParcel(Parcel in) {
            return new NgnRegistrationEventArgs(in);
        }

        @Override
        public NgnRegistrationEventArgs[] newArray(int size) {
            return new NgnRegistrationEventArgs[size];
        }
    };
}
