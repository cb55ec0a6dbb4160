// Stand-in for the wysaid camera-filter engine (android-gpuimage-plus, native, not served on Maven Central): the folder images and videos go to.
package org.wysaid.myUtils;

public class ImageUtil {
    public static String getPath() {
        return FileUtil.getPath();
    }
}
