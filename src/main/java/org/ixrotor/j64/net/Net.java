package org.ixrotor.j64.net;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.ixrotor.j64.net.type.Audio;
import org.ixrotor.j64.net.type.Chat;
import org.ixrotor.j64.net.type.Key;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

/**
 * Holds only static members and nested types; the private constructor prevents instances.
 */
public final class Net {

    // Special content codes.
    public static final int SEND_KEYS_OFF = 0;
    /**
     * Codes carried in a Key message. The server sends DISCONNECT_CLIENT to a connection it
     * refuses.
     */
    public static final int SEND_KEYS_ON = 1;
    public static final int DISCONNECT_CLIENT = 2;

    /**
     * Represents a client or server connected in a chat session.
     */
    public interface ChatSession {

        /**
         * Returns the next {@link Chat} message or {@code null} if none
         * available.
         */
        public Chat getChat();

        /**
         * Send a chat {@link Chat} in this chat session.
         */
        public void sendChat(Chat chat);

        /**
         * Returns the (host) address of this client or server as identification
         * for submitting chat messages.
         */
        public String getDefaultName();
    }

    /*
     * A singleton server which clients can connect to and receive data from. In
     * addition, it can receive and send chat and key data as well as accept or
     * terminate connections.
     */
    public static enum ServerSession {

        /**
         * The single server instance, also reached directly by ServerHandler through
         * ServerSession.SS.
         */
        SS;

        /*
         * The channels currently active in this server.
         */
        final ChannelGroup channels = new DefaultChannelGroup();

        /*
         * Holds chat messages from clients which can be retrieved when needed.
         */
        final Queue<Chat> chatBuffer = new LinkedBlockingQueue<>();

        /*
         * Holds keypress data which can be retrieved when needed.
         */
        final Queue<Key> keyBuffer = new LinkedBlockingQueue<>();

        /*
         * Used for checking duplicate connections from client.
         */
        final Map<String, User> connected = new ConcurrentHashMap<>();

        /*
         * Address of the most recently selected keypress sender.
         */
        String keySender = "";

        /*
         * The maximum number of connections to accept. The default value zero
         * indicates no connection limit.
         */
        int maxConnections = 0;

        /*
         * Connection counter.
         */
        final AtomicInteger connections = new AtomicInteger(0);

        /*
         * All currently authorized client names and IP addresses.
         */
        private Map<String, User> users;

        /*
         * ServerBootstrap
         */
        private ServerBootstrap sb;

        /*
         * The current Channel.
         */
        private Channel ch;

        /*
         * Whether this server is running.
         */
        private volatile boolean isRunning;

        /*
         * Write-in-progress status flags.
         */
        private volatile boolean sendingAudio, sendingChat, sendingImage;

        /*
         * ChatSession to be returned when needed.
         */
        private final ChatSession cs = new ChatSession() {
            @Override
            public Chat getChat() {
                return chatBuffer.poll();
            }

            @Override
            public void sendChat(Chat chat) {
                // Ignore null or chat sent while previous operation still not
                // finished; same for sendAudio() and sendImage().
                if (chat == null || sendingChat) {
                    return;
                }

                final ChannelGroupFuture gf = channels.write(chat);
                // At most one chat write is in flight. Chats offered while it is pending are
                // dropped, not queued.
                sendingChat = true;
                gf.addListener((ChannelGroupFuture future) -> {
                    sendingChat = false;
                });
            }

            @Override
            public String getDefaultName() {
                // Only valid after start(); ch is null before that.
                return ch.getLocalAddress().toString();
            }
        };

        public ChatSession getChatSession() {
            return cs;
        }

        public Key getKey() {
            return keyBuffer.poll();
        }
        
        public String getKeySender() {
            return keySender;
        }

        public String getLocalAddress() {
            return ch.getLocalAddress().toString();
        }

        public String getRemoteAddress() {
            return ch.getRemoteAddress().toString();
        }

