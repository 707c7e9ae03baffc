/*
 * Runs one of three background jobs chosen by kind, with work, host and receiver holding that
 * job's objects. Kind 0 calls a Query off the UI thread. It hands the query's value to the UI
 * thread through a PendingReply tagged 1. On failure it hands over an error text, built from the
 * exception plus a filtered logcat excerpt, through a PendingReply tagged 2. Kind 1 stores a
 * server URL taken from a channel call and replies with a status code. Any other kind starts
 * loading an emoji font config on a given executor and reports failures to the metadata loader.
 */
package app.vpn;

import android.content.Context;
import android.util.Log;

import backend.VpnBackendException;

import channel.ChannelCall;

import collections.EmptyItems;
import collections.Joining;
import collections.Lists;

import com.musafirvpn.musafir_vpn.MainActivity;

import common.Shared;

import config.EmojiConfig;
import config.ServerConfig;

import font.FontConfig;
import font.FontLoader;
import font.LoadCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import platform.Compat;

import query.Query;

import reply.CallResult;
import reply.ErrorCodes;

import support.MetadataLoader;

import text.Encodings;
import text.StringUtil;

import ui.PendingReply;

public final class ReplyTask implements Runnable {
    /**
     * Selects the branch in run and fixes the types the three Object fields are cast to there, as
     * work, host, receiver: 0 expects Query, MainActivity, CallResult; 1 expects ChannelCall,
     * ChannelCall, CallResult; any other value expects EmojiConfig, MetadataLoader,
     * ThreadPoolExecutor.
     */
    public final int kind;
    public final Object work;
    public final Object receiver;
    public final Object host;

