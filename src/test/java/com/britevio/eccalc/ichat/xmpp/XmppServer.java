package com.britevio.eccalc.ichat.xmpp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;

/**
 * A real XMPP server for the tests: Debian's prosody (apt-get install prosody), run as a plain
 * process on loopback with its own config, data and a certificate for "localhost" made now by
 * openssl, in a temp dir. The certificate goes into a trust store that the JVM's default
 * TrustManagerFactory reads (javax.net.ssl.trustStore), which is what Smack's TLS uses when the
 * app gives it no SSLContext. The API replacement creates accounts on it through prosodyctl.
 */
public final class XmppServer {

    public static final String DOMAIN = "localhost";

    private final File dir;
    private final int port;
    private final Process process;

    private XmppServer(File dir, int port, Process process) {
        this.dir = dir;
        this.port = port;
        this.process = process;
    }

    public int port() {
        return port;
    }

    public String host() {
        return "127.0.0.1";
    }

    /** Starts prosody and points the API replacement's XMPP fields and account creation at it. */
    public static XmppServer start() throws IOException, InterruptedException {
        File dir = Files.createTempDirectory("ichat-prosody").toFile();
        File data = new File(dir, "data");
        data.mkdirs();
        File certs = certificate();
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        String d = dir.getAbsolutePath();
        String config = "run_as_root = true\n"
                + "pidfile = \"" + d + "/prosody.pid\"\n"
                + "data_path = \"" + data.getAbsolutePath() + "\"\n"
                + "plugin_paths = {}\n"
                + "modules_enabled = { \"roster\"; \"saslauth\"; \"tls\"; \"disco\"; \"ping\"; \"register\"; \"offline\"; \"mam\"; \"posix\" }\n"
                + "modules_disabled = { \"s2s\" }\n"
                + "authentication = \"internal_hashed\"\n"
                + "allow_registration = false\n"
                + "c2s_require_encryption = true\n"
                + "c2s_ports = { " + port + " }\n"
                + "c2s_interfaces = { \"127.0.0.1\" }\n"
                + "s2s_ports = {}\n"
                + "http_ports = {}\n"
                + "https_ports = {}\n"
                + "admin_socket = \"" + d + "/admin.sock\"\n"
                + "log = { info = \"" + d + "/prosody.log\" }\n"
                + "certificates = \"" + certs + "\"\n"
                + "ssl = { certificate = \"" + certs + "/localhost.crt\"; key = \"" + certs + "/localhost.key\" }\n"
                + "VirtualHost \"" + DOMAIN + "\"\n"
                + "Component \"conference." + DOMAIN + "\" \"muc\"\n";
        File cfg = new File(dir, "prosody.cfg.lua");
        Files.write(cfg.toPath(), config.getBytes(StandardCharsets.UTF_8));
        Process process = new ProcessBuilder("prosody", "--config", cfg.getAbsolutePath(), "-F")
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "console.log")).start();
        XmppServer server = new XmppServer(dir, port, process);
        // Prosody ends with the test run even when a test class never reaches stop().
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        server.awaitListening();
        System.setProperty("api.prosodyConfig", cfg.getAbsolutePath());
        System.setProperty("api.xmppPort", String.valueOf(port));
        System.setProperty("api.xmppDomain", DOMAIN);
        return server;
    }

    /**
     * The certificate, made once per JVM run: the platform's trust manager keeps the trust store it
     * read first, so every server of the run shows the same certificate.
     */
    private static File certificate() throws IOException, InterruptedException {
        String made = System.getProperty("ichat.test.xmppCerts");
        if (made != null) {
            return new File(made);
        }
        File certs = Files.createTempDirectory("ichat-xmpp-cert").toFile();
        run(certs, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2",
                "-keyout", "localhost.key", "-out", "localhost.crt", "-subj", "/CN=" + DOMAIN,
                "-addext", "subjectAltName=DNS:" + DOMAIN + ",DNS:conference." + DOMAIN);
        trust(new File(certs, "localhost.crt"), new File(certs, "trust.p12"));
        System.setProperty("ichat.test.xmppCerts", certs.getAbsolutePath());
        return certs;
    }

    /** The JVM's default trust store becomes one holding this server's certificate. */
    private static void trust(File cert, File store) throws IOException {
        try (InputStream in = new FileInputStream(cert); OutputStream out = new FileOutputStream(store)) {
            Certificate c = CertificateFactory.getInstance("X.509").generateCertificate(in);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setCertificateEntry("ichat-test-xmpp", c);
            ks.store(out, "changeit".toCharArray());
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    private void awaitListening() throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (!process.isAlive()) {
                throw new IOException("prosody stopped: " + log());
            }
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IOException("prosody does not listen on " + port + ": " + log());
    }

    private String log() throws IOException {
        File console = new File(dir, "console.log");
        File log = new File(dir, "prosody.log");
        return (console.exists() ? new String(Files.readAllBytes(console.toPath()), StandardCharsets.UTF_8) : "")
                + (log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "");
    }

    public void stop() throws InterruptedException {
        process.destroy();
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        System.clearProperty("api.prosodyConfig");
    }

    private static void run(File dir, String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new IOException(String.join(" ", command) + " failed");
        }
    }
}
