/*
 * Runs one of three VPN backend actions for the activity, chosen by kind, and returns a map to
 * send back over the channel. Kind 0 brings the tunnel down and reports disconnected. Kind 1
 * parses the backend's key=value config text into per-peer traffic and returns summed downloaded
 * and uploaded byte counts. Any other kind reports up or down by comparing the backend's current
 * tunnel with the activity's. Every kind needs the activity's backend to be set; otherwise
 * Checks.throwUninitialized is called.
 */
package app.vpn;

import backend.PeerTraffic;
import backend.VpnBackend;

import com.musafirvpn.musafir_vpn.MainActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import keys.BadKeyException;
import keys.PublicKey;

import lang.Checks;

import org.amnezia.awg.GoBackend;

import pairs.KeyValue;

import query.Query;

import tunnel.VpnTunnel;

public final class VpnQuery implements Query {
    /**
     * 0 disconnects, 1 gathers traffic stats and any other value reports state, matching the
     * numbers VpnMethodHandler passes.
     */
    public final int kind;
    public final MainActivity activity;

    public VpnQuery(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = this.activity;
                VpnBackend backend = mainActivity.backend;
                if (backend != null) {
                    // state 1 is DOWN
                    backend.setState(1, mainActivity.tunnel, null);
                    return Collections.singletonMap("state", "disconnected");
                }
                Checks.throwUninitialized("backend");
                throw null;
            }
            case 1: {
                MainActivity mainActivity = this.activity;
                VpnBackend backend = mainActivity.backend;
                if (backend != null) {
                    VpnTunnel tunnel = mainActivity.tunnel;
                    HashMap<PublicKey, PeerTraffic> peers = new HashMap<>();
                    // Stats are read only when the activity's tunnel is the one the backend is
                    // running and the handle is not -1; otherwise peers stays empty and both
                    // totals are 0.
                    if (tunnel == backend.currentTunnel && backend.handle != -1) {
                        String config = GoBackend.awgGetConfig(backend.handle);
                        if (config != null) {
                            PublicKey publicKey = null;
                            long rxBytes = 0L;
                            long txBytes = 0L;
                            long handshakeMillis = 0L;
                            // Lines are read in order: each public_key= line stores the open
                            // peer's counters, resets them and starts a new peer, and counter
                            // lines are ignored while no valid key is open.
                            for (String line : config.split("\\n")) {
                                if (line.startsWith("public_key=")) {
                                    if (publicKey != null) {
                                        peers.put(publicKey, new PeerTraffic(rxBytes, txBytes, handshakeMillis));
                                    }
                                    publicKey = null;
                                    rxBytes = 0L;
                                    txBytes = 0L;
                                    handshakeMillis = 0L;
                                    try {
                                        // The text after "public_key=" (11 characters) must be 64
                                        // hex characters, giving 32 bytes; any other length or a
                                        // non-hex character leaves the key null, so that peer's
                                        // counter lines are skipped.
                                        char[] hex = line.substring(11).toCharArray();
                                        if (hex.length != 64) {
                                            throw new BadKeyException();
                                        }
                                        byte[] keyBytes = new byte[32];
                                        int invalid = 0;
                                        // Constant-time hex decoding: digits and letters are selected by masks, not branches
                                        for (int i = 0; i < 32; i++) {
                                            char high = hex[i * 2];
                                            // For a digit such as '7' (0x37), XOR with 0x30 gives
                                            // 7 and 7 - 10 is negative, so the check's bits 8 to
                                            // 15 are all ones and mask in 7; for 'c', clearing
                                            // 0x20 gives 67, and (67-65)^(67-71) is negative, so
                                            // the mask keeps 67-55 = 12, and "7c" becomes 7*16|12
                                            // = 124.
                                            int highDigit = high ^ 0x30;
                                            int highDigitCheck = highDigit - 10;
                                            int highLetter = high & ~0x20;
                                            int highLetterCheck = highLetter - 65 ^ highLetter - 71;
                                            char low = hex[i * 2 + 1];
                                            int lowDigit = low ^ 0x30;
                                            int lowDigitCheck = lowDigit - 10;
                                            int lowLetter = low & ~0x20;
                                            int lowLetterCheck = lowLetter - 65 ^ lowLetter - 71;
                                            keyBytes[i] = (byte) ((highDigitCheck >>> 8 & 0xff & highDigit
                                                    | highLetterCheck >>> 8 & 0xff & highLetter - 55) * 16
                                                    | (lowDigitCheck >>> 8 & 0xff & lowDigit
                                                    | lowLetterCheck >>> 8 & 0xff & lowLetter - 55));
                                            // A character counts as invalid when neither of its
                                            // masks is set, since 0 - 1 = -1 shifted right
                                            // unsigned by 8 is non-zero, while a set mask gives
                                            // 255 - 1 = 254, which shifts to 0; invalid ORs this
                                            // over all 64 characters.
                                            invalid = ((lowLetterCheck | lowDigitCheck) >>> 8 & 0xff) - 1 >>> 8
                                                    | (((highDigitCheck | highLetterCheck) >>> 8 & 0xff) - 1 >>> 8 | invalid);
                                        }
                                        if (invalid != 0) {
                                            throw new BadKeyException();
                                        }
                                        publicKey = new PublicKey(keyBytes);
                                    } catch (BadKeyException unused) {
                                        publicKey = null;
                                    }
                                } else if (line.startsWith("rx_bytes=")) {
                                    if (publicKey != null) {
                                        try {
                                            // 9 is the length of "rx_bytes="; a bad number resets
                                            // only this counter to 0, and tx_bytes below works the
                                            // same way.
                                            rxBytes = Long.parseLong(line.substring(9));
                                        } catch (NumberFormatException unused) {
                                            rxBytes = 0L;
                                        }
                                    }
                                } else if (line.startsWith("tx_bytes=")) {
                                    if (publicKey != null) {
                                        try {
                                            txBytes = Long.parseLong(line.substring(9));
                                        } catch (NumberFormatException unused) {
                                            txBytes = 0L;
                                        }
                                    }
                                } else if (line.startsWith("last_handshake_time_sec=")) {
                                    if (publicKey != null) {
                                        try {
                                            // Seconds and nanoseconds add up to milliseconds, e.g.
                                            // sec 1700 and nsec 250000000 give 1700000 + 250 =
                                            // 1700250; a bad value in either line resets the sum
                                            // to 0.
                                            handshakeMillis += Long.parseLong(line.substring(24)) * 1000L;
                                        } catch (NumberFormatException unused) {
                                            handshakeMillis = 0L;
                                        }
                                    }
                                } else if (line.startsWith("last_handshake_time_nsec=") && publicKey != null) {
                                    try {
                                        handshakeMillis += Long.parseLong(line.substring(25)) / 1000000L;
                                    } catch (NumberFormatException unused) {
                                        handshakeMillis = 0L;
                                    }
                                }
                            }
                            // The last peer has no following public_key= line, so it is stored
                            // after the loop.
                            if (publicKey != null) {
                                peers.put(publicKey, new PeerTraffic(rxBytes, txBytes, handshakeMillis));
                            }
                        }
                    }
                    // Totals sum rx and tx over all peers; a key repeated in the text keeps only
                    // its last block, since HashMap.put replaces the earlier entry.
                    long downloaded = 0L;
                    for (PeerTraffic peerTraffic : peers.values()) {
                        downloaded += peerTraffic.rxBytes;
                    }
                    KeyValue keyValue = new KeyValue("downloaded", downloaded);
                    long uploaded = 0L;
                    for (PeerTraffic peerTraffic : peers.values()) {
                        uploaded += peerTraffic.txBytes;
                    }
                    KeyValue[] entries = new KeyValue[]{keyValue, new KeyValue("uploaded", uploaded)};
                    // LinkedHashMap keeps downloaded before uploaded in the returned map.
                    Map<Object, Object> totals = new LinkedHashMap<>(3);
                    for (int i = 0; i < entries.length; i++) {
                        KeyValue entry = entries[i];
                        totals.put(entry.key, entry.value);
                    }
                    return totals;
                }
                Checks.throwUninitialized("backend");
                throw null;
            }
            default: {
                MainActivity mainActivity = this.activity;
                VpnBackend backend = mainActivity.backend;
                if (backend != null) {
                    // 1 = DOWN, 2 = TOGGLE, 3 = UP
                    int state = backend.currentTunnel == mainActivity.tunnel ? 3 : 1;
                    String stateName;
                    if (state != 1) {
                        if (state != 2) {
                            if (state != 3) {
                                throw null;
                            }
                            stateName = "UP";
                        } else {
                            stateName = "TOGGLE";
                        }
                    } else {
                        stateName = "DOWN";
                    }
                    return Collections.singletonMap("state", stateName.toLowerCase(Locale.ROOT));
                }
                Checks.throwUninitialized("backend");
                throw null;
            }
        }
    }
}
