package org.ixrotor.j64.net.codec;

import java.io.IOException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * Stateless serialization helper.
 */
public final class Codecs {

    /**
     * One shared instance of each codec, used by Encoder and the decoder.
     */
    static final AudioCodec ac;
    static final ChatCodec cc;
    static final KeyCodec kc;
    static final StringCodec sc;

    static {
        ac = new AudioCodec();
        cc = new ChatCodec();
        kc = new KeyCodec();
        sc = new StringCodec();
    }
    private static final OneToOneEncoder encoder = new Encoder();

    /**
     * A request for the frame decoder of a decoder pipeline; a new one per call, since a frame
     * decoder keeps the partial frame of its own channel.
     *
     * @return a stateful decoder
     */
    public static FrameDecoder getDecoder() {
        return new Decoder();
    }

    /**
     * A request for the encoder handler of an encoder pipeline.
     *
     * @return a stateless encoder
     */
    public static OneToOneEncoder getEncoder() {
        return encoder;
    }

    /**
     * A frame: tag byte, 4-byte length, the bytes.
     */
    static ChannelBuffer frame(int tag, byte[] data) {
        ChannelBuffer buf = ChannelBuffers.buffer(1 + 4 + data.length);
        buf.writeByte(tag);
        buf.writeInt(data.length);
        buf.writeBytes(data);
        return buf;
    }

    /**
     * Reads a frame's length and bytes after its tag; null, with the reader index reset to the
     * mark before the tag, while the bytes have not all arrived.
     */
    static byte[] readFrame(ChannelBuffer buffer, String what) throws IOException {
        int dataLength = buffer.readInt();
        if (dataLength < 0) {
            throw new IOException("invalid " + what + " length: " + dataLength);
        }
        if (buffer.readableBytes() < dataLength) {
            buffer.resetReaderIndex(); // retry later
            return null;
        }
        byte[] data = new byte[dataLength];
        buffer.readBytes(data);
        return data;
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private Codecs() {
    }
}
