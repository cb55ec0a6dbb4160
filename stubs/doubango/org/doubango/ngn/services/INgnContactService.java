// Stand-in for the doubango SIP/media engine (native, not served on Maven Central): the engine's address book.
package org.doubango.ngn.services;

import org.doubango.ngn.model.NgnContact;

public interface INgnContactService extends INgnBaseService {
    NgnContact getContactByUri(String uri);
}
