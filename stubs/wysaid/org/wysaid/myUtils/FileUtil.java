// Stand-in for the wysaid camera-filter engine (android-gpuimage-plus, native, not served on Maven Central):
// the folder the engine's files go to, and writing a text file.
package org.wysaid.myUtils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class FileUtil {
    private static final String TAG = "libCGE_java";
    private static final String STORAGE_FOLDER = "libCGE";

    /** <external storage>/libCGE, made if missing. */
    public static String getPath() {
        File dir = new File(Environment.getExternalStorageDirectory(), STORAGE_FOLDER);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "cannot make " + dir);
        }
        return dir.getAbsolutePath();
    }

    /** Writes text to the file (replacing it); false when that fails. */
    public static boolean saveTextContent(String text, String filename) {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(filename), StandardCharsets.UTF_8)) {
            out.write(text);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + filename, e);
            return false;
        }
    }
}
