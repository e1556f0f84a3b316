package org.ixrotor.j64.net.codec;

import java.io.IOException;
import java.nio.charset.Charset;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Server notices to a client, framed like chat; tag 83.
 */
public final class StringCodec implements Codec<String> {

    @Override
    public String decode(ChannelBuffer buffer) throws IOException {
        byte[] decoded = Codecs.readFrame(buffer, "string");
        // Same charset rule as ChatCodec.
        return decoded == null ? null : new String(decoded, Charset.defaultCharset());
    }

    @Override
    public ChannelBuffer encode(String value) throws IOException {
        return Codecs.frame(83, value.getBytes(Charset.defaultCharset()));
    }
}
