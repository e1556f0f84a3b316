package org.ixrotor.j64.io;

import static org.junit.Assert.assertTrue;

import org.junit.Assume;
import org.junit.Test;

public class AudioTest {

    /** Muted, two seconds of 20 ms blocks still takes the line's time, not a few sleeps. */
    @Test
    public void mutedPlayKeepsThePace() {
        Assume.assumeTrue(Audio.AUDIO.hasSound());
        Audio.AUDIO.setSound(false);
        try {
            long start = System.nanoTime();
            for (int i = 0; i < 100; i++) {
                Audio.AUDIO.play(new byte[1760]);
            }
            assertTrue(System.nanoTime() - start > 1500000000L);
        } finally {
            Audio.AUDIO.setSound(true);
        }
    }
}
