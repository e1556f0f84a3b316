package org.ixrotor.j64.sound;

/**
 * One oscillator of the 6581: a 24-bit phase accumulator and its four 12-bit waveforms.
 */
final class WaveformGenerator {

    private static final int NOISE_RESET = 0x7fffff;

    private WaveformGenerator sync_source;

    private int accumulator;
    private int shift_register = NOISE_RESET;
    private int freq;
    private int pw;
    // control register bits 4-7 (triangle, sawtooth, pulse, noise)
    private int waveform;
    private boolean test, ring_mod, sync;
    // set by clock() when the accumulator's MSB went from 0 to 1
    private boolean msb_rising;

    void set_sync_source(WaveformGenerator source) {
        sync_source = source;
    }

    void writeFREQ_LO(int data) {
        freq = (freq & 0xff00) | (data & 0xff);
    }

    void writeFREQ_HI(int data) {
        freq = ((data & 0xff) << 8) | (freq & 0xff);
    }

    void writePW_LO(int data) {
        pw = (pw & 0xf00) | (data & 0xff);
    }

    void writePW_HI(int data) {
        pw = ((data & 0x0f) << 8) | (pw & 0xff);
    }

    void writeCONTROL_REG(int control) {
        waveform = (control >> 4) & 0x0f;
        ring_mod = (control & 0x04) != 0;
        sync = (control & 0x02) != 0;
        test = (control & 0x08) != 0;
        if (test) {
            // The test bit holds the oscillator at zero and the noise register at its start.
            accumulator = 0;
            shift_register = NOISE_RESET;
        }
    }

    /**
     * One cycle: steps the accumulator; the noise register shifts when bit 19 rises.
     */
    void clock() {
        if (test) {
            msb_rising = false;
            return;
        }
        final int old = accumulator;
        accumulator = (accumulator + freq) & 0xffffff;
        final int rising = ~old & accumulator;
        msb_rising = (rising & 0x800000) != 0;
        if ((rising & 0x080000) != 0) {
            final int bit0 = ((shift_register >> 22) ^ (shift_register >> 17)) & 1;
            shift_register = ((shift_register << 1) & 0x7fffff) | bit0;
        }
    }

    /**
     * Hard sync, after all three oscillators were clocked: restarts this one when its source's
     * MSB rose.
     */
    void synchronize() {
        if (sync && sync_source.msb_rising) {
            accumulator = 0;
        }
    }

    /** The selected waveforms, ANDed when more than one is selected; 0 when none is. */
    int output() {
        if (waveform == 0) {
            return 0;
        }
        int out = 0xfff;
        if ((waveform & 1) != 0) {
            // Ring modulation replaces the triangle's MSB by its XOR with the source's MSB.
            final int msb = (ring_mod ? accumulator ^ sync_source.accumulator : accumulator) & 0x800000;
            out &= ((msb != 0 ? ~accumulator : accumulator) >> 11) & 0xfff;
        }
        if ((waveform & 2) != 0) {
            out &= accumulator >> 12;
        }
        if ((waveform & 4) != 0) {
            out &= (test || (accumulator >> 12) >= pw) ? 0xfff : 0;
        }
        if ((waveform & 8) != 0) {
            final int s = shift_register;
            out &= ((s >> 11) & 0x800) | ((s >> 10) & 0x400) | ((s >> 7) & 0x200) | ((s >> 5) & 0x100)
                    | ((s >> 4) & 0x080) | ((s >> 1) & 0x040) | ((s << 1) & 0x020) | ((s << 2) & 0x010);
        }
        return out;
    }

    void reset() {
        accumulator = 0;
        shift_register = NOISE_RESET;
        freq = pw = waveform = 0;
        test = ring_mod = sync = msb_rising = false;
    }
}
