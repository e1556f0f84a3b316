/*
 * Steps the shared CPU.CPU one instruction at a time from code placed in RAM, then checks
 * registers, flags, cycle counts and memory. The tests cover arithmetic, logic, branches,
 * addressing, the stack, interrupts, banking through the processor port, the SID and CIA as read
 * over the bus, the LOAD trap and typing into the keyboard buffer. Each test starts from hardReset
 * with the ROMs banked out, so vectors at $FFFA-$FFFF are written straight into RAM.
 */
package org.ixrotor.j64.cpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Before;
import org.junit.Test;

public class CPUTest {

    private final CPU cpu = CPU.CPU;

    @Before
    public void setUp() {
        cpu.hardReset();
        // ROMs out, I/O in: the vectors come from RAM
        cpu.write(0, 0x2f);
        cpu.write(1, 0x35);
    }

    /**
     * Writes the bytes starting at at and points pc at the first one, so the next run starts
     * there.
     */
    private void load(int at, int... bytes) {
        for (int k = 0; k < bytes.length; k++) {
            cpu.memory.set(at + k, bytes[k]);
        }
        cpu.pc = at;
    }

    /** Steps n instructions and returns the cycles they took. */
    private long run(int n) {
        long start = cpu.getCycles();
        for (int k = 0; k < n; k++) {
            cpu.step();
        }
        return cpu.getCycles() - start;
    }

    /** One immediate-mode instruction on A with flags p; returns P after it. */
    private int alu(int op, int p, int a, int m) {
        // m is only the byte after the opcode: BIT and DEC read it as a zero-page address, and the
        // accumulator shifts ignore it.
        load(0x1000, op, m);
        cpu.a = a;
        cpu.setP(p);
        run(1);
        // 0xcb drops bit 5, B and I.
        return cpu.getP() & 0xcb;
    }

    @Test
    public void adcSbcBinaryAndDecimal() {
        // flags masked to N V D Z C
        assertEquals(0xc0, alu(0x69, 0, 0x50, 0x50));
        // $50 + $50 = $A0 sets N from bit 7, and sets V because two positives gave a negative.
        assertEquals(0xa0, cpu.a);
        assertEquals(0x03, alu(0x69, 0, 0xff, 0x01));
        assertEquals(0x00, cpu.a);
        // With carry set, meaning no borrow, $50 - $B0 gives $A0. The carry clears as a borrow,
        // and V sets because a positive minus a negative came out negative.
        assertEquals(0xc0, alu(0xe9, 1, 0x50, 0xb0));
        assertEquals(0xa0, cpu.a);
        assertEquals(0x03, alu(0xe9, 1, 0x50, 0x50));
        assertEquals(0x80, alu(0xe9, 0, 0x50, 0x50));
        // decimal
        alu(0x69, 8, 0x58, 0x46);
        // In decimal mode 58 + 46 = 104 leaves 04 and carries out.
        assertEquals(0x04, cpu.a);
        assertEquals(1, cpu.c);
        // The carry in is added: 12 + 34 + 1 = 47.
        assertEquals(0x08, alu(0x69, 9, 0x12, 0x34));
        assertEquals(0x47, cpu.a);
        assertEquals(0x09, alu(0xe9, 9, 0x46, 0x12));
        assertEquals(0x34, cpu.a);
        alu(0xe9, 9, 0x12, 0x21);
        // 12 - 21 wraps to 91 and clears the carry as a borrow.
        assertEquals(0x91, cpu.a);
        assertEquals(0, cpu.c);
    }

