// Replacement for the app's HTTP API (the real server can't be had): the translator. No machine
// translation is served for a JVM, so texts are translated with the small dictionary this
// replacement ships (stubs/api-server/dictionary.tsv); speech is made by Debian's espeak-ng when it
// is installed. Voice uploads (/translate/voice) are heard by TranslateAudio.
package replacement.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * /translate/text (from, to, query): {from, to, trans_result: [{src, dst}]}. /speech/synthesis
 * (origLanguageCode, "auto" for the language whose column holds the text, destLanguageCode, text,
 * messageId): {messageId, origText, destText, dest: destLanguageCode, audioData: WAV as hex}.
 * Languages are taken by their first part ("zh-CN" -> zh), the app's own
 * types as their ISO codes ("fra" -> fr, "jp" -> ja); traditional Chinese (cht, zh-TW, zh-HK) is not
 * in the dictionary. A text outside the dictionary is answered "no translation".
 */
final class Translator {

    static final String NO_TRANSLATION = "no translation";
    /** The app's language types (its constant.db) that are not ISO codes. */
    private static final Map<String, String> APP_TYPES = Map.of("jp", "ja", "kor", "ko", "fra", "fr", "spa", "es",
            "ara", "ar", "vie", "vi");

    private final List<String> languages = new ArrayList<>();
    private final List<String[]> entries = new ArrayList<>();

    Translator() {
        load();
    }

    void mount(HttpServer http) {
        http.createContext("/translate/text", Http.handler((p, x) -> text(p)));
        http.createContext("/speech/synthesis", Http.handler((p, x) -> speech(p)));
    }

    /** The dictionary: -Dapi.dictionary, else stubs/api-server/dictionary.tsv under the working directory. */
    private void load() {
        File file = new File(System.getProperty("api.dictionary", "stubs/api-server/dictionary.tsv"));
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("#") || line.trim().isEmpty()) {
                    continue;
                }
                String[] cells = line.split("\t");
                if (languages.isEmpty()) {
                    languages.addAll(Arrays.asList(cells));
                } else {
                    entries.add(cells);
                }
            }
        } catch (IOException e) {
            System.out.println("[api-server] no dictionary at " + file.getAbsolutePath() + ": every text is answered '" + NO_TRANSLATION + "'");
        }
    }

    /** "zh-CN" -> "zh", "EN_us" -> "en", "fra" -> "fr"; traditional Chinese -> "cht". */
    static String language(String code) {
        if (code == null) {
            return "";
        }
        String c = code.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        if (c.equals("cht") || c.equals("zh-tw") || c.equals("zh-hk") || c.startsWith("zh-hant")) {
            return "cht";
        }
        int dash = c.indexOf('-');
        String language = dash < 0 ? c : c.substring(0, dash);
        return APP_TYPES.getOrDefault(language, language);
    }

    private static String normal(String text) {
        return text.trim().toLowerCase(Locale.ROOT).replaceAll("[\\s]+", " ").replaceAll("[.!?,;。！？，；]+$", "");
    }

    private String cell(String[] entry, int column) {
        return column < entry.length ? entry[column].trim() : "";
    }

    private String lookUp(String text, int from, int to) {
        for (String[] entry : entries) {
            if (normal(cell(entry, from)).equals(text) && !cell(entry, to).isEmpty()) {
                return cell(entry, to);
            }
        }
        return null;
    }

    /** The translation, or null when the dictionary has none (a phrase, or else every word). */
    String translate(String text, String fromCode, String toCode) {
        int from = languages.indexOf(language(fromCode));
        int to = languages.indexOf(language(toCode));
        if (text == null || from < 0 || to < 0 || normal(text).isEmpty()) {
            return null;
        }
        if (from == to) {
            return text.trim();
        }
        String whole = lookUp(normal(text), from, to);
        if (whole != null) {
            return whole;
        }
        String[] words = normal(text).split(" ");
        if (words.length < 2) {
            return null;
        }
        boolean spaced = !languages.get(to).equals("zh");
        StringBuilder out = new StringBuilder();
        for (String word : words) {
            String w = lookUp(word, from, to);
            if (w == null) {
                return null;
            }
            if (spaced && out.length() > 0) {
                out.append(' ');
            }
            out.append(w);
        }
        return out.toString();
    }

    private JSONObject text(Map<String, String> p) {
        String query = p.get("query");
        if (Http.empty(query) || Http.empty(p.get("from")) || Http.empty(p.get("to"))) {
            return Http.fail(Http.ARGUMENT_EMPTY, "from, to and query are required");
        }
        String dst = translate(query, p.get("from"), p.get("to"));
        if (dst == null) {
            return Http.fail(Http.ERROR, NO_TRANSLATION);
        }
        JSONObject result = new JSONObject();
        result.put("src", query);
        result.put("dst", dst);
        JSONObject data = new JSONObject();
        data.put("from", p.get("from"));
        data.put("to", p.get("to"));
        data.put("trans_result", new JSONArray(Arrays.<Object>asList(result)));
        return Http.ok(data);
    }

    private JSONObject speech(Map<String, String> p) throws IOException {
        String text = p.get("text");
        String to = p.get("destLanguageCode");
        if (Http.empty(text) || Http.empty(p.get("origLanguageCode")) || Http.empty(to)) {
            return Http.fail(Http.ARGUMENT_EMPTY, "origLanguageCode, destLanguageCode and text are required");
        }
        String from = "auto".equals(p.get("origLanguageCode")) ? detect(text) : p.get("origLanguageCode");
        String dest = translate(text, from, to);
        if (dest == null) {
            return Http.fail(Http.ERROR, NO_TRANSLATION);
        }
        JSONObject data = new JSONObject();
        data.put("messageId", p.get("messageId"));
        data.put("origText", text);
        data.put("destText", dest);
        data.put("dest", to);
        data.put("audioData", hex(speak(dest, language(to))));
        return Http.ok(data.toJSONString());
    }

    /** For "auto": the first language whose dictionary column holds the text, whole or every word of it. */
    private String detect(String text) {
        for (int i = 0; i < languages.size(); i++) {
            boolean every = true;
            for (String word : normal(text).split(" ")) {
                every &= lookUp(word, i, i) != null;
            }
            if (every || lookUp(normal(text), i, i) != null) {
                return languages.get(i);
            }
        }
        return null;
    }

    /** A WAV of the text spoken by espeak-ng; empty when espeak-ng is not installed or fails. */
    static byte[] speak(String text, String language) {
        File wav = null;
        try {
            wav = File.createTempFile("speech", ".wav");
            Process process = new ProcessBuilder("espeak-ng", "-v", language, "-w", wav.getPath(), text)
                    .redirectErrorStream(true).start();
            try (InputStream ignored = process.getInputStream()) {
                while (ignored.read() >= 0) {
                    // drained
                }
            }
            if (!process.waitFor(20, TimeUnit.SECONDS) || process.exitValue() != 0) {
                process.destroy();
                return new byte[0];
            }
            return Files.readAllBytes(wav.toPath());
        } catch (IOException e) {
            return new byte[0];
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new byte[0];
        } finally {
            if (wav != null) {
                wav.delete();
            }
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
