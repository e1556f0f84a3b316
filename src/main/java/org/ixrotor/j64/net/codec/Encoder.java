/*
 * Encodes outgoing objects by their runtime type. Audio, Chat, Key and String use the shared codec
 * instances in Codecs, while BufferedImage is encoded here as PNG. Any other type yields null.
 * Each codec result begins with a tag byte.
 */
package org.ixrotor.j64.net.codec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.ixrotor.j64.net.type.Audio;
import org.ixrotor.j64.net.type.Chat;
import org.ixrotor.j64.net.type.Key;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * Encodes an outgoing object into a type-tagged ChannelBuffer using the
 * matching codec. Unknown types are encoded as null.
 */
final class Encoder extends OneToOneEncoder {

    /**
     * This format name is passed to ImageIO.write when encoding images.
     */
    static final String IMG_TYPE = "png";

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        if (msg instanceof Audio) {
            return Codecs.ac.encode((Audio) msg);
        } else if (msg instanceof BufferedImage) {
            return encodeImage((BufferedImage) msg);
        } else if (msg instanceof Chat) {
            return Codecs.cc.encode((Chat) msg);
        } else if (msg instanceof Key) {
            return Codecs.kc.encode((Key) msg);
        } else if (msg instanceof String) {
            return Codecs.sc.encode((String) msg);
        } else {
            return null;
        }
    }

    /**
     * Writes the image as PNG into memory, then copies exactly os.size() bytes. It builds a frame
     * of tag 73, a 4-byte length and those bytes, the same layout that Codecs.frame produces.
     */
    private ChannelBuffer encodeImage(BufferedImage msg) throws IOException {
        // write the image to an in-memory byte array
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageIO.write(msg, IMG_TYPE, os);
        final byte[] data = new byte[os.size()];
        System.arraycopy(os.toByteArray(), 0, data, 0, os.size());
        ChannelBuffer buf = ChannelBuffers.dynamicBuffer();
        buf.writeByte(73);
        buf.writeInt(data.length);
        buf.writeBytes(data);
        return buf;
    }
}