    @Test
    public void comparesBitShiftsAndRotates() {
        assertEquals(0x03, alu(0xc9, 0, 0x40, 0x40));
        assertEquals(0x80, alu(0xc9, 0, 0x40, 0x41));
        assertEquals(0x01, alu(0xc9, 0, 0x41, 0x40));
        cpu.memory.set(0x10, 0xc0);
        // With memory $C0, A & $C0 = 0 sets Z, while N and V copy bits 7 and 6 of memory, not of
        // the result.
        assertEquals(0xc2, alu(0x24, 0, 0x3f, 0x10));
        assertEquals(0x03, alu(0x0a, 0, 0x80, 0));
        assertEquals(0x01, alu(0x2a, 1, 0x80, 0));
        assertEquals(0x01, cpu.a);
        // ROR A moves the old carry into bit 7 and bit 0 into the carry, so $01 becomes $80 with C
        // and N.
        assertEquals(0x81, alu(0x6a, 1, 0x01, 0));
        assertEquals(0x80, cpu.a);
        assertEquals(0x03, alu(0x4a, 0, 0x01, 0));
        // read-modify-write on memory: DEC zp, ROR abs,X
        cpu.memory.set(0x10, 0x01);
        alu(0xc6, 0, 0, 0x10);
        assertEquals(0, cpu.memory.get(0x10));
        assertEquals(true, cpu.z);
        load(0x1000, 0x7e, 0xff, 0x20);
        cpu.x = 1;
        cpu.c = 1;
        cpu.memory.set(0x2100, 0x02);
        // $20FF + X (1) reaches $2100, and $02 becomes $81 with the carry rotated in, taking 7
        // cycles.
        assertEquals(7, run(1));
        assertEquals(0x81, cpu.memory.get(0x2100));
    }

    @Test
    public void branchesAndPageCrossingCycles() {
        // BNE taken, taken across a page, not taken
        load(0x1000, 0xd0, 0x10);
        cpu.z = false;
        // Taken, $1002 + $10 = $1012 in 3 cycles; from $10F0 the target $1102 is in the next page,
        // which adds a fourth cycle.
        assertEquals(3, run(1));
        assertEquals(0x1012, cpu.pc);
        load(0x10f0, 0xd0, 0x10);
        assertEquals(4, run(1));
        assertEquals(0x1102, cpu.pc);
        load(0x1000, 0xf0, 0x10);
        // z is still false, so BEQ falls through in 2 cycles.
        assertEquals(2, run(1));
        assertEquals(0x1002, cpu.pc);
        // BMI backwards
        load(0x1010, 0x30, 0xfc);
        cpu.n = true;
        run(1);
        // $FC is -4, so $1012 - 4 = $100E.
        assertEquals(0x100e, cpu.pc);
        // LDA abs,X within and across a page, STA abs,X always 5
        load(0x1000, 0xbd, 0x00, 0x20, 0xbd, 0xff, 0x20, 0x9d, 0xff, 0x20);
        cpu.x = 1;
        // The three loaded instructions run in turn: $2001 stays in page $20 (4 cycles), $2100
        // crosses a page (5), and the store takes 5.
        assertEquals(4, run(1));
        assertEquals(5, run(1));
        assertEquals(5, run(1));
        // JMP ($10FF) takes its high byte from $1000
        cpu.memory.set(0x10ff, 0x34);
        load(0x1000, 0x6c, 0xff, 0x10);
        run(1);
        // The pointer's high byte is read from $1000 in the same page, which holds the $6C opcode,
        // giving $6C34.
        assertEquals(0x6c34, cpu.pc);
    }

    @Test
    public void stackWithJsrRtsBrkRti() {
        cpu.memory.set(0xfffe, 0x00);
        cpu.memory.set(0xffff, 0x30);
        // JSR $2000; BRK; pad; NOP; sub: RTS; handler: RTI
        load(0x1000, 0x20, 0x00, 0x20, 0x00, 0xff, 0xea);
        cpu.memory.set(0x2000, 0x60);
        cpu.memory.set(0x3000, 0x40);
        int sp = cpu.sp;
        // JSR pushes its return address minus one, $1002, high byte first.
        assertEquals(6, run(1));
        assertEquals(0x2000, cpu.pc);
        assertEquals(0x10, cpu.memory.get(0x100 + sp));
        assertEquals(0x02, cpu.memory.get(0x100 + sp - 1));
        run(1);
        assertEquals(0x1003, cpu.pc);
        cpu.setP(0x01);
        // BRK pushes $1005, two past itself, then P with B and bit 5 set, $31, so RTI skips the
        // pad byte at $1004.
        assertEquals(7, run(1));
        assertEquals(0x3000, cpu.pc);
        assertEquals(true, cpu.i);
        assertEquals(0x31, cpu.memory.get(0x100 + sp - 2));
        run(1);
        assertEquals(0x1005, cpu.pc);
        assertEquals(false, cpu.i);
        assertEquals(sp, cpu.sp);
    }

