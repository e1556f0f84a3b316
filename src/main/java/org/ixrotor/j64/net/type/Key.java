/*
 * Encodes a key event as one integer: a non-negative value means pressed, a negative value means
 * released.
 */
package org.ixrotor.j64.net.type;

public final class Key implements Transmit<Integer> {

    final State state;
    final int code;

    public enum State {

        PRESSED, RELEASED;
    }

    public Key(int value) {
        code = value;
        if (value < 0) {
            state = State.RELEASED;
        } else {
            state = State.PRESSED;
        }
    }

    public int getCode() {
        return code;
    }

    @Override
    public Integer getData() {
        switch (state) {
            case PRESSED:
                return code;
            case RELEASED:
                // The stored code of a released key is negative, and ~ maps it back to a
                // non-negative value, so -66 becomes 65; getCode still returns the raw -66.
                return ~code;
            default:
                return -1;
        }
    }

    public State getState() {
        return state;
    }

    @Override
    public String toString() {
        return "Key{" + "state=" + state + ", code=" + code + '}';
    }
}
