package org.ixrotor.j64.cpu;

/**
 * The 64 KiB RAM, the colour RAM and the ROM images.
 */
public final class Memory {

    final int[] ram = new int[0x10000];
    final int[] basic = new int[0x2000];
    final int[] kernal = new int[0x2000];
    final int[] chargen = new int[0x1000];
    // 4 bits each
    final int[] color = new int[0x400];

    public int get(int address) {
        return ram[address & 0xffff];
    }

    public void set(int address, int value) {
        ram[address & 0xffff] = value & 0xff;
    }

    /** A byte of the character ROM, offset 0 to 4095. */
    public int getCharRom(int offset) {
        return chargen[offset & 0xfff];
    }

    /** A colour RAM nibble, offset 0 to 1023 ($D800 up). */
    public int getColor(int offset) {
        return color[offset & 0x3ff];
    }
}