    @Test
    public void irqMaskedByIAndNmiOnTheEdge() {
        cpu.memory.set(0xfffe, 0x00);
        cpu.memory.set(0xffff, 0x30);
        cpu.memory.set(0xfffa, 0x00);
        cpu.memory.set(0xfffb, 0x40);
        load(0x1000, 0xea, 0x58, 0xea);
        cpu.setP(0x04);
        cpu.setIRQLow(true);
        run(2);
        assertEquals(0x1002, cpu.pc);
        assertEquals(7, run(1));
        assertEquals(0x3000, cpu.pc);
        // B clear in the pushed flags
        assertEquals(0x20, cpu.memory.get(0x100 + cpu.sp + 1));
        cpu.setIRQLow(false);
        cpu.setNMILow(true);
        run(1);
        assertEquals(0x4000, cpu.pc);
        cpu.memory.set(0x4000, 0xea);
        // The line is still low, so pulling it low again is no new edge and the NOP runs; only a
        // release followed by a new low fires again.
        cpu.setNMILow(true);
        run(1);
        assertEquals(0x4001, cpu.pc);
        cpu.setNMILow(false);
        cpu.setNMILow(true);
        run(1);
        assertEquals(0x4000, cpu.pc);
        // CPU.CPU is shared, so the line is released before the test ends.
        cpu.setNMILow(false);
    }

    @Test
    public void bankingThroughThePort() {
        // Each ROM array is indexed from its own start: basic[0] is $A000, kernal[0x1fff] is $FFFF
        // and chargen[0] is $D000.
        cpu.memory.basic[0] = 0x11;
        cpu.memory.kernal[0x1fff] = 0x22;
        cpu.memory.chargen[0] = 0x33;
        cpu.write(1, 0x34);
        // With $34 every area is RAM, so these writes land in the RAM under I/O and the KERNAL.
        cpu.write(0xd000, 0x55);
        cpu.memory.set(0xffff, 0x66);
        cpu.write(1, 0x37);
        assertEquals(0x11, cpu.read(0xa000));
        assertEquals(0x22, cpu.read(0xffff));
        // A write while BASIC is banked in goes to the RAM below it.
        cpu.write(0xa000, 0x45);
        assertEquals(0x45, cpu.memory.get(0xa000));
        cpu.write(1, 0x36);
        assertEquals(0x45, cpu.read(0xa000));
        assertEquals(0x22, cpu.read(0xffff));
        cpu.write(1, 0x33);
        assertEquals(0x33, cpu.read(0xd000));
        cpu.write(1, 0x34);
        assertEquals(0x55, cpu.read(0xd000));
        assertEquals(0x66, cpu.read(0xffff));
        // inputs read high: DDR 0 banks everything in
        cpu.write(0, 0);
        assertEquals(0x11, cpu.read(0xa000));
        cpu.write(0, 0x2f);
        cpu.write(1, 0x35);
        cpu.write(0xdbff, 0x17);
        // Colour RAM stores only the low nibble, and the read returns the high nibble set.
        assertEquals(7, cpu.memory.getColor(0x3ff));
        assertEquals(0xf7, cpu.read(0xdbff));
        // the SID, mirrored every 32 bytes: voice 3 sawtooth, gate on, attack 0, sustain 15
        cpu.write(0xd42f, 0x10);
        // $D5F4 & $1F = $14 = 20, which is voice 20 / 7 = 2 and register 20 % 7 = 6, sustain and
        // release.
        cpu.write(0xd5f4, 0xf0);
        cpu.write(0xd7f2, 0x21);
        // A JMP to itself lets the 2000 steps clock the chips.
        load(0x1000, 0x4c, 0x00, 0x10);
        run(2000);
        assertEquals(0xff, cpu.read(0xd41c));
        assertEquals(0xff, cpu.read(0xd7fc));
        int osc = cpu.read(0xd41b);
        // 100 steps of the 3-cycle JMP at frequency $1000 add $12C000 to the accumulator, whose
        // top byte is what $D41B returns.
        run(100);
        assertNotEquals(osc, cpu.read(0xd43b));
    }

