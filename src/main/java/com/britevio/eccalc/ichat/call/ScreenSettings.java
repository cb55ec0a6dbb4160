/*
 * Hub screen for SIP call settings. It lists five sub-screens, shows the current registration
 * state, and offers one button that registers or unregisters depending on the last registration
 * event. onCreate reads SipRegistrar's current state text and last event, then installs a listener
 * that updates the label, keeps the latest event and reapplies the button state. Button clicks
 * branch on that stored event. onDestroy removes the listener again.
 */
package com.britevio.eccalc.ichat.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.ui.base.ActionBackActivity;
import com.britevio.eccalc.ichat.util.ThemeUtil;

import org.doubango.ngn.events.NgnRegistrationEventArgs;

public class ScreenSettings extends ActionBackActivity {

    private ListView listView;
    /**
     * Holds the shared registrar instance; onCreate and onDestroy set and clear its listener.
     */
    private SipRegistrar sipService;
    private TextView connectStateText;
    private SipRegistrar.RegistrationListener registrationListener;
    private Button reregisterButton;
    /**
     * Holds the most recent registration event, seeded from the registrar's last event and then
     * replaced by each callback. The button's click handler branches on it.
     */
    private NgnRegistrationEventArgs registrationArgs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_settings);
        ThemeUtil.tintImageView((ImageView) findViewById(R.id.iv_title_left));
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv_title_center = (TextView) findViewById(R.id.tv_title_center);
        tv_title_center.setTextColor(ThemeUtil.getTitleTextColor());
        tv_title_center.setText(InternationalizationHelper.getString("VICE_VIDEO_CALL"));
        connectStateText = (TextView) findViewById(R.id.connect_state_tv);

        listView = (ListView) findViewById(R.id.screen_settings_listview);
        reregisterButton = (Button) findViewById(R.id.reregister_btn);
        reregisterButton.setBackground(ThemeUtil.getButtonBackground());
        sipService = SipRegistrar.getInstance();
        listView.setAdapter(new SettingsAdapter(this));
        // Each row opens the activity class held by its SettingsItem.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
                SettingsItem item =(SettingsItem) parent.getItemAtPosition(pos);
                if(item != null){
                    Intent i = new Intent(ScreenSettings.this,item.activityClass);
                    ScreenSettings.this.startActivity(i);
                }
            }
        });

        // The label starts from the registrar's current text, so it is filled before any callback
        // arrives.
        connectStateText.setText(SipRegistrar.getInstance().getStateText());
        // Besides updating the label, the callback stores args, so the next button click acts on
        // the latest state rather than the one seen at creation.
        registrationListener = new SipRegistrar.RegistrationListener() {
            @Override
            public void onRegistrationStateChanged(String stateText, final NgnRegistrationEventArgs args) {
                connectStateText.setText(stateText);
                registrationArgs = args;
                updateRegistrationState(args);
            }
        };
        sipService.setListener(registrationListener);
        // Seeding from the last event gives the button the correct label and clickability before
        // the first callback arrives.
        registrationArgs = sipService.getLastEvent();
        updateRegistrationState(registrationArgs);
        reregisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed registration or a completed unregistration makes the click register
                // again. A live registration or a failed unregistration makes it unregister.
                // Clicks during the two in-progress states do nothing, and updateRegistrationState
                // also makes the button unclickable in those states.
                switch (registrationArgs.getEventType()) {
                    case REGISTRATION_NOK:
                    case UNREGISTRATION_OK:
                        sipService.register(ScreenSettings.this);
                        break;
                    case UNREGISTRATION_NOK:
                    case REGISTRATION_OK:
                        // No break here, but the path falls into the in-progress cases, which only
                        // break, so nothing more runs after unregister.
                        sipService.unregister();
                    case REGISTRATION_INPROGRESS:
                    case UNREGISTRATION_INPROGRESS:
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the listener set in onCreate, so the registrar holds no callback into this
        // finished activity.
        sipService.setListener(null);
    }

    /**
     * Sets the button's text and clickability for an event type. It runs once at creation and
     * again on every registration callback.
     */
    private void updateRegistrationState(NgnRegistrationEventArgs args) {
        switch (args.getEventType()) {
            case REGISTRATION_INPROGRESS:
                Log.e("sipnet", "REGISTRATION_INPROGRESS-----" + InternationalizationHelper.getString("JX_Connection") + "------" + MyApplication.getApp().getUserId());
                reregisterButton.setClickable(false);
                reregisterButton.setText(InternationalizationHelper.getString("JX_Connection"));
                break;
            case REGISTRATION_OK:
                reregisterButton.setClickable(true);
                reregisterButton.setText(InternationalizationHelper.getString("BREAK_OFF"));
                break;
            case REGISTRATION_NOK:
                reregisterButton.setClickable(true);
                reregisterButton.setText(InternationalizationHelper.getString("RECONNECT"));
                break;
            case UNREGISTRATION_INPROGRESS:
                reregisterButton.setClickable(false);
                reregisterButton.setText(InternationalizationHelper.getString("BREAK_OFF"));
                break;
            case UNREGISTRATION_OK:
                reregisterButton.setClickable(true);
                reregisterButton.setText(InternationalizationHelper.getString("CONNECTS"));
                break;
            // A failed unregistration immediately starts a new register call from here, and the
            // button keeps its disconnect label and stays clickable.
            case UNREGISTRATION_NOK:
                sipService.register(ScreenSettings.this);
                reregisterButton.setClickable(true);
                reregisterButton.setText(InternationalizationHelper.getString("BREAK_OFF"));
                break;
            default:
                break;
        }
    }


    /**
     * Fixed list adapter for the settings rows. Each row shows only the title of its SettingsItem.
     */
    class SettingsAdapter extends BaseAdapter {

        final SettingsItem[] items;
        private final LayoutInflater inflater;

        SettingsAdapter(Context context) {
            // The array's order is the order of the rows on screen, and it matches the position
            // passed to the click handler.
            items = new SettingsItem[]{
                    new SettingsItem(InternationalizationHelper.getString("IDENTITY_INFORMATION"), ScreenIdentity.class),
                    new SettingsItem(InternationalizationHelper.getString("Setting_NetworkViewController_Title"), ScreenNetwork.class),
                    new SettingsItem(InternationalizationHelper.getString("Setting_CodecsViewController_Title"), ScreenCodecs.class),
                    new SettingsItem(InternationalizationHelper.getString("Setting_TraversalViewController_Title"), ScreenNatt.class),
                    new SettingsItem(InternationalizationHelper.getString("JX_ChatVideoSize"), SipVideoSizeSettingActivity.class),

            };
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int i) {
            return items[i];
        }

        @Override
        public long getItemId(int i) {
            // The row id is simply the position.
            return i;
        }

        @Override
        public View getView(int index, View view, ViewGroup viewGroup) {
            final SettingsItem item = (SettingsItem) this.getItem(index);
            if (item == null) {
                return null;
            }
            // A recycled row view is reused as given; a new one is inflated only when none is
            // passed in.
            if(view==null){
                view = inflater.inflate(R.layout.screen_settings_item, null);
            }
            TextView textView = (TextView) view.findViewById(R.id.screen_settings_item_text);
            textView.setText(item.title);
            return view;
        }
    }

    /**
     * Pairs a row's displayed title with the activity class that the row opens.
     */
    static class SettingsItem {
        final String title;
        final Class<? extends Activity> activityClass;

        private SettingsItem(String title, Class<? extends Activity> activityClass) {
            this.title = title;
            this.activityClass = activityClass;
        }
    }
}
