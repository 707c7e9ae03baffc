package reply;

/** The reply to one channel call: exactly one of these is called. */
public interface CallResult {
    void success(Object value);

    void error(String code, String message, Object details);

    void notImplemented();
}