        public Map<String, User> getUsers() {
            // setUsers must be called before this, since ServerHandler calls it on every new
            // connection and unmodifiableMap rejects null.
            return Collections.unmodifiableMap(users);
        }

        public void sendAudio(Audio audio) {
            // With no client channels there is nothing to write, so the busy flag is not set.
            if (audio == null || sendingAudio || channels.size() == 0) {
                return;
            }

            final ChannelGroupFuture gf = channels.write(audio);
            sendingAudio = true;
            gf.addListener((ChannelGroupFuture future) -> {
                sendingAudio = false;
            });
        }

        public void sendKey(String address, Key key) {
            // Never dropped: gui.Admin sends Key(0) and Key(1) one right after the other.
            if (key == null) {
                return;
            }
            
            // Send to the first channel whose remote host address is address.
            for (Channel c : channels) {             
                if (hostAddress(c).equals(address)) {
                    c.write(key);
                    break;
                }
            }
        }

        public void sendImage(BufferedImage image) {
            if (image == null || sendingImage || channels.size() == 0) {
                return;
            }

            final ChannelGroupFuture gf = channels.write(image);
            sendingImage = true;
            gf.addListener((ChannelGroupFuture future) -> {
                sendingImage = false;
            });
        }

        public void setKeySender(String keySender) {
            this.keySender = keySender;
        }
        
        public void setMaxCon(int maxCon) {
            maxConnections = maxCon;
        }
        
        public void setUsers(Map<String, User> users) {
            this.users = users;
        }

        public void start(int port) {
            if (isRunning) {
                throw new IllegalStateException("Server already running.");
            }

            // One cached pool accepts connections and the other does the socket I/O; both are shut
            // down by releaseExternalResources in stop().
            sb = new ServerBootstrap(
                    new NioServerSocketChannelFactory(Executors.newCachedThreadPool(),
                            Executors.newCachedThreadPool()));
            sb.setPipelineFactory(new ServerPipelineFactory());
            // If bind throws, the pools are released, isRunning stays false and start may be
            // retried.
            try {
                ch = sb.bind(new InetSocketAddress(port));
            } catch (ChannelException ex) {
                sb.releaseExternalResources();
                throw ex;
            }
            isRunning = true;
        }

        public void stop() {
            if (!isRunning) {
                throw new IllegalStateException("Server not running.");
            }

            // Shutdown gracefully -- close all channels and release external resources.
            ChannelGroupFuture gf = channels.close();
            gf.awaitUninterruptibly();
            if (gf.isPartialFailure() || gf.isCompleteFailure()) {
                System.err.println("Some connections not closed properly. "
                        + "Check logs for errors");
            }
            ChannelFuture f = ch.close();
            f.awaitUninterruptibly();
            if (!f.isSuccess()) {
                f.getCause().printStackTrace();
            }
            sb.releaseExternalResources();
            chatBuffer.clear();
            keyBuffer.clear();
            connected.clear();
            // The users map stays as setUsers gave it, for a later start.
            isRunning = false;
        }
    }

    /*
     * Connect to a Server.
     */
    public static final class ClientSession {

        // ClientBootstrap
        private final ClientBootstrap cb;

        // The current Channel.
        private final Channel ch;

        // Associated pipeline component.
        private final ClientHandler handler;

        // ChatSession to be returned when needed.
        private final ChatSession cs = new ChatSession() {
            @Override
            public Chat getChat() {
                return handler.chatBuffer.poll();
            }

            @Override
            public void sendChat(Chat chat) {
                if (chat == null || sendingChat) {
                    return;
                }

                final ChannelFuture f = ch.write(chat);
                sendingChat = true;
                f.addListener((ChannelFuture future) -> {
                    sendingChat = false;
                });
            }

            @Override
            public String getDefaultName() {
                return ch.getLocalAddress().toString();
            }
        };

        // Write-in-progress status flags.
        private volatile boolean sendingChat, sendingKey;

