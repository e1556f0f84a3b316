/*
 * Runs the VIC singleton on CPU memory without the CPU and checks the rendered pixels against
 * palette 0. setUp zeros the first 16 KB, puts CIA 2 on bank 0, resets the chip and takes the
 * current cycle count as the clock. lines advances the clock by whole raster lines of SCAN_RATE
 * cycles, and write sets a register at that time, so register writes take effect from the line the
 * clock has reached. The tests cover text, bitmap, sprites with collisions, the raster interrupt,
 * and the memory dump formats.
 */
package org.ixrotor.j64.io;

import static org.junit.Assert.assertEquals;

import org.ixrotor.j64.cpu.CPU;
import org.junit.Before;
import org.junit.Test;

public class ScreenTest {

    private static final int[] PAL = VIC.COLOR_SETS[0];
    private final ExtChip vic = Screen.SCREEN.getChip();
    private long now;

    @Before
    public void setUp() {
        for (int a = 0; a < 0x4000; a++) {
            CPU.CPU.memory.set(a, 0);
        }
        // VIC bank 0 however CIA 2 reads its port
        CIA.CIA2.performWrite(0xdd02, 3, 0);
        CIA.CIA2.performWrite(0xdd00, 3, 0);
        Screen.Canvas.CANVAS.setRate(0);
        vic.reset();
        now = CPU.CPU.getCycles();
    }

    private void lines(int n) {
        now += n * VIC.SCAN_RATE;
        vic.clock(now);
    }

    private void write(int reg, int value) {
        vic.performWrite(0xd000 + reg, value, now);
    }

    private static int px(int x, int y) {
        return Screen.SCREEN.pixel(x, y);
    }

    @Test
    public void textCharacterDrawnInItsColours() {
        // screen $0400, characters $2000; character 1 at row 2, column 3 has pixels 0 and 7 on row 0
        write(0x11, 0x1b);
        write(0x16, 0x08);
        write(0x18, 0x18);
        // Row 0 of character 1 is at $2000 + 1 × 8; 0x81 sets its leftmost and rightmost pixels,
        // and offset 83 is row 2 × 40 + column 3.
        CPU.CPU.memory.set(0x2008, 0x81);
        CPU.CPU.memory.set(0x0400 + 83, 1);
        // The foreground comes from colour RAM at the same offset, so the background is set one
        // above it to tell the two apart.
        final int fg = CPU.CPU.memory.getColor(83) & 15;
        write(0x20, 14);
        write(0x21, (fg + 1) & 15);
        lines(70);
        // raster $30 + 3 + 2 * 8 = 67, picture row 52; column 3 starts at 32 + 24
        final int y = 67 - VIC.FIRST_VISIBLE_VBEAM;
        assertEquals(PAL[fg], px(56, y));
        assertEquals(PAL[(fg + 1) & 15], px(57, y));
        assertEquals(PAL[fg], px(63, y));
        assertEquals(PAL[(fg + 1) & 15], px(56, y + 1));
        // x = 10 is in the left border and y = 20 in the top border, both in border colour 14.
        assertEquals(PAL[14], px(10, y));
        assertEquals(PAL[14], px(56, 20));
    }

    @Test
    public void rasterInterruptFiresOnItsLineAndStaysUntilAcknowledged() {
        write(0x11, 0x1b);
        write(0x12, 100);
        write(0x1a, 1);
        lines(99);
        assertEquals(99, vic.performRead(0xd012, now));
        assertEquals(0, vic.performRead(0xd019, now) & 0x81);
        lines(1);
        // 0x81 is the raster flag plus bit 7, the IRQ summary.
        assertEquals(0x81, vic.performRead(0xd019, now) & 0x81);
        lines(20);
        assertEquals(0x81, vic.performRead(0xd019, now) & 0x81);
        // Writing 1 to $D019 acknowledges the raster flag; before that the flag stayed set for 20
        // lines.
        write(0x19, 1);
        assertEquals(0, vic.performRead(0xd019, now) & 0x81);
        // disabled: the status bit alone
        write(0x1a, 0);
        write(0x12, 150);
        lines(30);
        // The clock is now at 99 + 1 + 20 + 30 = 150, the new compare line; with the enable
        // cleared only bit 0 is set.
        assertEquals(0x01, vic.performRead(0xd019, now) & 0x81);
    }

