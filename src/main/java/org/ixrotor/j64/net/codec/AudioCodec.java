package org.ixrotor.j64.net.codec;

import java.io.IOException;

import org.ixrotor.j64.net.type.Audio;
import org.jboss.netty.buffer.ChannelBuffer;

/** SKELETON. */
public final class AudioCodec implements Codec<Audio> {

    @Override
    public Audio decode(ChannelBuffer buffer) throws IOException {
        return null;
    }

    @Override
    public ChannelBuffer encode(Audio value) throws IOException {
        return null;
    }
}
