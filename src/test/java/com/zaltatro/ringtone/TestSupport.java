/*
 * Static helpers the tests share: starting the test server, advancing the main looper until a
 * condition holds, and collecting the visible texts under a view. idleUntil alternates advancing
 * the looper's clock with real sleeps, so both posted main-thread work and work on other threads
 * get time to run.
 */
package com.zaltatro.ringtone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltatro.stubserver.RingtoneServer;


import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests and the start runner share: the server, the main looper and the screen's texts. */
public final class TestSupport {

    private TestSupport() {
    }

    public static RingtoneServer server() {
        try {
            return RingtoneServer.start();
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked, so @Before methods need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper, a frame (16 ms of its clock) at a time, until the condition holds, for
     * at most ten seconds; the condition's last value.
     */
    public static boolean idleUntil(BooleanSupplier condition) {
        // A wall-clock deadline, separate from the looper clock that idleFor advances.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each pass moves the looper's clock 16 ms and runs whatever falls due, so delayed
            // posts fire. With the 20 ms real sleep, ten seconds allow fewer than 500 passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupt ends the wait early with false and keeps the flag set for the
                // caller.
                return false;
            }
        }
        // One last check, so a condition that became true during the final sleep still counts.
        return condition.getAsBoolean();
    }

    /** Lets background work and the main looper run for about half a second. */
    public static void settle() {
        long end = System.currentTimeMillis() + 500;
        // The condition only passes time, so this always runs for the full half second.
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** The texts of the visible text views under a view, in screen order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE skips its whole subtree. The starting view's ancestors are
        // not checked.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child index order.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
