package org.ixrotor.j64.cpu;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ixrotor.j64.io.CIA;
import org.ixrotor.j64.io.ExtChip;
import org.ixrotor.j64.io.Loader;
import org.ixrotor.j64.io.Screen;
import org.ixrotor.j64.io.VIC;
import org.ixrotor.j64.sound.SID;

/**
 * The 6510 and the C64's memory map.
 */
public enum CPU {
    CPU;

    /**
     * Holds the RAM, colour RAM and the ROM arrays that init fills.
     */
    public final Memory memory = new Memory();

    /** Base cycles of each opcode; undocumented ones run as 2-cycle NOPs. */
    private static final int[] CYCLES = {
        7, 6, 2, 2, 2, 3, 5, 2, 3, 2, 2, 2, 2, 4, 6, 2,
        2, 5, 2, 2, 2, 4, 6, 2, 2, 4, 2, 2, 2, 4, 7, 2,
        6, 6, 2, 2, 3, 3, 5, 2, 4, 2, 2, 2, 4, 4, 6, 2,
        2, 5, 2, 2, 2, 4, 6, 2, 2, 4, 2, 2, 2, 4, 7, 2,
        6, 6, 2, 2, 2, 3, 5, 2, 3, 2, 2, 2, 3, 4, 6, 2,
        2, 5, 2, 2, 2, 4, 6, 2, 2, 4, 2, 2, 2, 4, 7, 2,
        6, 6, 2, 2, 2, 3, 5, 2, 4, 2, 2, 2, 5, 4, 6, 2,
        2, 5, 2, 2, 2, 4, 6, 2, 2, 4, 2, 2, 2, 4, 7, 2,
        2, 6, 2, 2, 3, 3, 3, 2, 2, 2, 2, 2, 4, 4, 4, 2,
        2, 6, 2, 2, 4, 4, 4, 2, 2, 5, 2, 2, 2, 5, 2, 2,
        2, 6, 2, 2, 3, 3, 3, 2, 2, 2, 2, 2, 4, 4, 4, 2,
        2, 5, 2, 2, 4, 4, 4, 2, 2, 4, 2, 2, 4, 4, 4, 2,
        2, 6, 2, 2, 3, 3, 5, 2, 2, 2, 2, 2, 4, 4, 6, 2,
        2, 5, 2, 2, 2, 4, 6, 2, 2, 4, 2, 2, 2, 4, 7, 2,
        2, 6, 2, 2, 3, 3, 5, 2, 2, 2, 2, 2, 4, 4, 6, 2,
        2, 5, 2, 2, 2, 4, 6, 2, 2, 4, 2, 2, 2, 4, 7, 2};

    /**
     * Refers to memory.ram itself, so writes here and through memory land in the same array.
     */
    private final int[] ram = memory.ram;
    private final SID sid = new SID();
    /**
     * Taken from Screen.SCREEN by findChips; while it is null, chips leaves it out.
     */
    private ExtChip vic;
    /**
     * Clocked in this order after each step, with the VIC first when there is one.
     */
    private ExtChip[] chips = {sid, CIA.CIA1, CIA.CIA2};

    // registers and flags
    int a, x, y, sp, pc;
    boolean n, v, d, i, z;
    /**
     * Carry is an int, 0 or 1, so adc, sbc and the rotates can add or shift it in directly.
     */
    int c;
    // processor port at $00/$01 and what it banks in
    private int ddr, port;
    /**
     * Derived from ddr and port by bank(), which each write to $00 or $01 and each reset calls.
     */
    private boolean basicIn, kernalIn, charIn, ioIn;
    /**
     * irqLow follows the line level, while nmiPending latches a falling edge, since the NMI
     * triggers on the edge and the IRQ on the level.
     */
    private boolean irqLow, nmiLow, nmiPending;
    private long cycles;
    /**
     * Cycles added by a page crossing or a taken branch; execute sets it to 0 before each opcode.
     */
    private int extra;

