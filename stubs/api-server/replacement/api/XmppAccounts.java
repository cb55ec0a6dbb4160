// Replacement for the app's HTTP API: the XMPP side of an account. The app's server creates the
// XMPP account of each user it registers (user id as the node, the password the app logs in with);
// here that is done on the prosody the tests or .ci/run start, through its own prosodyctl.
package replacement.api;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Set the system property "api.prosodyConfig" to the prosody config file (and "api.xmppDomain" to
 * its VirtualHost); without it no XMPP account is made. "api.prosodyctl" names the command
 * (default prosodyctl).
 */
final class XmppAccounts {

    private XmppAccounts() {
    }

    /** Creates the account, or sets its password when it exists. Returns whether prosodyctl did it. */
    static boolean put(String userId, String password, String domain) {
        String config = System.getProperty("api.prosodyConfig");
        if (config == null || config.isEmpty()) {
            return false;
        }
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("api.prosodyctl", "prosodyctl"),
                "--config", config, "register", userId, domain, password);
        pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        try {
            Process process = pb.start();
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return false;
            }
            boolean ok = process.exitValue() == 0;
            System.out.println("[api-server] xmpp account " + userId + "@" + domain + (ok ? " set" : " failed"));
            return ok;
        } catch (IOException e) {
            System.out.println("[api-server] prosodyctl: " + e);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
