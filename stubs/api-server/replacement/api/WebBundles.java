// Replacement for the app's HTTP API (the real server can't be had): the web bundle (the local
// HTML pages the app opens) and its version.
package replacement.api;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * GET /ver/ntoption.json names the latest bundle (api.distVersion, default 1) and where to fetch
 * it; /ver/ntds-N.zip is that bundle, zipped on request under the folder "ntds-N" (the app unpacks
 * it beside the zip and opens ntds-N/index.html): the files of the folder api.distDir when set,
 * else a bundle of its own (index.html, order.html).
 */
final class WebBundles {

    private final ApiServer server;

    WebBundles(ApiServer server) {
        this.server = server;
    }

    void mount(HttpServer http) {
        http.createContext("/ver/ntoption.json", this::option);
        http.createContext("/ver/", this::bundle);
    }

    static int version() {
        return Integer.getInteger("api.distVersion", 1);
    }

    private void option(HttpExchange exchange) throws IOException {
        try {
            JSONObject reply = new JSONObject();
            reply.put("returncode", "0");
            reply.put("lastversion", version());
            reply.put("lasturl", server.baseUrl() + "/ver/ntds-" + version() + ".zip");
            Http.send(exchange, 200, reply);
        } finally {
            exchange.close();
        }
    }

    private void bundle(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring("/ver/".length());
            if (!name.equals("ntds-" + version() + ".zip")) {
                Http.send(exchange, 404, Http.fail(Http.ERROR, "no such bundle: " + name));
                return;
            }
            AppUpdates.sendBytes(exchange, "application/zip", zip("ntds-" + version()));
        } finally {
            exchange.close();
        }
    }

    private static byte[] zip(String folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            String dir = System.getProperty("api.distDir", "");
            if (dir.isEmpty()) {
                String page = "<html><head><meta charset=\"utf-8\"><title>%s</title></head><body><h1>%s</h1>"
                        + "<p>bundle version " + version() + "</p></body></html>";
                put(zip, folder + "/index.html", String.format(page, "index", "index").getBytes(StandardCharsets.UTF_8));
                put(zip, folder + "/order.html", String.format(page, "order", "order").getBytes(StandardCharsets.UTF_8));
            } else {
                Path root = new File(dir).toPath();
                List<Path> files;
                try (Stream<Path> walk = Files.walk(root)) {
                    files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
                }
                for (Path file : files) {
                    String entry = root.relativize(file).toString().replace(File.separatorChar, '/');
                    put(zip, folder + "/" + entry, Files.readAllBytes(file));
                }
            }
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }
}
