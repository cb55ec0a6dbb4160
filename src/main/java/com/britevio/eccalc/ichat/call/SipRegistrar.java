/*
 * Keeps one SIP registration for the app on the doubango NGN stack. register or
 * registerWithVideoSize installs a broadcast receiver and starts the engine if needed. It then
 * writes identity, server, transport and video-size settings, commits them and asks the SIP
 * service to register. Registration broadcasts update registered, a localized state text and
 * lastEvent, and are passed to an optional listener. setCredentials must run before registering,
 * because username starts empty and goes into both identities; unregister tears the stack down.
 */
package com.britevio.eccalc.ichat.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.util.ToastUtils;

import com.britevio.eccalc.ichat.imageloader.ErrorLogger;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventTypes;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.tinyWRAP.tmedia_pref_video_size_t;

public class SipRegistrar {
    /**
     * Both are static, so setCredentials on the instance changes them for every user of the class.
     * They start as the app's sipHost, so a call made before any registration has a host.
     */
    public static String domain = MyApplication.getApp().getMessageHelper().sipHost;
    public static String serverHost = domain;

    /**
     * The constructor takes engine, configService and sipService from NgnEngine.getInstance()
     * once, and all later calls reuse them.
     */
    private final NgnEngine engine;
    private final INgnConfigurationService configService;
    public final INgnSipService sipService;

    private static SipRegistrar instance;
    /**
     * Only a REGISTRATION_OK broadcast sets this true and only UNREGISTRATION_OK sets it false;
     * other events leave it as it is.
     */
    public boolean registered = false;
    public String username = "";
    /**
     * State text shown to the user; it holds a fixed connecting text until the first handled
     * broadcast replaces it.
     */
    private String stateText = "连接中...";

    private BroadcastReceiver registrationReceiver;
    private RegistrationListener listener;

    /**
     * Starts as an in-progress event and is replaced only by non-null broadcast args, so
     * getLastEvent never returns null.
     */
    private NgnRegistrationEventArgs lastEvent;

    private SipRegistrar() {
        // Both fields take the same value: the app's sipHost (the host of the server setting).
        serverHost=MyApplication.getApp().getMessageHelper().sipHost;
        domain=MyApplication.getApp().getMessageHelper().sipHost;

        engine = NgnEngine.getInstance();
        configService = engine.getConfigurationService();
        sipService = engine.getSipService();
        lastEvent = new NgnRegistrationEventArgs(0, NgnRegistrationEventTypes.REGISTRATION_INPROGRESS, Short.valueOf("12"), "");
    }

    public static SipRegistrar getInstance() {
        // Creation is locked on the class, so concurrent first calls build a single instance.
        synchronized (SipRegistrar.class) {
            if (instance == null) {
                instance = new SipRegistrar();
            }
        }
        return instance;
    }

    /**
     * Only stores the values; nothing takes effect until the next register call rebuilds the
     * configuration.
     */
    public void setCredentials(String username, String domain, String serverHost) {
        this.username = username;
        this.domain = domain;
        this.serverHost = serverHost;
    }

    private void registerReceiver(Context context) {
        // Prevents a second receiver that would handle every event twice; the field is never
        // cleared, so later calls keep the first context's registration.
        if (registrationReceiver != null) {
            return;
        }

        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
                    // Events without embedded args are logged and dropped, leaving the state text,
                    // registered and lastEvent unchanged.
                    NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                    if (args == null) {
                        ErrorLogger.log("Invalid event args");
                        return;
                    }
                    lastEvent = args;
                    switch (args.getEventType()) {
                        // A failed registration keeps registered as it was.
                        case REGISTRATION_NOK:
                            stateText=InternationalizationHelper.getString("JX_ConnectFailed");
                            break;
                        case UNREGISTRATION_OK:
                            registered = false;
                            stateText=InternationalizationHelper.getString("DISCONNECTED");
                            break;
                        case REGISTRATION_OK:
                            registered=true;
                            stateText=InternationalizationHelper.getString("CONNECTED");
                            break;
                        case REGISTRATION_INPROGRESS:
                            stateText=InternationalizationHelper.getString("JX_Connection");
                            break;
                        case UNREGISTRATION_INPROGRESS:
                            stateText=InternationalizationHelper.getString("JX_unregistration_inprogress");
                            break;
                        case UNREGISTRATION_NOK:
                            stateText=InternationalizationHelper.getString("JX_unregistration_nok");
                            break;
                    }

                    // The listener gets both the localized text and the raw args, on the thread
                    // that delivers the broadcast, which for a receiver registered this way is the
                    // main thread.
                    if (listener != null) {
                        listener.onRegistrationStateChanged(stateText, args);
                    }
                    Log.e("sipopop",stateText);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
        context.registerReceiver(registrationReceiver, intentFilter);
    }

