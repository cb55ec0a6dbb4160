// Stand-in for the doubango SIP/media engine (native, not served on Maven Central):
// SIP registration without a network stack. register() takes the proxy (P-CSCF host and port),
// identity and realm from the configuration into the stack, reports "in progress" and then "failed"
// (not registered) through the same broadcasts the real engine sends; unRegister() reports
// "unregistered".
package org.doubango.ngn.services.impl;

import android.content.Context;
import android.content.Intent;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventTypes;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnSipStack;
import org.doubango.ngn.utils.NgnConfigurationEntry;

public class NgnSipService extends NgnBaseService implements INgnSipService {
    private NgnSipStack sipStack;
    private boolean registered;

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        stopStack();
        return true;
    }

    @Override
    public boolean register(Context context) {
        if (sipStack == null) {
            sipStack = new NgnSipStack();
        }
        INgnConfigurationService config = NgnEngine.getInstance().getConfigurationService();
        String host = config.getString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, null);
        int port = config.getInt(NgnConfigurationEntry.NETWORK_PCSCF_PORT, 5060);
        sipStack.setProxy(host, port, config.getString(NgnConfigurationEntry.IDENTITY_IMPU, null),
                config.getString(NgnConfigurationEntry.NETWORK_REALM, null));
        Context ctx = context != null ? context : NgnApplication.getContext();
        broadcast(ctx, NgnRegistrationEventTypes.REGISTRATION_INPROGRESS, (short) 0, "Trying to register");
        registered = false;
        broadcast(ctx, NgnRegistrationEventTypes.REGISTRATION_NOK, (short) 503, "No SIP network stack to reach " + host + ":" + port);
        return false;
    }

    @Override
    public boolean unRegister() {
        Context ctx = NgnApplication.getContext();
        broadcast(ctx, NgnRegistrationEventTypes.UNREGISTRATION_INPROGRESS, (short) 0, "Trying to unregister");
        registered = false;
        broadcast(ctx, NgnRegistrationEventTypes.UNREGISTRATION_OK, (short) 200, "Unregistered");
        return true;
    }

    @Override
    public boolean isRegistered() {
        // Always false here, since nothing sets registered to true; the engine's isRegistered()
        // turns true once a registration succeeds.
        return registered;
    }

    @Override
    public NgnSipStack getSipStack() {
        if (sipStack == null) {
            sipStack = new NgnSipStack();
        }
        return sipStack;
    }

    @Override
    public boolean stopStack() {
        registered = false;
        if (sipStack != null) {
            sipStack.stop();
        }
        return true;
    }

    private static void broadcast(Context ctx, NgnRegistrationEventTypes type, short code, String phrase) {
        if (ctx == null) {
            return;
        }
        Intent intent = new Intent(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
        intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnRegistrationEventArgs(0, type, code, phrase));
        ctx.sendBroadcast(intent);
    }
}
