package org.ixrotor.j64.sound;

/** SKELETON. */
final class WaveformGenerator {

    int output() {
        return 0;
    }

    void writeCONTROL_REG(int control) {
    }

    void reset() {
    }

    void set_sync_source(WaveformGenerator source) {
    }
}
