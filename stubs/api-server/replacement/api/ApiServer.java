// Replacement for the app's HTTP API (the real server can't be had): a small server on loopback
// that does the work of each endpoint the app calls. One class per concern mounts its endpoints.
package replacement.api;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start: {@code java -cp <classes>:fastjson.jar replacement.api.ApiServer 8090}, then run the app
 * with -Dichat.server=http://127.0.0.1:8090. Tests use {@link #start(int)} (0 = a free port) and
 * {@link #stop()}.
 */
public class ApiServer {

    private HttpServer http;
    private ExecutorService executor;
    private final SmsCodes sms = new SmsCodes();
    private final Accounts accounts = new Accounts(this, sms);
    private final Config config = new Config(this);
    private final WebPages webPages = new WebPages(this);
    private final Orders orders = new Orders();
    private final Friends friends = new Friends(accounts);
    private final AppUpdates appUpdates = new AppUpdates(this);
    private final WebBundles webBundles = new WebBundles(this);
    private final LiveApplications liveApplications = new LiveApplications(this);
    private final HomeData homeData = new HomeData(accounts, liveApplications);
    private final UserSettings userSettings = new UserSettings(accounts);
    private final Companies companies = new Companies(accounts);
    private final Rooms rooms = new Rooms(accounts);
    private final RoomMembers roomMembers = new RoomMembers(this, accounts, rooms);
    private final RoomInvites roomInvites = new RoomInvites(accounts, rooms);
    private final PhoneBook phoneBook = new PhoneBook(this, accounts);
    private final Contacts contacts = new Contacts(accounts, friends);
    private final FaceGroups faceGroups = new FaceGroups(accounts);
    private final Chats chats = new Chats(accounts);
    private final ChatRecords chatRecords = new ChatRecords(this, accounts, chats);
    private final Invites invites = new Invites(this, accounts);
    private final Cards cards = new Cards(accounts);
    private final Moments moments = new Moments(this, accounts);
    private final Collections collections = new Collections(accounts);
    private final Nearby nearby = new Nearby(accounts);
    private final Translator translator = new Translator();
    private final TranslateAudio translateAudio = new TranslateAudio(this, accounts, translator);
    private final LiveRooms liveRooms = new LiveRooms();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        ApiServer server = new ApiServer();
        server.start(port);
        System.out.println("[api-server] listening on " + server.baseUrl());
    }

    public synchronized ApiServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        config.mount(http);
        accounts.mount(http);
        webPages.mount(http);
        orders.mount(http);
        friends.mount(http);
        appUpdates.mount(http);
        webBundles.mount(http);
        homeData.mount(http);
        userSettings.mount(http);
        companies.mount(http);
        rooms.mount(http);
        roomMembers.mount(http);
        roomInvites.mount(http);
        phoneBook.mount(http);
        contacts.mount(http);
        faceGroups.mount(http);
        chats.mount(http);
        chatRecords.mount(http);
        invites.mount(http);
        cards.mount(http);
        moments.mount(http);
        collections.mount(http);
        nearby.mount(http);
        translator.mount(http);
        translateAudio.mount(http);
        liveApplications.mount(http);
        liveRooms.mount(http);
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String host() {
        return http.getAddress().getAddress().getHostAddress();
    }

    /** The address the app is pointed at (the setting "ichat.server"). */
    public String baseUrl() {
        return "http://" + host() + ":" + port();
    }

    /** The SMS code last sent to this phone and not yet used, as the phone would show it. */
    public String lastSmsCode(String areaCode, String telephone) {
        return sms.last(areaCode, telephone);
    }

    /** The push tokens (firebase, umeng) a user has uploaded in the current session. */
    public Map<String, String> pushTokens(String userId) {
        return accounts.pushTokens(userId);
    }

    /** The servers a session uses (LoginAuto's fields), all on this server's host. */
    JSONObject serverAddresses() {
        String host = host();
        JSONObject s = new JSONObject();
        s.put("apiHost", host);
        s.put("apiPort", String.valueOf(port()));
        s.put("meetHost", host);
        s.put("meetPort", System.getProperty("api.meetPort", "5060"));
        s.put("ossHost", host);
        s.put("ossPort", String.valueOf(port()));
        s.put("spHost", host);
        s.put("spPort", String.valueOf(port()));
        s.put("xmppHost", host);
        s.put("xmppPort", System.getProperty("api.xmppPort", "5222"));
        s.put("xmppDomain", System.getProperty("api.xmppDomain", host));
        s.put("avatarUrl", baseUrl() + "/avatar");
        return s;
    }
}
