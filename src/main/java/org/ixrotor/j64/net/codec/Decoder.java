package org.ixrotor.j64.net.codec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * Reads the type tag of each frame and hands the rest to the matching codec. Returns null, with
 * the reader index back before the tag, while a frame is incomplete.
 */
final class Decoder extends FrameDecoder {

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
        // Every frame holds at least the tag and a 4-byte length or key code.
        if (buffer.readableBytes() < 1 + 4) {
            return null;
        }
        // The codecs reset to this mark when the frame is incomplete.
        buffer.markReaderIndex();
        int tag = buffer.readByte();
        switch (tag) {
            case 65:
                return Codecs.ac.decode(buffer);
            case 67:
                return Codecs.cc.decode(buffer);
            case 73:
                return decodeImage(buffer);
            case 75:
                return Codecs.kc.decode(buffer);
            case 83:
                return Codecs.sc.decode(buffer);
            default:
                throw new IOException("unknown frame tag: " + tag);
        }
    }

    /**
     * Reads back the PNG that Encoder writes.
     */
    private BufferedImage decodeImage(ChannelBuffer buffer) throws IOException {
        byte[] data = Codecs.readFrame(buffer, "image");
        if (data == null) {
            return null;
        }
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        if (img == null) {
            throw new IOException("unreadable image");
        }
        return img;
    }
}
