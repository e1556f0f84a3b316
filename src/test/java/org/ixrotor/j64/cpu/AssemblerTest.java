/*
 * Tests the assembler and the memory tools around it against the shared CPU.CPU memory. It covers
 * assembling source lines to bytes, rejecting bad source, replaying a FILL/PATCH script, and
 * saving and reloading a binary. Each test first puts known values into the memory it checks,
 * because the shared memory keeps whatever earlier tests wrote.
 */
package org.ixrotor.j64.cpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.ixrotor.j64.io.Screen;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AssemblerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final Memory MEM = CPU.CPU.memory;

    /**
     * Fails with the index, counted from from, of the first byte that differs from expected.
     */
    private static void assertBytes(int from, int... expected) {
        for (int i = 0; i < expected.length; i++) {
            assertEquals("byte " + i, expected[i], MEM.get(from + i));
        }
    }

    @Test
    public void assemblesEveryModeWithLabels() {
        // The source mixes hex and decimal operands, lower-case mnemonics, and forward and
        // backward labels; assemble returns the address after the last byte, here $C000 + 39 =
        // $C027.
        int end = new Assembler().assemble(Arrays.asList(
                "start:  LDA #$01     ; immediate",
                "        LDA $20", "        LDA $20,X", "        LDX $21,Y",
                "        LDA $1234", "        STA 4660,X", "        STA $1234,Y",
                "        LDA ($22,X)", "        sta ($24),y",
                "        ASL", "        ROL A",
                "        BNE fwd      ; forward branch",
                "        JMP (start)",
                "fwd:    JSR data", "loop:", "        DEX", "        BPL loop", "        RTS",
                "data:   .byte 1,$FF", "        .word fwd"), 0xC000);
        assertEquals(0xC027, end);
        // BNE at $C017 reaches fwd at $C01C as $C01C - $C019 = 3, BPL at $C020 reaches loop at
        // $C01F as -3 = $FD, and .word stores fwd low byte first.
        assertBytes(0xC000, 0xA9, 0x01, 0xA5, 0x20, 0xB5, 0x20, 0xB6, 0x21, 0xAD, 0x34, 0x12,
                0x9D, 0x34, 0x12, 0x99, 0x34, 0x12, 0xA1, 0x22, 0x91, 0x24, 0x0A, 0x2A,
                0xD0, 0x03, 0x6C, 0x00, 0xC0, 0x20, 0x23, 0xC0, 0xCA, 0x10, 0xFD, 0x60,
                0x01, 0xFF, 0x1C, 0xC0);
    }

    @Test
    public void errorsAreReportedAndWriteNothing() {
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true));
        try {
            String[][] bad = {{"LDA #1", "BEQ $C100"}, {"LDA #1", "FOO 3"}, {"LDA #1", "JMP nowhere"}};
            for (String[] src : bad) {
                Assembler.fillMemory(0xC000, 0xC004, 0x55);
                buf.reset();
                assertEquals(0xC000, new Assembler().assemble(Arrays.asList(src), 0xC000));
                assertTrue(buf.toString(), buf.toString().contains("line 2"));
                // The $55 fill survives, so a failing later line keeps even the valid first line
                // from being written.
                assertBytes(0xC000, 0x55, 0x55, 0x55, 0x55, 0x55);
            }
        } finally {
            System.setErr(err);
        }
    }

    @Test
    public void scriptRestoresMemory() throws Exception {
        File f = tmp.newFile("c64-script.txt");
        // 18 bytes at $1011 (two dump lines), 3 at $1080; the records as gui.Patch writes them
        for (int i = 0; i < 18; i++) {
            MEM.set(0x1011 + i, i * 15);
        }
        Assembler.fillMemory(0x1080, 0x1082, 222);
        // Records run in order: the decimal fill puts 7 at $1010-$1012, then the hex patch
        // overwrites from $1011 on, so only $1010 keeps 7. The HEX record's dump is taken with
        // true, the DEC record's with false.
        String script = String.format("FILL HEX %04x %02x %02x%n", 0x1000, 0x10ff, 0x20)
                + String.format("FILL DEC %d %d %d%n", 0x1010, 0x1012, 7)
                + String.format("PATCH HEX %04x%n%s%n/PATCH%n", 0x1011,
                        Screen.SCREEN.dumpRawMemory(0x1011, 18, true))
                + String.format("PATCH DEC %d%n%s%n/PATCH%n", 0x1080,
                        Screen.SCREEN.dumpRawMemory(0x1080, 3, false));
        Files.write(f.toPath(), script.getBytes());
        // Zeroing through $1100 shows that the script restores everything and that its fill stops
        // at $10FF inclusive.
        Assembler.fillMemory(0x1000, 0x1100, 0);
        Assembler.loadScript(f.getPath());
        assertBytes(0x1000, 0x20, 0x20);
        assertBytes(0x1010, 7, 0, 15, 30, 45, 60, 75, 90, 105, 120, 135, 150, 165, 180, 195,
                210, 225, 240, 255, 0x20);
        assertBytes(0x1080, 222, 222, 222, 0x20);
        assertBytes(0x10FF, 0x20, 0);
    }

    @Test
    public void binarySavedAndLoadedBack() throws Exception {
        File f = tmp.newFile("mem.bin");
        for (int i = 0; i < 256; i++) {
            MEM.set(0x2000 + i, i ^ 0xA5);
        }
        Assembler.saveBinary(f.getPath(), 0x2000, 0x20FF);
        assertEquals(256, f.length());
        Assembler.fillMemory(0x3000, 0x30FF, 0);
        // loadBinary returns the address after the loaded bytes, $3000 + 256 = $3100, while the
        // 256-byte file shows saveBinary's end $20FF is inclusive.
        assertEquals(0x3100, Assembler.loadBinary(f.getPath(), 0x3000));
        for (int i = 0; i < 256; i++) {
            assertEquals(i ^ 0xA5, MEM.get(0x3000 + i));
        }
    }
}
