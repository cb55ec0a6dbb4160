package unnamed;

/**
 * Eagerly created singleton holding the base URL that requests put before their paths.
 */
public final class ServerConfig {
    private static ServerConfig ServerConfig;

    static {
        ServerConfig = new ServerConfig();
    }

    public String baseUrl;

    private ServerConfig() {
        // The setting "ulock.server" (host[:port]) points the requests at another server.
        baseUrl = "https://" + System.getProperty("ulock.server", "lock-server.example");
    }

    public static ServerConfig getInstance() {
        return ServerConfig;
    }
}
