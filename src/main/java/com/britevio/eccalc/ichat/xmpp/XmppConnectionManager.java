/*
 * Keeps one XMPP TCP connection to the server stored in LoginPrefs and takes it through connect,
 * login, heartbeat and re-login. Smack connection events arrive at an AbstractConnectionListener,
 * which updates the static connectionState code and posts the same code to a Handler; the Handler
 * turns codes 0 to 4 into ConnectionListener callbacks. Logins run one at a time on a
 * single-thread executor: the queued task checks the network, then either re-reports an intact
 * session or calls connect, after which the connected callback logs in with the credentials held
 * by MyApplication. Ping failures and connection errors go through reconnect and setNetworkState,
 * which wait a second and log in again only for stored user states 5 or 6.
 */
package com.britevio.eccalc.ichat.xmpp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.auth.LoginPrefs;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jxmpp.util.XmppStringUtils;

/**
 * xmpp连接管理类
 * 主要用于管理xmpp的连接和登录、注销
 * 回调连接状态和是否已登录两种状态
 * 断线重连接机制
 */
public class XmppConnectionManager {
    private final String TAG = "Background+++";
    /**
     * Shared by every instance: 0 connecting, 1 connected, 2 authenticated, 3 closed, 4 error, the
     * same codes the Handler receives; it starts at 3.
     */
    public static int connectionState = 3;
	/**
	 * 连接服务器回调的连接对象
	 */
    private XMPPConnection connectedConnection;
	/**
	 * 当前使用的xmpp连接
	 */           
    private XMPPTCPConnection connection;
    /**
     * Filled by createConfiguration from LoginPrefs and exposed inside the package through getHost
     * and getPort.
     */
    private String host;
    private int port;
    private String serviceName;
	/**
	 * 连接监听
	 */
    private AbstractConnectionListener connectionListener;
    private Context context;
    private ConnectionListener callback;
    /**
     * Static, so all instances share it; it is set to the current time on connect and
     * authentication, and getLastSuccessfulPingTime combines it with the time of the last received
     * stanza.
     */
    private static long lastActivityTime;
    @SuppressLint("HandlerLeak")
	private Handler handler;
    private ExecutorService executor;
    /**
     * A single listener instance, registered each time authenticated runs; a failed ping starts
     * the delayed re-login path through reconnect.
     */
    private final PingFailedListener pingFailedListener = new PingFailedListener() {
        @Override
        public void pingFailed() {
            Log.e(TAG, "AbstractConnectionListener：ping失败了 "+" LoginThread ");
            reconnect();
        }
    };

    /**
     * Posts code 4 with the exception before dropping the socket, so the callback receives the
     * cause of the failed login.
     */
    private void loginFailed(Exception e) {
        Message msg = handler.obtainMessage(4);
        msg.obj = e;
        msg.sendToTarget();
        connection.disconnect();
    }

