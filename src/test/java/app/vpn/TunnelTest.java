package app.vpn;

import static app.vpn.AppExample.launch;
import static app.vpn.AppExample.send;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.amnezia.awg.GoBackend;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Connect, state, stats and disconnect through the VPN channel, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    /**
     * Tests append lines to this, so sample.conf must end inside its [Peer] section. The MTU case
     * below proves it, since its fault names [Peer].
     */
    private String sample;

    /** The device's report, as the stats parse reads it: a peer key twice, a bad hex key, unparsable values. */
    @Implements(GoBackend.class)
    public static class FixedDevice {
        /**
         * Ignores the handle and returns the same report every time, so stats after any connect
         * reads these four entries.
         */
        @Implementation
        protected static String awgGetConfig(int handle) {
            String one = "01".repeat(32);
            return "public_key=" + one + "\nrx_bytes=100\ntx_bytes=10\nlast_handshake_time_sec=12\nlast_handshake_time_nsec=345678901\n"
                    + "public_key=zz" + "01".repeat(31) + "\nrx_bytes=1000\ntx_bytes=1000\n"
                    + "public_key=" + "02".repeat(32) + "\nrx_bytes=x\ntx_bytes=20\nlast_handshake_time_sec=soon\n"
                    + "public_key=" + one + "\nrx_bytes=5\ntx_bytes=1\nlast_handshake_time_nsec=1\n";
        }
    }

    @Before
    public void launchApp() throws Exception {
        // The path is relative, so the tests must run with the project directory as the working
        // directory.
        sample = new String(Files.readAllBytes(Paths.get("src/test/resources/sample.conf")), StandardCharsets.UTF_8);
        launch(null);
    }

    private static String call(String method, String config) throws Exception {
        return send("app/vpn", method, Collections.singletonMap("config", config)).text;
    }

    @Test
    public void connectBringsTheTunnelUp() throws Exception {
        assertEquals("success {state=down}", call("state", null));
        // A successful connect answers connected, while state later answers up for the same
        // running tunnel.
        assertEquals("success {state=connected}", call("connect", sample));
        assertEquals("success {state=up}", call("state", null));
    }

    @Test
    public void statsSumThePeersTraffic() throws Exception {
        // With no tunnel running, stats answers zeros rather than an error.
        assertEquals("success {downloaded=0, uploaded=0}", call("stats", null));
        call("connect", sample);
        // The expected totals are twice the amounts added here: 1500 and 700 become 3000 and 1400.
        AppExample.addTraffic(1500L, 700L);
        assertEquals("success {downloaded=3000, uploaded=1400}", call("stats", null));
    }

    @Test
    public void disconnectTakesTheTunnelDown() throws Exception {
        call("connect", sample);
        assertEquals("success {state=disconnected}", call("disconnect", null));
        assertEquals("success {state=down}", call("state", null));
        // Turning the tunnel off drops its peers and their counters, so stats reads zero again.
        assertEquals("success {downloaded=0, uploaded=0}", call("stats", null));
    }

    @Test
    public void blankConfigIsRequired() throws Exception {
        // Whitespace alone counts as empty and gets its own code, CONFIG_REQUIRED, not VPN_ERROR.
        assertEquals("error CONFIG_REQUIRED VPN configuration is empty", call("connect", " \n "));
    }

    @Test
    public void badConfigsNameTheirFault() throws Exception {
        // Each malformed config below gets this prefix plus its specific fault.
        String invalid = "error VPN_ERROR Invalid tunnel configuration: ";
        assertEquals(invalid + "not a Key = Value line in a section: ListenPort 51820",
                call("connect", "[Interface]\nListenPort 51820\n"));
        assertEquals(invalid + "unknown section [Server]", call("connect", sample + "[Server]\n"));
        assertEquals(invalid + "unknown key MTU in [Peer]", call("connect", sample + "MTU = 1280\n"));
        assertEquals(invalid + "missing PrivateKey", call("connect", "[Interface]\nListenPort = 1\n"));
        assertEquals(invalid + "missing PublicKey", call("connect", sample + "[Peer]\nEndpoint = 127.0.0.1:1\n"));
        assertEquals(invalid + "PresharedKey is not a 32-byte base64 key",
                call("connect", sample + "PresharedKey = AAAA\n"));
        // None of the rejected configs left a tunnel running.
        assertEquals("success {state=down}", call("state", null));
    }

    @Test
    public void settingsThatTheDeviceRefusesFailActivation() throws Exception {
        // The port value any is not a number, so GoBackend.awgTurnOn refuses it with -22, and that
        // code reaches the message.
        assertEquals("error VPN_ERROR Unable to activate the tunnel: -22",
                call("connect", sample.replace("ListenPort = 51820", "ListenPort = any")));
        assertEquals("success {state=down}", call("state", null));
    }

    /**
     * instrumentedPackages makes Robolectric instrument the stub's package, so FixedDevice can
     * replace awgGetConfig.
     */
    @Test
    @Config(shadows = FixedDevice.class, instrumentedPackages = "org.amnezia.awg")
    public void statsParseKeepsTheLastEntryOfAKeyAndSkipsBadKeys() throws Exception {
        call("connect", sample);
        // In the fixed report, the second 01 entry replaces the first, giving rx 5 and tx 1. The
        // zz key is skipped along with its 1000s. The 02 peer adds tx 20, while its rx value x
        // adds nothing. That gives 5 and 21.
        assertEquals("success {downloaded=5, uploaded=21}", call("stats", null));
    }
}
