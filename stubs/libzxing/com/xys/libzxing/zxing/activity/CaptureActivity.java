// Stand-in for the libzxing Android module (not served on Maven Central): the scan screen. With
// no camera here it reads the QR code (or other barcode) from a picture: one handed over in the
// starting Intent (its data Uri or the "image_path" extra), or one the user picks with the
// system's ACTION_GET_CONTENT. zxing core's MultiFormatReader decodes it; the text goes back to
// the caller as the "result" extra with RESULT_OK.
package com.xys.libzxing.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Shows only a status line and a "choose picture" button and decodes a still picture once it
 * arrives, whereas the libzxing scan screen opens a live camera preview with a viewfinder and
 * decodes camera frames until it finds a code; a picture with no code leaves this screen open with
 * a message, and no result is returned until a decode succeeds.
 */
public class CaptureActivity extends Activity {

    public static final String EXTRA_IMAGE_PATH = "image_path";
    private static final int PICK_IMAGE = 1;
    private TextView status;
    private boolean chinese;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chinese = String.valueOf(getIntent().getStringExtra("language")).startsWith("zh");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        status = new TextView(this);
        status.setGravity(Gravity.CENTER);
        status.setText(chinese ? "从图片中识别二维码" : "Read a QR code from a picture");
        root.addView(status);
        Button pick = new Button(this);
        pick.setText(chinese ? "选择图片" : "Choose picture");
        pick.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, PICK_IMAGE);
        });
        root.addView(pick);
        setContentView(root);

        Uri handed = getIntent().getData();
        String path = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        if (path != null) {
            handed = Uri.fromFile(new File(path));
        }
        if (handed != null && savedInstanceState == null) {
            decodeAndFinish(handed);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            decodeAndFinish(data.getData());
        }
    }

    private void decodeAndFinish(Uri uri) {
        String text = decode(uri);
        if (text == null) {
            status.setText(chinese ? "图片中没有找到二维码" : "No code found in the picture");
            return;
        }
        Intent result = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("result", text);
        result.putExtras(bundle);
        setResult(RESULT_OK, result);
        finish();
    }

    /** The text of the first barcode found in the picture, or null. */
    String decode(Uri uri) {
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            bitmap = BitmapFactory.decodeStream(in, null, opts);
        } catch (IOException | RuntimeException e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        try {
            Result r = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints);
            return r.getText();
        } catch (NotFoundException e) {
            return null;
        }
    }
}