    private Thread thread;
    /**
     * Set by other threads and read by the CPU thread on each loop round, hence volatile.
     */
    private volatile boolean running, paused;
    // 1 soft, 2 hard reset asked by another thread
    private volatile int resetRequest;
    // a key for the keyboard buffer, -1 for none
    private volatile int pendingKey = -1;
    /**
     * keyLock pairs the typing thread's wait with the CPU thread's notify, while textLock keeps
     * two texts from interleaving their characters.
     */
    private final Object keyLock = new Object(), textLock = new Object();

    /**
     * Called before start, so hardReset runs at once in this thread. With ddr at 0 all banks are
     * in, and the reset vector comes from the KERNAL just loaded.
     */
    public void init() {
        load("/roms/basic.bin", memory.basic);
        load("/roms/kernal.bin", memory.kernal);
        load("/roms/chargen.bin", memory.chargen);
        hardReset();
    }

    /**
     * Copies at most rom.length bytes, each masked to 0..255. A short image leaves the rest of the
     * array as it was, and a missing one is logged and skipped.
     */
    private void load(String name, int[] rom) {
        try (InputStream in = CPU.class.getResourceAsStream(name)) {
            if (in == null) {
                Logger.getLogger(CPU.class.getName()).log(Level.SEVERE, "ROM image {0} missing", name);
                return;
            }
            byte[] b = in.readAllBytes();
            for (int k = 0; k < rom.length && k < b.length; k++) {
                rom[k] = b[k] & 0xff;
            }
        } catch (IOException ex) {
            Logger.getLogger(CPU.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * synchronized with the running check, so two callers can't both start a thread; findChips
     * picks up a VIC the screen may have gained since init.
     */
    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        findChips();
        thread = new Thread(this::run, "CPU");
        thread.start();
    }

    /**
     * Steps straight through unless a reset, a pause or a key is pending. A runtime exception is
     * logged and ends the loop, and running is cleared either way, so the loops in type and
     * request stop waiting.
     */
    private void run() {
        try {
            while (running) {
                if (resetRequest != 0 || paused || pendingKey >= 0) {
                    service();
                } else {
                    step();
                }
            }
        } catch (RuntimeException ex) {
            Logger.getLogger(CPU.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            running = false;
        }
    }

    /** Resets, keys and pausing, done at an instruction boundary. */
    private void service() {
        // The request is read once and cleared only after doReset, so request() in the other
        // thread keeps waiting until the reset is done.
        int r = resetRequest;
        if (r != 0) {
            doReset(r == 2);
            resetRequest = 0;
        }
        // as the KERNAL's interrupt would: only while I is clear
        int key = pendingKey;
        // The key goes to $0277 plus the count in $C6, only while fewer than 10 are buffered. For
        // example, with $C6 at 3 it lands at $027A and $C6 becomes 4; otherwise it stays pending
        // and is tried again on the next round.
        if (key >= 0 && !i && ram[0xc6] < 10) {
            ram[0x277 + ram[0xc6]++] = key;
            pendingKey = -1;
            synchronized (keyLock) {
                keyLock.notifyAll();
            }
        }
        // While paused, the thread sleeps 10 ms a round instead of stepping, and it still serves
        // resets and keys. An interrupt ends the run loop.
        if (!paused) {
            step();
        } else {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                running = false;
            }
        }
    }

    /**
     * Each call flips the state; the CPU thread sees it on its next loop round.
     */
    public void pause() {
        paused = !paused;
    }

    public void reset() {
        request(1);
    }

    public void hardReset() {
        request(2);
    }

    /** Another thread waits until the CPU thread has reset. */
    private void request(int kind) {
        // Before start, after stop, or from the CPU thread itself, the reset is done at once.
        // Otherwise the kind is posted, and this thread polls every 1 ms until service clears it
        // or the CPU stops.
        Thread t = thread;
        if (!running || t == null || Thread.currentThread() == t) {
            doReset(kind == 2);
            return;
        }
        resetRequest = kind;
        while (resetRequest != 0 && running) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void doReset(boolean hard) {
        if (hard) {
            // A hard reset zeroes RAM and colour RAM; a soft one keeps both, so a program in
            // memory survives.
            java.util.Arrays.fill(ram, 0);
            java.util.Arrays.fill(memory.color, 0);
        }
        // all port lines inputs; the latch holds the usual map for a ROM setting $00 first
        ddr = 0;
        port = 0x37;
        // With ddr 0, every line reads as an input pulled high, so BASIC, KERNAL and I/O are
        // banked in; this has to come before the vector read below.
        bank();
        findChips();
        for (ExtChip chip : chips) {
            chip.reset();
        }
        irqLow = nmiLow = nmiPending = false;
        sp = 0xfd;
        i = true;
        d = false;
        // The start address is read through the new banking from $FFFC/$FFFD, low byte first.
        pc = read(0xfffc) | read(0xfffd) << 8;
    }

    /**
     * Asks Screen.SCREEN again on each call, so a screen chip that appears later is clocked from
     * the next start or reset.
     */
    private void findChips() {
        vic = Screen.SCREEN.getChip();
        chips = vic == null ? new ExtChip[]{sid, CIA.CIA1, CIA.CIA2}
                : new ExtChip[]{vic, sid, CIA.CIA1, CIA.CIA2};
    }

    /**
     * Clears running and waits up to 2 s for the CPU thread to finish, then stops the SID and both
     * CIAs. Called from the CPU thread, it doesn't join itself.
     */
    public void stop() {
        running = false;
        Thread t = thread;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(2000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        thread = null;
        sid.stop();
        CIA.CIA1.stop();
        CIA.CIA2.stop();
    }

    /** Types into the keyboard buffer ($0277, count $C6), waiting while it is full. */
    public void text(String msg) {
        // '~' and newline become 13 (RETURN), and a-z move to A-Z by subtracting 32, so "run~"
        // types R, U, N and 13. Only the low 8 bits are typed, and the first character that can't
        // be typed ends the text.
        synchronized (textLock) {
            for (int k = 0; k < msg.length(); k++) {
                int ch = msg.charAt(k);
                if (ch == '~' || ch == '\n') {
                    ch = 13;
                } else if (ch >= 'a' && ch <= 'z') {
                    ch -= 32;
                }
                if (!type(ch & 0xff)) {
                    return;
                }
            }
        }
    }

    /**
     * Before the CPU thread runs, the character goes straight into the buffer and fails when 10
     * are already there. While it runs, the character is posted in pendingKey, and this thread
     * waits in 20 ms slices until service takes it or the CPU stops. pendingKey is reset either
     * way, so a key left over when the CPU stopped isn't typed later.
     */
    private boolean type(int ch) {
        if (!running) {
            if (ram[0xc6] >= 10) {
                return false;
            }
            ram[0x277 + ram[0xc6]++] = ch;
            return true;
        }
        synchronized (keyLock) {
            pendingKey = ch;
            try {
                while (pendingKey >= 0 && running) {
                    keyLock.wait(20);
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            boolean typed = pendingKey < 0;
            pendingKey = -1;
            return typed;
        }
    }

    public void runBasic() {
        // '~' becomes RETURN in text, so this types RUN and presses RETURN.
        text("RUN~");
    }

    public void setIRQLow(boolean low) {
        irqLow = low;
    }

    public void setNMILow(boolean low) {
        // Only a high-to-low change sets nmiPending, so holding the line low raises a single NMI.
        if (low && !nmiLow) {
            nmiPending = true;
        }
        nmiLow = low;
    }

    /** Cycles run since power-on. */
    public long getCycles() {
        return cycles;
    }

    /** The VIC takes n cycles from the CPU (bad lines, sprites). */
    public void stealCycles(int n) {
        // Moves the clock the chips see without running instructions.
        cycles += n;
    }

    /** A read as the CPU sees it, through the banking at $01 and the I/O area. */
    public int read(int address) {
        if (address < 0xa000) {
            if (address < 2) {
                // $00 reads the direction register. $01 reads output bits from port and input bits
                // from $17; for example, ddr $2F and port $37 give $27 | $10 = $37.
                return address == 0 ? ddr : (port & ddr) | (~ddr & 0x17);
            }
            return ram[address];
        }
        if (address < 0xc000) {
            // $A000-$BFFF holds BASIC ROM, indexed by the low 13 bits, when banked in, and RAM
            // otherwise.
            return basicIn ? memory.basic[address & 0x1fff] : ram[address];
        }
        if (address < 0xd000) {
            return ram[address];
        }
        if (address < 0xe000) {
            // In $D000-$DFFF, I/O takes precedence over the character ROM, and the address is
            // masked by the VIC.IO_ADDRAND entry for its page before dispatch.
            if (ioIn) {
                return readIO(address & VIC.IO_ADDRAND[(address >> 8) & 0xf]);
            }
            return charIn ? memory.chargen[address & 0xfff] : ram[address];
        }
        return kernalIn ? memory.kernal[address & 0x1fff] : ram[address];
    }

    private int readIO(int address) {
        // address >> 10 splits $D000-$DFFF into 1 KB blocks: $34 is the VIC, $35 the SID and $36
        // colour RAM. The last block goes by page, $DC for CIA1 and $DD for CIA2, and any other
        // page reads $FF.
        switch (address >> 10) {
            case 0x34:
                return vic.performRead(address, cycles);
            case 0x35:
                return sid.performRead(address, cycles);
            case 0x36:
                // Colour RAM stores 4 bits, and the upper nibble reads as ones.
                return 0xf0 | memory.color[address & 0x3ff];
            default:
                switch (address >> 8) {
                    case 0xdc:
                        return CIA.CIA1.performRead(address, cycles);
                    case 0xdd:
                        return CIA.CIA2.performRead(address, cycles);
                    default:
                        return 0xff;
                }
        }
    }

    /** A write as the CPU makes it. */
    public void write(int address, int value) {
        // With I/O in, a write to $D000-$DFFF goes only to the chips. Elsewhere a write always
        // lands in RAM, even under ROM, because the ROM arrays aren't written here.
        if (address >= 0xd000 && address < 0xe000 && ioIn) {
            writeIO(address & VIC.IO_ADDRAND[(address >> 8) & 0xf], value);
            return;
        }
        ram[address] = value & 0xff;
        // $00 and $01 are kept in RAM too and then rebank the memory map.
        if (address < 2) {
            if (address == 0) {
                ddr = value & 0xff;
            } else {
                port = value & 0xff;
            }
            bank();
        }
    }

    private void writeIO(int address, int value) {
        switch (address >> 10) {
            case 0x34:
                vic.performWrite(address, value, cycles);
                break;
            case 0x35:
                sid.performWrite(address, value, cycles);
                break;
            case 0x36:
                memory.color[address & 0x3ff] = value & 0xf;
                break;
            default:
                if ((address >> 8) == 0xdc) {
                    CIA.CIA1.performWrite(address, value, cycles);
                } else if ((address >> 8) == 0xdd) {
                    CIA.CIA2.performWrite(address, value, cycles);
                }
        }
    }

    /** LORAM, HIRAM and CHAREN as the port drives them (inputs pulled high). */
    private void bank() {
        int lines = (port | ~ddr) & 7;
        boolean lo = (lines & 1) != 0, hi = (lines & 2) != 0;
        basicIn = lo && hi;
        kernalIn = hi;
        ioIn = (lo || hi) && (lines & 4) != 0;
        charIn = (lo || hi) && (lines & 4) == 0;
    }

    /** One instruction or interrupt, then the chips are clocked. */
    void step() {
        int cyc;
        if (nmiPending) {
            nmiPending = false;
            interrupt(0xfffa);
            cyc = 7;
        } else if (irqLow && !i) {
            interrupt(0xfffe);
            cyc = 7;
        } else if (pc == 0xffd5 && kernalIn) {
            loadTrap();
            cyc = 6;
        } else {
            cyc = execute();
        }
        cycles += cyc;
        // Chips get the running total, not the cycles of this step.
        for (ExtChip chip : chips) {
            chip.clock(cycles);
        }
    }

    private void interrupt(int vector) {
        push(pc >> 8);
        push(pc & 0xff);
        // Bit 4 (B) is cleared in the pushed status, whereas BRK pushes it set, so a handler can
        // tell the two apart.
        push(getP() & 0xef);
        i = true;
        pc = read(vector) | read(vector + 1) << 8;
    }

    /** LOAD at $FFD5: the Loader writes the program, then back as RTS with X/Y the end. */
    private void loadTrap() {
        // The name's address is at $BB/$BC and its length at $B7, and the name is read through the
        // current banking.
        int address = ram[0xbb] | ram[0xbc] << 8;
        char[] name = new char[ram[0xb7]];
        for (int k = 0; k < name.length; k++) {
            name[k] = (char) read((address + k) & 0xffff);
        }
        Loader.LOADER.load(new String(name));
        // The +1 undoes JSR having pushed the address of its own last byte.
        pc = ((pull() | pull() << 8) + 1) & 0xffff;
        c = 0;
        x = ram[0x2d];
        y = ram[0x2e];
    }

    int getP() {
        // Bits 4 and 5 are set in every result, and c is already 0 or 1.
        return (n ? 0x80 : 0) | (v ? 0x40 : 0) | 0x30 | (d ? 8 : 0) | (i ? 4 : 0) | (z ? 2 : 0) | c;
    }

    void setP(int p) {
        n = (p & 0x80) != 0;
        v = (p & 0x40) != 0;
        d = (p & 8) != 0;
        i = (p & 4) != 0;
        z = (p & 2) != 0;
        c = p & 1;
    }

    private void push(int value) {
        // The stack is page $01, and sp wraps within it: a push with sp $00 writes $0100 and
        // leaves sp at $FF.
        ram[0x100 | sp] = value;
        sp = (sp - 1) & 0xff;
    }

    private int pull() {
        sp = (sp + 1) & 0xff;
        return ram[0x100 | sp];
    }

    // addressing modes: each returns the effective address and moves pc past the operand
    private int imm() {
        int ea = pc;
        pc = (pc + 1) & 0xffff;
        return ea;
    }

    private int zp() {
        // The operand byte is itself the zero-page address.
        return read(imm());
    }

    private int zpx() {
        // Indexing wraps within page zero: $F0 with X at $20 gives $10.
        return (zp() + x) & 0xff;
    }

    private int zpy() {
        return (zp() + y) & 0xff;
    }

    private int abs() {
        int ea = read(pc) | read((pc + 1) & 0xffff) << 8;
        pc = (pc + 2) & 0xffff;
        return ea;
    }

    /** Indexed, with the extra cycle of a read crossing a page. */
    private int index(int base, int idx, boolean read) {
        // Only reads pay the crossing cycle; stores and read-modify-write take their fixed count.
        // For example, $10F0 + $20 = $1110 crosses a page and adds 1.
        int ea = (base + idx) & 0xffff;
        if (read && ((base ^ ea) & 0xff00) != 0) {
            extra = 1;
        }
        return ea;
    }

    private int absx(boolean read) {
        return index(abs(), x, read);
    }

    private int absy(boolean read) {
        return index(abs(), y, read);
    }

    private int indx() {
        int p = zpx();
        // The high byte comes from (p + 1) & $FF, so a pointer at $FF takes its high byte from
        // $00.
        return read(p) | read((p + 1) & 0xff) << 8;
    }

    private int indy(boolean read) {
        int p = zp();
        return index(read(p) | read((p + 1) & 0xff) << 8, y, read);
    }

    private int nz(int value) {
        z = value == 0;
        n = (value & 0x80) != 0;
        return value;
    }

    private void adc(int m) {
        int t = a + m + c;
        if (!d) {
            // V is set when both inputs share a sign and the sum's sign differs: $50 + $50 gives
            // $A0 with V and N set and C 0.
            v = (~(a ^ m) & (a ^ t) & 0x80) != 0;
            c = t >> 8;
            a = nz(t & 0xff);
            return;
        }
        // Z comes from the binary sum, and a nibble over 9 is corrected by 6. For example, $19 +
        // $28 with C 0 gives a low part of 17, corrected to $17, then t = $47, C 0.
        z = (t & 0xff) == 0;
        int lo = (a & 0xf) + (m & 0xf) + c;
        if (lo > 9) {
            lo = ((lo + 6) & 0xf) + 0x10;
        }
        t = (a & 0xf0) + (m & 0xf0) + lo;
        n = (t & 0x80) != 0;
        v = (~(a ^ m) & (a ^ t) & 0x80) != 0;
        if (t >= 0xa0) {
            t += 0x60;
        }
        c = t >= 0x100 ? 1 : 0;
        a = t & 0xff;
    }

    private void sbc(int m) {
        // V, N and Z come from the binary difference in both modes, and C is 1 when no borrow
        // occurs: $10 - $20 with C 1 gives $F0 and C 0.
        int t = a - m - (1 - c);
        v = ((a ^ m) & (a ^ t) & 0x80) != 0;
        nz(t & 0xff);
        if (d) {
            // For example, $42 - $15 with C 1 gives lo = -3, corrected to -9, then hi = $30 - 9 =
            // $27, so A is $27.
            int lo = (a & 0xf) - (m & 0xf) - (1 - c);
            if (lo < 0) {
                lo = ((lo - 6) & 0xf) - 0x10;
            }
            int hi = (a & 0xf0) - (m & 0xf0) + lo;
            if (hi < 0) {
                hi -= 0x60;
            }
            c = t >= 0 ? 1 : 0;
            a = hi & 0xff;
            return;
        }
        c = t >= 0 ? 1 : 0;
        a = t & 0xff;
    }

    private void cmp(int reg, int m) {
        // C set means reg >= m unsigned; for example, 5 against 7 gives t = -2, so C is 0 and N
        // comes from $FE.
        int t = reg - m;
        c = t >= 0 ? 1 : 0;
        nz(t & 0xff);
    }

    private void bit(int m) {
        z = (a & m) == 0;
        n = (m & 0x80) != 0;
        v = (m & 0x40) != 0;
    }

    private int asl(int m) {
        c = m >> 7;
        return nz((m << 1) & 0xff);
    }

    private int lsr(int m) {
        c = m & 1;
        return nz(m >> 1);
    }

    private int rol(int m) {
        int t = (m << 1) | c;
        c = t >> 8;
        return nz(t & 0xff);
    }

    private int ror(int m) {
        int t = m | c << 8;
        c = m & 1;
        return nz(t >> 1);
    }

    /** Read-modify-write writes the old value first, as the 6510 does. */
    private int rmw(int ea, int op) {
        int m = read(ea);
        write(ea, m);
        // op is the opcode's top three bits: 0 ASL, 1 ROL, 2 LSR, 3 ROR, 6 DEC and 7 INC.
        switch (op) {
            case 0:
                m = asl(m);
                break;
            case 1:
                m = rol(m);
                break;
            case 2:
                m = lsr(m);
                break;
            case 3:
                m = ror(m);
                break;
            case 6:
                m = nz((m - 1) & 0xff);
                break;
            default:
                m = nz((m + 1) & 0xff);
        }
        write(ea, m);
        return m;
    }

    private void branch(boolean taken) {
        // The offset is signed. A taken branch adds 1 cycle, or 2 when the target's page differs
        // from the next instruction's: next pc $10FE with offset +4 lands at $1102 and adds 2.
        int off = (byte) read(pc);
        pc = (pc + 1) & 0xffff;
        if (taken) {
            int to = (pc + off) & 0xffff;
            extra = ((to ^ pc) & 0xff00) != 0 ? 2 : 1;
            pc = to;
        }
    }

    private int execute() {
        int op = read(pc);
        pc = (pc + 1) & 0xffff;
        extra = 0;
        int t;
        switch (op) {
            // ORA AND EOR ADC LDA CMP SBC
            case 0x09: case 0x05: case 0x15: case 0x0d: case 0x1d: case 0x19: case 0x01: case 0x11:
                a = nz(a | read(operand(op)));
                break;
            case 0x29: case 0x25: case 0x35: case 0x2d: case 0x3d: case 0x39: case 0x21: case 0x31:
                a = nz(a & read(operand(op)));
                break;
            case 0x49: case 0x45: case 0x55: case 0x4d: case 0x5d: case 0x59: case 0x41: case 0x51:
                a = nz(a ^ read(operand(op)));
                break;
            case 0x69: case 0x65: case 0x75: case 0x6d: case 0x7d: case 0x79: case 0x61: case 0x71:
                adc(read(operand(op)));
                break;
            case 0xa9: case 0xa5: case 0xb5: case 0xad: case 0xbd: case 0xb9: case 0xa1: case 0xb1:
                a = nz(read(operand(op)));
                break;
            case 0xc9: case 0xc5: case 0xd5: case 0xcd: case 0xdd: case 0xd9: case 0xc1: case 0xd1:
                cmp(a, read(operand(op)));
                break;
            case 0xe9: case 0xe5: case 0xf5: case 0xed: case 0xfd: case 0xf9: case 0xe1: case 0xf1:
                sbc(read(operand(op)));
                break;
            // STA
            case 0x85: write(zp(), a); break;
            case 0x95: write(zpx(), a); break;
            case 0x8d: write(abs(), a); break;
            case 0x9d: write(absx(false), a); break;
            case 0x99: write(absy(false), a); break;
            case 0x81: write(indx(), a); break;
            case 0x91: write(indy(false), a); break;
            // STX STY
            case 0x86: write(zp(), x); break;
            case 0x96: write(zpy(), x); break;
            case 0x8e: write(abs(), x); break;
            case 0x84: write(zp(), y); break;
            case 0x94: write(zpx(), y); break;
            case 0x8c: write(abs(), y); break;
            // LDX LDY
            case 0xa2: x = nz(read(imm())); break;
            case 0xa6: x = nz(read(zp())); break;
            case 0xb6: x = nz(read(zpy())); break;
            case 0xae: x = nz(read(abs())); break;
            case 0xbe: x = nz(read(absy(true))); break;
            case 0xa0: y = nz(read(imm())); break;
            case 0xa4: y = nz(read(zp())); break;
            case 0xb4: y = nz(read(zpx())); break;
            case 0xac: y = nz(read(abs())); break;
            case 0xbc: y = nz(read(absx(true))); break;
            // CPX CPY BIT
            case 0xe0: cmp(x, read(imm())); break;
            case 0xe4: cmp(x, read(zp())); break;
            case 0xec: cmp(x, read(abs())); break;
            case 0xc0: cmp(y, read(imm())); break;
            case 0xc4: cmp(y, read(zp())); break;
            case 0xcc: cmp(y, read(abs())); break;
            case 0x24: bit(read(zp())); break;
            case 0x2c: bit(read(abs())); break;
            // shifts, rotates, INC and DEC: op >> 5 picks the operation
            case 0x0a: a = asl(a); break;
            case 0x2a: a = rol(a); break;
            case 0x4a: a = lsr(a); break;
            case 0x6a: a = ror(a); break;
            case 0x06: case 0x26: case 0x46: case 0x66: case 0xc6: case 0xe6:
                rmw(zp(), op >> 5);
                break;
            case 0x16: case 0x36: case 0x56: case 0x76: case 0xd6: case 0xf6:
                rmw(zpx(), op >> 5);
                break;
            case 0x0e: case 0x2e: case 0x4e: case 0x6e: case 0xce: case 0xee:
                rmw(abs(), op >> 5);
                break;
            case 0x1e: case 0x3e: case 0x5e: case 0x7e: case 0xde: case 0xfe:
                rmw(absx(false), op >> 5);
                break;
            case 0xe8: x = nz((x + 1) & 0xff); break;
            case 0xca: x = nz((x - 1) & 0xff); break;
            case 0xc8: y = nz((y + 1) & 0xff); break;
            case 0x88: y = nz((y - 1) & 0xff); break;
            // transfers
            case 0xaa: x = nz(a); break;
            case 0xa8: y = nz(a); break;
            case 0x8a: a = nz(x); break;
            case 0x98: a = nz(y); break;
            case 0xba: x = nz(sp); break;
            case 0x9a: sp = x; break;
            // stack
            case 0x48: push(a); break;
            case 0x08: push(getP()); break;
            case 0x68: a = nz(pull()); break;
            case 0x28: setP(pull()); break;
            // flags
            case 0x18: c = 0; break;
            case 0x38: c = 1; break;
            case 0x58: i = false; break;
            case 0x78: i = true; break;
            case 0xd8: d = false; break;
            case 0xf8: d = true; break;
            case 0xb8: v = false; break;
            // branches
            case 0x10: branch(!n); break;
            case 0x30: branch(n); break;
            case 0x50: branch(!v); break;
            case 0x70: branch(v); break;
            case 0x90: branch(c == 0); break;
            case 0xb0: branch(c != 0); break;
            case 0xd0: branch(!z); break;
            case 0xf0: branch(z); break;
            // jumps
            case 0x4c: pc = abs(); break;
            case 0x6c:
                t = abs();
                // The high byte is fetched from the pointer's own page, so a pointer at $12FF
                // reads its high byte from $1200.
                pc = read(t) | read((t & 0xff00) | ((t + 1) & 0xff)) << 8;
                break;
            case 0x20:
                t = abs();
                // Pushes the address of the last operand byte, high byte first; RTS adds the 1
                // back.
                push(((pc - 1) & 0xffff) >> 8);
                push((pc - 1) & 0xff);
                pc = t;
                break;
            case 0x60:
                pc = ((pull() | pull() << 8) + 1) & 0xffff;
                break;
            case 0x40:
                setP(pull());
                // RTI pulls status and then pc, with no +1.
                pc = pull() | pull() << 8;
                break;
            case 0x00:
                // BRK skips a padding byte, pushes pc and a status with B set, and jumps through
                // $FFFE as an IRQ would.
                pc = (pc + 1) & 0xffff;
                push(pc >> 8);
                push(pc & 0xff);
                push(getP());
                i = true;
                pc = read(0xfffe) | read(0xffff) << 8;
                break;
            default:
                // NOP and the undocumented opcodes
                break;
        }
        // The CYCLES entry plus any page-crossing or branch cycle.
        return CYCLES[op] + extra;
    }

    /** The operand address of the ALU group by bits 2-4 of the opcode. */
    private int operand(int op) {
        // Bits 2-4 pick the mode: $B1 (LDA (zp),Y) gives $10, which is indy, and $BD gives $1C,
        // which falls to absolute,X.
        switch (op & 0x1c) {
            case 0x00: return indx();
            case 0x04: return zp();
            case 0x08: return imm();
            case 0x0c: return abs();
            case 0x10: return indy(true);
            case 0x14: return zpx();
            case 0x18: return absy(true);
            default: return absx(true);
        }
    }
}
