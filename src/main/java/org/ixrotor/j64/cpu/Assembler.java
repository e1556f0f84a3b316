package org.ixrotor.j64.cpu;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ixrotor.j64.etc.Utils;

/**
 * The Patch dialog's 6502 assembler, memory fill, script runner and binary load and save.
 * <p>
 * Source syntax, one statement a line, upper or lower case for mnemonics and X/Y/A:
 * <pre>
 * loop:  LDA ($20),Y   ; a label ends with ':' and may stand alone or before a statement
 *        BNE loop      ; labels may be used before they are defined
 *        .byte 1,$02   ; data bytes
 *        .word loop    ; data words, low byte first
 * </pre>
 * Numbers are decimal or '$' hex. An operand known below 256 when first met selects zero page;
 * a label defined further down selects absolute.
 */
public final class Assembler {

    // addressing modes, the columns of OPCODES
    private static final int IMP = 0, ACC = 1, IMM = 2, ZP = 3, ZPX = 4, ZPY = 5, ABS = 6, ABSX = 7,
            ABSY = 8, INDX = 9, INDY = 10, IND = 11, REL = 12;
    // instruction length by mode
    private static final int[] LENGTH = {1, 1, 2, 2, 2, 2, 3, 3, 3, 2, 2, 3, 2};
    // mnemonic, then the opcode per mode in the order above ("--" = none)
    private static final String[] TABLE = {
        "ADC -- -- 69 65 75 -- 6D 7D 79 61 71 -- --", "AND -- -- 29 25 35 -- 2D 3D 39 21 31 -- --",
        "ASL -- 0A -- 06 16 -- 0E 1E -- -- -- -- --", "BCC -- -- -- -- -- -- -- -- -- -- -- -- 90",
        "BCS -- -- -- -- -- -- -- -- -- -- -- -- B0", "BEQ -- -- -- -- -- -- -- -- -- -- -- -- F0",
        "BIT -- -- -- 24 -- -- 2C -- -- -- -- -- --", "BMI -- -- -- -- -- -- -- -- -- -- -- -- 30",
        "BNE -- -- -- -- -- -- -- -- -- -- -- -- D0", "BPL -- -- -- -- -- -- -- -- -- -- -- -- 10",
        "BRK 00 -- -- -- -- -- -- -- -- -- -- -- --", "BVC -- -- -- -- -- -- -- -- -- -- -- -- 50",
        "BVS -- -- -- -- -- -- -- -- -- -- -- -- 70", "CLC 18 -- -- -- -- -- -- -- -- -- -- -- --",
        "CLD D8 -- -- -- -- -- -- -- -- -- -- -- --", "CLI 58 -- -- -- -- -- -- -- -- -- -- -- --",
        "CLV B8 -- -- -- -- -- -- -- -- -- -- -- --", "CMP -- -- C9 C5 D5 -- CD DD D9 C1 D1 -- --",
        "CPX -- -- E0 E4 -- -- EC -- -- -- -- -- --", "CPY -- -- C0 C4 -- -- CC -- -- -- -- -- --",
        "DEC -- -- -- C6 D6 -- CE DE -- -- -- -- --", "DEX CA -- -- -- -- -- -- -- -- -- -- -- --",
        "DEY 88 -- -- -- -- -- -- -- -- -- -- -- --", "EOR -- -- 49 45 55 -- 4D 5D 59 41 51 -- --",
        "INC -- -- -- E6 F6 -- EE FE -- -- -- -- --", "INX E8 -- -- -- -- -- -- -- -- -- -- -- --",
        "INY C8 -- -- -- -- -- -- -- -- -- -- -- --", "JMP -- -- -- -- -- -- 4C -- -- -- -- 6C --",
        "JSR -- -- -- -- -- -- 20 -- -- -- -- -- --", "LDA -- -- A9 A5 B5 -- AD BD B9 A1 B1 -- --",
        "LDX -- -- A2 A6 -- B6 AE -- BE -- -- -- --", "LDY -- -- A0 A4 B4 -- AC BC -- -- -- -- --",
        "LSR -- 4A -- 46 56 -- 4E 5E -- -- -- -- --", "NOP EA -- -- -- -- -- -- -- -- -- -- -- --",
        "ORA -- -- 09 05 15 -- 0D 1D 19 01 11 -- --", "PHA 48 -- -- -- -- -- -- -- -- -- -- -- --",
        "PHP 08 -- -- -- -- -- -- -- -- -- -- -- --", "PLA 68 -- -- -- -- -- -- -- -- -- -- -- --",
        "PLP 28 -- -- -- -- -- -- -- -- -- -- -- --", "ROL -- 2A -- 26 36 -- 2E 3E -- -- -- -- --",
        "ROR -- 6A -- 66 76 -- 6E 7E -- -- -- -- --", "RTI 40 -- -- -- -- -- -- -- -- -- -- -- --",
        "RTS 60 -- -- -- -- -- -- -- -- -- -- -- --", "SBC -- -- E9 E5 F5 -- ED FD F9 E1 F1 -- --",
        "SEC 38 -- -- -- -- -- -- -- -- -- -- -- --", "SED F8 -- -- -- -- -- -- -- -- -- -- -- --",
        "SEI 78 -- -- -- -- -- -- -- -- -- -- -- --", "STA -- -- -- 85 95 -- 8D 9D 99 81 91 -- --",
        "STX -- -- -- 86 -- 96 8E -- -- -- -- -- --", "STY -- -- -- 84 94 -- 8C -- -- -- -- -- --",
        "TAX AA -- -- -- -- -- -- -- -- -- -- -- --", "TAY A8 -- -- -- -- -- -- -- -- -- -- -- --",
        "TSX BA -- -- -- -- -- -- -- -- -- -- -- --", "TXA 8A -- -- -- -- -- -- -- -- -- -- -- --",
        "TXS 9A -- -- -- -- -- -- -- -- -- -- -- --", "TYA 98 -- -- -- -- -- -- -- -- -- -- -- --"};
    private static final Map<String, int[]> OPCODES = new HashMap<>();

