// Replacement for the app's HTTP API (the real server can't be had): business cards, their
// collection by other users, and reading a paper card's fields from a picture.
package replacement.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

/**
 * /card/add and /card/update store a card of the logged-in user (a user's first card is his own
 * card; cards added from scans are further cards he made; /card/add keeps a text field not given
 * as ""). /card/get answers a card by id, or the
 * card of a user. /card/list with pageIndex answers the cards the user collected, a page at a
 * time; without it, the card of the user named. /card/collect, /card/collect/cancel and
 * /card/collect/state keep the user's collection (state answers resultCode 1 when collected).
 * /card/identify reads the fields a picture (base64 "data") carries in its text layer (PNG text
 * chunks: "Name: ...", "Title: ..."; e-mail and phone numbers are told by their form) and answers
 * nothing found when it carries none.
 */
final class Cards {

    static final String[] FIELDS = {"name", "title", "company", "department", "email", "telCell", "telWork", "addr",
            "website", "business"};

    private final Accounts accounts;
    private final Map<String, JSONObject> cards = new LinkedHashMap<>();
    /** userId -> cardId -> time collected (seconds). */
    private final Map<String, Map<String, Long>> collected = new LinkedHashMap<>();
    private int nextId = 1;

    Cards(Accounts accounts) {
        this.accounts = accounts;
    }

