package org.ixrotor.j64.sound;

/** SKELETON. */
final class EnvelopeGenerator {

    int output() {
        return 0;
    }

    void writeCONTROL_REG(int control) {
    }

    void reset() {
    }
}
