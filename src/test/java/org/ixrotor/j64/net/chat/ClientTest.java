package org.ixrotor.j64.net.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.util.HashMap;

import org.ixrotor.j64.net.Net;
import org.ixrotor.j64.net.etc.Utils;
import org.junit.Test;

/** Needs a display (Xvfb under .ci/run). */
public class ClientTest {

    /** The close box leaves the chat as Quit does: log written, menus given back, app running. */
    @Test
    public void closeBoxQuitsTheChat() throws Exception {
        Net.ServerSession.SS.setUsers(new HashMap<>());
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Net.ServerSession.SS.start(port);
        // the log is appended in the working directory; a user's own is cut back after
        File log = new File(String.format("c64-chat-%s.log", Utils.localDate));
        long before = log.length();
        boolean[] menus = {false};
        Client[] chat = new Client[1];
        try {
            EventQueue.invokeAndWait(() -> chat[0] = new Client(Net.ServerSession.SS.getChatSession(),
                    () -> menus[0] = true));
            EventQueue.invokeAndWait(() -> chat[0].dispatchEvent(
                    new WindowEvent(chat[0], WindowEvent.WINDOW_CLOSING)));
            assertTrue(menus[0]);
            assertTrue(log.length() > before);
            assertFalse(chat[0].isDisplayable());
        } finally {
            try (RandomAccessFile f = new RandomAccessFile(log, "rw")) {
                f.setLength(before);
            }
            if (before == 0) {
                log.delete();
            }
            Net.ServerSession.SS.stop();
        }
    }
}
