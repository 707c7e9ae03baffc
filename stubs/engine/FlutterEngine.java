/*
 * Stand-in for the Flutter engine, the host that delivers the UI's method calls to the app's
 * handlers. No registry serves it; this keeps each registered handler under its channel name and
 * hands a call to it.
 */
package engine;

import channel.ChannelCall;

import handler.CallHandler;

import java.util.HashMap;
import java.util.Map;

import reply.CallResult;

public final class FlutterEngine {
    private static final Map<String, CallHandler> handlers = new HashMap<>();

    private FlutterEngine() {
    }

    public static synchronized void register(String channel, CallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Delivers a call on a channel; a channel with no handler answers notImplemented. */
    public static void send(String channel, ChannelCall call, CallResult result) {
        CallHandler handler;
        synchronized (FlutterEngine.class) {
            handler = handlers.get(channel);
        }
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onCall(call, result);
        }
    }
}
