/*
 * Emulates the two 6526 chips, one driving IRQ and one NMI depending on the nmi flag. Bus accesses
 * reach performRead and performWrite through the low four address bits. clock advances both timers
 * by the cycles elapsed since its last call and reports underflows through flag, which pulls the
 * interrupt line once while any enabled flag is pending. Reading register $D acknowledges and
 * releases the line. CIA 1 also reads its ports through Keyboard and forwards clock and reset to
 * it.
 */
package org.ixrotor.j64.io;

/**
 * The two 6526 CIAs: data ports, timers A and B and the interrupt control register.
 */
public final class CIA extends ExtChip {

    /** CIA 1 at $DC00 (keyboard, joysticks, IRQ), CIA 2 at $DD00 (VIC bank, NMI). */
    public static final CIA CIA1 = new CIA(false);
    public static final CIA CIA2 = new CIA(true);

    private final boolean nmi;
    private int pra, prb, ddra, ddrb;
    private int latchA, latchB, timerA, timerB, cra, crb;
    // interrupt flags (bits 0-4), their mask, and whether the line is held
    private int icr, mask;
    private boolean asserted;
    private long last;

    private CIA(boolean nmi) {
        this.nmi = nmi;
    }

    /** The base address of the 16 KiB the VIC sees, from CIA 2's port A bits 0-1. */
    int getVicBank() {
        // Input bits (DDR 0) read as 1, so the two low bits are inverted: pra=0 with ddra=3 gives
        // 3*0x4000 = $C000, while both bits high gives bank 0.
        return (3 - ((pra | ~ddra) & 3)) * 0x4000;
    }

    @Override
    public int performRead(int addr, long cycles) {
        switch (addr & 0xf) {
            case 0:
                // Output bits come from the port latch and input bits read high. For CIA 1 the
                // result is ANDed with the keyboard lines, which are given the other port's
                // effective output so the scan sees the driven columns.
                return nmi ? (pra | ~ddra) & 0xff
                        : (pra | ~ddra) & Keyboard.KEYBOARD.readPortA((prb | ~ddrb) & 0xff) & 0xff;
            case 1:
                return nmi ? (prb | ~ddrb) & 0xff
                        : (prb | ~ddrb) & Keyboard.KEYBOARD.readPortB((pra | ~ddra) & 0xff) & 0xff;
            case 2:
                return ddra;
            case 3:
                return ddrb;
            case 4:
                return timerA & 0xff;
            case 5:
                return timerA >> 8;
            case 6:
                return timerB & 0xff;
            case 7:
                return timerB >> 8;
            case 0xd:
                // Bit 7 reports whether the line is held; the read clears every flag and releases
                // the line, so a second read returns 0.
                int v = icr | (asserted ? 0x80 : 0);
                icr = 0;
                if (asserted) {
                    asserted = false;
                    if (nmi) {
                        clearNMI(4);
                    } else {
                        clearIRQ(2);
                    }
                }
                return v;
            case 0xe:
                return cra;
            case 0xf:
                return crb;
            default:
                return 0;
        }
    }

    @Override
    public void performWrite(int addr, int data, long cycles) {
        switch (addr & 0xf) {
            case 0:
                pra = data;
                break;
            case 1:
                prb = data;
                break;
            case 2:
                ddra = data;
                break;
            case 3:
                ddrb = data;
                break;
            case 4:
                // Writing the low byte only changes the latch; the timer picks the latch up on the
                // high-byte write, a forced load or an underflow.
                latchA = (latchA & 0xff00) | data;
                break;
            case 5:
                latchA = (latchA & 0xff) | data << 8;
                // a stopped timer loads its latch
                if ((cra & 1) == 0) {
                    timerA = latchA;
                }
                break;
            case 6:
                latchB = (latchB & 0xff00) | data;
                break;
            case 7:
                latchB = (latchB & 0xff) | data << 8;
                if ((crb & 1) == 0) {
                    timerB = latchB;
                }
                break;
            case 0xd:
                // Bit 7 chooses between setting and clearing the given mask bits. flag(0) then
                // re-checks, so enabling a flag that is already pending raises the line at once.
                if ((data & 0x80) != 0) {
                    mask |= data & 0x1f;
                } else {
                    mask &= ~data;
                }
                flag(0);
                break;
            case 0xe:
                // bit 4 forces a load and is not kept
                cra = data & 0xef;
                if ((data & 0x10) != 0) {
                    timerA = latchA;
                }
                break;
            case 0xf:
                crb = data & 0xef;
                if ((data & 0x10) != 0) {
                    timerB = latchB;
                }
                break;
            default:
                break;
        }
    }

    /** Sets interrupt flags; the line goes low when an enabled one is set. */
    private void flag(int bits) {
        icr |= bits;
        // The line is pulled only on the first enabled flag; later flags add bits without a second
        // setIRQ or setNMI until the ICR read.
        if (!asserted && (icr & mask) != 0) {
            asserted = true;
            if (nmi) {
                setNMI(4);
            } else {
                setIRQ(2);
            }
        }
    }

    @Override
    public void clock(long cycles) {
        int delta = (int) (cycles - last);
        last = cycles;
        if (!nmi) {
            Keyboard.KEYBOARD.clock(cycles);
        }
        int under = 0;
        // started and counting the system clock (CNT never pulses)
        if ((cra & 0x21) == 1) {
            timerA -= delta;
            if (timerA < 0) {
                int period = latchA + 1;
                // Folds several underflows from a large delta into one step. With latch 9, timer 3
                // and delta 15, the timer becomes -12, under = 11/10+1 = 2 and the timer becomes
                // 8.
                under = (-timerA - 1) / period + 1;
                timerA += under * period;
                // One-shot mode: stop the timer, reload it and pass only one underflow to timer B.
                if ((cra & 8) != 0) {
                    cra &= 0xfe;
                    timerA = latchA;
                    under = 1;
                }
                flag(1);
            }
        }
        // timer B counts the clock or timer A's underflows
        int count = (crb & 0x40) != 0 ? under : (crb & 0x20) == 0 ? delta : 0;
        if ((crb & 1) != 0 && count > 0) {
            timerB -= count;
            if (timerB < 0) {
                timerB += ((-timerB - 1) / (latchB + 1) + 1) * (latchB + 1);
                if ((crb & 8) != 0) {
                    crb &= 0xfe;
                    timerB = latchB;
                }
                flag(2);
            }
        }
    }

    @Override
    public void reset() {
        pra = prb = ddra = ddrb = 0;
        latchA = latchB = timerA = timerB = 0xffff;
        cra = crb = icr = mask = 0;
        asserted = false;
        if (!nmi) {
            Keyboard.KEYBOARD.reset();
        }
        resetInterrupts();
    }

    @Override
    public void stop() {
    }
}
