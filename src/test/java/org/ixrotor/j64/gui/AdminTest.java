package org.ixrotor.j64.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.io.File;

import org.junit.Test;

/** Needs a display (Xvfb under .ci/run). */
public class AdminTest {

    /** Escape closes the console as its close box does: settings saved, menus given back. */
    @Test
    public void escapeQuitsTheConsole() throws Exception {
        // quit saves c64-config.xml in the working directory; a user's own file is put aside
        File file = new File("c64-config.xml"), own = new File("c64-config.xml.own");
        boolean kept = file.renameTo(own);
        boolean[] menus = {false};
        Admin[] admin = new Admin[1];
        try {
            EventQueue.invokeAndWait(() -> admin[0] = new Admin(() -> menus[0] = true));
            EventQueue.invokeAndWait(() -> admin[0].getRootPane().dispatchEvent(new KeyEvent(
                    admin[0].getRootPane(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                    KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
            assertTrue(menus[0]);
            assertTrue(file.exists());
            assertFalse(admin[0].isDisplayable());
        } finally {
            file.delete();
            if (kept) {
                own.renameTo(file);
            }
        }
    }
}