    @Test
    public void bitmapTakesColoursFromScreenMemory() {
        // bitmap $2000, colours $0400; cell row 1, column 2, first line
        write(0x11, 0x3b);
        write(0x16, 0x08);
        write(0x18, 0x18);
        CPU.CPU.memory.set(0x2000 + 42 * 8, 0x80);
        CPU.CPU.memory.set(0x0400 + 42, 0x27);
        lines(60);
        // The first display line is $30 + 3 and cell row 1 adds 8; x = 48 is 32 + 2 × 8.
        final int y = 0x33 + 8 - VIC.FIRST_VISIBLE_VBEAM;
        assertEquals(PAL[2], px(48, y));
        assertEquals(PAL[7], px(49, y));
    }

    @Test
    public void spritesDrawnByNumberAndCollide() {
        // sprites 0 and 1 at X 100, Y 80 from $3000; blank characters at $2800
        write(0x11, 0x1b);
        write(0x16, 0x08);
        // 0x1A puts the characters at $2800, and the sprite pointers at $0400 + $3F8 hold 0xC0, so
        // the data is at 0xC0 × 64 = $3000, where only the leftmost pixel is set.
        write(0x18, 0x1a);
        CPU.CPU.memory.set(0x07f8, 0xc0);
        CPU.CPU.memory.set(0x07f9, 0xc0);
        CPU.CPU.memory.set(0x3000, 0x80);
        write(0x00, 100);
        write(0x01, 80);
        write(0x02, 100);
        write(0x03, 80);
        // Sprite colours 5 and 7, background 6, and $D015 = 3 enables sprites 0 and 1.
        write(0x27, 5);
        write(0x28, 7);
        write(0x21, 6);
        write(0x15, 3);
        lines(85);
        // the first sprite line is raster 81
        final int y = 81 - VIC.FIRST_VISIBLE_VBEAM;
        // The two sprites overlap exactly, and sprite 0's colour 5 shows on top.
        assertEquals(PAL[5], px(100 + VIC.SC_SPXOFFS, y));
        assertEquals(PAL[6], px(101 + VIC.SC_SPXOFFS, y));
        assertEquals(PAL[6], px(100 + VIC.SC_SPXOFFS, y + 1));
        // Sprite-sprite collision bits for sprites 0 and 1, cleared by the read; sprite-background
        // stays 0 because the characters are blank.
        assertEquals(3, vic.performRead(0xd01e, now));
        assertEquals(0, vic.performRead(0xd01e, now));
        assertEquals(0, vic.performRead(0xd01f, now));
    }

    @Test
    public void dumpFormats() {
        for (int i = 0; i < 18; i++) {
            // Values 240 to 257 are set; the last two read back and dump as 00 and 01.
            CPU.CPU.memory.set(0x0400 + i, i + 240);
        }
        final String n = System.lineSeparator();
        // dumpMemory prints 16 bytes a line with a $ address and upper-case hex; dumpRawMemory has
        // no address and prints lower-case hex, or decimal when the flag is false.
        assertEquals("$0400: F0 F1 F2 F3 F4 F5 F6 F7 F8 F9 FA FB FC FD FE FF" + n + "$0410: 00 01",
                Screen.SCREEN.dumpMemory(0x400, 18));
        assertEquals("f0 f1 f2 f3 f4 f5 f6 f7 f8 f9 fa fb fc fd fe ff" + n + "00 01",
                Screen.SCREEN.dumpRawMemory(0x400, 18, true));
        assertEquals("240 241 242 243 244 245 246 247 248 249 250 251 252 253 254 255" + n + "0 1",
                Screen.SCREEN.dumpRawMemory(0x400, 18, false));
    }
}
