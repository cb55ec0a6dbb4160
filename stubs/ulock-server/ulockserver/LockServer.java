// Replacement for the lock vendor's HTTPS API and the demo's key server (neither can be had):
// one HTTPS server on loopback that serves both under /ilocks/api/apps/v1. The SDK side
// (ServerApi ids 1-9: app registration and token refresh, scan model, gateways, locks, guest-key
// check, records) and the demo side (/servers/...: account token, admin, permanent and guest keys,
// guest passwords, remote unlock, time, instruction status), and /hotel/savelock (a keeper saves
// the room of a lock). Keys handed out are lock codes in the
// form LockConfig reads: JSON, zero-padded, AES-ECB with the first 16 bytes of the app's secret.
package ulockserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class LockServer {
    public static final String BASE = "/ilocks/api/apps/v1";
    /** Acks the clients know (the SDK's old code set). */
    public static final int OK = 0, NOT_LOGGED_IN = 10, NO_SUCH_USER = 12, WRONG_USER = 14,
            GUEST_KEY_EXPIRED = 40, GUEST_KEY_INVALID = 41, NO_SUCH_LOCK = 62, WRONG_ACTION = 404;

    /** An app of the vendor's: id, the package it is issued to, its secret. */
    public static class App {
        public final String appId, packageName, secret;
        App(String appId, String packageName, String secret) {
            this.appId = appId; this.packageName = packageName; this.secret = secret;
        }
    }

    /** A lock or gateway as the SDK registered it after activation (hex fields). */
    public static class Device {
        public String name, broadcastIdHex, ownerKeyHex, guestKeyHex, owner;
        /** The room a keeper saved for the lock (/hotel/savelock). */
        public String room;
        public List<String> familyKeysHex = new ArrayList<>();
        public boolean gateway;
    }

    public static class GuestKey {
        public String lockName, random;
        public long start, end;
    }

    public static class Instruction {
        public String id, lockName, type;
        public JSONObject content;
        public int status;
    }

    /** Life of the access tokens issued, in ms (the clients add it to their clock). */
    public volatile int tokenLifeMs = 2 * 60 * 60 * 1000;
    public final Map<String, App> apps = new HashMap<>();
    private final Map<String, String[]> accounts = new HashMap<>(); // username -> {password, appId}
    private final Map<String, String> tokens = new HashMap<>();     // token -> appId
    private final Map<String, Long> tokenExpiry = new HashMap<>();
    public final Map<String, Device> devices = new HashMap<>();
    public final Map<String, GuestKey> guestKeys = new HashMap<>();  // random code -> key
    public final Map<String, Instruction> instructions = new HashMap<>();
    public final List<JSONObject> records = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;
    private SSLContext serverContext;
    private KeyStore trustStore;

    /** Registers an app for a package and returns its secret. */
    public synchronized String addApp(String appId, String packageName) {
        String secret = hex(16);
        apps.put(appId, new App(appId, packageName, secret));
        return secret;
    }

    /** A key-server account (the demo logs in with it) that hands out keys for an app. */
    public synchronized void addAccount(String username, String password, String appId) {
        accounts.put(username, new String[] {password, appId});
    }

    public synchronized App app(String appId) {
        return apps.get(appId);
    }

    /**
     * Makes a key pair and certificate for 127.0.0.1/localhost with the JDK's keytool into dir,
     * and starts on a free loopback port.
     */
    public void start(File dir) throws Exception {
        File store = new File(dir, "lockserver.p12");
        char[] pass = hex(8).toCharArray();
        store.delete();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(pass), "-keypass", new String(pass))
                .redirectErrorStream(true).start();
        readAll(p.getInputStream());
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        Certificate cert = keys.getCertificate("server");
        trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        trustStore.setCertificateEntry("lockserver", cert);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext(BASE, ex -> handle(ex, BASE));
        server.createContext("/hotel", ex -> handle(ex, ""));
        server.start();
    }

    /** Trust store holding this run's certificate, for the client's TrustManagerFactory. */
    public KeyStore getTrustStore() {
        return trustStore;
    }

    /** Client context that trusts this run's certificate only. */
    public SSLContext clientContext() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    /** host:port, the value of the clients' server setting. */
    public String getHost() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange ex, String base) {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath().substring(base.length());
            String query = ex.getRequestURI().getRawQuery();
            String body = unescape(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            JSONObject params = parse(body);
            if (query != null) {
                JSONObject q = parse(URLDecoder.decode(query.replace("+", "%2B"), "UTF-8"));
                for (java.util.Iterator<String> it = q.keys(); it.hasNext(); ) {
                    String k = it.next();
                    params.put(k, q.get(k));
                }
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("bearer ") ? auth.substring(7) : null;
            JSONObject reply;
            synchronized (this) {
                reply = route(method, path.split("/"), params, token);
            }
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    // path parts: "", a, b, ...
    private JSONObject route(String m, String[] p, JSONObject in, String token) throws Exception {
        String a = p.length > 1 ? p[1] : "";
        if ("users".equals(a) && p.length == 3 && "accesstoken".equals(p[2])) {
            return registerApp(in);
        }
        if ("servers".equals(a) && p.length == 3 && "accesstoken".equals(p[2]) && "POST".equals(m)) {
            return accountToken(in);
        }
        String appId = appFor(token);
        if (appId == null) {
            return ack(NOT_LOGGED_IN, "Not logged in.");
        }
        App app = apps.get(appId);
        if ("hotel".equals(a) && p.length == 3 && "savelock".equals(p[2]) && "POST".equals(m)) {
            return saveLock(in);
        }
        if ("model".equals(a) && "GET".equals(m)) {
            JSONObject info = new JSONObject().put("s_model", in.optString("model")).put("s_os", in.optString("os"))
                    .put("l_foreground_scan_min_duration", 2000L).put("l_foreground_scan_max_duration", 6000L)
                    .put("l_background_scan_min_duration", 5000L).put("l_background_scan_max_duration", 15000L)
                    .put("int_ble_connect_mode", 0);
            return ack(OK, "OK").put("info", info);
        }
        if ("records".equals(a) && "POST".equals(m)) {
            records.add(in);
            return ack(OK, "OK");
        }
        if (("locks".equals(a) || "gateways".equals(a)) && p.length == 2 && "POST".equals(m)) {
            return registerDevice(in, "gateways".equals(a));
        }
        if (("locks".equals(a) || "gateways".equals(a)) && p.length == 3 && "DELETE".equals(m)) {
            return devices.remove(p[2]) != null || removeByBroadcastId(p[2])
                    ? ack(OK, "OK") : ack(NO_SUCH_LOCK, "No such lock.");
        }
        if ("locks".equals(a) && p.length == 4 && "guestKey".equals(p[3]) && "GET".equals(m)) {
            return verifyGuestKey(p[2], in.optString("verify_code"));
        }
        if ("locks".equals(a) && p.length == 4) {
            return instruction(m, p[2], p[3], in);
        }
        if ("instruction".equals(a) && "GET".equals(m)) {
            Instruction i = instructions.get(in.optString("instruction_id"));
            if (i == null) {
                return ack(WRONG_ACTION, "No such instruction.");
            }
            return ack(OK, "OK").put("info", new JSONObject().put("s_instruction_id", i.id).put("i_status", i.status));
        }
        if ("servers".equals(a) && p.length == 5) {
            return key(app, m, p[2], p[3], p[4], in);
        }
        return ack(WRONG_ACTION, "Wrong action.");
    }

    private JSONObject registerApp(JSONObject in) throws Exception {
        App app = apps.get(in.optString("app_id"));
        if (app == null || !app.packageName.equals(in.optString("app"))) {
            return ack(NO_SUCH_USER, "No such app.");
        }
        return token(app.appId).put("secret_key", app.secret);
    }

    private JSONObject accountToken(JSONObject in) throws Exception {
        String[] account = accounts.get(in.optString("username"));
        if (account == null || !account[0].equals(in.optString("password"))) {
            return ack(WRONG_USER, "Wrong user or password.");
        }
        return token(account[1]);
    }

    private JSONObject token(String appId) throws Exception {
        String access = hex(16);
        tokens.put(access, appId);
        tokenExpiry.put(access, System.currentTimeMillis() + tokenLifeMs);
        return ack(OK, "OK").put("access_token", access).put("refresh_token", hex(16))
                .put("accessToken_expires", tokenLifeMs).put("refreshToken_expires", 2 * tokenLifeMs);
    }

    private String appFor(String token) {
        Long expiry = token == null ? null : tokenExpiry.get(token);
        if (expiry == null || expiry <= System.currentTimeMillis()) {
            return null;
        }
        return tokens.get(token);
    }

    private JSONObject registerDevice(JSONObject in, boolean gateway) throws Exception {
        Device d = new Device();
        d.gateway = gateway;
        d.name = in.optString(gateway ? "gw_name" : "lock_name");
        d.broadcastIdHex = in.optString(gateway ? "gw_broadcast_id" : "lock_id");
        d.ownerKeyHex = in.optString(gateway ? "gw_ownerkey" : "owner_key");
        d.guestKeyHex = in.optString("guest_key", null);
        d.owner = in.optString("lockkeeper_user", null);
        JSONArray family = in.optJSONArray("family_keys");
        for (int i = 0; family != null && i < family.length(); i++) {
            d.familyKeysHex.add(family.optString(i));
        }
        if (d.name.isEmpty() || d.broadcastIdHex.isEmpty() || d.ownerKeyHex.isEmpty()) {
            return ack(WRONG_ACTION, "Missing parameter.");
        }
        devices.put(d.name, d);
        return ack(OK, "OK");
    }

    /**
     * A keeper (an account of the key server) saves the room of a lock, named by its broadcast id
     * in hex: the keeper's password must match, and a lock registered with a keeper takes only that
     * one.
     */
    private JSONObject saveLock(JSONObject in) throws Exception {
        String[] account = accounts.get(in.optString("hid"));
        if (account == null || !account[0].equals(in.optString("pwd"))) {
            return ack(WRONG_USER, "Wrong user or password.");
        }
        String room = in.optString("room");
        if (room.isEmpty()) {
            return ack(WRONG_ACTION, "Missing parameter.");
        }
        for (Device d : devices.values()) {
            if (!d.gateway && d.broadcastIdHex.equalsIgnoreCase(in.optString("lid"))) {
                if (d.owner != null && !d.owner.equals(in.optString("hid"))) {
                    return ack(WRONG_USER, "Not the keeper of this lock.");
                }
                d.room = room;
                return ack(OK, "OK");
            }
        }
        return ack(NO_SUCH_LOCK, "No such lock.");
    }

    private boolean removeByBroadcastId(String id) {
        for (Map.Entry<String, Device> e : devices.entrySet()) {
            if (e.getValue().broadcastIdHex.equalsIgnoreCase(id)) {
                devices.remove(e.getKey());
                return true;
            }
        }
        return false;
    }

    private JSONObject verifyGuestKey(String lockName, String code) throws Exception {
        GuestKey key = guestKeys.get(code);
        if (key == null || !(key.lockName.equals(lockName) || lockName.equals(broadcastHexOf(key.lockName)))) {
            return ack(GUEST_KEY_INVALID, "Guest key is invalid.");
        }
        long now = System.currentTimeMillis();
        if (now < key.start || now >= key.end) {
            return ack(GUEST_KEY_EXPIRED, "Guest key is expired.");
        }
        return ack(OK, "OK");
    }

    private String broadcastHexOf(String lockName) {
        Device d = devices.get(lockName);
        return d == null ? null : d.broadcastIdHex;
    }

    /** Remote unlock, time, guest passwords: recorded as instructions for the lock's gateway. */
    private JSONObject instruction(String m, String lockName, String what, JSONObject in) throws Exception {
        Device d = devices.get(lockName);
        if (d == null || d.gateway) {
            return ack(NO_SUCH_LOCK, "No such lock.");
        }
        Instruction i = new Instruction();
        i.id = UUID.randomUUID().toString();
        i.lockName = lockName;
        i.type = what;
        i.content = in;
        JSONObject info = new JSONObject().put("s_instruction_id", i.id);
        if ("guestPasswdKey".equals(what) && "POST".equals(m)) {
            String password = String.format("%06d", random.nextInt(1000000));
            in.put("guest_passwd", password);
            info.put("s_guest_passwd", password);
        } else if ("guestPasswdKey".equals(what) && "PUT".equals(m)) {
            if (!in.optString("guest_passwd").matches("[0-9]{4,12}")) {
                return ack(WRONG_ACTION, "Wrong guest password.");
            }
        } else if (!("remoteUnlock".equals(what) && "PUT".equals(m)) && !("time".equals(what) && "PUT".equals(m))) {
            return ack(WRONG_ACTION, "Wrong action.");
        }
        instructions.put(i.id, i);
        return ack(OK, "OK").put("info", info);
    }

    /** /servers/{locks|gateways}/{name}/{adminKey|permanentKey|guestKey}: a lock code. */
    private JSONObject key(App app, String m, String kind, String name, String which, JSONObject in) throws Exception {
        Device d = devices.get(name);
        if (d == null || d.gateway != "gateways".equals(kind)) {
            return ack(NO_SUCH_LOCK, "No such lock.");
        }
        JSONObject code = new JSONObject();
        String rand = String.valueOf(100000 + random.nextInt(900000));
        String owner = d.owner == null ? "SDK" : d.owner;
        if (d.gateway && "adminKey".equals(which) && "GET".equals(m)) {
            code.put("s_gw_name", d.name).put("s_gw_broadcast_id", latin1(d.broadcastIdHex))
                    .put("s_owner_id", owner).put("s_key", latin1(d.ownerKeyHex)).put("s_random", rand);
        } else if (!d.gateway && "adminKey".equals(which) && "GET".equals(m)) {
            lockCode(code, 1, d, owner, d.ownerKeyHex, rand);
        } else if (!d.gateway && "permanentKey".equals(which) && "GET".equals(m)) {
            if (d.familyKeysHex.isEmpty()) {
                return ack(NO_SUCH_LOCK, "Lock has no family keys.");
            }
            lockCode(code, 2, d, owner, d.familyKeysHex.get(0), rand);
        } else if (!d.gateway && "guestKey".equals(which) && "PUT".equals(m)) {
            long start = in.optLong("start_time", -1), end = in.optLong("end_time", -1);
            if (start < 0 || end <= start || d.guestKeyHex == null) {
                return ack(WRONG_ACTION, "Wrong guest key period.");
            }
            lockCode(code, 3, d, owner, d.guestKeyHex, rand);
            code.put("l_start_time", start).put("l_end_time", end);
            GuestKey g = new GuestKey();
            g.lockName = d.name;
            g.random = rand;
            g.start = start;
            g.end = end;
            guestKeys.put(rand, g);
        } else {
            return ack(WRONG_ACTION, "Wrong action.");
        }
        return ack(OK, "OK").put("info", new JSONObject().put("s_key_code", encode(app.secret, code.toString())));
    }

    private static void lockCode(JSONObject code, int type, Device d, String owner, String keyHex, String rand) throws Exception {
        code.put("int_lock_type", type).put("s_lock_name", d.name)
                .put("s_lock_broadcast_id", latin1(d.broadcastIdHex)).put("s_owner_id", owner)
                .put("s_key", latin1(keyHex)).put("s_random", rand);
    }

    /** The code form LockConfig decrypts: zero-padded JSON, AES-ECB, bytes as Latin-1 text. */
    public static String encode(String secret, String json) throws Exception {
        byte[] content = json.getBytes(StandardCharsets.UTF_8);
        byte[] padded = new byte[(content.length / 16 + 1) * 16];
        System.arraycopy(content, 0, padded, 0, content.length);
        byte[] key = new byte[16];
        System.arraycopy(secret.getBytes(StandardCharsets.UTF_8), 0, key, 0, 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return new String(cipher.doFinal(padded), StandardCharsets.ISO_8859_1);
    }

    private static String latin1(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    private static JSONObject ack(int code, String msg) {
        try {
            return new JSONObject().put("ack", String.valueOf(code)).put("msg", msg);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** JSON text, or form text a=b&c=d; anything else is empty. */
    private static JSONObject parse(String text) throws Exception {
        JSONObject obj = new JSONObject();
        if (text == null || text.isEmpty() || "null".equals(text)) {
            return obj;
        }
        if (text.startsWith("{")) {
            return new JSONObject(text);
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                obj.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return obj;
    }

    /** Undoes the clients' escaping of space, + and % (in reverse order). */
    private static String unescape(String s) {
        return s.replace("%20", " ").replace("%2B", "+").replace("%25", "%");
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
