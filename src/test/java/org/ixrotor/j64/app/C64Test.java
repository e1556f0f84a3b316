package org.ixrotor.j64.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.ixrotor.j64.io.Audio;
import org.ixrotor.j64.io.Screen;
import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

public class C64Test {

    private static final Screen.Canvas CANVAS = Screen.Canvas.CANVAS;

    @After
    public void palRate() {
        C64.C64.reset(true);
        C64.C64.throttleCPU(90, 100);
    }

    private static void awaitRate(int rate) throws InterruptedException {
        for (int i = 0; i < 400 && CANVAS.getRate() != rate; i++) {
            Thread.sleep(5);
        }
        assertEquals(rate, CANVAS.getRate());
    }

    /**
     * The Machine menu's speed items. Without a sound line the throttle is the canvas rate.
     */
    @Test
    public void throttlesAndReset() throws Exception {
        Assume.assumeFalse(Audio.AUDIO.hasSound());
        C64.C64.reset(true);
        // speed: 50 on a scale of 100 is 100 ms a frame, kept as the rate a throttle returns to
        C64.C64.throttleCPU(50, 100);
        assertEquals(100, CANVAS.getRate());
        assertEquals(100, CANVAS.getOldrate());

        // steady throttle: full speed, kept after typing (an empty line types nothing)
        C64.C64.throttleCPU();
        assertEquals(0, CANVAS.getRate());
        C64.C64.text(Collections.singletonList(""));
        assertEquals(0, CANVAS.getRate());

        // a reset ends it, and typing afterwards leaves the speed as it was
        C64.C64.reset(true);
        assertEquals(100, CANVAS.getRate());
        C64.C64.text(Collections.singletonList(""));
        assertEquals(100, CANVAS.getRate());

        // timed throttle: full speed, then back
        C64.C64.throttleCPUTime(300);
        awaitRate(0);
        awaitRate(100);
        assertTrue(!C64.C64.isTurbo());
    }
}
