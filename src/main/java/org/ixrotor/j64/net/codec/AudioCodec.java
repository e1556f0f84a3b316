package org.ixrotor.j64.net.codec;

import java.io.IOException;

import org.ixrotor.j64.net.type.Audio;
import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Uses simple integer length prefix to frame sound blocks; tag 65.
 */
public final class AudioCodec implements Codec<Audio> {

    @Override
    public Audio decode(ChannelBuffer buffer) throws IOException {
        // The tag byte has been read already; the reader index is marked before it.
        byte[] decoded = Codecs.readFrame(buffer, "audio");
        return decoded == null ? null : new Audio(decoded);
    }

    @Override
    public ChannelBuffer encode(Audio audio) throws IOException {
        return Codecs.frame(65, audio.getData());
    }
}
