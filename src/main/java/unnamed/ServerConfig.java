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
        baseUrl = "https://lock-server.example";
    }

    public static ServerConfig getInstance() {
        return ServerConfig;
    }
}
