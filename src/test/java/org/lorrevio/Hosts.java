/*
 * Supplies the outside services the tests need: named in-memory HSQLDB data sources, a memcached
 * address and an SMTP receiver on loopback. memcached() resolves the address once and caches it in
 * a static field. It takes the memcached system property if it is set, or otherwise starts a
 * memcached process on a free loopback port and waits until that port accepts connections.
 * SmtpReceiver runs a daemon thread that answers one SMTP session at a time and records what it is
 * sent until close() shuts its server socket.
 */
package org.lorrevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hsqldb.jdbc.JDBCDataSource;

/**
 * The hosts the library runs in, for the tests and the example: an in-memory HSQLDB, memcached on
 * loopback (the one named by -Dmemcached=host:port, else /usr/bin/memcached started here on a free
 * port) and a small SMTP receiver on loopback.
 */
public final class Hosts {

	/**
	 * Cached host:port; it is read and written only inside the synchronized memcached().
	 */
	private static String memcached;

	private Hosts() {
	}

	/**
	 * Databases with the same name share one in-memory store within the JVM; different names stay
	 * apart.
	 */
	public static JDBCDataSource database(String name) {
		JDBCDataSource ds = new JDBCDataSource();
		ds.setUrl("jdbc:hsqldb:mem:" + name);
		ds.setUser("SA");
		ds.setPassword("");
		return ds;
	}

	public static int freePort() throws IOException {
		// Port 0 lets the system pick a free port; the socket closes on return, releasing it for
		// the caller.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** host:port of a running memcached. */
	public static synchronized String memcached() throws Exception {
		if (memcached != null) {
			return memcached;
		}
		String given = System.getProperty("memcached");
		if (given != null && !given.isEmpty()) {
			return memcached = given;
		}
		// Falls back to finding memcached on the PATH when the fixed location is absent.
		String bin = new File("/usr/bin/memcached").exists() ? "/usr/bin/memcached" : "memcached";
		int port = freePort();
		// Binds to loopback on the chosen port, -U 0 turns UDP off, -m 16 caps memory in megabytes
		// and -u names the current user to run as; output is discarded.
		final Process p = new ProcessBuilder(bin, "-l", "127.0.0.1", "-p", String.valueOf(port), "-U", "0",
				"-m", "16", "-u", System.getProperty("user.name")).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Stops the process when the JVM exits, waiting up to five seconds for it to end.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			p.destroy();
			try {
				p.waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}));
		// Polls the port every 50 ms for up to ten seconds, and gives up early if the process has
		// already exited.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", port), 500);
				break;
			} catch (IOException e) {
				if (!p.isAlive() || System.currentTimeMillis() > end) {
					throw new IllegalStateException("memcached did not start (apt-get install memcached)", e);
				}
				Thread.sleep(50);
			}
		}
		return memcached = "127.0.0.1:" + port;
	}

	/** A one-session-at-a-time SMTP receiver on loopback that keeps the recipients and the data it gets. */
	public static final class SmtpReceiver implements AutoCloseable {
		/**
		 * Synchronized list and StringBuffer because the receiver thread writes them while the
		 * test thread reads them.
		 */
		public final List<String> recipients = Collections.synchronizedList(new ArrayList<String>());
		public final StringBuffer data = new StringBuffer();
		private final ServerSocket server;

		public SmtpReceiver() throws IOException {
			server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
			Thread t = new Thread(this::serve, "smtp-receiver");
			// Daemon thread, so a receiver that is never closed does not keep the JVM alive.
			t.setDaemon(true);
			t.start();
		}

		public int port() {
			return server.getLocalPort();
		}

		private void serve() {
			while (!server.isClosed()) {
				try (Socket s = server.accept();
						BufferedReader in = new BufferedReader(
								new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
						PrintWriter out = new PrintWriter(
								new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1), true)) {
					// A client that stays silent for ten seconds raises an IOException, which ends
					// the session.
					s.setSoTimeout(10000);
					out.print("220 localhost\r\n");
					out.flush();
					String line;
					while ((line = in.readLine()) != null) {
						String cmd = line.toUpperCase();
						if (cmd.startsWith("EHLO") || cmd.startsWith("HELO")) {
							out.print("250 localhost\r\n");
						} else if (cmd.startsWith("RCPT TO:")) {
							recipients.add(line.substring(8).trim().replaceAll("[<>]", ""));
							out.print("250 OK\r\n");
						} else if (cmd.equals("DATA")) {
							out.print("354 go on\r\n");
							out.flush();
							// Message lines are kept up to the lone "." that ends DATA, each with
							// a newline.
							while ((line = in.readLine()) != null && !line.equals(".")) {
								data.append(line).append('\n');
							}
							out.print("250 OK\r\n");
						} else if (cmd.equals("QUIT")) {
							out.print("221 bye\r\n");
							out.flush();
							break;
						} else {
							// Any other command, such as MAIL FROM, is simply accepted.
							out.print("250 OK\r\n");
						}
						out.flush();
					}
				} catch (IOException e) {
					// closed or the client left: wait for the next one
				}
			}
		}

		@Override
		public void close() throws IOException {
			// Closing the server socket makes accept throw, and the loop then ends on isClosed.
			server.close();
		}
	}
}
