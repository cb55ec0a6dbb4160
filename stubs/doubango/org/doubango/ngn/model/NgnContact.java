// Stand-in for the doubango SIP/media engine (native, not served on Maven Central): a contact of the engine's address book.
package org.doubango.ngn.model;

import android.graphics.Bitmap;

public class NgnContact {
    private final String displayName;
    private final Bitmap photo;

    public NgnContact(String displayName, Bitmap photo) {
        this.displayName = displayName;
        this.photo = photo;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Bitmap getPhoto() {
        return photo;
    }
}
