package backend;

/** One peer's counters as the native tunnel reports them. */
public final class PeerTraffic {
    public final long rxBytes;
    public final long txBytes;
    public final long handshakeMillis;

    public PeerTraffic(long rxBytes, long txBytes, long handshakeMillis) {
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.handshakeMillis = handshakeMillis;
    }
}
