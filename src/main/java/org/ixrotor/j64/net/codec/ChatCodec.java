package org.ixrotor.j64.net.codec;

import java.io.IOException;
import java.nio.charset.Charset;

import org.ixrotor.j64.net.type.Chat;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Uses simple integer length prefix to frame messages.
 */
public final class ChatCodec implements Codec<Chat> {

    @Override
    public Chat decode(ChannelBuffer buffer) throws IOException {
        // codec does not retain channel buffer
        int dataLength = buffer.readInt();
        if (dataLength < 0) {
            throw new IOException("invalid chat length: " + dataLength);
        }
        if (buffer.readableBytes() < dataLength) {
            // Rewinds to the marked reader index, so the length is read again once more bytes
            // arrive.
            buffer.resetReaderIndex(); // retry later
            return null;
        } else {
            byte[] decoded = new byte[dataLength];
            buffer.readBytes(decoded);
            // Both ends use their default charset, so peers with different defaults can garble
            // text.
            return new Chat(new String(decoded, Charset.defaultCharset()));
        }
    }

    @Override
    public ChannelBuffer encode(Chat chat) throws IOException {
        ChannelBuffer buf = ChannelBuffers.dynamicBuffer();
        buf.writeByte(67);
        // length prefix is the encoded byte count, not the character count
        byte[] data = chat.getData().getBytes(Charset.defaultCharset());
        buf.writeInt(data.length);
        buf.writeBytes(data);
        return buf;
    }
}
