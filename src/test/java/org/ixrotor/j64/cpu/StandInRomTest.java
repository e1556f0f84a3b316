/*
 * Boots the emulated machine on its ROMs and then drives it by typed text, checking memory and the
 * text screen. run steps the shared CPU for a number of cycles, and screen reads the 25 by 40
 * character matrix at $0400 back as strings. The single test goes through the steps in order:
 * boot, load a program from a disk image built by LoaderTest.d64, check the loaded bytes and the
 * BASIC pointers, run the program, type a line, and compare the last ten screen rows. All state
 * lives in the CPU singleton, so each step builds on the one before it.
 */
package org.ixrotor.j64.cpu;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.ixrotor.j64.io.Loader;
import org.ixrotor.j64.io.LoaderTest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The stand-in ROMs (stubs/roms) on the CPU: READY., then typed lines run. */
public class StandInRomTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void run(long cycles) {
        // The end is taken relative to the current count, so this works at any point after init;
        // the last step may run past end by part of an instruction.
        long end = CPU.CPU.getCycles() + cycles;
        while (CPU.CPU.getCycles() < end) {
            CPU.CPU.step();
        }
    }

    // The screen's rows as text, trailing blanks dropped, blank rows left out.
    private static List<String> screen() {
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < 25; r++) {
            StringBuilder sb = new StringBuilder();
            for (int c = 0; c < 40; c++) {
                // The mask drops bit 7 (reverse video), and codes below 32 are shifted up by 64,
                // so code 1 shows as 'A' (65); codes 32 to 63 already match the ASCII digits and
                // punctuation.
                int code = CPU.CPU.memory.get(0x400 + r * 40 + c) & 0x7f;
                sb.append((char) (code < 32 ? code + 64 : code));
            }
            String row = sb.toString().trim();
            if (!row.isEmpty()) {
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    public void bootsToReadyAndRunsTypedLines() throws Exception {
        CPU.CPU.init();
        run(1_000_000);
        List<String> rows = screen();
        assertEquals("READY.", rows.get(rows.size() - 1));

        // 10 SYS2061, and at 2061: LDA #'A', JSR CHROUT, RTS; loaded from a disk image
        int[] prg = {0x01, 0x08, 0x0b, 0x08, 10, 0, 0x9e, '2', '0', '6', '1', 0, 0, 0,
            0xa9, 'A', 0x20, 0xd2, 0xff, 0x60};
        File d64 = tmp.newFile("a.d64");
        Files.write(d64.toPath(), LoaderTest.d64("P", prg));
        Loader.LOADER.buildList(d64.getPath(), Loader.Media.DISK);
        // The trailing ~ ends the typed line, as the expected rows show: the next row is SEARCHING
        // FOR P.
        CPU.CPU.text("LOAD\"P\",8~");
        run(200_000);
        // The first two bytes of prg are the load address $0801, so byte k lands at $0801 + (k -
        // 2) = $07FF + k; for example, k = 2 is checked at $0801.
        for (int k = 2; k < prg.length; k++) {
            assertEquals(prg[k], CPU.CPU.memory.get(0x7ff + k));
        }
        // The three pointer pairs $2D/$2E, $2F/$30 and $31/$32 must each hold $0813, which is
        // $0801 plus the 18 data bytes (20 minus the 2 address bytes).
        for (int k = 0x2d; k < 0x33; k += 2) {
            assertEquals(0x0813, CPU.CPU.memory.get(k) | CPU.CPU.memory.get(k + 1) << 8);
        }
        CPU.CPU.runBasic();
        run(200_000);
        // Lower-case typing shows as HELLO and is not a BASIC command, hence the ?SYNTAX ERROR row
        // expected below.
        CPU.CPU.text("hello~");
        run(200_000);
        rows = screen();
        assertEquals(List.of("LOAD\"P\",8", "SEARCHING FOR P", "LOADING", "READY.",
                "RUN", "A", "READY.", "HELLO", "?SYNTAX ERROR", "READY."),
                rows.subList(rows.size() - 10, rows.size()));
    }
}
