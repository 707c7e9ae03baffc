package handler;

import channel.ChannelCall;

import reply.CallResult;

/** Answers the calls of one method channel. */
public interface CallHandler {
    void onCall(ChannelCall call, CallResult result);
}