    static {
        for (String s : TABLE) {
            String[] t = s.split(" ");
            int[] op = new int[t.length - 1];
            for (int i = 1; i < t.length; i++) {
                op[i - 1] = t[i].equals("--") ? -1 : Integer.parseInt(t[i], 16);
            }
            OPCODES.put(t[0], op);
        }
    }

    private final Map<String, Integer> labels = new HashMap<>();
    // the mode each line took in pass 1, so pass 2 emits the same lengths
    private int[] modes;

    /**
     * Assembles the lines to memory from the given address. On any error, reported on System.err
     * with its line, nothing is written and from is returned.
     *
     * @return the end address, from plus the bytes written
     */
    public int assemble(List<String> lines, int from) {
        labels.clear();
        modes = new int[lines.size()];
        List<Integer> out = new ArrayList<>();
        boolean ok = true;
        for (int pass = 1; pass <= 2 && ok; pass++) {
            out.clear();
            for (int i = 0; i < lines.size(); i++) {
                try {
                    line(lines.get(i), i, from + out.size(), pass, out);
                } catch (IllegalArgumentException e) {
                    System.err.format("Assembly line %d: %s: %s%n", i + 1, e.getMessage(), lines.get(i).trim());
                    ok = false;
                }
            }
        }
        if (ok && from + out.size() > 0x10000) {
            System.err.format("Assembly from %s: %d bytes run past $FFFF%n", Utils.getHex(from), out.size());
            ok = false;
        }
        if (!ok) {
            return from;
        }
        for (int i = 0; i < out.size(); i++) {
            CPU.CPU.memory.set(from + i, out.get(i));
        }
        return from + out.size();
    }

    private void line(String s, int n, int pc, int pass, List<Integer> out) {
        int c = s.indexOf(';');
        s = (c < 0 ? s : s.substring(0, c)).trim();
        c = s.indexOf(':');
        if (c >= 0) {
            String label = s.substring(0, c).trim();
            if (!label.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                throw new IllegalArgumentException("bad label");
            }
            if (pass == 1 && labels.put(label, pc) != null) {
                throw new IllegalArgumentException("label defined twice");
            }
            s = s.substring(c + 1).trim();
        }
        if (s.isEmpty()) {
            return;
        }
        String[] t = s.split("\\s+", 2);
        String op = t[0].toUpperCase(Locale.ENGLISH);
        String arg = t.length > 1 ? t[1].replaceAll("\\s", "") : "";
        if (op.equals(".BYTE") || op.equals(".WORD")) {
            for (String v : arg.split(",", -1)) {
                // pass 1 only counts the bytes
                int x = Math.max(value(v, pass), 0);
                if (op.equals(".BYTE")) {
                    out.add(range(x, 0xff));
                } else {
                    out.add(x & 0xff);
                    out.add(x >> 8);
                }
            }
            return;
        }
        int[] codes = OPCODES.get(op);
        if (codes == null) {
            throw new IllegalArgumentException("unknown mnemonic");
        }
        String u = arg.toUpperCase(Locale.ENGLISH);
        int mode;
        String v = arg;
        if (arg.isEmpty() || (u.equals("A") && codes[ACC] >= 0)) {
            mode = codes[IMP] >= 0 ? IMP : ACC;
        } else if (arg.startsWith("#")) {
            mode = IMM;
            v = arg.substring(1);
        } else if (u.startsWith("(") && u.endsWith(",X)")) {
            mode = INDX;
            v = arg.substring(1, arg.length() - 3);
        } else if (u.startsWith("(") && u.endsWith("),Y")) {
            mode = INDY;
            v = arg.substring(1, arg.length() - 3);
        } else if (u.startsWith("(") && u.endsWith(")")) {
            mode = IND;
            v = arg.substring(1, arg.length() - 1);
        } else if (codes[REL] >= 0) {
            mode = REL;
        } else {
            int index = u.endsWith(",X") ? 1 : u.endsWith(",Y") ? 2 : 0;
            if (index > 0) {
                v = arg.substring(0, arg.length() - 2);
            }
            // zero page when the value is known to fit or no absolute form exists
            mode = ZP + index;
            if (pass == 2) {
                mode = modes[n];
            } else if (codes[ABS + index] >= 0 && (codes[mode] < 0 || value(v, 1) < 0
                    || value(v, 1) > 0xff)) {
                mode = ABS + index;
            }
        }
        if (codes[mode] < 0) {
            throw new IllegalArgumentException("addressing mode not available");
        }
        modes[n] = mode;
        out.add(codes[mode]);
        if (LENGTH[mode] == 1) {
            return;
        }
        int x = value(v, pass);
        if (pass == 1) {
            x = 0;
        } else if (mode == REL) {
            x -= pc + 2;
            if (x < -128 || x > 127) {
                throw new IllegalArgumentException("branch out of range");
            }
        } else if (LENGTH[mode] == 2) {
            range(x, 0xff);
        }
        out.add(x & 0xff);
        if (LENGTH[mode] == 3) {
            out.add(x >> 8);
        }
    }

