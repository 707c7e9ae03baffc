/*
 * Works line by line and drops # comments and blank lines. [Interface] keys fill one device
 * buffer, each [Peer] fills its own buffer, and the peer buffers are appended after the device
 * lines once the text is read. Key lines are inserted at position 0 so that the checks after the
 * loop can find them by prefix. Any problem throws a VpnBackendException with reason
 * INVALID_CONFIG and a text naming the fault.
 */
package config;

import android.util.Base64;

import backend.VpnBackendException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import reply.ErrorCodes;

/** Turns wg-quick config text into the native tunnel's key=value settings. */
public final class TunnelConfig {
    private TunnelConfig() {
    }

    public static String parse(String text) {
        StringBuilder device = new StringBuilder();
        List<StringBuilder> peers = new ArrayList<>();
        StringBuilder peer = null;
        String section = null;
        for (String raw : text.split("\n")) {
            int comment = raw.indexOf('#');
            // trim also removes a \r left behind when CRLF text is split on \n.
            String line = (comment < 0 ? raw : raw.substring(0, comment)).trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("[Interface]") || line.equals("[Peer]")) {
                section = line;
                // Returning to [Interface] sets peer to null, so later keys go to the device
                // buffer again.
                peer = line.equals("[Peer]") ? new StringBuilder() : null;
                if (peer != null) {
                    peers.add(peer);
                }
                continue;
            }
            int equals = line.indexOf('=');
            // This is checked before the Key = Value test, so '[Foo]' is reported as an unknown
            // section. A key line before any header is rejected because section is still null.
            if (line.startsWith("[")) {
                throw invalid("unknown section " + line);
            } else if (equals < 0 || section == null) {
                throw invalid("not a Key = Value line in a section: " + line);
            }
            // Only the first = splits the line, so base64 padding such as 'abc=' stays in the
            // value.
            String key = line.substring(0, equals).trim();
            String value = line.substring(equals + 1).trim();
            if (peer == null) {
                switch (key) {
                    case "PrivateKey":
                        device.insert(0, "private_key=" + hexKey(key, value) + "\n");
                        break;
                    case "ListenPort":
                        device.append("listen_port=").append(value).append('\n');
                        break;
                    case "Jc": case "Jmin": case "Jmax": case "S1": case "S2": case "H1": case "H2": case "H3": case "H4":
                        // These keys are passed through lowercased and unchecked: 'Jmin = 8'
                        // becomes 'jmin=8'.
                        device.append(key.toLowerCase(Locale.ROOT)).append('=').append(value).append('\n');
                        break;
                    case "Address": case "DNS": case "MTU":
                        // These belong to the device's network interface, not to the tunnel's settings.
                        break;
                    default:
                        throw invalid("unknown key " + key + " in [Interface]");
                }
            } else {
                switch (key) {
                    case "PublicKey":
                        peer.insert(0, "public_key=" + hexKey(key, value) + "\n");
                        break;
                    case "PresharedKey":
                        peer.append("preshared_key=").append(hexKey(key, value)).append('\n');
                        break;
                    case "AllowedIPs":
                        for (String range : value.split(",")) {
                            peer.append("allowed_ip=").append(range.trim()).append('\n');
                        }
                        break;
                    case "Endpoint":
                        peer.append("endpoint=").append(value).append('\n');
                        break;
                    case "PersistentKeepalive":
                        peer.append("persistent_keepalive_interval=").append(value).append('\n');
                        break;
                    default:
                        throw invalid("unknown key " + key + " in [Peer]");
                }
            }
        }
        // A private_key= prefix can only come from the front insertion, so this proves a
        // PrivateKey line was seen. The same holds for each peer's public_key=.
        if (!device.toString().startsWith("private_key=")) {
            throw invalid("missing PrivateKey");
        }
        for (StringBuilder each : peers) {
            if (!each.toString().startsWith("public_key=")) {
                throw invalid("missing PublicKey");
            }
            device.append(each);
        }
        return device.toString();
    }

    /** A base64 key of 32 bytes, in hex. */
    private static String hexKey(String key, String value) {
        byte[] bytes;
        try {
            bytes = Base64.decode(value, Base64.NO_WRAP);
        } catch (IllegalArgumentException badBase64) {
            bytes = null;
        }
        // Bad base64 and a wrong length fail alike. A 32-byte key is 44 base64 characters ending
        // in one =.
        if (bytes == null || bytes.length != 32) {
            throw invalid(key + " is not a 32-byte base64 key");
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking keeps negative bytes from sign-extending, so each byte gives exactly two hex
            // digits and a key gives 64.
            hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static VpnBackendException invalid(String fault) {
        return new VpnBackendException(ErrorCodes.INVALID_CONFIG, fault);
    }
}
