package support;

import server.StubServer;

/**
 * Starts the backend stand-in once per test JVM on a free port and points the client at it.
 */
public final class Backend {

    private static StubServer server;

    private Backend() {
    }

    public static synchronized int start() {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("server.url", "http://localhost:" + server.port() + "/");
        }
        return server.port();
    }
}
