/*
 * Form for NAT traversal. onCreate fills four check boxes and two text fields from the
 * configuration service and watches them. When changed is set, onPause stores all six back in one
 * commit. Booleans default to false, the server to an empty string and the port to
 * DEFAULT_STUN_PORT.
 */
package com.britevio.eccalc.ichat.call;

import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.imageloader.ErrorLogger;

import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnStringUtils;

/**
 * NAT traversal settings: the AoR hack, ICE, and STUN (discovered by DNS or a given server and
 * port). Loaded in onCreate, written back in onPause when something changed.
 */
public class ScreenNatt extends ScreenBase {

    /**
     * Used both as the port shown when none is stored and as the default value passed when the
     * typed port is parsed.
     */
    private static final int DEFAULT_STUN_PORT = 3478;

    private final INgnConfigurationService configurationService;

    private CheckBox hackAorBox;
    private CheckBox iceBox;
    private CheckBox stunBox;
    private CheckBox stunDiscoBox;
    private EditText stunServerField;
    private EditText stunPortField;

    public ScreenNatt() {
        super();
        this.configurationService = getEngine().getConfigurationService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsForm form = new SettingsForm(this, InternationalizationHelper.getString("Setting_TraversalViewController_Title"));
        hackAorBox = form.addCheck("Hack the AoR", configurationService.getBoolean(NgnConfigurationEntry.NATT_HACK_AOR, false));
        iceBox = form.addCheck("Enable ICE", configurationService.getBoolean(NgnConfigurationEntry.NATT_USE_ICE, false));
        stunBox = form.addCheck("Enable STUN", configurationService.getBoolean(NgnConfigurationEntry.NATT_USE_STUN, false));
        stunDiscoBox = form.addCheck("Discover the STUN server (DNS)", configurationService.getBoolean(NgnConfigurationEntry.NATT_STUN_DISCO, false));
        stunServerField = form.addText("STUN server", configurationService.getString(NgnConfigurationEntry.NATT_STUN_SERVER, ""));
        // The port is shown as text with a numeric keyboard and is turned back into an int in
        // onPause.
        stunPortField = form.addText("STUN port",
                Integer.toString(configurationService.getInt(NgnConfigurationEntry.NATT_STUN_PORT, DEFAULT_STUN_PORT)),
                InputType.TYPE_CLASS_NUMBER);

        super.watchCheckBox(hackAorBox);
        super.watchCheckBox(iceBox);
        super.watchCheckBox(stunBox);
        super.watchCheckBox(stunDiscoBox);
        super.watchEditText(stunServerField);
        super.watchEditText(stunPortField);
        // Cleared after setup so that only later edits trigger the write in onPause.
        changed = false;
    }

    @Override
    protected void onPause() {
        if (changed) {
            configurationService.putBoolean(NgnConfigurationEntry.NATT_HACK_AOR, hackAorBox.isChecked());
            configurationService.putBoolean(NgnConfigurationEntry.NATT_USE_ICE, iceBox.isChecked());
            configurationService.putBoolean(NgnConfigurationEntry.NATT_USE_STUN, stunBox.isChecked());
            configurationService.putBoolean(NgnConfigurationEntry.NATT_STUN_DISCO, stunDiscoBox.isChecked());
            configurationService.putString(NgnConfigurationEntry.NATT_STUN_SERVER, stunServerField.getText().toString().trim());
            // The text is trimmed before parsing, so " 5349 " is stored as 5349. DEFAULT_STUN_PORT
            // is handed to parseInt as its default.
            configurationService.putInt(NgnConfigurationEntry.NATT_STUN_PORT,
                    NgnStringUtils.parseInt(stunPortField.getText().toString().trim(), DEFAULT_STUN_PORT));
            // A failed commit is only logged and changed is still cleared, so those values stay
            // unsaved unless they are edited again.
            if (!configurationService.commit()) {
                ErrorLogger.log("Failed to commit() configuration");
            }
            changed = false;
        }
        super.onPause();
    }
}