    /**
     * A '$' hex or decimal number or a label. A label not yet defined gives -1 in pass 1.
     */
    private int value(String v, int pass) {
        if (v.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            Integer x = labels.get(v);
            if (x == null && pass == 2) {
                throw new IllegalArgumentException("unknown label " + v);
            }
            return x == null ? -1 : x;
        }
        if (!v.matches("\\$[0-9A-Fa-f]+|[0-9]+")) {
            throw new IllegalArgumentException("bad operand");
        }
        return range(Utils.getInt(v), 0xffff);
    }

    private static int range(int x, int max) {
        if (x < 0 || x > max) {
            throw new IllegalArgumentException("value out of range");
        }
        return x;
    }

    /**
     * Fills memory from to to, both included.
     */
    public static void fillMemory(int from, int to, int value) {
        for (int i = from; i <= to; i++) {
            CPU.CPU.memory.set(i, value);
        }
    }

    /**
     * Loads the file's bytes to memory from the given address. A file that would run past $FFFF or
     * can't be read loads nothing.
     *
     * @return the end address, from plus the bytes loaded
     */
    public static int loadBinary(String path, int from) {
        byte[] data;
        try {
            data = Files.readAllBytes(Paths.get(path));
        } catch (IOException ex) {
            Logger.getLogger(Assembler.class.getName()).log(Level.SEVERE, null, ex);
            return from;
        }
        if (from + data.length > 0x10000) {
            System.err.format("%s: %d bytes from %s run past $FFFF%n", path, data.length, Utils.getHex(from));
            return from;
        }
        for (int i = 0; i < data.length; i++) {
            CPU.CPU.memory.set(from + i, data[i] & 0xff);
        }
        return from + data.length;
    }

    /**
     * Runs a script as gui.Patch writes it: "FILL HEX|DEC from to value" lines (to included) and
     * "PATCH HEX|DEC address" followed by lines of byte values up to "/PATCH". A script with an
     * error, reported with its line, writes nothing.
     */
    public static void loadScript(String path) {
        List<String> lines = Utils.getText(path);
        // the bytes the script writes, -1 where it writes none
        int[] mem = new int[0x10000];
        Arrays.fill(mem, -1);
        int addr = -1;
        int radix = 16;
        for (int i = 0; i < lines.size(); i++) {
            List<String> t = Utils.split(lines.get(i), "\\s+");
            try {
                if (addr >= 0) {
                    if (t.size() == 1 && t.get(0).equals("/PATCH")) {
                        addr = -1;
                        continue;
                    }
                    for (String v : t) {
                        mem[range(addr++, 0xffff)] = range(Integer.parseInt(v, radix), 0xff);
                    }
                } else if (!t.isEmpty()) {
                    if (t.size() < 3 || !t.get(1).matches("HEX|DEC")) {
                        throw new IllegalArgumentException("bad record");
                    }
                    radix = t.get(1).equals("HEX") ? 16 : 10;
                    if (t.get(0).equals("FILL") && t.size() == 5) {
                        int to = range(Integer.parseInt(t.get(3), radix), 0xffff);
                        int value = range(Integer.parseInt(t.get(4), radix), 0xff);
                        Arrays.fill(mem, range(Integer.parseInt(t.get(2), radix), to), to + 1, value);
                    } else if (t.get(0).equals("PATCH") && t.size() == 3) {
                        addr = range(Integer.parseInt(t.get(2), radix), 0xffff);
                    } else {
                        throw new IllegalArgumentException("bad record");
                    }
                }
            } catch (IllegalArgumentException e) {
                System.err.format("%s line %d: %s: %s%n", path, i + 1, e.getMessage(), lines.get(i).trim());
                return;
            }
        }
        if (addr >= 0) {
            System.err.format("%s: no /PATCH at the end%n", path);
            return;
        }
        for (int i = 0; i < mem.length; i++) {
            if (mem[i] >= 0) {
                CPU.CPU.memory.set(i, mem[i]);
            }
        }
    }

    /**
     * Saves memory from to to, both included, as Patch's Save takes 0 to 65535 for all of it.
     */
    public static void saveBinary(String path, int from, int to) {
        byte[] data = new byte[to - from + 1];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) CPU.CPU.memory.get(from + i);
        }
        Utils.writeFile(path, data, data.length);
    }
}
