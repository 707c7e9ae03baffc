/*
 * describe turns a VpnBackendException reason into text. An unlisted reason falls back to its
 * number, so 7 gives 'Tunnel error 7'.
 */
package reply;

/** The reasons of backend.VpnBackendException and their text. */
public final class ErrorCodes {
    public static final int INVALID_CONFIG = 1;
    public static final int ACTIVATION_FAILED = 2;

    private ErrorCodes() {
    }

    public static String describe(int reason) {
        switch (reason) {
            case INVALID_CONFIG:
                return "Invalid tunnel configuration";
            case ACTIVATION_FAILED:
                return "Unable to activate the tunnel";
            default:
                return "Tunnel error " + reason;
        }
    }
}
