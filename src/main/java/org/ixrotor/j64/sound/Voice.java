/*
 * Combines a waveform generator and an envelope generator into one output value. The value is the
 * waveform minus its zero level, scaled by the envelope, plus a fixed DC offset. Control-register
 * writes and resets are passed on to both generators.
 */
package org.ixrotor.j64.sound;

final class Voice {

    final WaveformGenerator wave = new WaveformGenerator();
    final EnvelopeGenerator envelope = new EnvelopeGenerator();

    final private boolean muted;

    private int wave_zero;
    private int voice_DC;

    int output() {
        return muted ? 0 : (wave.output() - wave_zero) * envelope.output() + voice_DC;
    }

    Voice() {
        muted = false;
        init();
    }

    private void init() {
        wave_zero = 0x380;
        voice_DC = 0x800 * 0xff;
    }

    void set_sync_source(Voice source) {
        wave.set_sync_source(source.wave);
    }

    void writeCONTROL_REG(int control) {
        wave.writeCONTROL_REG(control);
        envelope.writeCONTROL_REG(control);
    }

    void reset() {
        wave.reset();
        envelope.reset();
    }
}
