package ui;

import reply.CallResult;

/** A reply posted to the UI thread. Kind 1 carries a value, kind 2 an error message. */
public final class PendingReply implements Runnable {
    public final int kind;
    public final CallResult result;
    public final Object value;

    public PendingReply(int kind, CallResult result, Object value) {
        this.kind = kind;
        this.result = result;
        this.value = value;
    }

    @Override
    public final void run() {
        if (this.kind == 1) {
            result.success(value);
        } else {
            result.error("VPN_ERROR", (String) value, null);
        }
    }
}
