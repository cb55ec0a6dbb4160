/*
 * Shows and edits the SIP network settings: proxy host and port, transport, proxy discovery mode,
 * signalling compression, Wi-Fi and 3G use, and IP version. onCreate fills every widget from the
 * engine's configuration service, using a default for any key that has no stored value, and then
 * hands each widget to ScreenBase's watch methods. onPause writes all the values back in one batch
 * and commits them, but only while the inherited changed flag is set, and then clears that flag.
 */
package com.britevio.eccalc.ichat.call;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.util.ThemeUtil;

import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnStringUtils;

public class ScreenNetwork extends ScreenBase {
	private final static String TAG = ScreenNetwork.class.getCanonicalName();

	/**
	 * onCreate finds the stored transport's position in this array, and onPause writes back the
	 * entry at the spinner's position. The spinner's adapter is built from this same array, so the
	 * two must stay the same list in the same order.
	 */
	private final static String[] TRANSPORTS = new String[]{"TCP", "udp".toUpperCase(), "TLS"};
	/**
	 * Holds the discovery modes, indexed by spinner position in the same way as TRANSPORTS.
	 */
	private final static String[] PCSCF_DISCOVERY_MODES = new String[]{"None", "DNS NAPTR+SRV"};

	private EditText pcscfHostField;
	private EditText pcscfPortField;

	private Spinner transportSpinner;
	private Spinner discoverySpinner;

	private CheckBox sigcompCheckBox;
	private CheckBox wifiCheckBox;
	private CheckBox use3gCheckBox;

	private RadioButton ipv4RadioButton;
	private RadioButton ipv6RadioButton;

	/**
	 * Taken from the engine in the constructor, before onCreate runs, so it is ready for both the
	 * loading in onCreate and the saving in onPause.
	 */
	private final INgnConfigurationService configurationService;

	public ScreenNetwork() {
		super();
		this.configurationService = getEngine().getConfigurationService();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.screen_network);
		ThemeUtil.tintImageView((ImageView) findViewById(R.id.iv_title_left));
		findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tv_title_center = (TextView) findViewById(R.id.tv_title_center);
		tv_title_center.setTextColor(ThemeUtil.getTitleTextColor());
		tv_title_center.setText(InternationalizationHelper.getString("Setting_NetworkViewController_Title"));

		pcscfHostField = (EditText) findViewById(R.id.screen_network_editText_pcscf_host);
		pcscfPortField = (EditText) findViewById(R.id.screen_network_editText_pcscf_port);

		transportSpinner = (Spinner) findViewById(R.id.screen_network_spinner_transport);
		discoverySpinner = (Spinner) findViewById(R.id.screen_network_spinner_pcscf_discovery);

		sigcompCheckBox = (CheckBox) findViewById(R.id.screen_network_checkBox_sigcomp);
		wifiCheckBox = (CheckBox) findViewById(R.id.screen_network_checkBox_wifi);
		use3gCheckBox = (CheckBox) findViewById(R.id.screen_network_checkBox_3g);

		ipv4RadioButton = (RadioButton) findViewById(R.id.screen_network_radioButton_ipv4);
		ipv6RadioButton = (RadioButton) findViewById(R.id.screen_network_radioButton_ipv6);