        // Connects to a server at host and port and returns a corresponding ClientSession
        // or `null' if connection failed.
        public static ClientSession connect(String host, int port) throws IOException {
            final ClientBootstrap cb = new ClientBootstrap(
                    new NioClientSocketChannelFactory(Executors.newCachedThreadPool(),
                            Executors.newCachedThreadPool()));
            cb.setPipelineFactory(new ClientPipelineFactory());
            final ChannelFuture f
                    = cb.connect(new InetSocketAddress(host, port));
            // Blocks the calling thread until the connect attempt succeeds or fails.
            final Channel ch = f.awaitUninterruptibly().getChannel();
            if (!f.isSuccess()) {
                f.getCause().printStackTrace();
                cb.releaseExternalResources();
                // Failure is reported by a null result after the thread pools are released, not by
                // an exception.
                return null;
            }

            return new ClientSession(cb, ch);
        }

        public ClientSession(ClientBootstrap cb, Channel ch) {
            this.cb = cb;
            this.ch = ch;
            // Expects the channel's pipeline to hold a ClientHandler registered under the name
            // "handler".
            handler = ((ClientHandler) ch.getPipeline().get("handler"));
        }

        public void disconnect() {
            // Buffers are cleared only after the close completes, so messages arriving during the
            // close are discarded too.
            ChannelFuture f = ch.close().awaitUninterruptibly();
            if (!f.isSuccess()) {
                f.getCause().printStackTrace();
            }
            cb.releaseExternalResources();
            handler.audioBuffer.clear();
            handler.chatBuffer.clear();
            handler.keyBuffer.clear();
            handler.imageBuffer.clear();
            handler.stringBuffer.clear();
        }

        public Audio flushAudios() {
            // Returns only the newest queued item and discards the rest. For queued a, b, c it
            // returns c and leaves the queue empty. It returns null when the queue is empty.
            Audio au = handler.audioBuffer.peekLast();
            handler.audioBuffer.clear();
            return au;
        }

        public BufferedImage flushImages() {
            BufferedImage img = handler.imageBuffer.peekLast();
            handler.imageBuffer.clear();
            return img;
        }

        public Audio getAudio() {
            return handler.audioBuffer.poll();
        }

        public int getAudioSize() {
            return handler.audioBuffer.size();
        }

        public ChatSession getChatSession() {
            return cs;
        }

        public Key getKey() {
            return handler.keyBuffer.poll();
        }

        public BufferedImage getImage() {
            return handler.imageBuffer.poll();
        }

        public int getImageSize() {
            return handler.imageBuffer.size();
        }

        public String getLocalAddress() {
            return ch.getLocalAddress().toString();
        }

        public String getRemoteAddress() {
            return ch.getRemoteAddress().toString();
        }

        public String getString() {
            return handler.stringBuffer.poll();
        }

        public boolean isConnected() {
            return ch.isConnected();
        }

        public void sendKey(Key key) {
            if (key == null || sendingKey) {
                return;
            }

            final ChannelFuture f = ch.write(key);
            sendingKey = true;
            f.addListener((ChannelFuture future) -> {
                sendingKey = false;
            });
        }
    }

    /**
     * Represents a local or remote client in a chat session.
     */
    public static final class User {

        /**
         * Defaults are empty strings, never null.
         */
        private String address = "";
        private String name = "";

        public User() {
        }

        public User(String address) {
            this.address = address;
        }

        public User(String address, String name) {
            this.address = address;
            this.name = name;
        }

        public String getAddress() {
            return address;
        }

        public String getName() {
            return name;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 17 * hash + Objects.hashCode(this.address);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            // Exact class comparison. A subclass can't exist because User is final.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final User other = (User) obj;
            if (!Objects.equals(this.address, other.address)) {
                return false;
            }
            return true;
        }

    }

    /**
     * The remote host address without port, as users and the key sender are keyed: "127.0.0.1",
     * or "0:0:0:0:0:0:0:1" for IPv6.
     */
    static String hostAddress(Channel c) {
        return ((InetSocketAddress) c.getRemoteAddress()).getAddress().getHostAddress();
    }

    private Net() {
    }

}
