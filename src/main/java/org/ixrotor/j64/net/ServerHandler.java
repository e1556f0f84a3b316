package org.ixrotor.j64.net;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.ixrotor.j64.net.Net.ServerSession;
import org.ixrotor.j64.net.type.Chat;
import org.ixrotor.j64.net.type.Key;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

final class ServerHandler extends SimpleChannelHandler {

    private static final Logger logger = Logger.getLogger(ServerHandler.class.getName());
    // Only an accepted channel owns its address's entry in connected; a refused one leaves it.
    private boolean accepted;
    
    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        String address = Net.hostAddress(e.getChannel());
        // The count is raised before the checks so overLimit includes this connection. Closing a
        // refused channel still raises a disconnect event, which lowers the count again.
        ServerSession.SS.connections.incrementAndGet();
        // Checks short-circuit in this order, so only the first failing check logs and writes its
        // message. With maxConnections 2, the third connection brings the count to 3, which is
        // over 2, and it is refused. Checked and entered under one lock, as connections from the
        // same address may arrive on different worker threads.
        synchronized (ServerSession.SS.connected) {
            if (untrustedAddress(address) || duplicate(e, address) || overLimit(e)) {
                System.out.format("Connection refused from %s%n", address);
                // Told on its own channel, which is not in the group that sendKey searches; closed
                // once the key is written.
                e.getChannel().write(new Key(Net.DISCONNECT_CLIENT)).addListener(ChannelFutureListener.CLOSE);
            }
            else {
                // Only accepted channels join the group, so broadcasts never reach a refused
                // client.
                ServerSession.SS.connected
                        .put(address, new Net.User(address));
                ServerSession.SS.channels.add(e.getChannel());
                accepted = true;
            }
        }
    }

    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        String address = Net.hostAddress(e.getChannel());
        ServerSession.SS.connections.decrementAndGet();
        if (accepted) {
            ServerSession.SS.connected.remove(address);
        }
        ServerSession.SS.channels.remove(e.getChannel());
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        if (e.getMessage() instanceof Chat) {
            ServerSession.SS.chatBuffer.offer((Chat) e.getMessage());
        }
        else if (e.getMessage() instanceof Key) {
            receiveKey(e);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        logger.log(Level.SEVERE, null, e.getCause());
        e.getChannel().close();
    }

    /*
     * Prevents duplicate connections from client.
     */
    private boolean duplicate(ChannelStateEvent e, String address) {
        if (ServerSession.SS.connected.containsKey(address)) {
            String msg = String.format("Already connected from %s%n", address);
            logger.log(Level.SEVERE, msg);
            e.getChannel().write(msg);
            return true;
        }
        return false;
    }
    
    /*
     * Enforces the user-set maximum connections limit.
     */
    private boolean overLimit(ChannelStateEvent e) {
        if (ServerSession.SS.maxConnections > 0 && ServerSession.SS.connections.get() 
                > ServerSession.SS.maxConnections) {
            String msg = String.format("Server limit reached: connection rejected from %s%n", 
                    e.getChannel().getRemoteAddress().toString());
            logger.log(Level.SEVERE, msg);
            e.getChannel().write(msg);
            return true;
        }
        return false;
    }

    /*
     * Denies access to untrusted addresses.
     */
    private boolean untrustedAddress(String address) {
        // Users are keyed by the bare host address, without slash or port.
        if (!ServerSession.SS.getUsers().containsKey(address)) {
            return true;
        }
        return false;
    }

    /*
     * Receives valid keypress data only if specifically selected.
     */
    private void receiveKey(MessageEvent e) {
        String address = Net.hostAddress(e.getChannel());
        // Keys are kept only from the currently selected sender, compared without regard to case.
        // Keys from any other client are dropped.
        if (address.equalsIgnoreCase(ServerSession.SS.keySender)) {
            ServerSession.SS.keyBuffer.offer((Key) e.getMessage());
        }
    }
}
