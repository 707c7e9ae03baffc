/*
 * send hands a call to the engine with a fresh Reply. settle then waits for the activity's
 * single-thread executor and idles the main looper, so replies made off the UI thread and posted
 * back are written before Reply.text is read. The static activity is shared by the helpers, so
 * launch must run first. The run covers links, VPN permission and vibration, failing and real
 * connects, stats, disconnect, the server check and, last, the emoji font load.
 */
package app.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;

import channel.ChannelCall;

import com.musafirvpn.musafir_vpn.MainActivity;

import config.EmojiConfig;

import emoji.EmojiFontProvider;

import engine.FlutterEngine;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.amnezia.awg.GoBackend;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import reply.CallResult;

import support.MetadataLoader;

/**
 * The app as it is started here: launches MainActivity under Robolectric with the link from
 * -Dlink, then plays the UI's calls through the engine stand-in and prints one line a call. The
 * tests use its host-side helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    static MainActivity activity;

    /** A reply as the UI gets it, written the way the example prints it. */
    static final class Reply implements CallResult {
        /**
         * volatile, so a reply written on another thread is visible to the test thread.
         */
        volatile String text;

        @Override
        public void success(Object value) {
            text = "success " + value;
        }

        @Override
        public void error(String code, String message, Object details) {
            text = "error " + code + " " + message;
        }

        @Override
        public void notImplemented() {
            text = "notImplemented";
        }
    }

    /** What the emoji text library hands in: it records the load's outcome. */
    static final class FontOutcome extends MetadataLoader {
        /**
         * Released by whichever callback comes first, so the test can wait for the background load
         * with a timeout.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile Object result;
        volatile Thread thread;

        @Override
        public void onLoaded(Typeface typeface) {
            finish(typeface);
        }

        @Override
        public void onLoadFailed(Throwable throwable) {
            finish(throwable);
        }

        private void finish(Object outcome) {
            result = outcome;
            thread = Thread.currentThread();
            done.countDown();
        }
    }

    static MainActivity launch(String link) {
        // Without a link the intent carries no data, so onCreate stores a null initialLink.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setup drives the lifecycle through onCreate, which registers the channel handlers.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return activity;
    }

    /** Sends one call as the UI does and lets the executor and the UI thread deliver its reply. */
    static Reply send(String channel, String method, Map<String, ?> arguments) throws Exception {
        Reply reply = new Reply();
        FlutterEngine.send(channel, new ChannelCall(method, arguments), reply);
        settle();
        return reply;
    }

    static void settle() throws Exception {
        // An empty task completing proves that all earlier tasks on the single-thread executor
        // have finished. After ten seconds, get throws TimeoutException.
        activity.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        // Idling then runs what those tasks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stands in for traffic: each peer of the running tunnel receives and sends some bytes. */
    static void addTraffic(long received, long sent) {
        int handle = activity.backend.handle;
        // Each peer is found by its public_key= line in the running config; substring(11) drops
        // that 11-character prefix.
        for (String line : GoBackend.awgGetConfig(handle).split("\n")) {
            if (line.startsWith("public_key=")) {
                GoBackend.addTraffic(handle, line.substring(11), received, sent);
            }
        }
    }

    /** The host's part: installs a system app whose provider answers the emoji font action. */
    static void registerFontProvider() {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "emoji.fonts";
        provider.packageName = "emoji.fonts";
        provider.name = EmojiFontProvider.class.getName();
        provider.applicationInfo = new ApplicationInfo();
        provider.applicationInfo.packageName = provider.packageName;
        // Without FLAG_SYSTEM, createFontConfig would skip this provider.
        provider.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = provider.packageName;
        packageInfo.applicationInfo = provider.applicationInfo;
        packageInfo.providers = new ProviderInfo[]{provider};
        packageInfo.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.providerInfo = provider;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("androidx.content.action.LOAD_EMOJI_FONT"), resolveInfo);
        Robolectric.buildContentProvider(EmojiFontProvider.class).create(provider);
    }

    private static void print(String channel, String method, Map<String, ?> arguments, Reply reply) {
        // Escaping newlines keeps a call that carries a whole config on one printed line.
        String shown = arguments.toString().replace("\n", "\\n");
        System.out.println(channel + " " + method + " " + shown + " -> " + reply.text);
    }

    private static void play(String channel, String method, Map<String, ?> arguments) throws Exception {
        print(channel, method, arguments, send(channel, method, arguments));
    }

    @Test
    public void run() throws Exception {
        launch(System.getProperty("link"));
        Map<String, ?> none = Collections.emptyMap();
        play("app/links", "initialLink", none);
        play("app/links", "initialLink", none);
        play("app/links", "share", none);

        // With no prepare result set, the reply is held, as AppTest checks. receiveResult with
        // RESULT_OK makes onActivityResult answer true, and only then is the reply printed.
        Reply held = send("app/vpn", "prepare", none);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        print("app/vpn", "prepare", none, held);
        // A null prepare result means permission is already granted, so this prepare answers at
        // once.
        ShadowVpnService.setPrepareResult(null);
        play("app/vpn", "prepare", none);
        play("app/vpn", "vibrate", none);

        // Both configs are invalid under TunnelConfig's rules. The blank text leaves no lines,
        // which gives 'missing PrivateKey'; 'not-a-key' fails hexKey as not a 32-byte base64 key.
        play("app/vpn", "connect", Collections.singletonMap("config", "  "));
        play("app/vpn", "connect", Collections.singletonMap("config", "[Interface]\nPrivateKey = not-a-key\n"));
        // Read as UTF-8 from -Dconfig, defaulting to the sample under test resources.
        String config = new String(Files.readAllBytes(Paths.get(System.getProperty("config", "src/test/resources/sample.conf"))),
                StandardCharsets.UTF_8);
        play("app/vpn", "connect", Collections.singletonMap("config", config));
        play("app/vpn", "state", none);
        // addTraffic reads the running config by its handle, so it is skipped when connect left
        // none.
        if (activity.backend.handle != -1) {
            addTraffic(1500L, 700L);
        }
        play("app/vpn", "stats", none);
        play("app/vpn", "disconnect", none);
        play("app/vpn", "state", none);
        play("app/vpn", "reconnect", none);

        // The url argument comes from -Durl, with a loopback address as the default.
        play("app/server", "check", Collections.singletonMap("url", System.getProperty("url", "http://127.0.0.1:9/")));

        registerFontProvider();
        FontOutcome outcome = new FontOutcome();
        new EmojiConfig(activity).load(outcome);
        // await's result is ignored. If nothing arrives within 30 seconds, result is null and the
        // line reads 'failed null'.
        outcome.done.await(30, TimeUnit.SECONDS);
        System.out.println("emoji font load -> " + (outcome.result instanceof Typeface ? "loaded " : "failed ") + outcome.result);
    }
}
