package org.ixrotor.j64.io;

import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.ixrotor.j64.app.C64;

/**
 * The C64 keyboard matrix and joysticks. Keys are queued from any thread (the window, the network
 * reader) and applied on the CPU thread by CIA 1's clock. Alt is the Commodore key; in joystick
 * mode the cursor keys and Ctrl (fire) move the joystick.
 */
public enum Keyboard {
    KEYBOARD;

    public enum JoyStick {
        NONE, ONE, TWO
    }

    public static final class Key {

        final org.ixrotor.j64.net.type.Key key;
        final JoyStick joy;

        public Key(org.ixrotor.j64.net.type.Key key, JoyStick joy) {
            this.key = key;
            this.joy = joy;
        }
    }

    // Matrix positions: column (port A bit) * 8 + row (port B bit).
    private static final int DEL = 0, RETURN = 1, CRSR_RIGHT = 2, F7 = 3, F1 = 4, F3 = 5, F5 = 6,
            CRSR_DOWN = 7, LSHIFT = 15, PLUS = 40, MINUS = 43, PERIOD = 44, COLON = 45, AT = 46,
            COMMA = 47, POUND = 48, STAR = 49, SEMICOLON = 50, HOME = 51, EQUALS = 53,
            UP_ARROW = 54, SLASH = 55, LEFT_ARROW = 57, CTRL = 58, SPACE = 60, CBM = 61, RUN_STOP = 63;
    private static final int[] LETTERS = {10, 28, 20, 18, 14, 21, 26, 29, 33, 34, 37, 42, 36, 39, 38,
        41, 62, 17, 13, 22, 30, 31, 9, 23, 25, 12};
    private static final int[] DIGITS = {35, 56, 59, 8, 11, 16, 19, 24, 27, 32};
    // Flags of a mapped key: SHIFT pressed or taken away with it, RESTORE, a joystick bit (port 2).
    private static final int SHIFT_ON = 0x100, SHIFT_OFF = 0x200, RESTORE = 0x400, JOY = 0x800,
            JOY2 = 0x1000;
    /** Two PAL frames: each key change lasts this long so the ROM's 60 Hz scan sees it. */
    static final long HOLD = 2 * 312 * VIC.SCAN_RATE;
    /** Jam detector: keys still down with no key event for this wall time are released. */
    private static final long JAM_MS = 1000, JAM_CHECK = 20000;

    private final ConcurrentLinkedQueue<Key> queue = new ConcurrentLinkedQueue<>();
    // PC key codes down, in press order, with their mapping; guarded by this.
    private final Map<Integer, Integer> down = new LinkedHashMap<>();
    private final int[] matrix = new int[8];
    private int joy1, joy2;
    private boolean restore;
    private long next, nextCheck, last;
    volatile long lastEvent;
    private volatile boolean ready;

    public void addKey(Key key) {
        lastEvent = System.currentTimeMillis();
        queue.add(key);
    }

    public boolean isReady() {
        return ready;
    }

    public synchronized void stop() {
        queue.clear();
        down.clear();
        next = nextCheck = 0;
        update();
    }

    /** CIA 1 port A as read: joystick 2 (bits 0-4 active low), keyboard rows pulled low. */
    synchronized int readPortA(int rowsOut) {
        int cols = 0;
        for (int c = 0; c < 8; c++) {
            if ((matrix[c] & ~rowsOut & 0xff) != 0) {
                cols |= 1 << c;
            }
        }
        return ~(cols | joy2) & 0xff;
    }

    /** CIA 1 port B as read: the rows of the columns driven low on port A, and joystick 1. */
    synchronized int readPortB(int columnsOut) {
        int rows = 0;
        for (int c = 0; c < 8; c++) {
            if ((columnsOut & 1 << c) == 0) {
                rows |= matrix[c];
                ready = true; // the ROM scans the keyboard
            }
        }
        return ~(rows | joy1) & 0xff;
    }

    /** Applies queued keys (CIA 1 clocks it). */
    void clock(long cycles) {
        if (cycles < last) { // the cycle count started again
            next = nextCheck = cycles;
        }
        last = cycles;
        if (cycles >= next && !queue.isEmpty()) {
            apply(cycles);
        }
        if (cycles >= nextCheck) {
            nextCheck = cycles + JAM_CHECK;
            jam(cycles);
        }
    }

    /** After a reset the ROM starts again (CIA 1's reset). */
    void reset() {
        ready = false;
    }

    private synchronized void apply(long cycles) {
        Key k = queue.poll();
        if (k == null) {
            return;
        }
        int code = k.key.getData();
        if (k.key.getState() == org.ixrotor.j64.net.type.Key.State.PRESSED) {
            int m = map(code, k.joy);
            if (m < 0 || down.containsKey(code)) { // unknown, or the PC's autorepeat
                return;
            }
            down.put(code, m);
        } else if (down.remove(code) == null) {
            return;
        }
        next = cycles + HOLD;
        update();
    }

    // A key whose release was lost (a dropped remote message) does not stay down.
    private synchronized void jam(long cycles) {
        if (!down.isEmpty() && queue.isEmpty() && System.currentTimeMillis() - lastEvent > JAM_MS
                && C64.C64.isKeyJam()) {
            down.clear();
            next = cycles + HOLD;
            update();
        }
    }

