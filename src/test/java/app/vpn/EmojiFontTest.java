/*
 * Loads the emoji font through EmojiConfig into an AppExample.FontOutcome and checks both ways it
 * can end. With the font provider registered, the outcome is a Typeface. Without it, the outcome
 * is a Throwable with a fixed message.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

import config.EmojiConfig;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The emoji font load, from EmojiConfig.load to the callback; the executor ends either way. */
@RunWith(RobolectricTestRunner.class)
public class EmojiFontTest {
    /**
     * Returns whatever the outcome recorded, a Typeface or a Throwable, and the callers test or
     * cast its type.
     */
    private static Object load() throws Exception {
        AppExample.FontOutcome outcome = new AppExample.FontOutcome();
        new EmojiConfig(RuntimeEnvironment.getApplication()).load(outcome);
        // The latch wait is bounded at 30 seconds, so a callback that never arrives fails the test
        // instead of hanging it.
        assertTrue(outcome.done.await(30, TimeUnit.SECONDS));
        // The join is bounded too, so a thread that never ends makes the assertion below fail
        // instead of hanging the test.
        outcome.thread.join(5000L);
        assertFalse("the executor's thread ends once it is shut down", outcome.thread.isAlive());
        return outcome.result;
    }

    @Test
    public void fontFromTheProviderReachesOnLoaded() throws Exception {
        // The registration comes before load, so the font query made during the load finds the
        // provider.
        AppExample.registerFontProvider();
        assertTrue(load() instanceof Typeface);
    }

    @Test
    public void missingProviderGoesToOnLoadFailed() throws Exception {
        assertEquals("EmojiCompat font provider not available on this device.", ((Throwable) load()).getMessage());
    }
}
