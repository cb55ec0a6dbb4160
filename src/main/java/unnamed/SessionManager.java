package unnamed;

import android.app.Application;
import android.content.Context;

import java.util.UUID;

/**
 * The SDK's login session: the application, its id and the server-issued secret key and access
 * token, set by start once initialization succeeded or an instance file was loaded. Singleton
 * makes the shared instance.
 */
public abstract class SessionManager {
    private static final String TAG = "SessionManager";
    /** Sessions older than this get a new session id on refreshSession. */
    private static final long SESSION_ID_LIFETIME_MS = 30 * 60 * 1000L;

    protected static SessionManager instance;

    /** Guards changes of the session and of the lock list. */
    public final Object lock = new Object();

    public Application application;
    public String packageName;
    public String appName;
    public String channel;
    /** Application id given to initialize; the user the local files belong to. */
    public String account;
    public String userId;
    /** Secret key from the server; LockConfig takes its first 16 bytes as AES key. */
    public String secretKey;
    /** Access token for the SDK server. */
    public String token;
    /** Id of this session in error reports. */
    public String sessionId;
    /** "1" when the session keeps its login, "0" otherwise. */
    public String typeFlag;

    private boolean started;
    private long sessionIdTime;
    private volatile long lockListOutdatedSince;

    protected SessionManager() {
    }

    public static SessionManager getInstance() {
        if (instance == null) {
            Singleton.init();
        }
        return instance;
    }

    /**
     * The running session, or null before start.
     */
    public static SessionManager getSession() {
        SessionManager session = instance;
        return (session != null && session.started) ? session : null;
    }

    public abstract boolean isEnabled();

    public final void start(Application application, String packageName, String appName, String channel,
                            String account, String secretKey, String token, boolean keepLogin) {
        synchronized (lock) {
            this.application = application;
            this.packageName = packageName;
            this.appName = appName;
            this.channel = channel;
            this.account = account;
            this.userId = account;
            this.secretKey = secretKey;
            this.token = token;
            this.typeFlag = keepLogin ? "1" : "0";
            this.sessionId = UUID.randomUUID().toString();
            this.sessionIdTime = System.currentTimeMillis();
            this.lockListOutdatedSince = 0L;
            this.started = true;
        }
        Logger.info(TAG, "Session started for " + account);
    }

    /**
     * Whether a session with a token is running; the context is not needed.
     */
    public boolean isLoggedIn(Context context) {
        synchronized (lock) {
            return started && token != null && !"".equals(token) && isEnabled();
        }
    }

    /**
     * Gives the session a new id once the current one is older than its lifetime.
     */
    public void refreshSession() {
        synchronized (lock) {
            if (started && System.currentTimeMillis() - sessionIdTime > SESSION_ID_LIFETIME_MS) {
                sessionId = UUID.randomUUID().toString();
                sessionIdTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Marks the lock list as outdated, e.g. after a guest key expired; the application should
     * register its devices again.
     */
    public void refreshLockList() {
        lockListOutdatedSince = System.currentTimeMillis();
        Logger.info(TAG, "Lock list is outdated.");
    }
}
