// Stand-in for the doubango SIP/media engine (native, not served on Maven Central):
// the engine's address book, empty: no SIP contact is known.
package org.doubango.ngn.services.impl;

import org.doubango.ngn.model.NgnContact;
import org.doubango.ngn.services.INgnContactService;

public class NgnContactService extends NgnBaseService implements INgnContactService {
    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    @Override
    public NgnContact getContactByUri(String uri) {
        return null;
    }
}