    private void update() {
        Arrays.fill(matrix, 0);
        joy1 = joy2 = 0;
        int shift = 0;
        boolean nmi = false;
        for (int m : down.values()) {
            if ((m & JOY) != 0) {
                if ((m & JOY2) != 0) {
                    joy2 |= m & 0x1f;
                } else {
                    joy1 |= m & 0x1f;
                }
            } else if ((m & RESTORE) != 0) {
                nmi = true;
            } else {
                matrix[(m & 0x3f) >> 3] |= 1 << (m & 7);
                if ((m & (SHIFT_ON | SHIFT_OFF)) != 0) {
                    shift = m; // the last key pressed decides
                }
            }
        }
        if ((shift & SHIFT_ON) != 0) {
            matrix[LSHIFT >> 3] |= 1 << (LSHIFT & 7);
        } else if ((shift & SHIFT_OFF) != 0) {
            matrix[LSHIFT >> 3] &= ~(1 << (LSHIFT & 7));
        }
        if (nmi != restore) {
            restore = nmi;
            if (nmi) {
                CIA.CIA2.setNMI(8);
            } else {
                CIA.CIA2.clearNMI(8);
            }
        }
    }

    // A PC key code as a matrix position with flags, or -1.
    private int map(int code, JoyStick joy) {
        if (joy != JoyStick.NONE) {
            int bit = code == KeyEvent.VK_UP ? 1 : code == KeyEvent.VK_DOWN ? 2
                    : code == KeyEvent.VK_LEFT ? 4 : code == KeyEvent.VK_RIGHT ? 8
                    : code == KeyEvent.VK_CONTROL ? 16 : 0;
            if (bit != 0) {
                return JOY | (joy == JoyStick.TWO ? JOY2 : 0) | bit;
            }
        }
        boolean shift = down.containsKey(KeyEvent.VK_SHIFT);
        if (code >= KeyEvent.VK_A && code <= KeyEvent.VK_Z) {
            return LETTERS[code - KeyEvent.VK_A];
        }
        if (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9) {
            if (shift) { // the PC's @ ^ & * ( ); ! # $ % are as on the C64
                switch (code) {
                    case KeyEvent.VK_2: return AT | SHIFT_OFF;
                    case KeyEvent.VK_6: return UP_ARROW | SHIFT_OFF;
                    case KeyEvent.VK_7: return DIGITS[6] | SHIFT_ON;
                    case KeyEvent.VK_8: return STAR | SHIFT_OFF;
                    case KeyEvent.VK_9: return DIGITS[8] | SHIFT_ON;
                    case KeyEvent.VK_0: return DIGITS[9] | SHIFT_ON;
                }
            }
            return DIGITS[code - KeyEvent.VK_0];
        }
        if (code >= KeyEvent.VK_NUMPAD0 && code <= KeyEvent.VK_NUMPAD9) {
            return DIGITS[code - KeyEvent.VK_NUMPAD0] | SHIFT_OFF;
        }
        if (code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F8) { // F2, F4, F6, F8 are shifted
            int f = code - KeyEvent.VK_F1;
            return new int[]{F1, F3, F5, F7}[f >> 1] | ((f & 1) != 0 ? SHIFT_ON : 0);
        }
        switch (code) {
            case KeyEvent.VK_QUOTE: return (shift ? DIGITS[2] : DIGITS[7]) | SHIFT_ON;
            case KeyEvent.VK_SEMICOLON: return shift ? COLON | SHIFT_OFF : SEMICOLON;
            case KeyEvent.VK_EQUALS: return shift ? PLUS | SHIFT_OFF : EQUALS;
            case KeyEvent.VK_MINUS: return shift ? LEFT_ARROW | SHIFT_OFF : MINUS;
            case KeyEvent.VK_OPEN_BRACKET: return COLON | SHIFT_ON;
            case KeyEvent.VK_CLOSE_BRACKET: return SEMICOLON | SHIFT_ON;
            case KeyEvent.VK_BACK_SLASH: return POUND;
            case KeyEvent.VK_BACK_QUOTE: return LEFT_ARROW;
            case KeyEvent.VK_COMMA: return COMMA;
            case KeyEvent.VK_PERIOD: return PERIOD;
            case KeyEvent.VK_SLASH: return SLASH;
            case KeyEvent.VK_PLUS: case KeyEvent.VK_ADD: return PLUS | SHIFT_OFF;
            case KeyEvent.VK_SUBTRACT: return MINUS | SHIFT_OFF;
            case KeyEvent.VK_ASTERISK: case KeyEvent.VK_MULTIPLY: return STAR | SHIFT_OFF;
            case KeyEvent.VK_DIVIDE: return SLASH | SHIFT_OFF;
            case KeyEvent.VK_DECIMAL: return PERIOD | SHIFT_OFF;
            case KeyEvent.VK_COLON: return COLON | SHIFT_OFF;
            case KeyEvent.VK_AT: return AT | SHIFT_OFF;
            case KeyEvent.VK_QUOTEDBL: return DIGITS[2] | SHIFT_ON;
            case KeyEvent.VK_SPACE: return SPACE;
            case KeyEvent.VK_ENTER: return RETURN;
            case KeyEvent.VK_BACK_SPACE: case KeyEvent.VK_DELETE: return DEL;
            case KeyEvent.VK_INSERT: return DEL | SHIFT_ON;
            case KeyEvent.VK_HOME: return HOME;
            case KeyEvent.VK_ESCAPE: return RUN_STOP;
            case KeyEvent.VK_RIGHT: return CRSR_RIGHT;
            case KeyEvent.VK_LEFT: return CRSR_RIGHT | SHIFT_ON;
            case KeyEvent.VK_DOWN: return CRSR_DOWN;
            case KeyEvent.VK_UP: return CRSR_DOWN | SHIFT_ON;
            case KeyEvent.VK_SHIFT: return LSHIFT;
            case KeyEvent.VK_CONTROL: return CTRL;
            case KeyEvent.VK_ALT: return CBM;
            case KeyEvent.VK_PAUSE: return RESTORE;
            default: return -1;
        }
    }
}
