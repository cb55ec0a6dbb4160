// Stand-in for the doubango SIP/media engine (native, not served on Maven Central): a service's life cycle.
package org.doubango.ngn.services;

public interface INgnBaseService {
    boolean start();

    boolean stop();
}
