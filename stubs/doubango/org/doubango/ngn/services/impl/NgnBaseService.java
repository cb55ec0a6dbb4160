// Stand-in for the doubango SIP/media engine (native, not served on Maven Central): base of the engine's services.
package org.doubango.ngn.services.impl;

import org.doubango.ngn.services.INgnBaseService;

public abstract class NgnBaseService implements INgnBaseService {
}
