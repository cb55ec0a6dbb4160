// Replacement for the app's HTTP API (the real server can't be had): accounts, log-in sessions and
// the user endpoints (register, log in, status, log out, password reset, phone change, user info,
// phone check, SMS code, push tokens).
package replacement.api;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Accounts are kept in memory. The app sends passwords as the MD5 hex of what the user typed
 * (log-in, register, reset) and the account as its phone number, user id or their MD5 hex;
 * the stored password is that MD5 hex.
 */
final class Accounts {

    /** Lifetime of an access token, in seconds (expires_in). */
    static final long TOKEN_SECONDS = 7 * 24 * 3600L;

    static final class Account {
        String userId;
        String nickName;
        String description;
        String email;
        String company;
        String areaId;
        String birthday;
        String areaCode;
        /** The number as registered; null once it was changed to a number known only by its MD5. */
        String telephone;
        String telephoneHash;
        String password;
        String token;
        long tokenExpires;
        String serial;
        long loginTime;
        long offlineTime;
        int logins;
        final Map<String, String> pushTokens = new HashMap<>();
    }

    private final ApiServer server;
    private final SmsCodes sms;
    private final List<Account> accounts = new ArrayList<>();
    private int nextId = 10000001;

    Accounts(ApiServer server, SmsCodes sms) {
        this.server = server;
        this.sms = sms;
    }

