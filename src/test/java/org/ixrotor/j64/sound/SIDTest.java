/*
 * Drives the SID through register writes at $D400 onward and pulls 16-bit samples out of its
 * mixing method, one at a time, to check what comes out. Pitch is measured by counting rising
 * crossings of the midpoint over a second of samples. The envelope is checked by reading $D41C,
 * and the tests also cover the pulse duty cycle, noise, the test bit, and sync and ring
 * modulation. All helpers act on the shared sid field, so registers must be written before samples
 * are taken.
 */
package org.ixrotor.j64.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.sound.sampled.SourceDataLine;

import org.ixrotor.j64.io.Audio;
import org.junit.Test;

public class SIDTest {

    // 0x1d1e * 985248 / 2^24 = 437.7 Hz
    private static final int FREQ = 0x1d1e;

    /**
     * JUnit makes a new instance for each test, so each test starts with a fresh SID; the sync
     * test also replaces it itself.
     */
    private SID sid = new SID();

    /** Writes the registers from $D400 + reg on. */
    private void write(int reg, int... data) {
        for (int i = 0; i < data.length; i++) {
            // Each value goes to the next register address, so write(0x18, 0x0f) sets only the
            // volume register.
            sid.performWrite(0xd400 + reg + i, data[i], 0);
        }
    }

    /** Voice 1 with gate on, full sustain, instant attack and release. */
    private void voice1(int waveform, int pw) {
        // Fills registers 0 to 6: frequency, pulse width, the control byte with the gate bit
        // added, attack/decay 0 and sustain/release 0xf0; register 0x18 then gets full volume.
        write(0, FREQ & 0xff, FREQ >> 8, pw & 0xff, pw >> 8, waveform | 1, 0x00, 0xf0);
        write(0x18, 0x0f);
    }

    /** n samples through the mixing method, decoded as 16-bit signed little-endian. */
    private int[] samples(int n) {
        final byte[] b = new byte[2 * n];
        for (int i = 0; i < n; i++) {
            sid.mix(b, 2 * i);
        }
        final int[] s = new int[n];
        for (int i = 0; i < n; i++) {
            // The low byte is masked so its sign is not extended, and the cast to short restores
            // the sign; bytes 0x7c, 0x2a give 0x2a7c = 10876.
            s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
        }
        return s;
    }

    private static int risingCrossings(int[] s) {
        // For a constant signal mid equals every sample, so nothing is counted and the result is
        // 0.
        final int mid = (Arrays.stream(s).min().getAsInt() + Arrays.stream(s).max().getAsInt()) / 2;
        int n = 0;
        for (int i = 1; i < s.length; i++) {
            n += s[i - 1] < mid && s[i] >= mid ? 1 : 0;
        }
        return n;
    }

    @Test
    public void gatedVoicePlaysAtItsFrequencyAndFallsSilentAfterRelease() {
        for (int waveform : new int[]{0x10, 0x20}) {
            sid.reset();
            voice1(waveform, 0);
            // These first samples are thrown away so the attack has settled before the second is
            // measured.
            samples(200);
            // one second at 44000 Hz
            assertEquals(438, risingCrossings(samples(44000)), 2);
        }
        // Clearing the gate bit while keeping sawtooth starts the instant release, so after 2200
        // samples the output must be silent.
        write(4, 0x20);
        samples(2200);
        assertTrue(Arrays.stream(samples(1000)).allMatch(v -> v == 0));
    }

