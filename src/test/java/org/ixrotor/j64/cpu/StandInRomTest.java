package org.ixrotor.j64.cpu;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The stand-in ROMs (stubs/roms) on the CPU: READY., then typed lines run. */
public class StandInRomTest {

    private static void run(long cycles) {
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
    public void bootsToReadyAndRunsTypedLines() {
        CPU.CPU.init();
        run(2_000_000);
        List<String> rows = screen();
        assertEquals("READY.", rows.get(rows.size() - 1));

        // 10 SYS49152, and at 49152: LDA #'A', JSR CHROUT, RTS
        int[] basic = {0x0c, 0x08, 10, 0, 0x9e, '4', '9', '1', '5', '2', 0, 0, 0};
        int[] code = {0xa9, 'A', 0x20, 0xd2, 0xff, 0x60};
        for (int k = 0; k < basic.length; k++) {
            CPU.CPU.memory.set(0x801 + k, basic[k]);
        }
        for (int k = 0; k < code.length; k++) {
            CPU.CPU.memory.set(0xc000 + k, code[k]);
        }
        CPU.CPU.runBasic();
        run(1_000_000);
        CPU.CPU.text("hello~");
        run(1_000_000);
        rows = screen();
        assertEquals(List.of("RUN", "A", "READY.", "HELLO", "?SYNTAX ERROR", "READY."),
                rows.subList(rows.size() - 6, rows.size()));
    }
}
