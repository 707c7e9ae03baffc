package platform;

import android.os.VibrationEffect;

/** Platform calls kept apart from their callers. */
public final class Compat {
    private Compat() {
    }

    /** A 65 ms one-shot vibration at the default amplitude, the same as older devices get. */
    public static VibrationEffect vibrationEffect() {
        return VibrationEffect.createOneShot(65L, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    /** Waits up to two seconds for the process to end and says whether it did. */
    public static boolean awaitExit(Process process) throws InterruptedException {
        long deadline = System.nanoTime() + 2_000_000_000L;
        while (true) {
            try {
                process.exitValue();
                return true;
            } catch (IllegalThreadStateException running) {
                if (System.nanoTime() > deadline) {
                    return false;
                }
                Thread.sleep(20L);
            }
        }
    }

    public static void destroy(Process process) {
        process.destroy();
    }
}
