/*
 * Pumps the main looper in short real-time rounds until a condition holds, and fails after about
 * ten seconds of waiting.
 */
package com.obrilia.app.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds: HTTP replies reach their callbacks there. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void waitUntil(BooleanSupplier condition) {
        // Counted in real sleeps: Robolectric's clock does not move while the looper idles.
        for (int round = 0; !condition.getAsBoolean(); round++) {
            // 1000 rounds of 10 ms sleep give the 10 s in the message; time spent idling is extra.
            if (round >= 1000) {
                throw new AssertionError("condition not reached within 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing, so the runner still sees the
                // interruption.
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }
}
