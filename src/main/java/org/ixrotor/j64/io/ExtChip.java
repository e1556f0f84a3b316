/*
 * Base for chips mapped into the emulator: subclasses implement read, write, clock, reset and
 * stop, and raise or lower CPU interrupts through the helpers. All chips share one
 * InterruptManager, which keeps a bit per source, so a line stays low while any source holds it.
 */
package org.ixrotor.j64.io;

import org.ixrotor.j64.cpu.CPU;

/**
 * 
 * The generalized class to write extension chips
 *
 */
public abstract class ExtChip {
	public abstract int performRead(final int addr, final long cycles);
	public abstract void performWrite(final int addr, final int data, final long cycles);
	public abstract void clock(final long cycles);
	public abstract void reset();
	public abstract void stop();

	void setIRQ(final int irqType) {
		InterruptManager.IM.setIRQ(irqType);
	}

	void clearIRQ(final int irqType) {
		InterruptManager.IM.clearIRQ(irqType);
	}

	void setNMI(final int nmiType) {
		InterruptManager.IM.setNMI(nmiType);
	}

	void clearNMI(final int nmiType) {
		InterruptManager.IM.clearNMI(nmiType);
	}

	void resetInterrupts() {
		InterruptManager.IM.reset();
	}

	/**
	 * The CPU is called only when the combined flags change: setting 1 then 2 gives 3 (line low),
	 * clearing 1 leaves 2 (still low), and clearing 2 gives 0, which releases the line.
	 */
	private enum InterruptManager {
		IM;

		private int nmiFlags, irqFlags;
		private int oldIrqFlags, oldNmiFlags;

		private void reset(){
			oldNmiFlags = oldIrqFlags = 0;
			nmiFlags = irqFlags = 0;
			CPU.CPU.setIRQLow(false);
			CPU.CPU.setNMILow(false);
		}

		/**
		 * Returns true when this bit was not yet set; the ExtChip wrappers ignore it.
		 */
		private boolean setIRQ(final int irqType){
			final boolean val = (irqFlags & irqType) == 0;
			irqFlags |= irqType;
			if(irqFlags != oldIrqFlags){
				CPU.CPU.setIRQLow(irqFlags != 0);
				oldIrqFlags = irqFlags;
			}
			return val;
		}

		private void clearIRQ(final int irqType){
			irqFlags &= ~irqType;
			if(irqFlags != oldIrqFlags){
				CPU.CPU.setIRQLow(irqFlags != 0);
				oldIrqFlags = irqFlags;
			}
		}

		private boolean setNMI(final int nmiType){
			final boolean val = (nmiFlags & nmiType) == 0;
			nmiFlags |= nmiType;
			if(nmiFlags != oldNmiFlags){
				CPU.CPU.setNMILow(nmiFlags != 0);
				oldNmiFlags = nmiFlags;
			}
			return val;
		}

		private void clearNMI(final int nmiType){
			nmiFlags &= ~nmiType;
			if(nmiFlags != oldNmiFlags){
				CPU.CPU.setNMILow(nmiFlags != 0);
				oldNmiFlags = nmiFlags;
			}
		}
	}
}
