/*
 * Feeds the Keyboard singleton as the emulator does. addKey queues a key, where the complement of
 * a code is its release; clock applies the queued changes; and the CIA port reads show the matrix.
 * A column driven low on port A reads its pressed rows low on port B, and the other way round. The
 * tests cover PC-to-C64 key mapping, menu mnemonics kept out of the matrix, joystick keys, RESTORE
 * as an NMI flag, the stuck-key release, and the ready state after the first full scan. Each test
 * starts with key jam off and KB.stop() called.
 */
package org.ixrotor.j64.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;

import javax.swing.JComponent;

import org.ixrotor.j64.app.C64;
import org.ixrotor.j64.app.Desktop;
import org.junit.Before;
import org.junit.Test;

public class KeyboardTest {

    private static final Keyboard KB = Keyboard.KEYBOARD;
    /**
     * Static so the cycle count only grows across tests, and each clock call is given a later time
     * than the one before.
     */
    private static long cycles = 1;

    @Before
    public void clear() {
        C64.C64.setKeyJam(false);
        KB.stop();
    }

    private static void key(int code, Keyboard.JoyStick joy) {
        KB.addKey(new Keyboard.Key(new org.ixrotor.j64.net.type.Key(code), joy));
    }

    private static void key(int code) {
        key(code, Keyboard.JoyStick.NONE);
    }

    // Runs the queue as the CPU would: one applied change per HOLD.
    private static void run(int changes) {
        for (int i = 0; i < changes; i++) {
            // Pushes the cycle count a whole HOLD ahead each time, so each call lets the next
            // queued change apply.
            KB.clock(cycles += Keyboard.HOLD);
        }
    }

    // Rows read low on port B with only this column driven low.
    private static int rows(int column) {
        // Only the given column is driven low, and the result is complemented so that pressed rows
        // read as 1s; A in column 1 gives 0x04.
        return ~KB.readPortB(~(1 << column) & 0xff) & 0xff;
    }

    @Test
    public void keysShowInTheMatrixUntilReleased() {
        key(KeyEvent.VK_A);
        // The press and its release are queued together; the release is held back, so A stays down
        // through the next single-cycle clock and is gone only after a full HOLD.
        key(~KeyEvent.VK_A);
        KB.clock(++cycles);
        assertEquals(0x04, rows(1)); // A: column 1, row 2
        // Driving row 2 low on port B reads column 1 low on port A: 0xFD.
        assertEquals(0xfd, KB.readPortA(~0x04 & 0xff)); // read the other way round
        KB.clock(++cycles);
        assertEquals("held for the ROM's scan", 0x04, rows(1));
        run(1);
        // Reading with every column low shows any key down; 0xFF means the matrix is empty.
        assertEquals(0xff, KB.readPortB(0));

        // the PC's Shift+' is the C64's Shift+2
        key(KeyEvent.VK_SHIFT);
        key(KeyEvent.VK_QUOTE);
        run(2);
        // Shift+2 on the C64: 2 is column 7 row 3 (0x08) and left Shift is column 1 row 7 (0x80).
        assertEquals(0x08, rows(7));
        assertEquals(0x80, rows(1));
        // the PC's Shift+; is the C64's unshifted :
        key(~KeyEvent.VK_QUOTE);
        key(KeyEvent.VK_SEMICOLON);
        run(2);
        assertEquals(0x20, rows(5));
        // The PC's Shift is still held here, yet neither Shift nor 2 shows in the matrix.
        assertEquals(0, rows(1) | rows(7));
        key(~KeyEvent.VK_SEMICOLON);
        key(~KeyEvent.VK_SHIFT);
        key(KeyEvent.VK_ENTER);
        // Three changes are queued: two releases and Return.
        run(3);
        assertEquals(0x02, rows(0));
        // Return is column 0 row 1, and it also shows when all columns are driven at once.
        assertEquals(0x02, ~KB.readPortB(0) & 0xff);
        key(~KeyEvent.VK_ENTER);
        run(1);
        assertEquals(0xff, KB.readPortB(0));
    }

