package org.ixrotor.j64.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.ixrotor.j64.cpu.CPU;
import org.ixrotor.j64.io.Audio;
import org.ixrotor.j64.io.Screen;
import org.junit.After;
import org.junit.Test;

public class C64Test {

    private static final Screen.Canvas CANVAS = Screen.Canvas.CANVAS;

    @After
    public void palRate() {
        C64.C64.reset(true);
        C64.C64.throttleCPU(90, 100);
    }

    /** Full speed: the turbo flag with a sound line, a rate of 0 without. */
    private static boolean fast() {
        return Audio.AUDIO.hasSound() ? C64.C64.isTurbo() : CANVAS.getRate() == 0;
    }

    private static void awaitFast(boolean fast) throws InterruptedException {
        for (int i = 0; i < 400 && fast() != fast; i++) {
            Thread.sleep(5);
        }
        assertEquals(fast, fast());
    }

    /**
     * The Machine menu's speed items.
     */
    @Test
    public void throttlesAndReset() throws Exception {
        C64.C64.reset(true);
        // speed: 50 on a scale of 100 is 100 ms a frame, kept as the rate a throttle returns to
        C64.C64.throttleCPU(50, 100);
        assertEquals(100, CANVAS.getRate());
        assertEquals(100, CANVAS.getOldrate());

        // steady throttle: full speed, kept after typing (an empty line types nothing)
        C64.C64.throttleCPU();
        assertTrue(fast());
        C64.C64.text(Collections.singletonList(""));
        assertTrue(fast());

        // a reset ends it, and typing afterwards leaves the speed as it was; each non-empty line
        // is typed with RETURN (into the buffer while the CPU is not running)
        C64.C64.reset(true);
        assertFalse(fast());
        CPU.CPU.memory.set(0xc6, 0);
        C64.C64.text(Arrays.asList("a", "", "b"));
        assertFalse(fast());
        assertEquals(4, CPU.CPU.memory.get(0xc6));
        final int[] typed = {'A', 13, 'B', 13};
        for (int k = 0; k < typed.length; k++) {
            assertEquals(typed[k], CPU.CPU.memory.get(0x277 + k));
        }
        assertEquals(100, CANVAS.getRate());

        // timed throttle: full speed, then back
        C64.C64.throttleCPUTime(300);
        awaitFast(true);
        awaitFast(false);
        assertEquals(100, CANVAS.getRate());
    }
}
