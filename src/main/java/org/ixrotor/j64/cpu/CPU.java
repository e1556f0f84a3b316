package org.ixrotor.j64.cpu;

/**
 * The 6510 and the C64's memory map. SKELETON: filled by the core issue.
 */
public enum CPU {
    CPU;

    public final Memory memory = new Memory();

    public void init() {
    }

    public void start() {
    }

    public void pause() {
    }

    public void reset() {
    }

    public void hardReset() {
    }

    public void stop() {
    }

    public void text(String msg) {
    }

    public void runBasic() {
    }

    public void setIRQLow(boolean low) {
    }

    public void setNMILow(boolean low) {
    }

    /** Cycles run since power-on. */
    public long getCycles() {
        return 0;
    }

    /** The VIC takes n cycles from the CPU (bad lines, sprites). */
    public void stealCycles(int n) {
    }

    /** A read as the CPU sees it, through the banking at $01 and the I/O area. */
    public int read(int address) {
        return 0;
    }

    /** A write as the CPU makes it. */
    public void write(int address, int value) {
    }
}
