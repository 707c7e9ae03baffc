package config;

public final class ServerConfig {
    /** The URL that the server status check asks. */
    public static String serverUrl;

    private ServerConfig() {
    }
}