    public void register(Context context) {
        Log.e("sipreg", "register");
        registerReceiver(context);
        // A failed start is only logged; the isStarted check that follows then skips all
        // configuration.
        if (!engine.isStarted()) {
            Log.e("sipreg", "!mEngine.isStarted()");
            if (engine.start()) {
                Log.e("sipreg", "mEngine.start success");
            } else  {
                Log.e("sipreg", "mEngine.start fail ");
            }
        }

        if (engine.isStarted()) {
            Log.e("sipreg", "mEngine.isStarted ");
            // When already registered nothing is rewritten, so new credentials or a new video size
            // need unregister first or registerWithVideoSize.
            if (!sipService.isRegistered()) {
                Log.e("sipreg", "mSipService not Registered, start register...."+username);
                // Example: username 1001 gives the public identity sip:1001@ followed by domain,
                // and 1001 alone as the private identity.
                configService.putString(NgnConfigurationEntry.IDENTITY_IMPU, String.format("sip:%s@%s", this.username, domain));
                configService.putString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, serverHost);
                // 5060 is the standard SIP port; signalling goes over TCP to serverHost.
                configService.putInt(NgnConfigurationEntry.NETWORK_PCSCF_PORT, 5060);
                configService.putString(NgnConfigurationEntry.NETWORK_TRANSPORT, "TCP");
                configService.putString(NgnConfigurationEntry.IDENTITY_IMPI, this.username);
                configService.putString(NgnConfigurationEntry.IDENTITY_PASSWORD, "<sip-password>");
                configService.putString(NgnConfigurationEntry.NETWORK_REALM, domain);
                // Both Wi-Fi and mobile data are allowed for the connection.
                configService.putBoolean(NgnConfigurationEntry.NETWORK_USE_WIFI, true);
                configService.putBoolean(NgnConfigurationEntry.NETWORK_USE_3G, true);
                configService.putInt(NgnConfigurationEntry.NETWORK_REGISTRATION_TIMEOUT, 1000);
                Log.e("autologin",this.username+"---Sip---");
                SharedPreferences shared = context.getSharedPreferences("videosizesetting", Context.MODE_PRIVATE);
                // -1 means no saved choice and maps to 480p, and 0 to 3 map to QVGA, VGA, 720p and
                // 1080p; any other value leaves the stored video size unchanged.
                int size = shared.getInt("videosize", -1);

                if (size == 0) {
                    configService.putString(NgnConfigurationEntry.QOS_PREF_VIDEO_SIZE,
                            tmedia_pref_video_size_t.tmedia_pref_video_size_qvga.toString());

                } else if (size == 1) {
                    configService.putString(NgnConfigurationEntry.QOS_PREF_VIDEO_SIZE,
                            tmedia_pref_video_size_t.tmedia_pref_video_size_vga.toString());

                } else if (size == 2) {
                    configService.putString(NgnConfigurationEntry.QOS_PREF_VIDEO_SIZE,
                            tmedia_pref_video_size_t.tmedia_pref_video_size_720p.toString());

                } else if (size == 3) {
                    configService.putString(NgnConfigurationEntry.QOS_PREF_VIDEO_SIZE,
                            tmedia_pref_video_size_t.tmedia_pref_video_size_1080p.toString());

                } else if (size == -1) {
                    configService.putString(NgnConfigurationEntry.QOS_PREF_VIDEO_SIZE,
                            tmedia_pref_video_size_t.tmedia_pref_video_size_480p.toString());
                }

                // A failed commit is only logged, and registration is still attempted with
                // whatever settings the service holds.
                if (!configService.commit()) {
                    ErrorLogger.log("Failed to commit() configuration");
                    Log.e("sipreg", "!mConfigurationService.commit()");
                } else {
                    ErrorLogger.log("Success to commit() configuration");
                    Log.e("sipreg", "!mConfigurationService.commit() else");
                }
                try {
                    // An exception here is reported with a generic error toast and does not
                    // propagate.
                    sipService.register(context);
                    Log.e("sipreg", "mSipService.register(context);");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("sipreg", "没有网络");
                    ToastUtils.showUnknownError(context);
                }

            } else {
                Log.e("sipreg","sip is registed");
            }
        } else {
        Log.e("sipreg", "sip not started, do nothing  ");
        }
    }

    /**
     * Unlike register, this skips the isRegistered check, so it rewrites every setting and
     * registers again even when already registered, which is how a new video size gets applied.
     */
    public void registerWithVideoSize(int videoSize, Context context) {
        Log.e("sipreg", "register");
        registerReceiver(context);
        if (!engine.isStarted()) {
            Log.e("sipreg", "!mEngine.isStarted()");
            if (engine.start()) {
                Log.e("sipreg", "mEngine.start()");
            } else {
                Log.e("sipreg", "mEngine.start() else");
            }
        }

        if (engine.isStarted()) {
            Log.e("sipreg", "mEngine.isStarted()");
            Log.e("sipreg", "!mSipService.isRegistered()");
            configService.putString(NgnConfigurationEntry.IDENTITY_IMPU, String.format("sip:%s@%s", this.username, domain));
            configService.putString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, serverHost);
            configService.putInt(NgnConfigurationEntry.NETWORK_PCSCF_PORT, 5060);
            configService.putString(NgnConfigurationEntry.NETWORK_TRANSPORT, "TCP");
            configService.putString(NgnConfigurationEntry.IDENTITY_IMPI, this.username);
            configService.putString(NgnConfigurationEntry.IDENTITY_PASSWORD, "<sip-password>");
            configService.putString(NgnConfigurationEntry.NETWORK_REALM, domain);
            configService.putBoolean(NgnConfigurationEntry.NETWORK_USE_WIFI, true);
            configService.putBoolean(NgnConfigurationEntry.NETWORK_USE_3G, true);
            configService.putInt(NgnConfigurationEntry.NETWORK_REGISTRATION_TIMEOUT, 1000);

            // -1 has no branch here, so only 0 to 3 change the size, e.g. 2 selects 720p; any
            // other value keeps the previously stored size.
            if (videoSize == 0) {
                configService.putString(NgnConfigurationEntry.QOS_PREF_VIDEO_SIZE,
                        tmedia_pref_video_size_t.tmedia_pref_video_size_qvga.toString());

            } else if (videoSize == 1) {
                configService.putString(NgnConfigurationEntry.QOS_PREF_VIDEO_SIZE,
                        tmedia_pref_video_size_t.tmedia_pref_video_size_vga.toString());

            } else if (videoSize == 2) {
                configService.putString(NgnConfigurationEntry.QOS_PREF_VIDEO_SIZE,
                        tmedia_pref_video_size_t.tmedia_pref_video_size_720p.toString());

            } else if (videoSize == 3) {
                configService.putString(NgnConfigurationEntry.QOS_PREF_VIDEO_SIZE,
                        tmedia_pref_video_size_t.tmedia_pref_video_size_1080p.toString());
            }

            if (!configService.commit()) {
                ErrorLogger.log("Failed to commit() configuration");
                Log.e("sipreg", "!mConfigurationService.commit()");

            } else {
                ErrorLogger.log("Success to commit() configuration");
                Log.e("sipreg", "!mConfigurationService.commit() else");
            }
            try {
                // Failures are handled as in register: a toast is shown and nothing is thrown.
                sipService.register(context);
                Log.e("sipnet_02","-mSipService.registe----");
                Log.e("sipreg", "mSipService.register(context);");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("sipreg", "没有网络");
                ToastUtils.showUnknownError(context);
            }
        }
    }

    /**
     * Unregisters while the stack still runs, then stops the configuration service, the engine and
     * the stack; registered is cleared only when an UNREGISTRATION_OK broadcast arrives.
     */
    public void unregister() {
        Log.e("sipmanager","++++++++++++unregister sip ");
        sipService.unRegister();
        configService.stop();
        engine.stop();
        sipService.stopStack();
    }

    /**
     * Only one listener is kept; a later call replaces it, and null stops forwarding.
     */
    public void setListener(RegistrationListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the text from the most recent handled broadcast, or the initial connecting text.
     */
    public String getStateText() {
        Log.e("sipopop",stateText+"----getStateStr");
            return stateText;
    }

    /**
     * Lets a caller that attaches its listener late read the latest event's type and code.
     */
    public NgnRegistrationEventArgs getLastEvent() {
        return lastEvent;
    }

    public interface RegistrationListener {
        /**
         * defaultText is the localized state text the receiver has already chosen.
         */
        void onRegistrationStateChanged(String defaultText, NgnRegistrationEventArgs args);
    }
}
