/*
 * Encodes a Key as a fixed 5-byte frame: a tag byte, then the 4-byte code.
 */
package org.ixrotor.j64.net.codec;

import java.io.IOException;

import org.ixrotor.j64.net.type.Key;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Simple fixed-length encoder.
 */
public final class KeyCodec implements Codec<Key> {

    @Override
    public Key decode(ChannelBuffer buffer) throws IOException {
        // Only the int is read, so the tag must be consumed before this is called, and 4 bytes
        // must be readable.
        return new Key(buffer.readInt());
    }

    @Override
    public ChannelBuffer encode(Key key) throws IOException {
        ChannelBuffer buf = ChannelBuffers.buffer(1 + 4);
        buf.writeByte(75); // 1 byte
        buf.writeInt(key.getCode()); // 4 bytes
        return buf;
    }
}
