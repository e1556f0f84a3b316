package org.ixrotor.j64.io;

/**
 * The two 6526 CIAs. SKELETON: filled by the core issue.
 */
public final class CIA extends ExtChip {

    /** CIA 1 at $DC00 (keyboard, joysticks, IRQ), CIA 2 at $DD00 (VIC bank, NMI). */
    public static final CIA CIA1 = new CIA(false);
    public static final CIA CIA2 = new CIA(true);

    private final boolean nmi;

    private CIA(boolean nmi) {
        this.nmi = nmi;
    }

    /** The base address of the 16 KiB the VIC sees, from CIA 2's port A bits 0-1. */
    int getVicBank() {
        return 0;
    }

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
