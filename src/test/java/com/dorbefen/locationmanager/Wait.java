package com.dorbefen.locationmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Waits for work that the library's thread pool does, running the main looper meanwhile.
 */
public class Wait {
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls for at most 10 seconds; the check after the loop fails the test on timeout.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs queued main-thread tasks between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
