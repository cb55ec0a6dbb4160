package com.britevio.eccalc.ichat.helper;

import com.britevio.eccalc.ichat.session.ImageLoader;

/**
 * The avatar part of session.ImageLoader under the name the live and knowledge screens use:
 * getInstance().displayAvatar(...) and buildAvatarUrl(...) are ImageLoader's; getAvatarUrl is
 * buildAvatarUrl.
 */
public class AvatarHelper extends ImageLoader {

    private AvatarHelper() {
    }

    public static String getAvatarUrl(String userId, boolean isOriginal) {
        return buildAvatarUrl(userId, isOriginal);
    }
}
