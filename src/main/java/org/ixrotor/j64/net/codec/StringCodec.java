package org.ixrotor.j64.net.codec;

import java.io.IOException;
import java.nio.charset.Charset;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Server notices to a client, framed like chat; tag 83.
 */
public final class StringCodec implements Codec<String> {

    @Override
    public String decode(ChannelBuffer buffer) throws IOException {
        int dataLength = buffer.readInt();
        if (dataLength < 0) {
            throw new IOException("invalid string length: " + dataLength);
        }
        if (buffer.readableBytes() < dataLength) {
            buffer.resetReaderIndex(); // retry later
            return null;
        }
        byte[] decoded = new byte[dataLength];
        buffer.readBytes(decoded);
        // Same charset rule as ChatCodec.
        return new String(decoded, Charset.defaultCharset());
    }

    @Override
    public ChannelBuffer encode(String value) throws IOException {
        ChannelBuffer buf = ChannelBuffers.dynamicBuffer();
        buf.writeByte(83);
        byte[] data = value.getBytes(Charset.defaultCharset());
        buf.writeInt(data.length);
        buf.writeBytes(data);
        return buf;
    }
}
