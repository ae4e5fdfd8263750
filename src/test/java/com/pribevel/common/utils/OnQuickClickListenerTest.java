/*
 * Checks that OnQuickClickListener runs its action on the sixth click only when all six fall
 * within a short window. Six clicks 500 ms apart, 2.5 s from first to last, fire once, while six
 * clicks 1 s apart, 5 s from first to last, do not.
 */
package com.pribevel.common.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OnQuickClickListenerTest {

    @Test
    public void firesOnTheSixthTapWithinTheWindowOnly() {
        ShadowSystemClock.advanceBy(Duration.ofHours(1)); // a device that has been up a while
        AtomicInteger runs = new AtomicInteger();
        OnQuickClickListener listener = new OnQuickClickListener(runs::incrementAndGet);

        for (int i = 0; i < 5; i++) {
            listener.onClick(null);
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        }
        assertEquals(0, runs.get());
        listener.onClick(null);
        assertEquals(1, runs.get());

        // six taps spread over more than 4.6 s do not fire
        for (int i = 0; i < 6; i++) {
            // The clock moves before each click, so the first click of this round is 1 s after the
            // one that fired.
            ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
            listener.onClick(null);
        }
        assertEquals(1, runs.get());
    }
}
