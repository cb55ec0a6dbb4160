// Stand-in for the doubango SIP/media engine (native, not served on Maven Central):
// one shared engine holding the configuration, SIP, sound and contact services. There is no
// network stack here: start() starts the services, registration never succeeds.
package org.doubango.ngn;

import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnContactService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.services.INgnSoundService;
import org.doubango.ngn.services.impl.NgnConfigurationService;
import org.doubango.ngn.services.impl.NgnContactService;
import org.doubango.ngn.services.impl.NgnSipService;
import org.doubango.ngn.services.impl.NgnSoundService;

public class NgnEngine {
    protected static NgnEngine sInstance;

    private boolean started;
    private INgnConfigurationService configurationService;
    private INgnSipService sipService;
    private INgnSoundService soundService;
    private INgnContactService contactService;

    public static NgnEngine getInstance() {
        if (sInstance == null) {
            sInstance = new NgnEngine();
        }
        return sInstance;
    }

    protected NgnEngine() {
    }

    public synchronized boolean start() {
        if (started) {
            return true;
        }
        // This stub starts only the four services it holds. Doubango's engine start also launches
        // its native Android service, the class given by getNativeServiceClass(), and this stub
        // never does.
        boolean ok = getConfigurationService().start();
        ok &= getSoundService().start();
        ok &= getContactService().start();
        ok &= getSipService().start();
        started = ok;
        return ok;
    }

    public synchronized boolean stop() {
        if (!started) {
            return true;
        }
        getSipService().stop();
        getContactService().stop();
        getSoundService().stop();
        started = false;
        return true;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public Class<? extends NgnNativeService> getNativeServiceClass() {
        return NgnNativeService.class;
    }

    public INgnConfigurationService getConfigurationService() {
        if (configurationService == null) {
            configurationService = new NgnConfigurationService();
        }
        return configurationService;
    }

    public INgnSipService getSipService() {
        if (sipService == null) {
            sipService = new NgnSipService();
        }
        return sipService;
    }

    public INgnSoundService getSoundService() {
        if (soundService == null) {
            soundService = new NgnSoundService();
        }
        return soundService;
    }

    public INgnContactService getContactService() {
        if (contactService == null) {
            contactService = new NgnContactService();
        }
        return contactService;
    }
}
