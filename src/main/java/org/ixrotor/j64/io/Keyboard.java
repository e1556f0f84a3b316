package org.ixrotor.j64.io;

/**
 * The C64 keyboard matrix and joysticks. SKELETON: filled by the Keyboard issue.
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

    public void addKey(Key key) {
    }

    public boolean isReady() {
        return false;
    }

    public void stop() {
    }

    /** CIA 1 port A as read: joystick 2 (bits 0-4 active low), keyboard rows pulled low. */
    int readPortA(int rowsOut) {
        return 0xff;
    }

    /** CIA 1 port B as read: the rows of the columns driven low on port A, and joystick 1. */
    int readPortB(int columnsOut) {
        return 0xff;
    }

    /** Applies queued keys (CIA 1 clocks it). */
    void clock(long cycles) {
    }

    /** After a reset the ROM starts again (CIA 1's reset). */
    void reset() {
    }
}
