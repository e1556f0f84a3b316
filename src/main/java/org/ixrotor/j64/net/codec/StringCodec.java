package org.ixrotor.j64.net.codec;

import java.io.IOException;

import org.jboss.netty.buffer.ChannelBuffer;

/** SKELETON. */
public final class StringCodec implements Codec<String> {

    @Override
    public String decode(ChannelBuffer buffer) throws IOException {
        return null;
    }

    @Override
    public ChannelBuffer encode(String value) throws IOException {
        return null;
    }
}
