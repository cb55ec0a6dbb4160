/*
 * Form for the SIP identity. onCreate builds five text fields from the configuration service,
 * using an empty string when a key is unset, and watches each one. When changed is set, onPause
 * stores all five back in one commit, not just the edited field.
 */
package com.britevio.eccalc.ichat.call;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.imageloader.ErrorLogger;

import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.utils.NgnConfigurationEntry;

/**
 * SIP identity settings: display name, private identity (IMPI), public identity (IMPU), password
 * and realm. Loaded in onCreate, written back in onPause when something changed.
 */
public class ScreenIdentity extends ScreenBase {

    private final INgnConfigurationService configurationService;

    private EditText displayNameField;
    private EditText impiField;
    private EditText impuField;
    private EditText passwordField;
    private EditText realmField;

    public ScreenIdentity() {
        super();
        // The configuration service is captured at construction, before onCreate, and both
        // lifecycle methods use it.
        this.configurationService = getEngine().getConfigurationService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsForm form = new SettingsForm(this, InternationalizationHelper.getString("IDENTITY_INFORMATION"));
        displayNameField = form.addText("Display Name",
                configurationService.getString(NgnConfigurationEntry.IDENTITY_DISPLAY_NAME, ""));
        impiField = form.addText("IMPI", configurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, ""));
        impuField = form.addText("IMPU", configurationService.getString(NgnConfigurationEntry.IDENTITY_IMPU, ""));
        // The password variation masks the typed characters.
        passwordField = form.addText("Password", configurationService.getString(NgnConfigurationEntry.IDENTITY_PASSWORD, ""),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        realmField = form.addText("Realm", configurationService.getString(NgnConfigurationEntry.NETWORK_REALM, ""));

        super.watchEditText(displayNameField);
        super.watchEditText(impiField);
        super.watchEditText(impuField);
        super.watchEditText(passwordField);
        super.watchEditText(realmField);
        // Reset after the fields are filled and watched, so only edits made after this point cause
        // a write in onPause.
        changed = false;
    }

    @Override
    protected void onPause() {
        if (changed) {
            // Values are trimmed, so "  alice " is stored as "alice".
            configurationService.putString(NgnConfigurationEntry.IDENTITY_DISPLAY_NAME, displayNameField.getText().toString().trim());
            configurationService.putString(NgnConfigurationEntry.IDENTITY_IMPI, impiField.getText().toString().trim());
            configurationService.putString(NgnConfigurationEntry.IDENTITY_IMPU, impuField.getText().toString().trim());
            // Not trimmed: spaces at either end stay part of the stored password.
            configurationService.putString(NgnConfigurationEntry.IDENTITY_PASSWORD, passwordField.getText().toString());
            configurationService.putString(NgnConfigurationEntry.NETWORK_REALM, realmField.getText().toString().trim());
            // A failed commit is only logged, and changed is still cleared below, so the same
            // edits are not retried on the next pause.
            if (!configurationService.commit()) {
                ErrorLogger.log("Failed to commit() configuration");
            }
            changed = false;
        }
        super.onPause();
    }
}
