package org.ixrotor.j64.net.codec;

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
     * Holds only static members and is never instantiated.
     */
    private Codecs() {
    }
}
