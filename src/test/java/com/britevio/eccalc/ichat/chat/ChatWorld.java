package com.britevio.eccalc.ichat.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.ConfigBean;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.ui.account.LoginActivity;
import com.britevio.eccalc.ichat.ui.main.MainServer;
import com.britevio.eccalc.ichat.util.DeviceIdHasher;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.xmpp.CoreService;
import com.britevio.eccalc.ichat.xmpp.XmppServer;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.DaoManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import replacement.api.ApiServer;

/**
 * Three users of the API replacement on one prosody: "me" logs in through the app (LoginActivity,
 * then the core service the app starts after log-in), the friend is a plain Smack client, as a
 * second phone would be.
 */
public final class ChatWorld {

    public static final String MY_PHONE = "13800000001";
    public static final String FRIEND_PHONE = "13800000002";
    public static final String THIRD_PHONE = "13800000003";
    public static final String PASSWORD = "secret1";

    public ApiServer api;
    public String myId;
    public String friendId;
    public String thirdId;
    public ServiceController<CoreService> core;
    public XMPPTCPConnection friend;
    public final BlockingQueue<Message> friendInbox = new LinkedBlockingQueue<>();

    /** Starts the API replacement and registers both users (which makes their XMPP accounts). */
    public static ChatWorld start() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) MyApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), caps);
        resetProcess();
        ChatWorld w = new ChatWorld();
        w.api = new ApiServer().start(0);
        System.setProperty("ichat.server", w.api.baseUrl());
        ConfigBean bean = new ConfigBean();
        bean.setApiUrl(w.api.baseUrl());
        AppConfig.saveConfig(bean);
        MyApplication.getApp().setMessageHelper(AppConfig.getConfig());
        w.myId = w.register(MY_PHONE, "Ann");
        w.friendId = w.register(FRIEND_PHONE, "Bob");
        w.thirdId = w.register(THIRD_PHONE, "Cat");
        return w;
    }

    private String register(String phone, String nickname) throws Exception {
        post("/verify/code/send", "areaCode=86&isRegister=1&telephone=" + phone);
        JSONObject reply = post("/user/register", "areaCode=86&telephone=" + phone + "&randcode="
                + api.lastSmsCode("86", phone) + "&password=" + DeviceIdHasher.hash(PASSWORD) + "&nickname=" + nickname);
        if (reply.getIntValue("resultCode") != 1) {
            throw new IllegalStateException(reply.toJSONString());
        }
        return reply.getJSONObject("data").getString("userId");
    }

    /** Logs "me" in on the log-in screen, makes the friend a friend, and starts the core service. */
    public void logInAndConnect() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phone_numer_edit)).setText(MY_PHONE);
        ((EditText) login.findViewById(R.id.password_edit)).setText(PASSWORD);
        ((CheckBox) login.findViewById(R.id.license_check_box)).setChecked(true);
        login.findViewById(R.id.login_btn).performClick();
        await("the log-in", () -> shadowOf(login).peekNextStartedActivity() != null);

        Friend f = new Friend();
        f.setOwnerId(myId);
        f.setUserId(friendId);
        f.setNickName("Bob");
        f.setStatus(2);
        FriendDao.getInstance().createOrUpdateFriend(f);
        Friend cat = new Friend();
        cat.setOwnerId(myId);
        cat.setUserId(thirdId);
        cat.setNickName("Cat");
        cat.setStatus(2);
        FriendDao.getInstance().createOrUpdateFriend(cat);

        connectCore();
    }

    /** Starts the core service as the app does after log-in and lets screens bind to it. */
    public void connectCore() {
        Application app = RuntimeEnvironment.getApplication();
        core = Robolectric.buildService(CoreService.class, CoreService.getIntent(app, myId,
                MyApplication.getApp().getPassword(), "Ann")).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(CoreService.getComponentIntent().getComponent(),
                core.get().onBind(null));
        await("the XMPP log-in", () -> core.get().isAuthenticated());
    }

    /** The friend's phone: a plain XMPP client logged in with the friend's account. */
    public void friendOnline() throws Exception {
        friend = phone(friendId, friendInbox);
    }

    /** Another user's phone: a plain XMPP client on that account; what it gets goes to the inbox. */
    public XMPPTCPConnection phone(String userId, BlockingQueue<Message> inbox) throws Exception {
        return phone(userId, inbox, "mobile");
    }

    /** The same on another device of that user (another XMPP resource). */
    public XMPPTCPConnection phone(String userId, BlockingQueue<Message> inbox, String resource) throws Exception {
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setHost("127.0.0.1").setPort(Integer.parseInt(System.getProperty("api.xmppPort")))
                .setServiceName(XmppServer.DOMAIN).setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setSendPresence(true).build();
        XMPPTCPConnection phone = new XMPPTCPConnection(config);
        // The other app answers each receipt request (its ReceiptManager sets this mode).
        DeliveryReceiptManager.getInstanceFor(phone).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        phone.addAsyncStanzaListener(s -> inbox.add((Message) s), s -> s instanceof Message);
        phone.connect();
        phone.login(userId, DeviceIdHasher.hash(PASSWORD), resource);
        return phone;
    }

    /** The next chat message the friend's phone gets whose body has this type. */
    public JSONObject friendReceives(int type) throws InterruptedException {
        return receives(friendInbox, type);
    }

    /** The next chat message in this inbox whose body has this type, or null after 15 s. */
    public static JSONObject receives(BlockingQueue<Message> inbox, int type) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Message m = inbox.poll(50, TimeUnit.MILLISECONDS);
            if (m != null && m.getBody() != null) {
                JSONObject body = JSON.parseObject(m.getBody());
                if (body.getIntValue("type") == type) {
                    return body;
                }
            }
        }
        return null;
    }

    /** The friend's phone sends a chat body to me, as the app writes one. */
    public void friendSends(JSONObject body) throws Exception {
        Message m = new Message(myId + "@" + XmppServer.DOMAIN, Message.Type.chat);
        m.setStanzaId(body.getString("packetId"));
        m.setBody(body.toJSONString());
        friend.sendStanza(m);
    }

    public JSONObject body(int type, String content, String packetId) {
        JSONObject b = new JSONObject();
        b.put("type", type);
        b.put("content", content);
        b.put("fromUserId", friendId);
        b.put("fromUserName", "Bob");
        b.put("toUserId", myId);
        b.put("packetId", packetId);
        b.put("timeSend", TimeUtil.currentTimeSeconds());
        return b;
    }

    public void stop() {
        if (friend != null) {
            friend.disconnect();
        }
        if (core != null) {
            core.get().logout();
            core.destroy();
        }
        api.stop();
        resetProcess();
    }

    /** Waits (up to 15 s) until the app's background executor has no task running or queued. */
    public static void awaitBackgroundWork() {
        java.util.concurrent.ThreadPoolExecutor executor = com.britevio.eccalc.ichat.util.BackgroundExecutor.getExecutor();
        await("the app's background work", () -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty());
    }

    private static final List<Object> DROPPED = new ArrayList<>();

    /** Forgets what the previous test left in this process's singletons, as a fresh start would. */
    public static void resetProcess() {
        String[] singletons = {"auth.LoginPrefs", "auth.AppConfigPrefs", "auth.VersionPrefs", "db.dao.UserDao",
                "db.dao.TableConstantDao", "db.dao.FriendDao", "db.dao.PhoneBookDao", "db.dao.NewFriendDao",
                "db.dao.RoomMemberDao", "db.dao.ChatMessageDao", "db.dao.UserAvatarDao", "db.dao.VideoFileDao"};
        try {
            for (String name : singletons) {
                Field field = Class.forName("com.britevio.eccalc.ichat." + name).getDeclaredField("instance");
                field.setAccessible(true);
                // UserAvatarDao releases the database helper when it is finalized, which the app's
                // never dropped instance never is: a dropped one would close the next test's.
                DROPPED.add(field.get(null));
                field.set(null, null);
            }
            Field helper = OpenHelperManager.class.getDeclaredField("helper");
            helper.setAccessible(true);
            for (int i = 0; i < 100 && helper.get(null) != null; i++) {
                OpenHelperManager.releaseHelper();
            }
            Field lastClick = TimeUtil.class.getDeclaredField("lastClickTime");
            lastClick.setAccessible(true);
            lastClick.set(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        DaoManager.clearCache();
        AppConfig.saveLoginResult(null);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drained
        }
    }

    /** Runs the main looper until the condition holds (XMPP and HTTP replies come on other threads). */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    public JSONObject post(String path, String form) throws Exception {
        return MainServer.post(api, path, form);
    }
}
