/*
 * Starts a JDK HttpServer on loopback with an OS-chosen port and records each request on one
 * catch-all context into a blocking queue. Each request is answered with the current status and no
 * body. Tests create one, give url(path) to the code under test, call next to wait for what
 * arrived, and close it when done. Request bodies are unzipped when they parse as gzip and are
 * kept as raw UTF-8 text otherwise.
 */
package cn.jpush.example;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * Replacement for the push service's report server, on a free loopback port: it keeps each
 * request it gets (method, path, headers, body unzipped) and answers with a set status.
 */
public class ReportServer implements AutoCloseable {

    public static class Report {
        public String method;
        public String path;
        public Map<String, List<String>> headers;
        public String body;
    }

    private final HttpServer server;
    /**
     * The server's handler threads fill this queue and next drains it, so the test thread can wait
     * for a request without any extra locking.
     */
    private final LinkedBlockingQueue<Report> reports = new LinkedBlockingQueue<>();
    /**
     * Volatile so a test can change the answer while server threads read it; the default of 200
     * means OK.
     */
    public volatile int status = 200;

    public ReportServer() throws IOException {
        // Port 0 lets the OS pick a free port, which url reads back. A backlog of 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Report r = new Report();
            r.method = exchange.getRequestMethod();
            r.path = exchange.getRequestURI().getPath();
            r.headers = exchange.getRequestHeaders();
            byte[] raw = readAll(exchange.getRequestBody());
            try {
                // For a body that is not gzip, GZIPInputStream's constructor throws a
                // ZipException, which is an IOException, so the catch keeps the body as plain
                // text.
                r.body = new String(readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(raw))), "UTF-8");
            } catch (IOException notGzip) {
                r.body = new String(raw, "UTF-8");
            }
            // The request is queued before the response is sent, so by the time the client sees
            // the status, next can already return it.
            reports.add(r);
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    /** The address of path on this server. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The next request, or null when none comes within seconds. */
    public Report next(int seconds) throws InterruptedException {
        return reports.poll(seconds, TimeUnit.SECONDS);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
