/*
 * Drives CIA 2 through its register interface: writes set the timer latches and control registers
 * at a given cycle, clock advances the chip to a cycle, and reads return counters and interrupt
 * state. The first test covers one-shot and continuous timer A, with timer B counting A's
 * underflows, and the interrupt mask and flags; the second checks the VIC bank chosen by port A.
 * Both tests reset the shared chip at their start and end.
 */
package org.ixrotor.j64.io;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CIATest {

    @Test
    public void timersAndInterruptControl() {
        CIA cia = CIA.CIA2;
        cia.reset();
        cia.clock(0);
        // timer A 2 one-shot, timer B 1 counting A's underflows
        cia.performWrite(0xdd04, 2, 0);
        cia.performWrite(0xdd05, 0, 0);
        cia.performWrite(0xdd06, 1, 0);
        cia.performWrite(0xdd07, 0, 0);
        // CRB 0x41 starts timer B and sets bits 6-5 to 10 so it counts timer A underflows; CRA
        // 0x09 starts timer A one-shot.
        cia.performWrite(0xdd0f, 0x41, 0);
        cia.performWrite(0xdd0e, 0x09, 0);
        cia.clock(3);
        // After 3 cycles timer A (latch 2) has underflowed once: one-shot cleared its start bit
        // and reloaded it to 2, and B stepped from 1 to 0.
        assertEquals(0, cia.performRead(0xdd0e, 3) & 1);
        assertEquals(2, cia.performRead(0xdd04, 3));
        assertEquals(0, cia.performRead(0xdd06, 3));
        // flags without a mask: no bit 7, cleared by the read
        assertEquals(0x01, cia.performRead(0xdd0d, 3));
        assertEquals(0, cia.performRead(0xdd0d, 3));
        cia.clock(20);
        assertEquals(0, cia.performRead(0xdd0d, 20));
        // continuous: the second A underflow makes B underflow and reload
        cia.performWrite(0xdd0d, 0x82, 20);
        // 0x11 starts timer A with force load in continuous mode; the earlier ICR write 0x82 set
        // the mask bit for timer B.
        cia.performWrite(0xdd0e, 0x11, 20);
        cia.clock(23);
        // 0x83 is both flags plus bit 7, which is set because the flagged timer B is masked in.
        assertEquals(0x83, cia.performRead(0xdd0d, 23));
        assertEquals(1, cia.performRead(0xdd06, 23));
        // mask cleared again
        cia.performWrite(0xdd0d, 0x02, 23);
        cia.clock(32);
        assertEquals(0x03, cia.performRead(0xdd0d, 32));
        cia.reset();
    }

    @Test
    public void vicBankFromPortA() {
        CIA cia = CIA.CIA2;
        cia.reset();
        assertEquals(0, cia.getVicBank());
        // Bits 0-1 of port A select the bank inverted: 0x96 has 10, which is bank 1 at $4000, and
        // 0x94 has 00, which is bank 3 at $C000.
        cia.performWrite(0xdd02, 0x3f, 0);
        cia.performWrite(0xdd00, 0x96, 0);
        assertEquals(0x4000, cia.getVicBank());
        cia.performWrite(0xdd00, 0x94, 0);
        assertEquals(0xc000, cia.getVicBank());
        cia.reset();
    }
}
