/*
 * Each test launches a fresh MainActivity through AppExample.launch and compares the Reply text
 * that send returns. Each assertion therefore pins both the reply kind and its value as AppExample
 * formats it.
 */
package app.vpn;

import static app.vpn.AppExample.launch;
import static app.vpn.AppExample.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Vibrator;

import com.musafirvpn.musafir_vpn.MainActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

/** The start, the links channel and the VPN channel's own calls, through MainActivity as launched. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void initialLinkIsGivenOnceThenNull() throws Exception {
        // The link becomes the launch intent's data, which onCreate stores as initialLink.
        launch("app://open/home");
        assertEquals("success app://open/home", send("app/links", "initialLink", Collections.emptyMap()).text);
        assertEquals("success null", send("app/links", "initialLink", Collections.emptyMap()).text);
        assertEquals("notImplemented", send("app/links", "share", Collections.emptyMap()).text);
    }

    @Test
    public void prepareAnswersTrueWhenGranted() throws Exception {
        launch(null);
        // With a null prepare result, ShadowVpnService reports permission as granted, so no
        // activity result is needed.
        ShadowVpnService.setPrepareResult(null);
        assertEquals("success true", send("app/vpn", "prepare", Collections.emptyMap()).text);
    }

    @Test
    public void prepareIsHeldUntilTheActivityResult() throws Exception {
        MainActivity activity = launch(null);
        AppExample.Reply reply = send("app/vpn", "prepare", Collections.emptyMap());
        // Nothing has answered yet; the reply waits in pendingResult.
        assertNull(reply.text);
        // RESULT_CANCELED is not RESULT_OK, so onActivityResult answers false and then clears
        // pendingResult.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("success false", reply.text);
        assertNull(activity.pendingResult);
    }

    @Test
    public void vibrateRunsTheVibratorFor65Milliseconds() throws Exception {
        MainActivity activity = launch(null);
        assertEquals("success true", send("app/vpn", "vibrate", Collections.emptyMap()).text);
        // 65 ms is the one-shot length that Compat.vibrationEffect builds.
        assertEquals(65L, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void unknownVpnMethodIsNotImplemented() throws Exception {
        launch(null);
        assertEquals("notImplemented", send("app/vpn", "reconnect", Collections.emptyMap()).text);
    }
}
