/*
 * Runs the server session singleton and real client sessions over loopback to check chat, keys,
 * images, audio, refusals and restarts. One test reads the raw byte stream, and the last drives
 * two decoders with no sockets at all. Each test fills its users map, finds a free port, starts SS
 * and connects; tearDown disconnects any clients and stops the server. Results arrive on other
 * threads, so they are polled with await.
 */
package org.ixrotor.j64.net;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.Supplier;

import org.ixrotor.j64.net.Net.ClientSession;
import org.ixrotor.j64.net.Net.ServerSession;
import org.ixrotor.j64.net.codec.Codecs;
import org.ixrotor.j64.net.type.Audio;
import org.ixrotor.j64.net.type.Chat;
import org.ixrotor.j64.net.type.Key;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.junit.After;
import org.junit.Test;

public class NetTest {

    static final ServerSession SS = ServerSession.SS;
    final Map<String, Net.User> users = new HashMap<>();
    int port;
    ClientSession c1, c2;

    static <T> T await(Supplier<T> s) throws InterruptedException {
        // 500 polls with 10 ms sleeps give about 5 s; it returns the first non-null value, or
        // null, which the callers' asserts turn into a failure.
        for (int i = 0; i < 500; i++) {
            T t = s.get();
            if (t != null) {
                return t;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** Starts the server for 127.0.0.1 (when allowed) and connects one client. */
    ClientSession start(boolean allowed) throws Exception {
        if (allowed) {
            users.put("127.0.0.1", new Net.User("127.0.0.1"));
        }
        // Binding port 0 picks a free port, and closing the socket right away leaves that port for
        // SS.start.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        SS.setUsers(users);
        // Only the key sender's keys are taken, so the loopback client is made the sender.
        SS.setKeySender("127.0.0.1");
        SS.start(port);
        return connect();
    }

    ClientSession connect() throws Exception {
        ClientSession c = ClientSession.connect("127.0.0.1", port);
        assertNotNull(c);
        return c;
    }

    void accepted(int n) throws InterruptedException {
        // The size check is mapped to n or null, so await keeps polling until exactly n channels
        // are open.
        assertNotNull(await(() -> SS.channels.size() == n ? n : null));
    }

    @After
    public void tearDown() {
        for (ClientSession c : new ClientSession[] {c1, c2}) {
            if (c != null) {
                c.disconnect();
            }
        }
        try {
            SS.stop();
        } catch (IllegalStateException e) {
            // not started
        }
    }

    @Test
    public void chatBothWays() throws Exception {
        c1 = start(true);
        accepted(1);
        c1.getChatSession().sendChat(new Chat("to server"));
        assertEquals("to server", await(SS.getChatSession()::getChat).getData());
        SS.getChatSession().sendChat(new Chat("to viewers"));
        assertEquals("to viewers", await(c1.getChatSession()::getChat).getData());
    }

    @Test
    public void keysOnlyFromTheKeySender() throws Exception {
        c1 = start(true);
        accepted(1);
        c1.sendKey(new Key(65));
        assertEquals(65, (int) await(SS::getKey).getData());
        SS.setKeySender("127.0.0.2");
        c1.sendKey(new Key(~66));
        Thread.sleep(300);
        SS.setKeySender("127.0.0.1");
        c1.sendKey(new Key(67));
        assertEquals(67, await(SS::getKey).getCode());
        // Nothing follows 67, which shows the ~66 was never queued.
        assertNull(SS.getKey());
    }

    @Test
    public void keySwitchesAreNotDroppedBehindAnImage() throws Exception {
        users.put("127.0.0.1", new Net.User("127.0.0.1"));
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        SS.setUsers(users);
        SS.start(port);
        // A viewer that reads only later, so the image's write stays pending.
        try (Socket v = new Socket()) {
            v.setReceiveBufferSize(4096);
            v.setSoTimeout(5000);
            v.connect(new InetSocketAddress("127.0.0.1", port));
            accepted(1);
            // Noise, so its PNG (about 6 MB) outgrows the socket buffers.
            BufferedImage img = new BufferedImage(2048, 1024, BufferedImage.TYPE_INT_RGB);
            Random r = new Random(1);
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    img.setRGB(x, y, r.nextInt(0x1000000));
                }
            }
            SS.sendImage(img);
            // gui.Admin.updateSender re-selecting the key sender: off, then on at once.
            SS.sendKey("127.0.0.1", new Key(Net.SEND_KEYS_OFF));
            SS.sendKey("127.0.0.1", new Key(Net.SEND_KEYS_ON));
            DataInputStream in = new DataInputStream(v.getInputStream());
            // Each frame is a type byte and an int: 73 is the image with its byte length, followed
            // by that many bytes; 75 is a key with its code.
            assertEquals(73, in.readByte());
            in.skipNBytes(in.readInt());
            assertEquals(75, in.readByte());
            assertEquals(Net.SEND_KEYS_OFF, in.readInt());
            assertEquals(75, in.readByte());
            assertEquals(Net.SEND_KEYS_ON, in.readInt());
        }
    }

    @Test
    public void imageAndAudioArriveIntact() throws Exception {
        c1 = start(true);
        accepted(1);
        // A fixed seed keeps the image and samples the same on every run.
        Random r = new Random(1);
        BufferedImage img = new BufferedImage(384, 272, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, r.nextInt(0x1000000));
            }
        }
        byte[] samples = new byte[22000];
        r.nextBytes(samples);
        SS.sendImage(img);
        SS.sendAudio(new Audio(samples));
        BufferedImage got = await(c1::getImage);
        assertEquals(img.getWidth(), got.getWidth());
        assertEquals(img.getHeight(), got.getHeight());
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                // Every pixel must match exactly, so the image has to arrive without loss.
                assertEquals(img.getRGB(x, y), got.getRGB(x, y));
            }
        }
        assertArrayEquals(samples, await(c1::getAudio).getData());
    }

    @Test
    public void refusedConnectionsAreToldSo() throws Exception {
        // Not in the users map.
        c1 = start(false);
        // A client not in users gets DISCONNECT_CLIENT, and the server keeps no channel for it.
        assertEquals(Net.DISCONNECT_CLIENT, (int) await(c1::getKey).getData());
        assertEquals(0, SS.channels.size());
        c1.disconnect();
        c1 = null;
        // A second connection from the same address: only it is refused.
        users.put("127.0.0.1", new Net.User("127.0.0.1"));
        c1 = connect();
        accepted(1);
        c2 = connect();
        // The duplicate gets a message naming the address, then the disconnect key.
        assertTrue(await(c2::getString).startsWith("Already connected from 127.0.0.1"));
        assertEquals(Net.DISCONNECT_CLIENT, (int) await(c2::getKey).getData());
        // Once the refused one is gone, the first still holds its address.
        assertNotNull(await(() -> SS.connections.get() == 1 ? 1 : null));
        c2.disconnect();
        c2 = connect();
        // A third attempt is still refused, while c1 received nothing and stays connected.
        assertEquals(Net.DISCONNECT_CLIENT, (int) await(c2::getKey).getData());
        assertNull(c1.getKey());
        assertTrue(c1.isConnected());
    }

    @Test
    public void anIPv6ViewerIsKnownByItsWholeAddress() throws Exception {
        String v6 = "0:0:0:0:0:0:0:1";
        users.put(v6, new Net.User(v6));
        c1 = start(false);
        SS.setKeySender(v6);
        c2 = ClientSession.connect("::1", port);
        accepted(1);
        SS.sendKey(v6, new Key(Net.SEND_KEYS_ON));
        // The key reaching c2 shows that ::1 matched the users entry and the key-sender address.
        assertEquals(Net.SEND_KEYS_ON, (int) await(c2::getKey).getData());
        c2.sendKey(new Key(65));
        assertEquals(65, (int) await(SS::getKey).getData());
    }

    @Test
    public void stopAndStartKeepTheUsers() throws Exception {
        c1 = start(true);
        accepted(1);
        c1.disconnect();
        c1 = null;
        SS.stop();
        // Stopping leaves the users map intact, so on restart the same client is accepted and gets
        // no disconnect key.
        assertTrue(users.containsKey("127.0.0.1"));
        SS.start(port);
        c1 = connect();
        accepted(1);
        assertNull(c1.getKey());
    }

    @Test
    public void decoderWaitsForTheRestOfItsOwnChannelsFrame() throws Exception {
        // Two decoders stand for two channels, each with its own partial-frame state.
        DecoderEmbedder<Object> a = new DecoderEmbedder<>(Codecs.getDecoder());
        DecoderEmbedder<Object> b = new DecoderEmbedder<>(Codecs.getDecoder());
        ChannelBuffer chat = ChannelBuffers.dynamicBuffer();
        // The chat frame is 1 + 4 + 5 = 10 bytes; offering the first 7 leaves it incomplete, so
        // poll returns null.
        chat.writeByte(67);
        chat.writeInt(5);
        chat.writeBytes("hello".getBytes());
        a.offer(chat.readBytes(7));
        assertNull(a.poll());
        // Another channel's frame meanwhile.
        ChannelBuffer key = ChannelBuffers.buffer(5);
        key.writeByte(75);
        // The int ~32 on the wire decodes to a Key whose getData is 32.
        key.writeInt(~32);
        b.offer(key);
        assertEquals(32, (int) ((Key) b.poll()).getData());
        // The last 3 bytes complete a's frame, which b's frame left untouched.
        a.offer(chat);
        assertEquals("hello", ((Chat) a.poll()).getData());
    }
}