    /**
     * Parameter order is work, host, receiver, kind, which differs from the field order; the VPN
     * handler passes query, activity, result, 0.
     */
    public ReplyTask(Object work, Object host, Object receiver, int kind) {
        this.kind = kind;
        this.work = work;
        this.host = host;
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Query action = (Query) this.work;
                MainActivity activity = (MainActivity) this.host;
                CallResult result = (CallResult) this.receiver;
                try {
                    // This runs on whatever thread executes the task; any Exception from the query
                    // goes to the error path below, so a failing query still yields a reply.
                    Object value = action.call();
                    // Reply type 1 carries the query's value, and runOnUiThread moves the answer
                    // from the worker thread to the UI thread.
                    activity.runOnUiThread(new PendingReply(1, result, value));
                } catch (Exception exception) {
                    Log.e("ExampleTunnel", "AmneziaWG operation failed", exception);
                    String logExcerpt = null;
                    String message;
                    // Backend errors become ErrorCodes.describe(reason) followed by ": " and the
                    // format args joined by ", "; for example args "wg0" and 5 give
                    // "<description>: wg0, 5", while no args leave the description alone.
                    if (exception instanceof VpnBackendException) {
                        VpnBackendException backendException = (VpnBackendException) exception;
                        Object[] formatArgs = backendException.formatArgs;
                        StringBuilder builder = new StringBuilder();
                        int count = 0;
                        for (Object arg : formatArgs) {
                            // count is pre-incremented from 0, so the separator goes before every
                            // arg but the first.
                            if (++count > 1) {
                                builder.append(", ");
                            }
                            MetadataLoader.appendElement(builder, arg, null);
                        }
                        String joinedArgs = builder.toString();
                        message = ErrorCodes.describe(backendException.reason);
                        if (joinedArgs.length() != 0) {
                            message = message + ": " + joinedArgs;
                        }
                    } else {
                        // Other exceptions use their message, falling back to toString() when it
                        // is null or blank, so message is never null on this path.
                        message = exception.getMessage();
                        if (message != null) {
                            if (StringUtil.isBlank(message)) {
                                message = null;
                            }
                            if (message == null) {
                                message = exception.toString();
                            }
                        } else {
                            message = exception.toString();
                        }
                    }
                    try {
                        // Dumps (-d) the last 400 log lines in brief format, with stderr merged
                        // into stdout so logcat's own error text lands in the same stream.
                        Process process = new ProcessBuilder("logcat", "-d", "-v", "brief", "-t", "400")
                                .redirectErrorStream(true).start();
                        // If Compat.awaitExit reports that the process did not finish, it is
                        // destroyed and no excerpt is added.
                        if (!Compat.awaitExit(process)) {
                            Compat.destroy(process);
                        } else {
                            List markers = Lists.of(new String[]{"CreateUnmonitoredTUNFromFD", "IpcSet", "UAPIOpen",
                                    "UAPIListen", "Unable to bring up device", "Unable to find empty handle",
                                    "operation not permitted", "permission denied", "address already in use",
                                    "no such file"});
                            InputStreamReader reader = new InputStreamReader(process.getInputStream(), Encodings.DEFAULT_CHARSET);
                            ArrayList lines = MetadataLoader.readLines(new BufferedReader(reader, 8192));
                            ArrayList awgLines = new ArrayList<>();
                            int size = lines.size();
                            int i = 0;
                            while (i < size) {
                                Object item = lines.get(i);
                                i++;
                                String line = (String) item;
                                // Keeps lines containing "AmneziaWG/" but drops any that also
                                // mention "java." or "ThreadPoolExecutor".
                                if (StringUtil.contains(line, "AmneziaWG/") && !StringUtil.contains(line, "java.")
                                        && !StringUtil.contains(line, "ThreadPoolExecutor")) {
                                    awgLines.add(item);
                                }
                            }
                            ArrayList matchedLines = new ArrayList<>();
                            int awgCount = awgLines.size();
                            int j = 0;
                            while (j < awgCount) {
                                Object item = awgLines.get(j);
                                j++;
                                String line = (String) item;
                                if (markers.isEmpty()) {
                                    continue;
                                }
                                Iterator iterator = markers.iterator();
                                while (iterator.hasNext()) {
                                    if (StringUtil.contains(line, (String) iterator.next())) {
                                        matchedLines.add(item);
                                        break;
                                    }
                                }
                            }
                            // Lines containing a marker are preferred; when none match, every
                            // tagged line is kept, so the excerpt is empty only when no tagged
                            // lines exist.
                            if (!matchedLines.isEmpty()) {
                                awgLines = matchedLines;
                            }
                            // keep at most the last 8 lines
                            Collection tail = EmptyItems.INSTANCE;
                            int total = awgLines.size();
                            if (8 >= total) {
                                if (total != 0) {
                                    // Zero lines leave the shared empty collection, one line is
                                    // wrapped with Shared.listOfOne, and 2 to 8 lines are copied
                                    // whole.
                                    tail = total != 1 ? new ArrayList<>(awgLines) : Shared.listOfOne(awgLines.get(0));
                                }
                            } else {
                                ArrayList lastLines = new ArrayList<>(8);
                                tail = lastLines;
                                // With 12 lines k runs from 4 to 11, copying the last 8 in their
                                // original order.
                                for (int k = total - 8; k < total; k++) {
                                    lastLines.add(awgLines.get(k));
                                }
                            }
                            String joined = Joining.join(tail, " | ", null, null, null, 62);
                            int length = joined.length();
                            // Keeps only the last 1400 characters: a 2000-character join starts at
                            // index 600, while a 900-character one is kept whole from index 0.
                            String excerpt = joined.substring(length - (1400 > length ? length : 1400));
                            // A blank excerpt leaves logExcerpt null, so the reply carries the
                            // message alone.
                            if (!StringUtil.isBlank(excerpt)) {
                                logExcerpt = excerpt;
                            }
                        }
                    } catch (Exception ignored) {
                        // the logcat excerpt is optional extra detail
                    }
                    // Reply type 2 carries the error text, with the excerpt appended after "; "
                    // only when one was found.
                    String reply = logExcerpt != null && !StringUtil.isBlank(logExcerpt)
                            ? message + "; " + logExcerpt : message;
                    activity.runOnUiThread(new PendingReply(2, result, reply));
                }
                return;
            }
            case 1: {
                ChannelCall call = (ChannelCall) this.work;
                CallResult result = (CallResult) this.receiver;
                ChannelCall host = (ChannelCall) this.host;
                try {
                    // Writes the URL into a static field, so every reader of
                    // ServerConfig.serverUrl sees it, before the status is computed.
                    ServerConfig.serverUrl = (String) call.getArg("url");
                    // The host call's value must be a Context; any exception here, including a
                    // failed cast, replies -1 instead of an error.
                    result.success(Shared.statusCode((Context) host.value));
                } catch (Exception exception) {
                    result.success(-1);
                }
                return;
            }
            default: {
                EmojiConfig emojiConfig = (EmojiConfig) this.work;
                MetadataLoader loader = (MetadataLoader) this.host;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) this.receiver;
                try {
                    FontConfig fontConfig = MetadataLoader.createFontConfig(emojiConfig.context);
                    // A null FontConfig is turned into an exception so it takes the same failure
                    // path as any other error.
                    if (fontConfig == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    FontLoader fontLoader = fontConfig.loader;
                    // The executor is installed on the font loader under the loader's lock, and
                    // before load is called.
                    synchronized (fontLoader.lock) {
                        fontLoader.executor = executor;
                    }
                    fontConfig.loader.load(new LoadCallback(loader, executor));
                } catch (Throwable throwable) {
                    // On any Throwable the loader is told of the failure and the executor passed
                    // in is shut down; on success it stays running for the LoadCallback.
                    loader.onLoadFailed(throwable);
                    executor.shutdown();
                }
                return;
            }
        }
    }

    /**
     * Kind 1 constructor. The host's value must be a Context.
     */
    public ReplyTask(ChannelCall call, CallResult result, ChannelCall host) {
        // Unlike the four-argument constructor, result comes second and host third here.
        this.kind = 1;
        this.work = call;
        this.receiver = result;
        this.host = host;
    }
}