    /**
     * The Handler and listener are created here, so callbacks run on the Looper of the thread that
     * calls this constructor. A non-numeric stored port makes Integer.parseInt throw
     * NumberFormatException out of the constructor.
     */
    public XmppConnectionManager(Context context,  ConnectionListener callback) {
        this.context = context;
        this.callback = callback;

        XMPPTCPConnectionConfiguration configuration = createConfiguration();
        // Without a domain there is no connection until the manager is made again with settings.
        connection = configuration == null ? null : new XMPPTCPConnection(configuration);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	// Every delivered code overwrites connectionState, so the static value ends up
            	// matching the last message handled on this thread.
            	connectionState = msg.what;
                if(msg.what == CONNECT_BEGIN){ // 连接状态为连接中
                    Log.e(TAG, "mNotifyConnectionHandler:当前XMPP连接状态为：连接中"+connectionState);
                    if (callback != null) callback.onConnecting();
                }
                else if (msg.what == 1) { // 连接状态为已连接
                    XMPPConnection connection = (XMPPConnection) msg.obj;
                    if (callback != null)
                        callback.onConnected(connection);
                } else if (msg.what == 2) { // 连接状态为已验证
                    XMPPConnection connection = (XMPPConnection) msg.obj;
                    if (callback != null)
                        callback.onAuthenticated(connection);
                } else if (msg.what == CONNECT_CLOSED) { // 连接状态为连接关闭
                    if (callback != null)
                        callback.onConnectionClosed();
                } else if (msg.what == 4) { // 连接状态为连接出错
                    if (callback != null) {
                        Exception exception = (Exception) msg.obj;
                        callback.onConnectionError(exception);
                    }
                }
            }
        };
        connectionListener = new AbstractConnectionListener() {
            @Override
            public void connected(XMPPConnection xmppConnection) {
            	// As soon as the socket opens, this callback logs in synchronously under the
            	// resource "mobile"; Smack reports a successful login through authenticated.
            	connectionState = 1;
                Log.e(TAG, "AbstractConnectionListener：xmpp连接成功");
                Log.e(TAG, "AbstractConnectionListener：回调XMPP连接状态为：已连接"+connectionState);
                connectedConnection = xmppConnection;
                Message msg = handler.obtainMessage(1);
                msg.obj = xmppConnection;
                msg.sendToTarget();

                lastActivityTime = System.currentTimeMillis();

                // Login always uses the credentials held by MyApplication, not the arguments
                // passed to login.
                String userId = MyApplication.getApp().getUserId();
                String password = MyApplication.getApp().getPassword();
                Log.e(TAG, "AbstractConnectionListener：xmpp开始登录,登录的userId为：" + userId);
                try {
                    connection.login(userId, password, "mobile");
                } catch (XMPPException e) {
                    e.printStackTrace();
                    loginFailed(e);
                } catch (SmackException e) {
                    e.printStackTrace();
                    // Only an already-logged-in session counts as success and goes straight into
                    // authenticated; other SmackException types are printed without posting any
                    // state.
                    if (e instanceof SmackException.AlreadyLoggedInException) {
                        Log.e(TAG, "AbstractConnectionListener：xmpp抛出异常:已经登录成功，但是重复登录" + e.toString());
                        Log.e(TAG, "AbstractConnectionListener：重复登录，回调连接状态为成功2");
                        authenticated(connection, false);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    loginFailed(e);
                }
            }

            // Also called directly by login when the session is intact and by the
            // already-logged-in branch, so the ping setup below runs again on each of those paths.
            @Override
            public void authenticated(final XMPPConnection xmppConnection, boolean resumed) {
                Log.e(TAG, "---------->xmpp登录成功，开始发送心跳包<------------");
                lastActivityTime = System.currentTimeMillis();
                Log.e(TAG, "AbstractConnectionListener：开始ping" + "---authedTime:"+lastActivityTime);

                // 设置心跳
                org.jivesoftware.smackx.ping.PingManager pm = PingManager.getInstanceFor(connection);
                // Pings every 60 seconds; because isConnectionBroken allows 200 seconds, a session
                // becomes broken only after more than three intervals without a received stanza.
                pm.setPingInterval(60);
                // 添加pingfailed事件
                PingManager.getInstanceFor(connection).registerPingFailedListener(pingFailedListener);
                // 判断用户是否属于同一个
                Log.e(TAG, "AbstractConnectionListener：此时为登录成功，判断用户是否一致，回调验证状态");
                // Compares the local part of the bound JID with the app's user id; for example
                // "u123@domain/mobile" yields "u123", and any other user id disconnects without
                // posting code 2.
                String presenceName = XmppStringUtils.parseLocalpart(connection.getUser());
                String userId = MyApplication.getApp().getUserId();
                if (!presenceName.equals(userId)) { // 用户不一致
                    connection.disconnect();
                } else {
                    connectionState = 2;
                    Log.e(TAG, "AbstractConnectionListener：回调XMPP连接状态为：已认证"+connectionState);
                    Message msg = handler.obtainMessage(2);
                    msg.obj = xmppConnection;
                    msg.sendToTarget();
                    lastActivityTime = System.currentTimeMillis();
                }

            }

            @Override
            public void connectionClosed() {
                // Logs the state before it is overwritten, then posts code 3.
                Log.e(TAG, "AbstractConnectionListener：回调XMPP连接状态为：连接关闭"+connectionState);
                connectionState = CONNECT_CLOSED;
                handler.sendEmptyMessage(CONNECT_CLOSED);
            }

            @Override
            public void connectionClosedOnError(Exception e) {
            	// Posts code 4 with the cause, then starts re-login; reconnect blocks this
            	// callback's thread for one second inside setNetworkState.
            	connectionState = 4;
                Log.e(TAG, "AbstractConnectionListener：回调XMPP连接状态为：连接出错"+connectionState);
                Message msg = handler.obtainMessage(4);
                msg.obj = e;
                msg.sendToTarget();
                reconnect();
            }

            @Override
            public void reconnectionSuccessful() {
        		// Posts code 2 with the connection saved by connected only if the resumed session
        		// is already authenticated; otherwise it disconnects. Each success registers one
        		// more anonymous ping-failure listener.
        		connectionState = 1;
                Log.e(TAG, "AbstractConnectionListener：回调XMPP连接状态为：重连成功"+connectionState);
                if(connection.isAuthenticated()){
                    Log.e(TAG, "AbstractConnectionListener：回调XMPP重连成功后，如果已经通过认证，则代表登录成功，可以正常使用");
                	Message msg = handler.obtainMessage(2);
                	msg.obj = connectedConnection;
                    msg.sendToTarget();
                    connectionState = 2;
                    lastActivityTime = System.currentTimeMillis();

                    org.jivesoftware.smackx.ping.PingManager pm = PingManager.getInstanceFor(connection);
                    pm.setPingInterval(60);
                    PingManager.getInstanceFor(connection).registerPingFailedListener(new PingFailedListener() {
                        @Override
                        public void pingFailed() {
                            Log.e(TAG, "AbstractConnectionListener：ping失败了 "+"reconnectionSuccessful()");
                            reconnect();
                        }
                    });

                }else{
                    connection.disconnect();
                }
            }

            @Override
            public void reconnectionFailed(Exception e) {
                // Only logged: no code is posted, so connectionState keeps its previous value.
                Log.e(TAG, "AbstractConnectionListener：连接监听器回调XMPP连接状态为：重连失败");
            }
        };
        // Skipped when the configuration had no domain and connection stayed null; a later login
        // then posts code 3.
        if (connection != null) connection.addConnectionListener(connectionListener);
    }

    public XMPPConnection getConnection() {
        return connection;
    }

    /**
     * True only when the socket is open and login has completed; false when there is no
     * connection.
     */
    public boolean isConnected() {
    	boolean isConnected = false;
        if (connection != null) {
        	isConnected = connection.isConnected() && connection.isAuthenticated();
        }
        return isConnected;

    }

    /**
     * Set during construction; port is 0 when no port was stored.
     */
    String getHost() {
        return host;
    }

    int getPort() {
        return port;
    }

    /**
     * Reads host, port and domain again each time a manager is built, and returns null for a null
     * or empty domain before any builder is made.
     */
    private XMPPTCPConnectionConfiguration createConfiguration() {
        host = LoginPrefs.getInstance(MyApplication.getApp()).getXmppHost("");
        port = Integer.parseInt(LoginPrefs.getInstance(MyApplication.getApp()).getXmppPort("0"));
        serviceName = LoginPrefs.getInstance(MyApplication.getApp()).getXmppDomain("");
        Log.e(TAG, "连接xmpp的各项配置为:" + host + "  " + port + "  " + serviceName);
        if (TextUtils.isEmpty(serviceName)) return null;

        XMPPTCPConnectionConfiguration.Builder configuration = XMPPTCPConnectionConfiguration.builder().setHost(host).setPort(port).setServiceName(serviceName);
        // TLS is required, so connect fails against a server that does not offer it.
        configuration.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        configuration.setCompressionEnabled(false);
        // Login sends no initial presence; requestOfflineMessages sends the available presence
        // later.
        configuration.setSendPresence(false);
        // A static Smack default that affects connections built after this call; recovery here
        // goes through reconnect instead.
        ReconnectionManager.setEnabledPerDefault(false);
        configuration.setDebuggerEnabled(false);
        return configuration.build();
    }

    /**
     * Shutting the executor lets an already queued login finish but refuses new ones until
     * getExecutor creates a new worker. Unavailable presence is sent only while authenticated,
     * before the socket is closed.
     */
    void goOffline() {
        if (executor != null) executor.shutdown();
        if (connection == null) return;
        if (connection.isConnected() && connection.isAuthenticated()) sendUnavailablePresence();
        if (connection.isConnected()) connection.disconnect();
    }

    private ExecutorService getExecutor() {
        if (executor == null || executor.isShutdown()) {
            // A single worker serializes login attempts, so two connects never run at the same
            // time. It is created lazily on first use and again after goOffline.
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    /**
     * 在单线程中执行登录：连接未断开时直接回调已认证，否则重新连接
     */
    public synchronized void login(final String userId, final String password, final boolean reConnection) {
        // Returns at once; synchronized only guards submission, and the queued task reads shared
        // fields rather than these arguments.
        Log.e(TAG, "执行登录方法，登录的userId为：" + userId);
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "当前登录线程名称为：" + Thread.currentThread().getName());
                if (isLoginInfoValid()) {
                    Log.e(TAG, "login():登录方法第一步就是先检查是否断开连接");
                    // An intact session is re-reported through authenticated, which reapplies the
                    // ping settings and posts code 2, and no new connect is made.
                    if (!isConnectionBroken()) {
                        Log.e(TAG, "login():检查结果为没断开，直接回调状态为：已经认证2");
                        connectionListener.authenticated(connection, false);
                    } else {
                        Log.e(TAG, "login():检查结果为已断开，执行xmpp连接流程，登录的userId为：" + userId);
                        // Code 0 is posted before the null check, so a missing connection shows
                        // connecting and then closed.
                        handler.sendEmptyMessage(CONNECT_BEGIN);
                        try {
                            if (connection == null) {
                                handler.sendEmptyMessage(CONNECT_CLOSED);
                                return;
                            }
                            Log.e(TAG, "login():xmpp开始连接");
                            // When this succeeds, the connected callback carries out the login
                            // itself and the task ends.
                            connection.connect();
                        }catch (Exception e) {
                            // This case returns without posting a code; every other failure posts
                            // code 3.
                            if (e instanceof SmackException.AlreadyLoggedInException) {
                                Log.e(TAG, "login():AbstractConnectionListener：xmpp抛出异常:已经登录成功，但是重复登录" + e.toString());
                                Log.e(TAG, "login():AbstractConnectionListener：重复登录，回调连接状态为成功2");
                                return;
                            }
                            Log.e(TAG, "login():xmpp抛出异常:" + e.toString());
                            handler.sendEmptyMessage(CONNECT_CLOSED);
                        }
                    }
                } else handler.sendEmptyMessage(CONNECT_CLOSED);
            }
        });
    }

    private boolean isLoginInfoValid() {
    	// 网络是否可用
    	return MyApplication.getApp().isNetworkActive();
    }

    /**
     * 断开连接，并发送不可用状态
     */
    void disconnect() {
        // Stops queued logins, closes the socket if it is open, then tries to send unavailable
        // presence; a send failure is only printed.
        if (executor != null) executor.shutdown();
        if (connection != null && connection.isConnected()) connection.disconnect();
        sendUnavailablePresence();
    }

    /**
     * 断开xmpp连接后重连
     */
    private void reconnect() {
        // Reuses the network-available path, so every reconnect waits one second and must pass the
        // stored user-state check.
        setNetworkState(true);
    }

    /**
     * 获取离线消息
     */
    void requestOfflineMessages() {
    	Log.e(TAG, "handOfflineMessage:获取离线消息+++++++");
        // Runs on a new thread because sendPacket does network I/O, which Android does not allow
        // on the main thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendAvailablePresence();
            }
        });
        thread.start();
    }

    private void sendAvailablePresence() {
        if (connection == null) return;
        Presence presence = new Presence(Presence.Type.available);
        // Does nothing without a connection; a NotConnectedException is printed and the presence
        // is dropped.
        try {
            connection.sendPacket(presence);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    private void sendUnavailablePresence() {
        if (connection == null) return;
        Presence presence = new Presence(Presence.Type.unavailable);
        try {
            connection.sendPacket(presence);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Named codes for states 0 and 3; codes 1, 2 and 4 appear as literals in the Handler and
     * listener.
     */
    private static final int CONNECT_BEGIN = 0;
    private static final int CONNECT_CLOSED = 3;

    /**
     * 网络状态变化时调用
     * @param networkAvailable false：网络不可用，只输出日志
     *                         true：网络可用，验证用户状态后重新登录
     */
    public void setNetworkState(boolean networkAvailable) {
        // Sleeps one second on the calling thread before checking the stored user state; an
        // interruption only cuts the wait short.
        if (networkAvailable) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int state = MyApplication.getApp().getStoredInt();
            Log.e(TAG, "setNetWorkState:开始验证当前用户状态，为6时才可以，状态为:"+state);
            // Only stored states 5 and 6 lead to login; any other value leaves the connection as
            // it is.
            if (state == 6 || state == 5){
                Log.e(TAG, "setNetWorkState:验证通过之后，开始登录");
                login(MyApplication.getApp().getUserId(), MyApplication.getApp().getPassword(), true);
            }
        }else
            Log.e(TAG, "setNetWorkState:网络状态不可用");
    }

    /**
     * Takes the later of the last received stanza time and lastActivityTime; for example a stanza
     * at 10000 ms and an authentication at 12000 ms give 12000.
     */
    public long getLastSuccessfulPingTime(){
        if (connection != null){
            long ping = connection.getLastStanzaReceived();
            return Math.max(ping, lastActivityTime);
        }
        // With no connection, 0 makes the elapsed time huge, so isConnectionBroken reports
        // broken.
        return 0L;
    }

    /**
     * 检测是否连接断开
     *
     * @return true 连接断开，false 连接正常；距上次成功ping或认证超过200秒也判定为断开
     */
    private static final long DEFAULT_PINGTIME = 200000;

    public boolean isConnectionBroken() {
    	long lastPing = getLastSuccessfulPingTime();
    	// -1 (no activity on record) is treated as "just now", so a fresh session is judged only by
    	// isConnected().
    	if(lastPing == -1)
    		lastPing = System.currentTimeMillis();
        long l = System.currentTimeMillis() - lastPing;
        boolean isConnected = true;
        // Broken unless the connection is connected, authenticated and has been quiet for at most
        // 200000 ms; a last stanza 250 seconds ago gives l = 250000, so this returns true even
        // with an open socket.
        isConnected &= isConnected() && l <= DEFAULT_PINGTIME;
        Log.e(TAG, "isConnectionBroken()：连接是否断开:" + !isConnected);
        return !isConnected;
    }

}
