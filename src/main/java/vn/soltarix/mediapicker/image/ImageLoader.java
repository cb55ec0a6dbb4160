package vn.soltarix.mediapicker.image;

import android.net.Uri;
import android.widget.ImageView;

/**
 * Shows the picture at a Uri in an ImageView (thumbnails of picked media).
 */
public interface ImageLoader {

    void load(Uri imageUri, ImageView imageView);
}