    /** The emulator's window (needs a display): Alt with a menu's mnemonic opens the menu alone. */
    @Test
    public void menuKeysOfTheWindowStayOutOfTheMatrix() throws Exception {
        EventQueue.invokeAndWait(() -> {
            Desktop d = new Desktop();
            d.setVisible(true);
            JComponent screen = Screen.Canvas.CANVAS.getComponent();
            // Alt+F opens the File menu and is kept from the matrix; Alt+Q has no menu, so Q
            // reaches the matrix.
            for (int code : new int[] {KeyEvent.VK_F, KeyEvent.VK_Q}) { // File, then no menu's
                screen.dispatchEvent(new KeyEvent(screen, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                        InputEvent.ALT_DOWN_MASK, code, KeyEvent.CHAR_UNDEFINED));
            }
            d.dispose();
        });
        // One HOLD applies the single change that reached the queue, Q.
        run(1);
        assertEquals(0, rows(2)); // F: column 2, row 5
        assertEquals(0x40, rows(7)); // Q: column 7, row 6
    }

    @Test
    public void joystickKeysMoveThePortNotTheKeyboard() {
        key(KeyEvent.VK_RIGHT, Keyboard.JoyStick.TWO);
        key(KeyEvent.VK_CONTROL, Keyboard.JoyStick.ONE);
        key(KeyEvent.VK_B, Keyboard.JoyStick.TWO);
        run(3);
        // Bit 3 low on port A is right on joystick 2, and bit 4 low on port B is fire on joystick
        // 1.
        assertEquals(0xf7, KB.readPortA(0xff)); // port 2 right
        assertEquals(0xef, KB.readPortB(0xff)); // port 1 fire
        // B, which is column 3 row 4, types even though it was queued with joystick 2.
        assertEquals("other keys still type", 0x10, rows(3) & 0x10);
        assertEquals("no CRSR, no CTRL", 0, (rows(0) | rows(7)) & 0x04);
        key(~KeyEvent.VK_RIGHT, Keyboard.JoyStick.TWO);
        key(~KeyEvent.VK_CONTROL, Keyboard.JoyStick.ONE);
        key(~KeyEvent.VK_B, Keyboard.JoyStick.TWO);
        run(3);
        assertEquals(0xff, KB.readPortA(0xff));
        assertEquals(0xff, KB.readPortB(0));
    }

    @Test
    public void restoreRaisesNMI() throws Exception {
        // Reflection reads nmiFlags from the first constant of the InterruptManager enum; bit
        // value 8 is the one RESTORE sets here.
        Class<?> im = Class.forName("org.ixrotor.j64.io.ExtChip$InterruptManager");
        Field nmi = im.getDeclaredField("nmiFlags");
        nmi.setAccessible(true);
        Object manager = im.getEnumConstants()[0];
        key(KeyEvent.VK_PAUSE);
        run(1);
        assertEquals(8, nmi.getInt(manager) & 8);
        // RESTORE raises the flag without touching the key matrix.
        assertEquals(0xff, KB.readPortB(0));
        // -20 is ~19, the complement of VK_PAUSE, so this queues the release of the key pressed
        // above.
        key(-20);
        run(1);
        assertEquals(0, nmi.getInt(manager) & 8);
    }

    @Test
    public void jamDetectorReleasesAStuckKeyOnlyWhenOn() {
        key(KeyEvent.VK_Q);
        run(1);
        KB.lastEvent -= 5000; // no key event for 5 s
        run(2);
        assertEquals("off: stays down", 0x40, rows(7));
        C64.C64.setKeyJam(true);
        // With the jam detector on and no event for over 5 s, Q is released within two changes.
        run(2);
        assertEquals(0xff, KB.readPortB(0));
        // A fresh event renews lastEvent, so this Q stays down after three changes.
        key(KeyEvent.VK_Q); // an active user is not cut off
        run(3);
        assertEquals(0x40, rows(7));
    }

    @Test
    public void readyAfterTheFirstScan() {
        KB.reset();
        assertFalse(KB.isReady());
        KB.readPortB(0xff);
        assertFalse(KB.isReady());
        // Only the scan with all columns low counts; the read with 0xFF left the keyboard not
        // ready.
        KB.readPortB(0x00);
        assertTrue(KB.isReady());
    }
}
