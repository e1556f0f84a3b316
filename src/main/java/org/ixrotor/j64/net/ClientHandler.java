/*
 * Sorts each message that arrives on a client channel into one of five queues by its runtime type.
 * Net.ClientSession polls, flushes or clears those queues. On any pipeline error it logs the cause
 * and closes the channel.
 */
package org.ixrotor.j64.net;

import java.awt.image.BufferedImage;
import java.util.Deque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ixrotor.j64.net.type.Audio;
import org.ixrotor.j64.net.type.Chat;
import org.ixrotor.j64.net.type.Key;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

/**
 * ClientSession looks this handler up in its channel's pipeline under the name "handler" and reads
 * its queues directly.
 */
final class ClientHandler extends SimpleChannelHandler {

    /**
     * These queues are package-private so ClientSession can reach them. The I/O thread offers into
     * them while session callers poll. Default capacity is Integer.MAX_VALUE, so offer fails only
     * if that many are pending.
     */
    final Deque<Audio> audioBuffer = new LinkedBlockingDeque<>();
    final Deque<Chat> chatBuffer = new LinkedBlockingDeque<>();
    final Deque<Key> keyBuffer = new LinkedBlockingDeque<>();
    final Deque<BufferedImage> imageBuffer = new LinkedBlockingDeque<>();
    final Deque<String> stringBuffer = new LinkedBlockingDeque<>();

    private static final Logger logger = Logger.getLogger(ClientHandler.class.getName());

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        // The checks run in this order, so the first matching type wins. A message of any other
        // type is dropped silently.
        if (e.getMessage() instanceof Audio) {
            audioBuffer.offer((Audio) e.getMessage());
        }
        else if (e.getMessage() instanceof Chat) {
            chatBuffer.offer((Chat) e.getMessage());
        }
        else if (e.getMessage() instanceof BufferedImage) {
            // Images queue in arrival order. flushImages later returns only the last one via
            // peekLast and discards the rest.
            imageBuffer.offer((BufferedImage) e.getMessage());
        }
        else if (e.getMessage() instanceof Key) {
            keyBuffer.offer((Key) e.getMessage());
        }
        else if (e.getMessage() instanceof String) {
            stringBuffer.offer((String) e.getMessage());
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        // Any pipeline error ends the connection. Messages already queued stay until the session
        // polls, flushes or clears them. The cause is logged.
        logger.log(Level.SEVERE, null, e.getCause());
        e.getChannel().close();
    }
}
