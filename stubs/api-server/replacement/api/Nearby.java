// Replacement for the app's HTTP API (the real server can't be had): people nearby and shake.
// It keeps each user's last position and answers who is near, or whose name or number matches; it
// pairs users who shake at the same moment.
package replacement.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * /nearby/user (access_token, latitude, longitude, pageIndex, pageSize): stores the caller's
 * position and answers the other users whose last position is within {@code api.nearbyKm}
 * (default 50) km, nearest first, as User rows (userId, nickName, birthday, loginLog with the
 * position); with a nickname (a name or a phone number) instead, the other users whose
 * nickname holds it or whose number it is. /nearby/shake (access_token, lat, lng): a shake; it
 * answers the other users who shook within {@code api.shakeWindowMs} (default 3000) ms of it,
 * waiting up to that long for one when nobody shook just before (userId, nickname, distance in
 * metres).
 */
final class Nearby {

    private static final double EARTH_RADIUS_M = 6378137;
    /** The wall clock (also where a host, e.g. a test runner, fakes System.currentTimeMillis). */
    private static final Clock CLOCK = Clock.systemUTC();

    static final class Position {
        final double latitude;
        final double longitude;
        final long time;

        Position(double latitude, double longitude, long time) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.time = time;
        }
    }

    private final Accounts accounts;
    private final Map<String, Position> positions = new HashMap<>();
    private final Map<String, Position> shakes = new HashMap<>();

    Nearby(Accounts accounts) {
        this.accounts = accounts;
    }

    void mount(HttpServer http) {
        http.createContext("/nearby/user", Http.handler((p, x) -> nearby(p)));
        http.createContext("/nearby/shake", Http.handler((p, x) -> shake(p)));
    }

    /** A position from two parameters; null when missing, out of range or (0, 0) (the app's "unknown"). */
    static Position position(String lat, String lng) {
        try {
            double latitude = Double.parseDouble(lat.trim());
            double longitude = Double.parseDouble(lng.trim());
            if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180 || (latitude == 0 && longitude == 0)) {
                return null;
            }
            return new Position(latitude, longitude, CLOCK.millis());
        } catch (RuntimeException e) {
            return null;
        }
    }

    static double distance(Position a, Position b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.latitude))
                * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return EARTH_RADIUS_M * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    private static int number(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private synchronized JSONObject nearby(Map<String, String> p) {
        Accounts.Account me = accounts.byToken(p.get("access_token"));
        if (me == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        int size = Math.max(1, number(p.get("pageSize"), 20));
        int from = Math.max(0, number(p.get("pageIndex"), 0)) * size;
        JSONArray page = new JSONArray();
        if (!Http.empty(p.get("nickname"))) {
            List<Accounts.Account> found = accounts.matching(p.get("nickname").trim());
            found.remove(me);
            for (int i = from; i < found.size() && i < from + size; i++) {
                JSONObject user = new JSONObject();
                user.put("userId", found.get(i).userId);
                user.put("nickName", found.get(i).nickName);
                page.add(user);
            }
            return Http.ok(page);
        }
        Position here = position(p.get("latitude"), p.get("longitude"));
        if (here == null) {
            return Http.fail(Http.ARGUMENT_EMPTY, "latitude and longitude are required");
        }
        positions.put(me.userId, here);
        double radius = Double.parseDouble(System.getProperty("api.nearbyKm", "50")) * 1000;
        List<Map.Entry<String, Position>> near = new ArrayList<>();
        for (Map.Entry<String, Position> e : positions.entrySet()) {
            if (!e.getKey().equals(me.userId) && distance(here, e.getValue()) <= radius) {
                near.add(e);
            }
        }
        near.sort((a, b) -> Double.compare(distance(here, a.getValue()), distance(here, b.getValue())));
        for (int i = from; i < near.size() && i < from + size; i++) {
            Accounts.Account a = accounts.byId(near.get(i).getKey());
            Position at = near.get(i).getValue();
            JSONObject user = new JSONObject();
            user.put("userId", a.userId);
            user.put("nickName", a.nickName);
            JSONObject log = new JSONObject();
            log.put("latitude", at.latitude);
            log.put("longitude", at.longitude);
            log.put("loginTime", at.time / 1000);
            user.put("loginLog", log);
            page.add(user);
        }
        return Http.ok(page);
    }

    private synchronized JSONObject shake(Map<String, String> p) {
        Accounts.Account me = accounts.byToken(p.get("access_token"));
        if (me == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        Position here = position(p.get("lat"), p.get("lng"));
        if (here == null) {
            return Http.fail(Http.ARGUMENT_EMPTY, "lat and lng are required");
        }
        long window = Long.parseLong(System.getProperty("api.shakeWindowMs", "3000"));
        shakes.put(me.userId, here);
        positions.put(me.userId, here);
        notifyAll();
        long end = here.time + window;
        List<String> partners = partners(me.userId, here, window);
        while (partners.isEmpty() && CLOCK.millis() < end) {
            try {
                wait(Math.max(1, end - CLOCK.millis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            partners = partners(me.userId, here, window);
        }
        JSONArray found = new JSONArray();
        for (String userId : partners) {
            JSONObject u = new JSONObject();
            u.put("userId", userId);
            u.put("nickname", accounts.byId(userId).nickName);
            u.put("distance", Math.round(distance(here, shakes.get(userId))));
            found.add(u);
        }
        return Http.ok(found);
    }

    /** The other users whose last shake is within the window of this one. */
    private List<String> partners(String userId, Position mine, long window) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Position> e : shakes.entrySet()) {
            if (!e.getKey().equals(userId) && Math.abs(e.getValue().time - mine.time) <= window) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }
}