    @Test
    public void ciaTimerRaisesIrqUntilIcrIsRead() {
        cpu.memory.set(0xfffe, 0x00);
        cpu.memory.set(0xffff, 0x30);
        cpu.memory.set(0x3000, 0x40);
        // timer A = 16, enable its interrupt, start it, CLI, loop
        load(0x1000, 0xa9, 0x10, 0x8d, 0x04, 0xdc, 0xa9, 0x00, 0x8d, 0x05, 0xdc,
                0xa9, 0x81, 0x8d, 0x0d, 0xdc, 0xa9, 0x01, 0x8d, 0x0e, 0xdc, 0x58,
                0x4c, 0x15, 0x10);
        // The loop at $1015 jumps to itself while timer A counts down; its IRQ is taken within 30
        // steps.
        for (int k = 0; k < 30 && cpu.pc != 0x3000; k++) {
            run(1);
        }
        assertEquals(0x3000, cpu.pc);
        // The ICR has not been read, so the IRQ is still pending: RTI returns and the next step
        // enters the handler again.
        run(2);
        assertEquals(0x3000, cpu.pc);
        // The first read returns bits 7 and 0 set and clears them.
        assertEquals(0x81, cpu.read(0xdc0d));
        assertEquals(0, cpu.read(0xdc0d));
        run(1);
        assertEquals(0x1015, cpu.pc);
        // Stops timer A so it raises no more interrupts on the shared CPU.
        cpu.write(0xdc0e, 0);
    }

    @Test
    public void loadTrapReturnsWithEndAddress() {
        // The KERNAL is banked in for the JSR to $FFD5, and $B7 with $BB/$BC describe a
        // one-character name, '*' at $0200.
        cpu.write(1, 0x37);
        cpu.memory.set(0xb7, 1);
        cpu.memory.set(0xbb, 0x00);
        cpu.memory.set(0xbc, 0x02);
        cpu.memory.set(0x200, '*');
        cpu.memory.set(0x2d, 0x34);
        cpu.memory.set(0x2e, 0x12);
        load(0x1000, 0x20, 0xd5, 0xff);
        cpu.c = 1;
        // The second step is the whole LOAD call: it returns to $1003 with carry clear and X/Y
        // holding the $1234 seeded at $2D/$2E.
        run(2);
        assertEquals(0x1003, cpu.pc);
        assertEquals(0, cpu.c);
        assertEquals(0x34, cpu.x);
        assertEquals(0x12, cpu.y);
    }

    @Test
    public void textFillsTheKeyboardBuffer() {
        // Letters are typed in upper case, and both '~' and the newline become RETURN, 13.
        cpu.text("ru~n\n");
        assertEquals(5, cpu.memory.get(0xc6));
        assertEquals('R', cpu.memory.get(0x277));
        assertEquals(13, cpu.memory.get(0x279));
        assertEquals(13, cpu.memory.get(0x27b));
        // a full buffer ends typing while the CPU is not running
        cpu.text("123456789");
        // The buffer already held 5, so only '1' to '5' fit, with '5' landing at $0277 + 9.
        assertEquals(10, cpu.memory.get(0xc6));
        assertEquals('5', cpu.memory.get(0x280));
    }
}