    void mount(HttpServer http) {
        http.createContext("/card/add", Http.handler((p, x) -> add(p)));
        http.createContext("/card/update", Http.handler((p, x) -> update(p)));
        http.createContext("/card/get", Http.handler((p, x) -> get(p)));
        http.createContext("/card/list", Http.handler((p, x) -> list(p)));
        http.createContext("/card/collect/cancel", Http.handler((p, x) -> collect(p, false)));
        http.createContext("/card/collect/state", Http.handler((p, x) -> state(p)));
        http.createContext("/card/collect", Http.handler((p, x) -> collect(p, true)));
        http.createContext("/card/identify", Http.handler((p, x) -> identify(p)));
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static void fill(JSONObject card, Map<String, String> p) {
        for (String f : FIELDS) {
            if (p.containsKey(f)) {
                card.put(f, trim(p.get(f)));
            }
        }
        if (!p.containsKey("website") && p.containsKey("newAddress")) {
            card.put("website", trim(p.get("newAddress")));
        }
    }

    private JSONObject cardOf(String userId) {
        for (JSONObject c : cards.values()) {
            if (userId.equals(c.getString("userId"))) {
                return c;
            }
        }
        return null;
    }

    private synchronized JSONObject add(Map<String, String> p) {
        Accounts.Account a = accounts.byToken(p.get("access_token"));
        if (a == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        if (Http.empty(p.get("name"))) {
            return Http.fail(Http.ARGUMENT_EMPTY, "name is required");
        }
        JSONObject card = new JSONObject();
        String id = String.valueOf(nextId++);
        card.put("id", id);
        card.put("cardId", id);
        card.put("userId", a.userId);
        card.put("cardUserId", a.userId);
        card.put("accid", a.userId);
        card.put("areaCode", a.areaCode);
        card.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        for (String f : FIELDS) {
            card.put(f, "");
        }
        fill(card, p);
        cards.put(id, card);
        return Http.ok(card);
    }

    private synchronized JSONObject update(Map<String, String> p) {
        Accounts.Account a = accounts.byToken(p.get("access_token"));
        if (a == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        JSONObject card = cards.get(trim(p.get("id")));
        if (card == null) {
            return Http.fail(Http.ERROR, "No such card");
        }
        if (!a.userId.equals(card.getString("userId"))) {
            return Http.fail(Http.ERROR, "A card is edited by its owner only");
        }
        if (p.containsKey("name") && Http.empty(p.get("name"))) {
            return Http.fail(Http.ARGUMENT_EMPTY, "name is required");
        }
        fill(card, p);
        return Http.ok(card);
    }

    private synchronized JSONObject get(Map<String, String> p) {
        Accounts.Account a = accounts.byToken(p.get("access_token"));
        if (a == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        JSONObject card = !Http.empty(p.get("id")) ? cards.get(trim(p.get("id")))
                : cardOf(Http.empty(p.get("userId")) ? a.userId : trim(p.get("userId")));
        return Http.ok(card);
    }

    private synchronized JSONObject list(Map<String, String> p) {
        Accounts.Account a = accounts.byToken(p.get("access_token"));
        if (a == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        if (Http.empty(p.get("pageIndex"))) {
            return Http.ok(cardOf(Http.empty(p.get("userId")) ? a.userId : trim(p.get("userId"))));
        }
        int page = Integer.parseInt(p.get("pageIndex").trim());
        int size = Http.empty(p.get("pageSize")) ? 20 : Integer.parseInt(p.get("pageSize").trim());
        List<JSONObject> mine = new ArrayList<>();
        for (Map.Entry<String, Long> e : collected.getOrDefault(a.userId, new LinkedHashMap<>()).entrySet()) {
            JSONObject card = cards.get(e.getKey());
            if (card != null) {
                JSONObject item = card.clone();
                item.put("time", String.valueOf(e.getValue()));
                mine.add(item);
            }
        }
        JSONArray pageItems = new JSONArray();
        for (int i = page * size; i < mine.size() && i < (page + 1) * size; i++) {
            pageItems.add(mine.get(i));
        }
        return Http.ok(pageItems);
    }

    private synchronized JSONObject collect(Map<String, String> p, boolean add) {
        Accounts.Account a = accounts.byToken(p.get("access_token"));
        if (a == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        JSONObject card = cards.get(trim(p.get("cardId")));
        if (card == null) {
            return Http.fail(Http.ERROR, "No such card");
        }
        Map<String, Long> mine = collected.computeIfAbsent(a.userId, k -> new LinkedHashMap<>());
        if (add) {
            mine.putIfAbsent(card.getString("id"), System.currentTimeMillis() / 1000);
        } else if (mine.remove(card.getString("id")) == null) {
            return Http.fail(Http.ERROR, "The card is not collected");
        }
        return Http.ok(null);
    }

    private synchronized JSONObject state(Map<String, String> p) {
        Accounts.Account a = accounts.byToken(p.get("access_token"));
        if (a == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        JSONObject card = cards.get(trim(p.get("cardId")));
        if (card == null) {
            return Http.fail(Http.ERROR, "No such card");
        }
        boolean in = collected.getOrDefault(a.userId, new LinkedHashMap<>()).containsKey(card.getString("id"));
        if (in) {
            return Http.ok(card);
        }
        JSONObject reply = Http.fail(2, "Not collected");
        reply.put("data", card);
        return reply;
    }

    private JSONObject identify(Map<String, String> p) {
        if (accounts.byToken(p.get("access_token")) == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        byte[] picture;
        try {
            picture = Base64.getMimeDecoder().decode(trim(p.get("data")));
        } catch (IllegalArgumentException e) {
            return Http.fail(Http.ERROR, "The picture can't be read");
        }
        JSONObject card = read(textLayer(picture));
        return card.isEmpty() ? Http.fail(Http.ERROR, "No card found in the picture") : Http.ok(card);
    }

    /** The keyword and text of each of a PNG's tEXt, zTXt and iTXt chunks; nothing for other pictures. */
    static List<String[]> textLayer(byte[] png) {
        List<String[]> texts = new ArrayList<>();
        if (png.length < 8 || (png[0] & 0xff) != 0x89 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') {
            return texts;
        }
        int at = 8;
        while (at + 8 <= png.length) {
            int len = ((png[at] & 0xff) << 24) | ((png[at + 1] & 0xff) << 16) | ((png[at + 2] & 0xff) << 8) | (png[at + 3] & 0xff);
            String type = new String(png, at + 4, 4, StandardCharsets.ISO_8859_1);
            int start = at + 8;
            if (len < 0 || start + len > png.length) {
                break;
            }
            int nul = start;
            while (nul < start + len && png[nul] != 0) {
                nul++;
            }
            String key = new String(png, start, nul - start, StandardCharsets.ISO_8859_1);
            try {
                if (type.equals("tEXt") && nul < start + len) {
                    texts.add(new String[]{key, new String(png, nul + 1, start + len - nul - 1, StandardCharsets.ISO_8859_1)});
                } else if (type.equals("zTXt") && nul + 2 <= start + len) {
                    texts.add(new String[]{key, new String(inflate(png, nul + 2, start + len - nul - 2), StandardCharsets.ISO_8859_1)});
                } else if (type.equals("iTXt") && nul + 3 <= start + len) {
                    boolean compressed = png[nul + 1] == 1;
                    int q = nul + 3;
                    for (int skip = 0; skip < 2; skip++) { // language tag, translated keyword
                        while (q < start + len && png[q] != 0) {
                            q++;
                        }
                        q++;
                    }
                    if (q <= start + len) {
                        byte[] text = compressed ? inflate(png, q, start + len - q)
                                : java.util.Arrays.copyOfRange(png, q, start + len);
                        texts.add(new String[]{key, new String(text, StandardCharsets.UTF_8)});
                    }
                }
            } catch (IOException e) {
                // an unreadable chunk carries no text
            }
            if (type.equals("IEND")) {
                break;
            }
            at = start + len + 4;
        }
        return texts;
    }

    private static byte[] inflate(byte[] b, int off, int len) throws IOException {
        try (InputStream in = new InflaterInputStream(new java.io.ByteArrayInputStream(b, off, len))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    private static final Pattern PHONE = Pattern.compile("\\+?[0-9][0-9 ()-]{5,}[0-9]");
    private static final Map<String, String> LABELS = new LinkedHashMap<>();

    static {
        String[][] labels = {{"name", "name"}, {"姓名", "name"}, {"title", "title"}, {"job", "title"}, {"职位", "title"},
                {"company", "company"}, {"公司", "company"}, {"department", "department"}, {"部门", "department"},
                {"email", "email"}, {"e-mail", "email"}, {"邮箱", "email"}, {"mobile", "telCell"}, {"cell", "telCell"},
                {"telcell", "telCell"}, {"手机", "telCell"}, {"tel", "telWork"}, {"phone", "telWork"},
                {"telwork", "telWork"}, {"电话", "telWork"}, {"address", "addr"}, {"addr", "addr"}, {"地址", "addr"},
                {"website", "website"}, {"web", "website"}, {"网址", "website"}, {"business", "business"},
                {"industry", "business"}, {"行业", "business"}};
        for (String[] l : labels) {
            LABELS.put(l[0], l[1]);
        }
    }

    /**
     * The card fields a picture's texts name: a chunk whose keyword is a label ("Name", "Email"...),
     * or lines "Label: value" in any chunk; unlabelled e-mail addresses and phone numbers by their form.
     */
    static JSONObject read(List<String[]> texts) {
        JSONObject card = new JSONObject();
        for (String[] chunk : texts) {
            String keyField = LABELS.get(chunk[0].trim().toLowerCase(Locale.ROOT));
            if (keyField != null && !chunk[1].trim().isEmpty()) {
                card.putIfAbsent(keyField, chunk[1].trim());
                continue;
            }
            for (String line : chunk[1].split("\\r?\\n")) {
                String value = line.trim();
                int colon = value.indexOf(':') > 0 ? value.indexOf(':') : value.indexOf('\uff1a');
                String field = colon > 0 ? LABELS.get(value.substring(0, colon).trim().toLowerCase(Locale.ROOT)) : null;
                if (field != null) {
                    if (!value.substring(colon + 1).trim().isEmpty()) {
                        card.putIfAbsent(field, value.substring(colon + 1).trim());
                    }
                    continue;
                }
                Matcher m = EMAIL.matcher(value);
                if (m.find()) {
                    card.putIfAbsent("email", m.group());
                    continue;
                }
                m = PHONE.matcher(value);
                if (m.find() && m.group().replaceAll("[^0-9]", "").length() >= 7) {
                    card.putIfAbsent(card.containsKey("telCell") ? "telWork" : "telCell", m.group().trim());
                }
            }
        }
        return card;
    }
}
