package unnamed;

/**
 * Progress of one LockSdk.initialize run: 0 created, 1 registering with the server, 2 finished.
 */
public final class InitState {
    public volatile int state = 0;
}
