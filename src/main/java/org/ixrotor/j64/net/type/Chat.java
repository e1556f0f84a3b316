/*
 * Wraps a chat message string as payload; getData returns it unchanged.
 */
package org.ixrotor.j64.net.type;

public final class Chat implements Transmit<String> {

    final String msg;

    public Chat(String msg) {
        this.msg = msg;
    }

    @Override
    public String getData() {
        return msg;
    }

}
