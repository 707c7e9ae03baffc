package backend;

/** A failure of the tunnel backend: a reason from reply.ErrorCodes and the arguments that detail it. */
public final class VpnBackendException extends RuntimeException {
    public final int reason;
    public final Object[] formatArgs;

    public VpnBackendException(int reason, Object... formatArgs) {
        this.reason = reason;
        this.formatArgs = formatArgs;
    }
}
