/*
 * EventBus message holding the full path of a confirmed image.
 */
package com.britevio.eccalc.ichat.video;

public class ImagePathEvent {

    public final String imagePath;
    public ImagePathEvent(String imagePath) {
        this.imagePath = imagePath;
    }
}
