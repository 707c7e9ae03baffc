/*
 * Stand-in for the native tunnel library, a network device that can't run here. It reads the
 * settings as the device would, keeps each running tunnel's peers with their traffic counters,
 * and reports them in the device's key=value form. addTraffic stands in for traffic; only the
 * example and the tests call it.
 */
package org.amnezia.awg;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GoBackend {
    private static final List<String> DEVICE_KEYS = Arrays.asList("private_key", "listen_port", "jc", "jmin", "jmax",
            "s1", "s2", "h1", "h2", "h3", "h4");
    private static final List<String> PEER_KEYS = Arrays.asList("public_key", "preshared_key", "endpoint",
            "persistent_keepalive_interval", "allowed_ip");
    private static final List<String> TEXT_KEYS = Arrays.asList("endpoint", "allowed_ip");
    /** EINVAL, negated, as the device answers settings that it can't read. */
    private static final int INVALID = -22;
    /** Each running tunnel's peers: public key in hex to rx bytes, tx bytes, last handshake in ms. */
    private static final Map<Integer, Map<String, long[]>> tunnels = new HashMap<>();
    private static int lastHandle;

    private GoBackend() {
    }

    /** Turns a tunnel on; returns its handle, or a negative code when the settings are refused. */
    public static synchronized int awgTurnOn(String name, String settings) {
        Map<String, long[]> peers = new LinkedHashMap<>();
        boolean inPeer = false;
        for (String line : settings.split("\n")) {
            int equals = line.indexOf('=');
            String key = equals < 0 ? line : line.substring(0, equals);
            String value = line.substring(equals + 1);
            inPeer |= key.equals("public_key");
            if (equals < 0 || !(inPeer ? PEER_KEYS : DEVICE_KEYS).contains(key)) {
                return INVALID;
            }
            if (key.endsWith("_key")) {
                if (!value.matches("[0-9a-f]{64}")) {
                    return INVALID;
                }
            } else if (!TEXT_KEYS.contains(key)) {
                try {
                    Integer.parseUnsignedInt(value);
                } catch (NumberFormatException notANumber) {
                    return INVALID;
                }
            }
            if (key.equals("public_key")) {
                peers.put(value, new long[3]);
            }
        }
        tunnels.put(++lastHandle, peers);
        return lastHandle;
    }

    public static synchronized void awgTurnOff(int handle) {
        tunnels.remove(handle);
    }

    /** The tunnel's peers and their counters, or null for an unknown handle. */
    public static synchronized String awgGetConfig(int handle) {
        Map<String, long[]> peers = tunnels.get(handle);
        if (peers == null) {
            return null;
        }
        StringBuilder config = new StringBuilder();
        for (Map.Entry<String, long[]> peer : peers.entrySet()) {
            long[] counters = peer.getValue();
            config.append("public_key=").append(peer.getKey())
                    .append("\nrx_bytes=").append(counters[0])
                    .append("\ntx_bytes=").append(counters[1])
                    .append("\nlast_handshake_time_sec=").append(counters[2] / 1000L)
                    .append("\nlast_handshake_time_nsec=").append(counters[2] % 1000L * 1000000L)
                    .append('\n');
        }
        return config.toString();
    }

    /** Stands in for traffic: adds received and sent bytes to a peer of a running tunnel, as of a handshake now. */
    public static synchronized void addTraffic(int handle, String publicKeyHex, long received, long sent) {
        long[] counters = tunnels.get(handle).get(publicKeyHex);
        counters[0] += received;
        counters[1] += sent;
        counters[2] = System.currentTimeMillis();
    }
}