    void mount(HttpServer http) {
        http.createContext("/user/register", Http.handler((p, x) -> register(p)));
        http.createContext("/user/login", Http.handler((p, x) -> login(p)));
        http.createContext("/user/status", Http.handler((p, x) -> status(p)));
        http.createContext("/user/logout", Http.handler((p, x) -> logout(p)));
        http.createContext("/user/password/reset", Http.handler((p, x) -> resetPassword(p)));
        http.createContext("/user/telephone/update", Http.handler((p, x) -> updateTelephone(p)));
        http.createContext("/user/get", Http.handler((p, x) -> get(p)));
        http.createContext("/user/firebase/token", Http.handler((p, x) -> pushToken(p, "firebase")));
        http.createContext("/user/umeng/token", Http.handler((p, x) -> pushToken(p, "umeng")));
        http.createContext("/verify/telephone", Http.handler((p, x) -> verifyTelephone(p)));
        http.createContext("/verify/code/send", Http.handler((p, x) -> sendCode(p)));
        http.createContext("/platypusnt/console/registernew.php", Http.handler((p, x) -> profile(p)));
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the store

    /** The account of a phone number (as typed or its MD5) or user id (as typed or its MD5). */
    synchronized Account find(String account) {
        if (Http.empty(account)) {
            return null;
        }
        String given = account.trim();
        for (Account a : accounts) {
            if (given.equals(a.telephone) || given.equalsIgnoreCase(a.telephoneHash)
                    || given.equals(a.userId) || given.equalsIgnoreCase(md5(a.userId))) {
                return a;
            }
        }
        return null;
    }

    /** The account whose current, unexpired token this is. */
    synchronized Account byToken(String token) {
        if (Http.empty(token)) {
            return null;
        }
        for (Account a : accounts) {
            if (token.equals(a.token) && a.tokenExpires > System.currentTimeMillis()) {
                return a;
            }
        }
        return null;
    }

    synchronized Account byId(String userId) {
        for (Account a : accounts) {
            if (a.userId.equals(userId)) {
                return a;
            }
        }
        return null;
    }

    /** The accounts whose nickname holds this text or whose number it is. */
    synchronized List<Account> matching(String text) {
        List<Account> found = new ArrayList<>();
        for (Account a : accounts) {
            if (a.nickName != null && a.nickName.contains(text) || text.equals(a.telephone)) {
                found.add(a);
            }
        }
        return found;
    }

    /** Opens a new session: a new token replaces the last one (a log-in elsewhere ends it). */
    private JSONObject startSession(Account a, String serial, boolean first) {
        a.token = UUID.randomUUID().toString().replace("-", "");
        a.tokenExpires = System.currentTimeMillis() + TOKEN_SECONDS * 1000L;
        a.serial = serial;
        a.offlineTime = a.loginTime == 0 ? 0 : a.offlineTime;
        a.loginTime = System.currentTimeMillis();
        a.logins++;
        JSONObject data = sessionData(a, serial);
        data.put("access_token", a.token);
        data.put("expires_in", TOKEN_SECONDS);
        JSONObject login = new JSONObject();
        login.put("loginTime", a.loginTime / 1000);
        login.put("offlineTime", a.offlineTime);
        login.put("serial", serial);
        login.put("isFirstLogin", first ? 1 : 0);
        data.put("login", login);
        return data;
    }

    /** The user and the servers of the session (LoginRegisterResult), all on this server's host. */
    private JSONObject sessionData(Account a, String serial) {
        JSONObject data = new JSONObject();
        data.put("userId", a.userId);
        data.put("nickName", a.nickName);
        data.putAll(server.serverAddresses());
        data.put("tokenExists", a.token != null && a.tokenExpires > System.currentTimeMillis() ? 1 : 0);
        data.put("serialStatus", serial != null && serial.equals(a.serial) ? 2 : 1);
        return data;
    }

    private static JSONObject loginFailure(int code, String message) {
        JSONObject reply = Http.fail(code, message);
        JSONObject data = new JSONObject();
        data.put("resultCode", code);
        data.put("resultMsg", message);
        reply.put("data", data);
        return reply;
    }

    // ---- the endpoints

    private synchronized JSONObject register(Map<String, String> p) {
        String telephone = p.get("telephone");
        String areaCode = Http.empty(p.get("areaCode")) ? "86" : p.get("areaCode").trim();
        if (Http.empty(telephone) || Http.empty(p.get("password")) || Http.empty(p.get("nickname"))) {
            return Http.fail(Http.ARGUMENT_EMPTY, "telephone, password and nickname are required");
        }
        if (find(telephone) != null) {
            return Http.fail(Http.ERROR, "This phone number is already registered");
        }
        if (!sms.accept(areaCode, telephone, p.get("randcode"))) {
            return Http.fail(Http.ERROR, "Wrong or expired SMS verification code");
        }
        Account a = new Account();
        a.userId = String.valueOf(nextId++);
        a.nickName = p.get("nickname").trim();
        a.email = p.get("email");
        a.company = p.get("company");
        a.areaId = p.get("areaId");
        a.areaCode = areaCode;
        a.telephone = telephone.trim();
        a.telephoneHash = md5(a.telephone);
        a.password = p.get("password").trim();
        accounts.add(a);
        XmppAccounts.put(a.userId, a.password, server.serverAddresses().getString("xmppDomain"));
        System.out.println("[api-server] registered user " + a.userId + " (+" + areaCode + " " + a.telephone + ")");
        return Http.ok(startSession(a, p.get("serial"), true));
    }

    private synchronized JSONObject login(Map<String, String> p) {
        if (Http.empty(p.get("telephone")) || Http.empty(p.get("password"))) {
            return loginFailure(Http.ARGUMENT_EMPTY, "account and password are required");
        }
        Account a = find(p.get("telephone"));
        if (a == null) {
            return loginFailure(Http.ACCOUNT_INEXISTENCE, "Account does not exist");
        }
        if (!a.password.equalsIgnoreCase(p.get("password").trim())) {
            return loginFailure(Http.ACCOUNT_ERROR, "Incorrect account or password");
        }
        return Http.ok(startSession(a, p.get("serial"), false));
    }

    private synchronized JSONObject status(Map<String, String> p) {
        Account a = byId(p.get("userId") == null ? "" : p.get("userId").trim());
        if (a == null) {
            a = byToken(p.get("access_token"));
        }
        if (a == null) {
            return Http.fail(Http.NO_TOKEN, "Not logged in");
        }
        JSONObject data = sessionData(a, p.get("serial"));
        boolean valid = a.token != null && a.token.equals(p.get("access_token")) && a.tokenExpires > System.currentTimeMillis();
        data.put("tokenExists", valid ? 1 : 0);
        return Http.ok(data);
    }

    private synchronized JSONObject logout(Map<String, String> p) {
        Account a = byToken(p.get("access_token"));
        if (a == null) {
            return Http.fail(Http.ERROR, "Not logged in");
        }
        a.token = null;
        a.tokenExpires = 0;
        a.offlineTime = System.currentTimeMillis() / 1000;
        a.pushTokens.clear();
        return Http.ok(null);
    }

    private synchronized JSONObject resetPassword(Map<String, String> p) {
        String telephone = p.get("telephone");
        String areaCode = p.get("areaCode");
        if (Http.empty(telephone) || Http.empty(p.get("newPassword")) || Http.empty(p.get("randcode"))) {
            return Http.fail(Http.ARGUMENT_EMPTY, "telephone, randcode and newPassword are required");
        }
        Account a = find(telephone);
        if (a == null) {
            return Http.fail(Http.ACCOUNT_INEXISTENCE, "Account does not exist");
        }
        if (!sms.accept(Http.empty(areaCode) ? a.areaCode : areaCode, telephone, p.get("randcode"))) {
            return Http.fail(Http.ERROR, "Wrong or expired SMS verification code");
        }
        a.password = p.get("newPassword").trim();
        XmppAccounts.put(a.userId, a.password, server.serverAddresses().getString("xmppDomain"));
        return Http.ok(null);
    }

    private synchronized JSONObject updateTelephone(Map<String, String> p) {
        Account a = byToken(p.get("access_token"));
        if (a == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        String telephone = p.get("telephone");
        if (Http.empty(telephone)) {
            return Http.fail(Http.ARGUMENT_EMPTY, "telephone is required");
        }
        Account other = find(telephone);
        if (other != null && other != a) {
            return Http.fail(Http.ERROR, "This phone number is already registered");
        }
        telephone = telephone.trim();
        // The app sends the new number as its MD5 hex; a number sent as typed is kept as typed.
        if (telephone.matches("[0-9a-fA-F]{32}")) {
            if (!telephone.equalsIgnoreCase(a.telephoneHash)) {
                a.telephone = null;
            }
            a.telephoneHash = telephone.toLowerCase();
        } else {
            a.telephone = telephone;
            a.telephoneHash = md5(telephone);
        }
        if (!Http.empty(p.get("areaCode"))) {
            a.areaCode = p.get("areaCode").trim();
        }
        return Http.ok(null);
    }

    private synchronized JSONObject get(Map<String, String> p) {
        Account me = byToken(p.get("access_token"));
        if (me == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        Account a = Http.empty(p.get("userId")) ? me : byId(p.get("userId").trim());
        if (a == null) {
            return Http.fail(Http.ACCOUNT_INEXISTENCE, "Account does not exist");
        }
        JSONObject user = new JSONObject();
        user.put("userId", a.userId);
        user.put("nickName", a.nickName);
        user.put("description", a.description);
        user.put("accid", a.userId);
        user.put("offlineTime", a.offlineTime);
        if (a == me) {
            user.put("areaCode", a.areaCode);
            user.put("telephone", a.telephone);
            user.put("phone", a.telephone);
            user.put("email", a.email);
            user.put("company", a.company);
            user.put("areaId", a.areaId);
        }
        return Http.ok(user);
    }

    private synchronized JSONObject pushToken(Map<String, String> p, String kind) {
        Account a = byToken(p.get("access_token"));
        if (a == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        if (Http.empty(p.get("token"))) {
            return Http.fail(Http.ARGUMENT_EMPTY, "token is required");
        }
        a.pushTokens.put(kind, p.get("token").trim());
        return Http.ok(null);
    }

    /** resultCode 1: the number is free to register; 0: it is taken. */
    private synchronized JSONObject verifyTelephone(Map<String, String> p) {
        if (Http.empty(p.get("telephone"))) {
            return Http.fail(Http.ARGUMENT_EMPTY, "telephone is required");
        }
        if (find(p.get("telephone")) != null) {
            return Http.fail(Http.ERROR, "This phone number is already registered");
        }
        return Http.ok(null);
    }

    /** isRegister=1: a code to register a free number; otherwise a code for a registered one. */
    private synchronized JSONObject sendCode(Map<String, String> p) {
        String telephone = p.get("telephone");
        if (Http.empty(telephone)) {
            return Http.fail(Http.ARGUMENT_EMPTY, "telephone is required");
        }
        boolean register = "1".equals(p.get("isRegister"));
        Account a = find(telephone);
        if (register && a != null) {
            return Http.fail(Http.ERROR, "This phone number is already registered");
        }
        if (!register && a == null) {
            return Http.fail(Http.ACCOUNT_INEXISTENCE, "Account does not exist");
        }
        sms.issue(p.get("areaCode"), telephone);
        // The code goes to the phone, not into the reply.
        JSONObject data = new JSONObject();
        data.put("telephone", telephone.trim());
        data.put("validSeconds", SmsCodes.VALID_MILLIS / 1000);
        return Http.ok(data);
    }

    /**
     * The profile the app sends right after registering (mobile as typed, usrpass as typed): it
     * fills in the company and birthday of the account of that number, if the password matches.
     */
    private synchronized JSONObject profile(Map<String, String> p) {
        Account a = find(p.get("mobile"));
        if (a == null) {
            return Http.fail(Http.ACCOUNT_INEXISTENCE, "Account does not exist");
        }
        if (Http.empty(p.get("usrpass")) || !a.password.equalsIgnoreCase(md5(p.get("usrpass").trim()))) {
            return Http.fail(Http.ACCOUNT_ERROR, "Incorrect account or password");
        }
        if (!Http.empty(p.get("company"))) {
            a.company = p.get("company").trim();
        }
        a.birthday = p.get("birthday");
        return Http.ok(null);
    }

    /** What a test or the console needs: the pushed tokens of a user. */
    synchronized Map<String, String> pushTokens(String userId) {
        Account a = byId(userId);
        return a == null ? new HashMap<>() : new HashMap<>(a.pushTokens);
    }
}
