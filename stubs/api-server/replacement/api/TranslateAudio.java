// Replacement for the app's HTTP API (the real server can't be had): the recordings uploaded to be
// translated (the audio-translate call's, the translator's voice, a voice message's). An English one is
// heard by Debian's sox and pocketsphinx (its US English model), and the words translated by the
// Translator's dictionary.
package replacement.api;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * POST /translate/audio, /translate/voice, /upload/single (multipart: access_token, origLanguageCode,
 * destLanguageCode, /upload/single's messageId, a file part: AMR-NB or WAV): {resultCode: 1, success: true,
 * data: {audioUrl, origText, destText}, /upload/single's with its messageId}; refused without a valid token
 * or a non-empty file. origText is the words said when the recording is English (an empty or "auto" code
 * counts as English), destText their translation; else, or without the tools, both are empty, and
 * /translate/voice answers a failure saying that nothing was recognised. audioUrl is
 * the recording, for /translate/voice and /upload/single the translation spoken (espeak-ng) when there is
 * one. GET /translate/audio/files/N/NAME serves a kept file.
 */
final class TranslateAudio {

    private final ApiServer server;
    private final Accounts accounts;
    private final Translator translator;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private int nextId = 1;

    TranslateAudio(ApiServer server, Accounts accounts, Translator translator) {
        this.server = server;
        this.accounts = accounts;
        this.translator = translator;
    }

    void mount(HttpServer http) {
        http.createContext("/translate/audio", this::handle);
        http.createContext("/translate/voice", this::handle);
        http.createContext("/upload/single", this::handle);
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            if (path.startsWith("/translate/audio/files/")) {
                byte[] data = files.get(path.substring("/translate/audio/files/".length()));
                x.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
                if (data != null) {
                    try (OutputStream out = x.getResponseBody()) {
                        out.write(data);
                    }
                }
                return;
            }
            JSONObject reply = upload(x);
            System.out.println("[api-server] POST " + path + " -> " + reply.getIntValue("resultCode"));
            Http.send(x, 200, reply);
        } finally {
            x.close();
        }
    }

    private JSONObject upload(HttpExchange x) throws IOException {
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (!"POST".equals(x.getRequestMethod()) || b < 0) {
            return Http.fail(Http.ARGUMENT_EMPTY, "a multipart form is expected");
        }
        byte[] body = readAll(x.getRequestBody());
        byte[] delim = ("--" + type.substring(b + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] audio = null;
        for (int at = indexOf(body, delim, 0); at >= 0; ) {
            int start = at + delim.length;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = attr(head, "filename");
            if (name == null) {
                fields.put(attr(head, "name"), new String(data, StandardCharsets.UTF_8));
            } else if (data.length > 0) {
                fileName = name;
                audio = data;
            }
            at = next;
        }
        if (accounts.byToken(fields.get("access_token")) == null) {
            return Http.fail(Http.TOKEN_ERROR, "access_token is not valid");
        }
        if (audio == null) {
            return Http.fail(Http.ARGUMENT_EMPTY, "no recording was sent");
        }
        String from = fields.get("origLanguageCode");
        String to = fields.get("destLanguageCode");
        String path = x.getRequestURI().getPath();
        String said = Http.empty(from) || "auto".equalsIgnoreCase(from) || Translator.language(from).equals("en")
                ? recognise(audio) : "";
        if (said.isEmpty() && path.equals("/translate/voice")) {
            return Http.fail(Http.ERROR, "Nothing was recognised");
        }
        String dest = said.isEmpty() ? null : translator.translate(said, "en", to);
        byte[] spoken = dest == null || path.equals("/translate/audio") ? new byte[0]
                : Translator.speak(dest, Translator.language(to));
        JSONObject data = new JSONObject();
        data.put("audioUrl", spoken.length > 0 ? keep("speech.wav", spoken) : keep(fileName, audio));
        data.put("origText", said);
        data.put("destText", dest == null ? "" : dest);
        if (fields.containsKey("messageId")) {
            data.put("messageId", fields.get("messageId"));
        }
        JSONObject reply = Http.ok(data);
        reply.put("success", true);
        return reply;
    }

    /** Keeps a file and answers its address. */
    private String keep(String fileName, byte[] data) {
        String key;
        synchronized (this) {
            key = (nextId++) + "/" + fileName.replaceAll("[^\\w.-]", "_");
        }
        files.put(key, data);
        return server.baseUrl() + "/translate/audio/files/" + key;
    }

    /** The words said in an English recording (sox makes it 16 kHz, pocketsphinx hears it); "" when unheard. */
    private static String recognise(byte[] audio) {
        File in = null;
        File wav = null;
        try {
            in = File.createTempFile("said", new String(audio, 0, Math.min(5, audio.length),
                    StandardCharsets.ISO_8859_1).equals("#!AMR") ? ".amr" : ".wav");
            wav = File.createTempFile("said16k", ".wav");
            Files.write(in.toPath(), audio);
            run("sox", in.getPath(), "-r", "16000", "-c", "1", "-b", "16", wav.getPath());
            return run("pocketsphinx_continuous", "-infile", wav.getPath()).trim().replaceAll("\\s+", " ");
        } catch (IOException e) {
            return "";
        } finally {
            for (File f : new File[]{in, wav}) {
                if (f != null) {
                    f.delete();
                }
            }
        }
    }

    /** What the command prints; IOException when it is missing, fails or takes over a minute. */
    private static String run(String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
        try {
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                process.destroy();
                throw new IOException(command[0] + " failed");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return out;
    }

    private static String attr(String head, String name) {
        int at = head.indexOf(" " + name + "=\"");
        if (at < 0) {
            at = head.indexOf(";" + name + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int from = at + name.length() + 3;
        return head.substring(from, head.indexOf('"', from));
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
