/*
 * Sends check calls on the app/server channel and compares the reply text with what a JDK
 * HttpServer on loopback answered. A reachable server gives its HTTP status code, whether the path
 * is served or not. A port with nothing listening gives -1. Every reply is success, with the code
 * appended.
 */
package app.vpn;

import static app.vpn.AppExample.launch;
import static app.vpn.AppExample.send;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server channel's status check against a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ServerCheckTest {
    private static String check(String url) throws Exception {
        return send("app/server", "check", Collections.singletonMap("url", url)).text;
    }

    @Test
    public void replyIsTheServersStatus() throws Exception {
        // Port 0 lets the system pick a free port, and the real port is read back from getAddress
        // below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/status", exchange -> {
            // A length of -1 sends no body, so the check sees only the 200 status.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            launch(null);
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals("success 200", check(base + "/status"));
            // No context matches /missing, so HttpServer answers 404 itself, and the check still
            // reports success with that code.
            assertEquals("success 404", check(base + "/missing"));
        } finally {
            // stop(0) shuts the server down without waiting for exchanges still in progress.
            server.stop(0);
        }
    }

    @Test
    public void unreachableServerGivesMinusOne() throws Exception {
        int port;
        // Binding and then closing the socket yields a loopback port that is most likely left
        // unbound, so the check's connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        launch(null);
        assertEquals("success -1", check("http://127.0.0.1:" + port + "/"));
    }
}
