package cn.jpush.android.api;

/**
 * Codes the push library hands to the app.
 */
public final class PushApiConstants {

    /** Result code of a tag/alias request that got no answer in time. */
    public static final int requestTimeoutCode = 6002;

    /** Type of a server command that names none. */
    public static final int DEFAULT_TYPE = 0;

    private PushApiConstants() {
    }
}
