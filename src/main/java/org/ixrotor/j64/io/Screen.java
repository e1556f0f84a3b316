/*
 * Emulates the video chip: register reads and writes arrive through getChip, and clock turns the
 * CPU cycle count into raster lines. Each time a line ends, it is drawn into a pixel buffer from
 * the registers as they stand then, with graphics first and sprites laid over them. After the last
 * line, the frame goes to the Canvas image for painting, and emulation is paced to the frame rate
 * unless Audio.AUDIO.hasSound() is true. A task started by startServer sends copies of the shown
 * image until stopServer interrupts it, and the dump methods format RAM.
 */
package org.ixrotor.j64.io;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.ixrotor.j64.app.C64;
import org.ixrotor.j64.cpu.CPU;
import org.ixrotor.j64.net.Net;

/**
 * The VIC-II: its registers, the raster interrupt and the picture drawn line by line, the
 * canvas showing it, the image stream for viewers and memory dumps.
 */
public enum Screen {
    SCREEN;

    /**
     * The one chip instance; init resets it and stop forwards to it.
     */
    private final Vic vic = new Vic();
    /**
     * Read once into a local by stopServer, so the null check and the cancel act on the same task.
     */
    private volatile Future<?> serverTask;

    public enum Canvas {
        CANVAS;

        /**
         * paintComponent, show and copyImage all lock on this image, so a frame is never painted
         * or copied while half written.
         */
        private final BufferedImage image = new BufferedImage(VIC.SC_WIDTH, VIC.SC_HEIGHT,
                BufferedImage.TYPE_INT_RGB);
        /**
         * The image's own pixel array, so show fills the image with one arraycopy, one 0xRRGGBB
         * int per pixel.
         */
        private final int[] shown = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        private final JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                // The frame is scaled to the panel's size.
                synchronized (image) {
                    g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
                }
            }
        };
        /**
         * Milliseconds per frame for the pacing in endFrame; 20 gives 50 frames a second, and 0 or
         * less turns pacing off.
         */
        private volatile int rate = 20;
        private volatile int oldrate = 20;

        Canvas() {
            // Twice the picture size, so the frame opens at double scale.
            panel.setPreferredSize(new Dimension(VIC.SC_WIDTH * 2, VIC.SC_HEIGHT * 2));
        }

        /** The component the frames are painted in. */
        public JComponent getComponent() {
            return panel;
        }

        public void setRate(int rate) {
            this.rate = rate;
        }

        public int getRate() {
            return rate;
        }

        public int getOldrate() {
            return oldrate;
        }

        public void setOldrate(int oldrate) {
            this.oldrate = oldrate;
        }

        /** Takes a finished frame and repaints. */
        void show(final int[] frame) {
            synchronized (image) {
                // Copies shown.length ints, so frame must hold at least SC_WIDTH * SC_HEIGHT
                // values.
                System.arraycopy(frame, 0, shown, 0, shown.length);
            }
            // Outside the lock: repaint only schedules paintComponent, which takes the lock
            // itself.
            panel.repaint();
        }

        /** A copy of the latest frame (the network encodes it later, on its own thread). */
        BufferedImage copyImage() {
            final BufferedImage copy = new BufferedImage(VIC.SC_WIDTH, VIC.SC_HEIGHT,
                    BufferedImage.TYPE_INT_RGB);
            synchronized (image) {
                // Only the copy is made under the lock, so encoding on the server thread never
                // holds up show.
                image.copyData(copy.getRaster());
            }
            return copy;
        }
    }

    /** The VIC as the CPU's memory map dispatches to it ($D000-$D3FF). */
    public ExtChip getChip() {
        return vic;
    }

    public void init() {
        vic.reset();
    }

    public void startServer() {
        // The id is taken first so the task can remove itself by it once its loop ends.
        final int id = C64.C64.getTaskId();
        serverTask = C64.C64.addTask(id, new Callable<Void>() {
            @Override
            public Void call() {
                while (!Thread.currentThread().isInterrupted()) {
                    Net.ServerSession.SS.sendImage(Canvas.CANVAS.copyImage());
                    try {
                        // The image delay is re-read on every pass, so a change takes effect on
                        // the next frame sent.
                        TimeUnit.MILLISECONDS.sleep(C64.C64.getImageDelay());
                    } catch (InterruptedException ex) {
                        // stopServer cancels with interruption; the flag ends the loop.
                        Thread.currentThread().interrupt();
                    }
                }
                C64.C64.removeTask(id);
                return null;
            }
        });
    }

    public void stopServer() {
        final Future<?> task = serverTask;
        if (task != null) {
            // Interrupts the loop's sleep; the restored flag then ends the while.
            task.cancel(true);
            serverTask = null;
        }
    }

    public void stop() {
        stopServer();
        vic.stop();
    }

    /** Hex dump of RAM, 16 bytes a line after the line's address, e.g. "$0400: 20 20 ...". */
    public String dumpMemory(int from, int length) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            final int addr = (from + i) & 0xffff;
            if (i % 16 == 0) {
                if (i > 0) {
                    sb.append(System.lineSeparator());
                }
                sb.append(String.format("$%04X:", addr));
            }
            sb.append(String.format(" %02X", CPU.CPU.memory.get(addr)));
        }
        return sb.toString();
    }

    /** The values alone, 16 a line, as Assembler.loadScript reads them back. */
    public String dumpRawMemory(int from, int length, boolean isHex) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // A separator goes before every value but the first, a line break before the 17th,
            // 33rd and so on. Hex values are two lowercase digits; decimal values are unpadded.
            if (i > 0) {
                sb.append(i % 16 == 0 ? System.lineSeparator() : " ");
            }
            final int value = CPU.CPU.memory.get((from + i) & 0xffff);
            sb.append(isHex ? String.format("%02x", value) : Integer.toString(value));
        }
        return sb.toString();
    }

    /** A pixel of the picture being drawn (the colour as a packed int). */
    int pixel(int x, int y) {
        // No bounds check: x must be 0..SC_WIDTH-1 and y 0..SC_HEIGHT-1. Lines the raster has not
        // yet reached still hold the previous frame.
        return vic.pixels[y * VIC.SC_WIDTH + x];
    }

    /**
     * The chip. Each raster line is drawn when it ends, from the registers as they stand then.
     */
    private static final class Vic extends ExtChip {

        /**
         * Raster lines a frame; raster runs 0..311.
         */
        private static final int LINES = 312;
        private static final int W = VIC.SC_WIDTH;
        private static final int[] PALETTE = VIC.COLOR_SETS[0];
        // raster lines where the display window opens and closes (25 rows / 24 rows)
        private static final int TOP25 = 51, TOP24 = 55, BOTTOM25 = 251, BOTTOM24 = 247;
        // picture columns of the display window (40 / 38 columns)
        private static final int LEFT40 = VIC.SC_XOFFS, LEFT38 = VIC.SC_XOFFS + 7;
        private static final int RIGHT40 = VIC.SC_XOFFS + 320, RIGHT38 = VIC.SC_XOFFS + 311;

        /**
         * Addresses are masked to 6 bits, so the registers repeat every 64 bytes. Slots 0x2f and
         * up are never written.
         */
        private final int[] regs = new int[0x40];
        final int[] pixels = new int[W * VIC.SC_HEIGHT];
        /**
         * Scratch for the line being drawn: colours, foreground flags of the graphics (for sprite
         * priority and collisions), the sprite drawn at each pixel (-1 for none) and that sprite's
         * colour.
         */
        private final int[] line = new int[W];
        private final boolean[] fg = new boolean[W];
        /**
         * Kept all -1 between lines, because drawSprites resets every entry it sets.
         */
        private final int[] owner = new int[W];
        private final int[] spriteColor = new int[W];
        private final int[] mc = new int[4];

        private int raster;
        /**
         * Pending interrupt bits as raised here: 1 raster compare, 2 sprite-graphics collision, 4
         * sprite-sprite collision.
         */
        private int irqStatus;
        /**
         * The CPU cycle count at which the current raster line ends.
         */
        private long lineEnd;
        private boolean vBorder = true;
        private boolean badLines;
        private long frameTime = System.nanoTime();

        Vic() {
            Arrays.fill(owner, -1);
        }

        @Override
        public int performRead(final int addr, final long cycles) {
            final int r = addr & 0x3f;
            switch (r) {
                case 0x11:
                    // Bit 7 reads as the raster's ninth bit, not the written compare bit. For
                    // raster 300 ($12C), 0x11 has bit 7 set and 0x12 reads $2C.
                    return (regs[r] & 0x7f) | ((raster & 0x100) >> 1);
                case 0x12:
                    return raster & 0xff;
                case 0x16:
                    return regs[r] | 0xc0;
                case 0x18:
                    return regs[r] | 0x01;
                case 0x19:
                    // Bits 4-6 read as 1, and bit 7 is set when any pending bit is enabled in
                    // 0x1a: pending 1 with enable 1 reads $F1.
                    return irqStatus | 0x70 | ((irqStatus & regs[0x1a]) != 0 ? 0x80 : 0);
                case 0x1a:
                    return regs[r] | 0xf0;
                case 0x1e:
                case 0x1f:
                    // The collision registers clear when read.
                    final int v = regs[r];
                    regs[r] = 0;
                    return v;
                default:
                    // Registers 0x2f and up read $FF; the colour registers keep 4 bits, so their
                    // upper nibble reads as 1s.
                    return r >= 0x2f ? 0xff : r >= 0x20 ? regs[r] | 0xf0 : regs[r];
            }
        }

        @Override
        public void performWrite(final int addr, final int data, final long cycles) {
            final int r = addr & 0x3f;
            final int v = data & 0xff;
            switch (r) {
                case 0x11:
                case 0x12:
                    // Compared before and after, so only a write that moves the compare onto the
                    // current line raises at once. With raster 100 and compare 99, writing 100 to
                    // 0x12 raises bit 1 immediately.
                    final int old = compareLine();
                    regs[r] = v;
                    // A compare set to the current line triggers at once.
                    if (compareLine() != old && compareLine() == raster) {
                        raise(1);
                    }
                    break;
                case 0x19:
                    // Writing 1s acknowledges.
                    irqStatus &= ~v & 0x0f;
                    updateIRQ();
                    break;
                case 0x1a:
                    regs[r] = v & 0x0f;
                    // Rechecked at once, so enabling an already pending bit asserts the IRQ
                    // immediately.
                    updateIRQ();
                    break;
                case 0x13:
                case 0x14:
                case 0x1e:
                case 0x1f:
                    // Dropped: 0x13 and 0x14 always read 0, and the collision registers change
                    // only through collide.
                    break;
                default:
                    if (r < 0x2f) {
                        regs[r] = v;
                    }
            }
        }

        @Override
        public void clock(final long cycles) {
            // A cycle count more than a line behind lineEnd means the count restarted; without
            // this, lines would stop until the count caught up.
            if (cycles < lineEnd - VIC.SCAN_RATE) {
                // the cycle count started again
                lineEnd = cycles + VIC.SCAN_RATE;
            }
            // Catches up on every line passed since the last call: a gap of three lines runs
            // endLine three times.
            while (cycles >= lineEnd) {
                endLine();
                lineEnd += VIC.SCAN_RATE;
            }
        }

        @Override
        public void reset() {
            Arrays.fill(regs, 0);
            raster = 0;
            irqStatus = 0;
            clearIRQ(VIC.VIC_IRQ1);
            vBorder = true;
            badLines = false;
            lineEnd = CPU.CPU.getCycles() + VIC.SCAN_RATE;
            frameTime = System.nanoTime();
        }

        @Override
        public void stop() {
        }

        private int compareLine() {
            // Bit 7 of 0x11 becomes bit 8: 0x11 = $9B and 0x12 = $10 give line $110 (272).
            return regs[0x12] | ((regs[0x11] & 0x80) << 1);
        }

        private void raise(final int bit) {
            irqStatus |= bit;
            updateIRQ();
        }

        private void updateIRQ() {
            // The IRQ line follows pending AND enabled, so clearing either side releases it.
            if ((irqStatus & regs[0x1a]) != 0) {
                setIRQ(VIC.VIC_IRQ1);
            } else {
                clearIRQ(VIC.VIC_IRQ1);
            }
        }

        private void endLine() {
            // The line that is ending is drawn, and only if it falls inside the picture.
            final int y = raster - VIC.FIRST_VISIBLE_VBEAM;
            if (y >= 0 && y < VIC.SC_HEIGHT) {
                drawLine(y * W);
            }
            if (++raster == LINES) {
                raster = 0;
                endFrame();
            }
            startLine();
        }

        private void startLine() {
            final int ctl = regs[0x11];
            final boolean rsel = (ctl & 0x08) != 0;
            if (raster == 0x30) {
                // bad lines happen in a frame whose line $30 sees the display enabled
                badLines = (ctl & 0x10) != 0;
            }
            // The border opens only if bit 4 of 0x11 is set on the top line, but it always closes
            // on the bottom line.
            if (raster == (rsel ? BOTTOM25 : BOTTOM24)) {
                vBorder = true;
            } else if (raster == (rsel ? TOP25 : TOP24) && (ctl & 0x10) != 0) {
                vBorder = false;
            }
            if (raster == compareLine()) {
                raise(1);
            }
            // A bad line is one in $30-$F7 whose low three bits equal the vertical scroll. With
            // scroll 3 these are $33, $3B and so on, and each costs the CPU 40 cycles.
            if (badLines && raster >= 0x30 && raster <= 0xf7 && (raster & 7) == (ctl & 7)) {
                CPU.CPU.stealCycles(40);
            }
        }

        private void endFrame() {
            Canvas.CANVAS.show(pixels);
            final int rate = Canvas.CANVAS.getRate();
            if (rate <= 0 || Audio.AUDIO.hasSound()) {
                return;
            }
            final long now = System.nanoTime();
            // due is when this frame should end; sleeping until then holds the frame period at
            // rate milliseconds.
            final long due = frameTime + rate * 1000000L;
            if (due > now) {
                try {
                    TimeUnit.NANOSECONDS.sleep(due - now);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
            // Too far behind: start counting afresh rather than hurry.
            frameTime = now - due > rate * 1000000L ? now : due;
        }

        /** The VIC's view of memory: 16 KiB of the bank, the character ROM at $1000 in 0 and 2. */
        private int fetch(final int bank, final int addr) {
            // bank is added as a base address; the character ROM replaces $1000-$1FFF of the bank
            // only when bit 14 of the base is clear. For example, bank $8000 with addr $1800 reads
            // ROM offset $800.
            final int a = addr & 0x3fff;
            if ((a & 0x3000) == 0x1000 && (bank & 0x4000) == 0) {
                return CPU.CPU.memory.getCharRom(a & 0x0fff);
            }
            return CPU.CPU.memory.get(bank + a);
        }

        private void drawLine(final int base) {
            final int border = PALETTE[regs[0x20] & 15];
            if (vBorder) {
                Arrays.fill(pixels, base, base + W, border);
                return;
            }
            final boolean csel = (regs[0x16] & 0x08) != 0;
            final int left = csel ? LEFT40 : LEFT38;
            final int right = csel ? RIGHT40 : RIGHT38;
            // The line starts as background colour 0 with no foreground, so pixels that no
            // graphics or sprite draws keep it.
            Arrays.fill(line, PALETTE[regs[0x21] & 15]);
            Arrays.fill(fg, false);
            final int bank = CIA.CIA2.getVicBank();
            if (badLines) {
                final int d = raster - 0x30 - (regs[0x11] & 7);
                if (d >= 0 && d < 200) {
                    drawGraphics(bank, d >> 3, d & 7);
                }
            }
            if (regs[0x15] != 0) {
                drawSprites(bank);
            }
            // The border is applied last, so it covers graphics and sprites outside the window.
            Arrays.fill(pixels, base, base + left, border);
            System.arraycopy(line, left, pixels, base + left, right - left);
            Arrays.fill(pixels, base + right, base + W, border);
        }

        private void drawGraphics(final int bank, final int row, final int rc) {
            final int ctl = regs[0x11];
            final int d018 = regs[0x18];
            // The upper nibble of 0x18 gives the screen matrix in 1 KiB steps and bits 1-3 give
            // the characters in 2 KiB steps: $14 gives $0400 and $1000.
            final int screen = (d018 & 0xf0) << 6;
            final int chars = (d018 & 0x0e) << 10;
            final boolean ecm = (ctl & 0x40) != 0;
            final boolean bmm = (ctl & 0x20) != 0;
            final boolean mcm = (regs[0x16] & 0x10) != 0;
            final int bg0 = PALETTE[regs[0x21] & 15];
            // Horizontal scroll shifts every cell right by 0-7 pixels.
            int x = VIC.SC_XOFFS + (regs[0x16] & 7);
            final int off = row * 40;
            for (int col = 0; col < 40; col++, x += 8) {
                final int code = fetch(bank, screen + off + col);
                // Colour RAM is indexed by cell number alone, regardless of bank.
                final int color = CPU.CPU.memory.getColor(off + col) & 15;
                if (bmm) {
                    // Bitmap: 8 bytes per cell at base $0000 or $2000, chosen by bit 3 of 0x18; rc
                    // picks the byte.
                    final int bits = fetch(bank, (chars & 0x2000) + ((off + col) << 3) + rc);
                    if (ecm) {
                        // With both bitmap and extended colour set, every pixel gets palette entry
                        // 0; the bits still mark foreground for collisions.
                        put8(x, bits, PALETTE[0], PALETTE[0]);
                    } else if (mcm) {
                        // Pairs: 00 background 0, 01 the code's upper nibble, 10 its lower nibble,
                        // 11 colour RAM.
                        putMulti(x, bits, bg0, PALETTE[code >> 4], PALETTE[code & 15], PALETTE[color]);
                    } else {
                        put8(x, bits, PALETTE[code >> 4], PALETTE[code & 15]);
                    }
                } else if (ecm) {
                    // Only 64 characters: the low six bits pick one, and the top two pick
                    // background register 0x21-0x24. Code $C1 gives character 1 on register 0x24.
                    final int bits = fetch(bank, chars + ((code & 0x3f) << 3) + rc);
                    if (mcm) {
                        put8(x, bits, PALETTE[0], PALETTE[0]);
                    } else {
                        put8(x, bits, PALETTE[color], PALETTE[regs[0x21 + (code >> 6)] & 15]);
                    }
                } else {
                    final int bits = fetch(bank, chars + (code << 3) + rc);
                    // Multicolour text applies only to cells whose colour has bit 3 set; other
                    // cells are drawn hires with colour & 7.
                    if (mcm && (color & 8) != 0) {
                        putMulti(x, bits, bg0, PALETTE[regs[0x22] & 15], PALETTE[regs[0x23] & 15],
                                PALETTE[color & 7]);
                    } else {
                        put8(x, bits, PALETTE[mcm ? color & 7 : color], bg0);
                    }
                }
            }
        }

        private void put8(final int x, final int bits, final int on, final int off) {
            for (int i = 0; i < 8; i++) {
                // Bit 7 is the leftmost pixel.
                final boolean set = (bits & (0x80 >> i)) != 0;
                line[x + i] = set ? on : off;
                fg[x + i] = set;
            }
        }

        private void putMulti(final int x, final int bits, final int c0, final int c1, final int c2,
                final int c3) {
            mc[0] = c0;
            mc[1] = c1;
            mc[2] = c2;
            mc[3] = c3;
            for (int i = 0; i < 4; i++) {
                // Pairs are taken from the high bits down, and each one covers two pixels.
                final int p = (bits >> (6 - 2 * i)) & 3;
                final int xi = x + 2 * i;
                line[xi] = line[xi + 1] = mc[p];
                // pairs 10 and 11 are foreground (priority and collisions)
                fg[xi] = fg[xi + 1] = p >= 2;
            }
        }

        private void drawSprites(final int bank) {
            final int screen = (regs[0x18] & 0xf0) << 6;
            // from and to bound the pixels any sprite touched, so the merge loop visits only
            // those.
            int from = W, to = 0, spriteHit = 0, dataHit = 0;
            for (int i = 0; i < 8; i++) {
                final int bit = 1 << i;
                if ((regs[0x15] & bit) == 0) {
                    continue;
                }
                // A sprite with Y = 50 shows row 0 on raster 51. Y-expansion halves the row, so
                // each of the 21 rows covers two lines.
                int row = raster - regs[1 + 2 * i] - 1;
                if ((regs[0x17] & bit) != 0) {
                    row >>= 1;
                }
                if (row < 0 || row >= 21) {
                    continue;
                }
                // The pointer byte at screen + $3F8 + i, times 64, gives the sprite's 63 bytes, 3
                // per row.
                final int a = (fetch(bank, screen + 0x3f8 + i) << 6) + row * 3;
                final int data = fetch(bank, a) << 16 | fetch(bank, a + 1) << 8 | fetch(bank, a + 2);
                if (data == 0) {
                    continue;
                }
                // Bit i of 0x10 adds 256 to the X position, making it 9 bits.
                final int x = regs[2 * i] + ((regs[0x10] & bit) != 0 ? 256 : 0) + VIC.SC_SPXOFFS;
                final int w = (regs[0x1d] & bit) != 0 ? 2 : 1;
                from = Math.min(from, Math.max(x, 0));
                to = Math.max(to, Math.min(x + 24 * w, W));
                final boolean multi = (regs[0x1c] & bit) != 0;
                final int color = PALETTE[regs[0x27 + i] & 15];
                for (int b = 0; b < 24; b += multi ? 2 : 1) {
                    // In multicolour, pair 10 takes the sprite colour, 01 register 0x25 and 11
                    // register 0x26.
                    final int p = multi ? (data >> (22 - b)) & 3 : (data >> (23 - b)) & 1;
                    if (p == 0) {
                        continue;
                    }
                    final int c = !multi || p == 2 ? color
                            : PALETTE[regs[p == 1 ? 0x25 : 0x26] & 15];
                    final int end = Math.min(x + (b + (multi ? 2 : 1)) * w, W);
                    for (int xi = Math.max(x + b * w, 0); xi < end; xi++) {
                        // Sprites run in ascending order, so a pixel already owned belongs to a
                        // lower number. Both sprites are recorded as collided, and the first keeps
                        // the pixel.
                        if (owner[xi] >= 0) {
                            spriteHit |= bit | (1 << owner[xi]);
                        } else {
                            // the lower numbered sprite wins
                            owner[xi] = i;
                            spriteColor[xi] = c;
                        }
                        if (fg[xi]) {
                            dataHit |= bit;
                        }
                    }
                }
            }
            for (int xi = from; xi < to; xi++) {
                final int o = owner[xi];
                if (o >= 0) {
                    // A set priority bit in 0x1b puts the sprite behind foreground graphics, but
                    // not behind background.
                    if ((regs[0x1b] & (1 << o)) == 0 || !fg[xi]) {
                        line[xi] = spriteColor[xi];
                    }
                    owner[xi] = -1;
                }
            }
            collide(0x1e, spriteHit, 4);
            collide(0x1f, dataHit, 2);
        }

        /**
         * Raises only when the register was 0, so one interrupt marks the first collision since
         * reading cleared the register.
         */
        private void collide(final int r, final int hits, final int irqBit) {
            if (hits != 0) {
                if (regs[r] == 0) {
                    raise(irqBit);
                }
                regs[r] |= hits;
            }
        }
    }
}
