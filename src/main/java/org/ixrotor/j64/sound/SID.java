package org.ixrotor.j64.sound;

import org.ixrotor.j64.io.ExtChip;

/**
 * The 6581 SID at $D400. SKELETON: filled by the sound issue.
 */
public final class SID extends ExtChip {

    @Override
    public int performRead(int addr, long cycles) {
        return 0;
    }

    @Override
    public void performWrite(int addr, int data, long cycles) {
    }

    @Override
    public void clock(long cycles) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void stop() {
    }
}
