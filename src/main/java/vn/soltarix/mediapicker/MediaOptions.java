package vn.soltarix.mediapicker;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the picker offers: photos, videos or both, and whether more than one item may be picked.
 * Made with {@link Builder}.
 */
public class MediaOptions implements Parcelable {

    private final boolean canSelectPhoto;
    private final boolean canSelectVideo;
    private final boolean canSelectMultiple;

    private MediaOptions(Builder builder) {
        canSelectPhoto = builder.canSelectPhoto;
        canSelectVideo = builder.canSelectVideo;
        canSelectMultiple = builder.canSelectMultiple;
    }

    protected MediaOptions(Parcel in) {
        canSelectPhoto = in.readInt() != 0;
        canSelectVideo = in.readInt() != 0;
        canSelectMultiple = in.readInt() != 0;
    }

    public boolean canSelectPhoto() {
        return canSelectPhoto;
    }

    public boolean canSelectVideo() {
        return canSelectVideo;
    }

    public boolean canSelectMultiple() {
        return canSelectMultiple;
    }

    /**
     * The MIME type handed to the system's content picker.
     */
    public String getMimeType() {
        if (canSelectPhoto && canSelectVideo) {
            return "*/*";
        }
        return canSelectVideo ? "video/*" : "image/*";
    }

    /**
     * The MIME types offered when both photos and videos may be picked, else null.
     */
    public String[] getMimeTypes() {
        if (canSelectPhoto && canSelectVideo) {
            return new String[]{"image/*", "video/*"};
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(canSelectPhoto ? 1 : 0);
        dest.writeInt(canSelectVideo ? 1 : 0);
        dest.writeInt(canSelectMultiple ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaOptions> CREATOR = new Creator<MediaOptions>() {
        @Override
        public MediaOptions createFromParcel(Parcel in) {
            return new MediaOptions(in);
        }

        @Override
        public MediaOptions[] newArray(int size) {
            return new MediaOptions[size];
        }
    };

    public static class Builder {
        // By default photos may be picked, one at a time.
        private boolean canSelectPhoto = true;
        private boolean canSelectVideo = false;
        private boolean canSelectMultiple = false;

        /**
         * Offers videos only.
         */
        public Builder selectVideo() {
            canSelectVideo = true;
            canSelectPhoto = false;
            return this;
        }

        /**
         * Offers photos only.
         */
        public Builder selectPhoto() {
            canSelectPhoto = true;
            canSelectVideo = false;
            return this;
        }

        /**
         * Offers photos and videos.
         */
        public Builder selectBoth() {
            canSelectPhoto = true;
            canSelectVideo = true;
            return this;
        }

        public Builder setMultipleSelect(boolean multiple) {
            canSelectMultiple = multiple;
            return this;
        }

        public MediaOptions build() {
            return new MediaOptions(this);
        }
    }
}