    @Test
    public void blocksReachAudioLittleEndianAtMasterVolume() throws Exception {
        // Audio's line swapped for one that keeps what it is given
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reflection swaps the private line of the shared Audio instance for a proxy that records
        // every block; the finally block restores it so later tests get the real line.
        final Field line = Audio.class.getDeclaredField("dataLine");
        line.setAccessible(true);
        final Object old = line.get(Audio.AUDIO);
        line.set(Audio.AUDIO, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SourceDataLine.class}, (p, m, a) -> {
                    if (m.getName().equals("write")) {
                        // 1760 bytes are 880 samples, 20 ms at 44000 Hz.
                        assertEquals(1760, a[2]);
                        out.write((byte[]) a[0], 0, 1760);
                    }
                    return 1 << 20;
                }));
        try {
            voice1(0x40, 0);
            // 985248 cycles make one second at the clock rate used for FREQ.
            sid.clock(985248);
        } finally {
            line.set(Audio.AUDIO, old);
        }
        // one second: 44000 samples in blocks of 20 ms; pulse width 0 holds the pulse at 0xfff:
        // (0xfff - 0x380) * 0xff * 15 / 1125 = 0x2a7c
        final byte[] b = out.toByteArray();
        // A tolerance of one block allows a final partial block to still be pending.
        assertEquals(88000, b.length, 1760);
        assertArrayEquals(new byte[]{0x7c, 0x2a}, Arrays.copyOfRange(b, b.length - 2, b.length));
        // At volume 0 the mixed sample is 0 whatever the voice does.
        write(0x18, 0);
        sid.mix(b, 0);
        assertArrayEquals(new byte[]{0, 0}, Arrays.copyOf(b, 2));
    }

    @Test
    public void envelopeFollowsItsRates() {
        // Voice 3: attack 2 (16 ms), decay 0, sustain 8, release 9 (750 ms).
        write(14, 0, 0x10, 0, 0, 0x21, 0x20, 0x89);
        samples(176); // about 4 ms
        // $D41C reads voice 3's envelope; 4 ms into a 16 ms attack it should be near a quarter of
        // 255.
        final int env = sid.performRead(0xd41c, 0);
        assertTrue("" + env, env > 50 && env < 80);
        samples(700);
        // Sustain 8 shows up as 0x88, the nibble in both halves.
        assertEquals(0x88, sid.performRead(0xd41c, 0));
        assertTrue(sid.performRead(0xd41b, 0) > 0);
        write(18, 0x20);
        samples(11000); // 250 ms: a third of the release, but the fall is exponential
        final int rel = sid.performRead(0xd41c, 0);
        assertTrue("" + rel, rel > 10 && rel < 40);
    }

    @Test
    public void pulseWidthNoiseAndTestBit() {
        // A pulse width of 0x400 out of a 12-bit range keeps the pulse low for a quarter of each
        // period, so the top level fills about 75% of the samples.
        voice1(0x40, 0x400);
        samples(200);
        int[] s = samples(44000);
        final int max = Arrays.stream(s).max().getAsInt();
        final long high = Arrays.stream(s).filter(v -> v == max).count();
        assertEquals(0.75, high / 44000.0, 0.02);
        assertEquals(438, risingCrossings(s), 2);

        voice1(0x80, 0);
        s = samples(44000);
        // the noise register shifts 16 times per period, about 7000 times a second
        int changes = 0;
        for (int i = 1; i < s.length; i++) {
            changes += s[i] != s[i - 1] ? 1 : 0;
        }
        // a change lands in one or two samples
        assertTrue("" + changes, changes > 7000 && changes < 14500);
        assertTrue(Math.abs(risingCrossings(s) - 438) > 100);

        // 0x89 adds the test bit to noise and gate, which holds the oscillator, so only one output
        // value remains.
        write(4, 0x89);
        assertEquals(1, Arrays.stream(samples(1000)).distinct().count());
    }

    @Test
    public void syncAndRingModulationFollowVoice3() {
        final int[][] plain = new int[2][];
        final int[] waveforms = {0x20, 0x10};
        for (int i = 0; i < 2; i++) {
            sid = new SID();
            // voice 2 runs too: voice 1 must follow voice 3 only
            write(7, 0x00, 0x31);
            voice1(waveforms[i], 0);
            plain[i] = samples(4400);
        }
        // Sawtooth with sync, then triangle with ring modulation; both follow voice 3.
        final int[] control = {0x22, 0x14};
        for (int i = 0; i < 2; i++) {
            sid = new SID();
            write(7, 0x00, 0x31);
            voice1(control[i], 0);
            // Voice 3's frequency is still 0, so sync and ring modulation change nothing.
            final int[] unchanged = samples(4400);
            assertArrayEquals(plain[i], unchanged);
            sid = new SID();
            write(7, 0x00, 0x31);
            // Giving voice 3 a frequency must now alter voice 1's output.
            write(14, 0x00, 0x0b);
            voice1(control[i], 0);
            assertFalse(Arrays.equals(plain[i], samples(4400)));
        }
    }
}
