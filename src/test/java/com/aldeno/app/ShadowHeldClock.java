package com.aldeno.app;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's clock, with a hold on background threads that sleep on it: Play Core's local-testing
 * install sleeps between its download steps, so a held test sees the session stay in DOWNLOADING.
 */
@Implements(SystemClock.class)
public class ShadowHeldClock extends ShadowPausedSystemClock {
    private static boolean held;
    private static boolean waiting;

    static synchronized void hold() {
        held = true;
        waiting = false;
    }

    static synchronized void release() {
        held = false;
        ShadowHeldClock.class.notifyAll();
    }

    /** Waits until a background thread sleeps on the held clock. */
    static synchronized void awaitHeld() throws InterruptedException {
        while (!waiting) ShadowHeldClock.class.wait();
    }

    @Implementation
    protected static void sleep(long millis) {
        synchronized (ShadowHeldClock.class) {
            while (held && !Looper.getMainLooper().isCurrentThread()) {
                waiting = true;
                ShadowHeldClock.class.notifyAll();
                try {
                    ShadowHeldClock.class.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