		// setup the spinner Transports
		ArrayAdapter<String> adapter_transports = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, TRANSPORTS);
		adapter_transports.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		transportSpinner.setAdapter(adapter_transports);

		// setup the spinner PCSCF Discovery
		ArrayAdapter<String> adapter_PcscfDiscovery = new ArrayAdapter<>(
				this, android.R.layout.simple_spinner_item,
				PCSCF_DISCOVERY_MODES);
		adapter_PcscfDiscovery.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		discoverySpinner.setAdapter(adapter_PcscfDiscovery);

		// load stored values, falling back to defaults
		pcscfHostField.setText(configurationService.getString(
				NgnConfigurationEntry.NETWORK_PCSCF_HOST, SipRegistrar.serverHost));
		// The port is stored as an int and shown as text, with 5060 used when nothing has been
		// stored.
		pcscfPortField.setText(Integer.toString(configurationService.getInt(
				NgnConfigurationEntry.NETWORK_PCSCF_PORT, 5060)));

		transportSpinner.setSelection(super.indexOfIgnoreCase(
				configurationService.getString(
						NgnConfigurationEntry.NETWORK_TRANSPORT,
						TRANSPORTS[0]), TRANSPORTS));

		discoverySpinner.setSelection(super.indexOfIgnoreCase(
				configurationService.getString(
						NgnConfigurationEntry.NETWORK_PCSCF_DISCOVERY,
						PCSCF_DISCOVERY_MODES[0]), PCSCF_DISCOVERY_MODES));

		sigcompCheckBox.setChecked(configurationService.getBoolean(
				NgnConfigurationEntry.NETWORK_USE_SIGCOMP,
				false));
		wifiCheckBox.setChecked(configurationService.getBoolean(
				NgnConfigurationEntry.NETWORK_USE_WIFI,
				true));
		use3gCheckBox.setChecked(configurationService.getBoolean(
				NgnConfigurationEntry.NETWORK_USE_3G,
				false));

		// Only a stored value equal to "ipv4", ignoring case, checks IPv4. Any other string, such
		// as "v4", leaves it unchecked, and the next line then checks IPv6.
		ipv4RadioButton.setChecked(configurationService.getString(
				NgnConfigurationEntry.NETWORK_IP_VERSION,
				"ipv4")
				.equalsIgnoreCase(
						"ipv4"));
		ipv6RadioButton.setChecked(!ipv4RadioButton.isChecked());
		
		// The widgets are passed to ScreenBase's watchers only after every stored value above has
		// been filled in.
		super.watchEditText(pcscfHostField);
		super.watchEditText(pcscfPortField);

		super.watchSpinner(transportSpinner);
		super.watchSpinner(discoverySpinner);
		
		super.watchCheckBox(sigcompCheckBox);
		super.watchCheckBox(wifiCheckBox);
		super.watchCheckBox(use3gCheckBox);
		
		super.watchRadioButton(ipv4RadioButton);
		super.watchRadioButton(ipv6RadioButton);
	}

	@Override
	protected void onPause() {
		// Nothing is written unless the inherited changed flag is set, so pausing without any
		// edits leaves the stored configuration as it was.
		if (changed) {
			// save values in the configuration service
			configurationService.putString(
					NgnConfigurationEntry.NETWORK_PCSCF_HOST, pcscfHostField
							.getText().toString().trim());
			// The trimmed text is parsed with 5060 as the fallback. For example, " 5070 " stores
			// 5070, while "abc" or an empty field stores 5060.
			configurationService.putInt(
					NgnConfigurationEntry.NETWORK_PCSCF_PORT, NgnStringUtils
							.parseInt(pcscfPortField.getText().toString()
									.trim(), 5060));
			// The selected position indexes straight into TRANSPORTS. For example, position 2
			// stores "TLS".
			configurationService.putString(
					NgnConfigurationEntry.NETWORK_TRANSPORT,
					TRANSPORTS[transportSpinner.getSelectedItemPosition()]);
			configurationService.putString(
					NgnConfigurationEntry.NETWORK_PCSCF_DISCOVERY,
					PCSCF_DISCOVERY_MODES[discoverySpinner
							.getSelectedItemPosition()]);

			configurationService.putBoolean(
					NgnConfigurationEntry.NETWORK_USE_SIGCOMP, sigcompCheckBox
							.isChecked());
			configurationService.putBoolean(
					NgnConfigurationEntry.NETWORK_USE_WIFI, wifiCheckBox
							.isChecked());
			configurationService.putBoolean(
					NgnConfigurationEntry.NETWORK_USE_3G, use3gCheckBox
							.isChecked());

			// The IPv6 radio button is never read here: any state in which IPv4 is unchecked is
			// saved as "ipv6".
			configurationService.putString(
					NgnConfigurationEntry.NETWORK_IP_VERSION, ipv4RadioButton
							.isChecked() ? "ipv4" : "ipv6");

			// A failed commit is only logged. changed is still cleared below, so the same values
			// are not retried on the next pause unless something is edited again.
			if (!configurationService.commit()) {
				Log.e(TAG, "Failed to commit() configuration");
			}

			changed = false;
		}

		// The superclass pause runs only after the values are saved.
		super.onPause();
	}
}
