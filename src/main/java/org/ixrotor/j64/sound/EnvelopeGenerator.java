package org.ixrotor.j64.sound;

/**
 * The 6581's ADSR envelope: an 8-bit counter that the gate bit drives.
 */
final class EnvelopeGenerator {

    /**
     * Cycles per counter step for the 16 rates: the datasheet's attack times (2 ms .. 8 s at
     * 1 MHz) over 256 steps. Decay and release step at the same rates, slowed by the exponential
     * divider to about three times as long.
     */
    private static final int[] RATE_PERIOD = {
        8, 31, 63, 94, 148, 219, 266, 313, 391, 977, 1953, 3125, 3906, 11719, 19531, 31250
    };

    private static final int ATTACK = 0, DECAY_SUSTAIN = 1, RELEASE = 2;

    private int state = RELEASE;
    private int counter;
    private int rate_counter, rate_period = RATE_PERIOD[0];
    private int exp_counter, exp_period = 1;
    private boolean gate;
    private int attack, decay, sustain, release;

    int output() {
        return counter;
    }

    void writeCONTROL_REG(int control) {
        final boolean next = (control & 0x01) != 0;
        if (next != gate) {
            // Rising gate starts the attack from the present level, falling gate the release.
            state = next ? ATTACK : RELEASE;
            rate_period = RATE_PERIOD[next ? attack : release];
            gate = next;
        }
    }

    void writeATTACK_DECAY(int data) {
        attack = (data >> 4) & 0x0f;
        decay = data & 0x0f;
        if (state != RELEASE) {
            rate_period = RATE_PERIOD[state == ATTACK ? attack : decay];
        }
    }

    void writeSUSTAIN_RELEASE(int data) {
        sustain = ((data >> 4) & 0x0f) * 0x11;
        release = data & 0x0f;
        if (state == RELEASE) {
            rate_period = RATE_PERIOD[release];
        }
    }

    /** One cycle. */
    void clock() {
        if (++rate_counter < rate_period) {
            return;
        }
        rate_counter = 0;
        if (state == ATTACK) {
            if (counter < 0xff) {
                counter++;
            }
            if (counter == 0xff) {
                state = DECAY_SUSTAIN;
                rate_period = RATE_PERIOD[decay];
            }
            exp_counter = 0;
            exp_period = 1;
            return;
        }
        if (++exp_counter < exp_period) {
            return;
        }
        exp_counter = 0;
        if (counter > (state == DECAY_SUSTAIN ? sustain : 0)) {
            counter--;
        }
        // Piecewise linear approximation of the exponential fall.
        exp_period = counter > 93 ? 1 : counter > 54 ? 2 : counter > 26 ? 4 : counter > 14 ? 8
                : counter > 6 ? 16 : 30;
    }

    void reset() {
        state = RELEASE;
        counter = rate_counter = exp_counter = 0;
        attack = decay = sustain = release = 0;
        rate_period = RATE_PERIOD[0];
        exp_period = 1;
        gate = false;
    }
}
