package channel;

import java.util.Map;

/** One call on a method channel: the method name (or, for the server channel's host, the Context) and its arguments. */
public final class ChannelCall {
    public final Object value;
    public final Map<String, ?> arguments;

    public ChannelCall(Object value, Map<String, ?> arguments) {
        this.value = value;
        this.arguments = arguments;
    }

    /** One argument of the call, null when absent. */
    public Object getArg(String key) {
        return arguments.get(key);
    }
}
