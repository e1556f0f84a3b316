package org.ixrotor.j64.net.codec;

import java.io.IOException;

import org.ixrotor.j64.net.type.Audio;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Uses simple integer length prefix to frame sound blocks; tag 65.
 */
public final class AudioCodec implements Codec<Audio> {

    @Override
    public Audio decode(ChannelBuffer buffer) throws IOException {
        // The tag byte has been read already; the reader index is marked before it.
        int dataLength = buffer.readInt();
        if (dataLength < 0) {
            throw new IOException("invalid audio length: " + dataLength);
        }
        if (buffer.readableBytes() < dataLength) {
            buffer.resetReaderIndex(); // retry later
            return null;
        }
        byte[] decoded = new byte[dataLength];
        buffer.readBytes(decoded);
        return new Audio(decoded);
    }

    @Override
    public ChannelBuffer encode(Audio audio) throws IOException {
        byte[] data = audio.getData();
        ChannelBuffer buf = ChannelBuffers.buffer(1 + 4 + data.length);
        buf.writeByte(65);
        buf.writeInt(data.length);
        buf.writeBytes(data);
        return buf;
    }
}
