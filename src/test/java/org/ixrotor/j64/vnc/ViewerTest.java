package org.ixrotor.j64.vnc;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.ixrotor.j64.net.Net;
import org.ixrotor.j64.net.type.Audio;
import org.ixrotor.j64.net.type.Key;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Needs a display (Xvfb under .ci/run); without one the viewer can't be made and this fails. */
public class ViewerTest {

    static final Net.ServerSession SS = Net.ServerSession.SS;
    Viewer viewer;
    int port;

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), then asserts once more so a condition never
     * met fails the test.
     */
    static void await(BooleanSupplier b) throws InterruptedException {
        for (int i = 0; i < 500 && !b.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(b.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        Map<String, Net.User> users = new HashMap<>();
        users.put("127.0.0.1", new Net.User("127.0.0.1"));
        SS.setUsers(users);
        SS.setKeySender("127.0.0.1");
        // Port 0 makes the system choose a free port; the socket is closed so the server can bind
        // it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        SS.start(port);
        // These fields are static, so resetting them here undoes playsOrDropsTheSound's change
        // before the next viewer.
        Viewer.audioInterval = 0;
        Viewer.imageInterval = 0;
        EventQueue.invokeAndWait(() -> {
            viewer = new Viewer();
            viewer.setVisible(true);
            viewer.connect("127.0.0.1", port);
        });
        // invokeAndWait returns only after connect has run, so the session is already set here.
        assertNotNull(viewer.session);
        Thread.sleep(300); // accepted by the server
    }

    @After
    public void tearDown() throws Exception {
        EventQueue.invokeAndWait(() -> {
            // Disposes every window, including dialogs opened by refused or closed connections.
            viewer.disconnect(viewer.session, null);
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
        SS.stop();
    }

    @Test
    public void paintsTheImages() throws Exception {
        BufferedImage red = new BufferedImage(384, 272, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = red.getGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 384, 272);
        BufferedImage shot = new BufferedImage(viewer.jPanel1.getWidth(), viewer.jPanel1.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        // The image is sent again on each poll because it reaches the viewer asynchronously; the
        // check is the opaque red centre pixel.
        await(() -> {
            SS.sendImage(red);
            viewer.jPanel1.paint(shot.getGraphics());
            return shot.getRGB(shot.getWidth() / 2, shot.getHeight() / 2) == 0xFFFF0000;
        });
    }

    /** Time for 12 quarter-second blocks to leave the queue. */
    long drain() throws InterruptedException {
        long t = System.nanoTime();
        for (int i = 0; i < 12; i++) {
            // 12 blocks of 22000 bytes make 3 s of sound.
            SS.sendAudio(new Audio(new byte[22000]));
            Thread.sleep(10);
        }
        await(() -> viewer.session.getAudioSize() == 0);
        return (System.nanoTime() - t) / 1000000;
    }

    @Test
    public void playsOrDropsTheSound() throws Exception {
        // whether the viewer got a line: a device can be supported yet busy
        java.lang.reflect.Field f = AudioDriver.class.getDeclaredField("dataLine");
        f.setAccessible(true);
        boolean line = f.get(viewer.audio) != null;
        // Played at its own pace with a sound line; dropped without one.
        long played = drain();
        // With a line, 3 s of sound cannot drain in under 1.5 s; without one it is dropped almost
        // at once.
        assertTrue("" + played, line ? played > 1500 : played < 1000);
        // Clicking this menu item must make the sound drain quickly; the second click switches it
        // back.
        EventQueue.invokeAndWait(viewer.jCheckBoxMenuItem1::doClick);
        assertTrue(drain() < 1000);
        EventQueue.invokeAndWait(viewer.jCheckBoxMenuItem1::doClick);
        Thread.sleep(1000);
        // The backlog is dropped every second.
        Viewer.audioInterval = 1;
        assertTrue(drain() < 2000);
    }

    /** A line that the device won't open (here, at a rate it refuses) is played without. */
    @Test(timeout = 10000)
    public void playsOnWhenTheLineWontOpen() throws Exception {
        // 1000000 is the rate the device refuses; the timeout makes a hang in play fail the test.
        AudioDriver driver = new AudioDriver(1000000, 22000);
        driver.open();
        driver.play(new Audio(new byte[22000]));
        driver.stop();
    }

    void type(int code) throws Exception {
        type(code, 0);
    }

    void type(int code, int modifiers) throws Exception {
        // A press and then a release, each dispatched on the event thread and followed by 200 ms
        // for it to reach the server.
        for (int id : new int[] {KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED}) {
            EventQueue.invokeAndWait(() -> viewer.jPanel1.dispatchEvent(new KeyEvent(viewer.jPanel1, id,
                    System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED)));
            Thread.sleep(200);
        }
    }

    @Test
    public void sendsKeysOnlyWhileTheServerAsks() throws Exception {
        type(KeyEvent.VK_A);
        assertNull(SS.getKey());
        SS.sendKey("127.0.0.1", new Key(Net.SEND_KEYS_ON));
        Thread.sleep(300);
        type(KeyEvent.VK_B);
        Key k = SS.getKey();
        assertEquals(Key.State.PRESSED, k.getState());
        assertEquals(KeyEvent.VK_B, (int) k.getData());
        // The release arrives second, carrying the complement of the key code.
        assertEquals(~KeyEvent.VK_B, SS.getKey().getCode());
        SS.sendKey("127.0.0.1", new Key(Net.SEND_KEYS_OFF));
        Thread.sleep(300);
        type(KeyEvent.VK_C);
        assertNull(SS.getKey());
    }

    @Test
    public void menuKeysGoToTheMenuAlone() throws Exception {
        SS.sendKey("127.0.0.1", new Key(Net.SEND_KEYS_ON));
        Thread.sleep(300);
        // Alt+T is consumed by the menu, so the first key the server gets must be the Q.
        type(KeyEvent.VK_T, InputEvent.ALT_DOWN_MASK); // opens Tools
        type(KeyEvent.VK_Q, InputEvent.ALT_DOWN_MASK); // no menu's mnemonic
        assertEquals(KeyEvent.VK_Q, (int) SS.getKey().getData());
    }

    @Test
    public void showsWhyTheServerRefused() throws Exception {
        // A second viewer from the same address must be refused; the check looks for a showing
        // message dialog and requires that viewer's session to stay null.
        Viewer[] second = new Viewer[1];
        EventQueue.invokeAndWait(() -> {
            second[0] = new Viewer();
            second[0].connect("127.0.0.1", port);
        });
        await(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof javax.swing.JDialog && ((javax.swing.JDialog) w)
                        .getContentPane().getComponent(0) instanceof javax.swing.JOptionPane op
                        && op.getMessage().toString().startsWith("Already connected from 127.0.0.1")) {
                    return second[0].session == null;
                }
            }
            return false;
        });
    }

    @Test
    public void leavesWhenTold() throws Exception {
        // On this command the viewer must drop its session and show a dialog.
        SS.sendKey("127.0.0.1", new Key(Net.DISCONNECT_CLIENT));
        await(() -> viewer.session == null);
        await(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof javax.swing.JDialog && w.isShowing()) {
                    return true;
                }
            }
            return false;
        });
    }
}
