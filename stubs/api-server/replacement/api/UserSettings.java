// Replacement for the app's HTTP API (the real server can't be had): the settings of the "me" tab
// (privacy flags, skin, language) and the profile edits (nickname, signature).
package replacement.api;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings are kept per user, in memory, and each request names its user by its access token.
 * GET /user/settings answers them all; the update endpoints change only what they are given and
 * refuse values out of range.
 */
final class UserSettings {

    static final String[] PRIVACY_FLAGS = {"allowAtt", "allowGreet", "friendsVerify", "openInfo"};
    static final int SKINS = 5;

    private final Accounts accounts;
    private final Map<String, JSONObject> settings = new HashMap<>();

    UserSettings(Accounts accounts) {
        this.accounts = accounts;
    }

    void mount(HttpServer http) {
        http.createContext("/user/settings/update", Http.handler((p, x) -> updatePrivacy(p)));
        http.createContext("/user/settings", Http.handler((p, x) -> get(p)));
        http.createContext("/user/skin/update", Http.handler((p, x) -> updateSkin(p)));
        http.createContext("/user/language/update", Http.handler((p, x) -> updateLanguage(p)));
        http.createContext("/user/update", Http.handler((p, x) -> updateUser(p)));
    }

    /** A new user's settings: everything allowed and shown, no friend verification, default skin, no language chosen. */
    private synchronized JSONObject of(Accounts.Account a) {
        JSONObject s = settings.get(a.userId);
        if (s == null) {
            s = new JSONObject();
            s.put("allowAtt", 1);
            s.put("allowGreet", 1);
            s.put("friendsVerify", 0);
            s.put("openInfo", 1);
            s.put("skin", 2);
            settings.put(a.userId, s);
        }
        return s;
    }

    private synchronized JSONObject get(Map<String, String> p) {
        Accounts.Account a = accounts.byToken(p.get("access_token"));
        if (a == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        JSONObject data = new JSONObject();
        data.putAll(of(a));
        data.put("userId", a.userId);
        data.put("nickName", a.nickName);
        data.put("description", a.description);
        return Http.ok(data);
    }

    private synchronized JSONObject updatePrivacy(Map<String, String> p) {
        Accounts.Account a = accounts.byToken(p.get("access_token"));
        if (a == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        Map<String, Integer> changes = new HashMap<>();
        for (String flag : PRIVACY_FLAGS) {
            String value = p.get(flag);
            if (value == null) {
                continue;
            }
            if (!"0".equals(value.trim()) && !"1".equals(value.trim())) {
                return Http.fail(Http.ERROR, flag + " must be 0 or 1");
            }
            changes.put(flag, Integer.parseInt(value.trim()));
        }
        if (changes.isEmpty()) {
            return Http.fail(Http.ARGUMENT_EMPTY, "no setting given");
        }
        of(a).putAll(changes);
        return Http.ok(null);
    }

    private synchronized JSONObject updateSkin(Map<String, String> p) {
        Accounts.Account a = accounts.byToken(p.get("access_token"));
        if (a == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        int skin;
        try {
            skin = Integer.parseInt(p.get("skin").trim());
        } catch (RuntimeException e) {
            return Http.fail(Http.ARGUMENT_EMPTY, "skin is required");
        }
        if (skin < 0 || skin >= SKINS) {
            return Http.fail(Http.ERROR, "no such skin: " + skin);
        }
        of(a).put("skin", skin);
        return Http.ok(null);
    }

    private synchronized JSONObject updateLanguage(Map<String, String> p) {
        Accounts.Account a = accounts.byToken(p.get("access_token"));
        if (a == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        String lang = p.get("lang");
        if (Http.empty(lang) || !lang.trim().matches("[A-Za-z]{2,3}([-_][A-Za-z]{2,4})?")) {
            return Http.fail(Http.ARGUMENT_EMPTY, "lang is required");
        }
        of(a).put("lang", lang.trim());
        return Http.ok(null);
    }

    /** The nickname and the signature go to the account (as /user/get answers them). */
    private synchronized JSONObject updateUser(Map<String, String> p) {
        Accounts.Account a = accounts.byToken(p.get("access_token"));
        if (a == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        String nickName = p.get("nickname");
        if (nickName != null && nickName.trim().isEmpty()) {
            return Http.fail(Http.ARGUMENT_EMPTY, "nickname may not be empty");
        }
        if (nickName != null) {
            a.nickName = nickName.trim();
        }
        if (p.get("description") != null) {
            a.description = p.get("description");
        }
        return get(p);
    }
}
