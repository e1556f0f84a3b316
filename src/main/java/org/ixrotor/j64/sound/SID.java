package org.ixrotor.j64.sound;

import org.ixrotor.j64.io.Audio;
import org.ixrotor.j64.io.ExtChip;

/**
 * The 6581 SID at $D400: three voices, the master volume and the oscillator 3 and envelope 3
 * read-backs; the filter is not emulated. Mixes to 16-bit signed little-endian mono at 44000 Hz
 * and hands 20 ms blocks to the audio output.
 */
public final class SID extends ExtChip {

    private static final int CLOCK_FREQ = 985248;
    private static final int SAMPLE_RATE = 44000;
    // 20 ms of samples, two bytes each
    private static final int BLOCK_SIZE = SAMPLE_RATE / 50 * 2;
    // A voice's output when silent (see Voice).
    private static final int VOICE_DC = 0x800 * 0xff;
    // Keeps three full voices at full volume within 16 bits.
    private static final int SCALE = 15 * 75;

    private final Voice[] voices = {new Voice(), new Voice(), new Voice()};

    private int volume;
    private long lastCycles;
    // cycles clocked but not yet mixed, and the cycles the next sample takes (22 or 23)
    private long pending;
    private int due = CLOCK_FREQ / SAMPLE_RATE;
    private int fraction;
    private byte[] block = new byte[BLOCK_SIZE];
    private int pos;

    public SID() {
        // Voice 1 syncs to voice 3, 2 to 1, 3 to 2.
        for (int i = 0; i < 3; i++) {
            voices[i].set_sync_source(voices[(i + 2) % 3]);
        }
    }

    @Override
    public int performRead(int addr, long cycles) {
        switch (addr & 0x1f) {
            case 0x1b:
                return voices[2].wave.output() >> 4;
            case 0x1c:
                return voices[2].envelope.output();
            default:
                return 0;
        }
    }

    @Override
    public void performWrite(int addr, int data, long cycles) {
        final int reg = addr & 0x1f;
        if (reg >= 0x15) {
            if (reg == 0x18) {
                volume = data & 0x0f;
            }
            return;
        }
        final Voice voice = voices[reg / 7];
        switch (reg % 7) {
            case 0:
                voice.wave.writeFREQ_LO(data);
                break;
            case 1:
                voice.wave.writeFREQ_HI(data);
                break;
            case 2:
                voice.wave.writePW_LO(data);
                break;
            case 3:
                voice.wave.writePW_HI(data);
                break;
            case 4:
                voice.writeCONTROL_REG(data);
                break;
            case 5:
                voice.envelope.writeATTACK_DECAY(data);
                break;
            default:
                voice.envelope.writeSUSTAIN_RELEASE(data);
        }
    }

    @Override
    public void clock(long cycles) {
        pending += cycles - lastCycles;
        lastCycles = cycles;
        if (pending < 0) {
            // the cycle count went back (a hard reset)
            pending = 0;
        }
        while (pending >= due) {
            pending -= due;
            mix(block, pos);
            pos += 2;
            if (pos == BLOCK_SIZE) {
                // Audio may queue the block for the viewers, so each block is a new array.
                Audio.AUDIO.play(block);
                block = new byte[BLOCK_SIZE];
                pos = 0;
            }
        }
    }

    /**
     * Runs the voices for one sample's cycles and writes their mean, at the master volume, to
     * out[off] and out[off + 1] as a 16-bit signed little-endian sample.
     */
    void mix(byte[] out, int off) {
        final Voice v1 = voices[0], v2 = voices[1], v3 = voices[2];
        int sum = 0;
        for (int i = 0; i < due; i++) {
            v1.wave.clock();
            v2.wave.clock();
            v3.wave.clock();
            v1.wave.synchronize();
            v2.wave.synchronize();
            v3.wave.synchronize();
            v1.envelope.clock();
            v2.envelope.clock();
            v3.envelope.clock();
            sum += v1.output() + v2.output() + v3.output();
        }
        final int sample = (sum / due - 3 * VOICE_DC) * volume / SCALE;
        out[off] = (byte) sample;
        out[off + 1] = (byte) (sample >> 8);
        fraction += CLOCK_FREQ % SAMPLE_RATE;
        due = CLOCK_FREQ / SAMPLE_RATE + fraction / SAMPLE_RATE;
        fraction %= SAMPLE_RATE;
    }

    @Override
    public void reset() {
        for (Voice voice : voices) {
            voice.reset();
        }
        volume = 0;
    }

    @Override
    public void stop() {
    }
}
