/*
 * Shows one check box per codec, ticked from the stored bit mask, and writes the mask back when
 * the screen pauses after an edit. onCreate reads MEDIA_CODECS, defaulting to ALL_CODECS, and
 * onPause rebuilds the mask from the boxes in the same index order. Box i, CODECS[i] and bit i
 * must therefore stay aligned.
 */
package com.britevio.eccalc.ichat.call;

import android.os.Bundle;
import android.widget.CheckBox;

import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.imageloader.ErrorLogger;

import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.utils.NgnConfigurationEntry;

/**
 * Which audio and video codecs calls may use. The choice is kept as one bit per codec (bit i for
 * CODECS[i]) under MEDIA_CODECS; all codecs are on until the user changes it.
 */
public class ScreenCodecs extends ScreenBase {

    /**
     * Order matters: a codec's index is its bit in the stored mask, so reordering or inserting
     * entries changes what already stored values mean.
     */
    static final String[] CODECS = {
            "PCMA (8 kHz)", "PCMU (8 kHz)", "G.722 (16 kHz)", "GSM (8 kHz)", "iLBC (8 kHz)", "Speex (16 kHz)", "Opus (48 kHz)",
            "H.264", "H.263", "VP8"
    };
    /**
     * Ten names give (1 << 10) - 1 = 1023, with every codec's bit set.
     */
    static final int ALL_CODECS = (1 << CODECS.length) - 1;

    private final INgnConfigurationService configurationService;
    private final CheckBox[] boxes = new CheckBox[CODECS.length];

    public ScreenCodecs() {
        super();
        this.configurationService = getEngine().getConfigurationService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsForm form = new SettingsForm(this, InternationalizationHelper.getString("Setting_CodecsViewController_Title"));
        int codecs = configurationService.getInt(NgnConfigurationEntry.MEDIA_CODECS, ALL_CODECS);
        for (int i = 0; i < CODECS.length; i++) {
            // Bit test example: a stored value of 129 (bits 0 and 7) ticks PCMA and H.264 only.
            boxes[i] = form.addCheck(CODECS[i], (codecs & (1 << i)) != 0);
            super.watchCheckBox(boxes[i]);
        }
        // Cleared after the boxes are filled and watched, so onPause writes back only if changed
        // is set after this point.
        changed = false;
    }

    @Override
    protected void onPause() {
        if (changed) {
            // Starts from zero, so an unticked box clears its bit; with every box unticked the
            // stored mask is 0.
            int codecs = 0;
            for (int i = 0; i < boxes.length; i++) {
                if (boxes[i].isChecked()) {
                    codecs |= 1 << i;
                }
            }
            configurationService.putInt(NgnConfigurationEntry.MEDIA_CODECS, codecs);
            if (!configurationService.commit()) {
                ErrorLogger.log("Failed to commit() configuration");
            }
            changed = false;
        }
        super.onPause();
    }
}
