// Stand-in for the doubango SIP/media engine (native, not served on Maven Central): SIP registration.
package org.doubango.ngn.services;

import android.content.Context;

import org.doubango.ngn.sip.NgnSipStack;

public interface INgnSipService extends INgnBaseService {
    boolean register(Context context);

    boolean unRegister();

    boolean isRegistered();

    NgnSipStack getSipStack();

    boolean stopStack();
}
