package org.ixrotor.j64.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.ixrotor.j64.net.Net;
import org.junit.Test;

public class ConfigTest {

    /**
     * The start path: with no c64-config.xml the bundled default is read and saved; a user added
     * without a name is saved and read again at the next start.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void firstStartCopiesDefaultAndNamelessUserSurvives() throws Exception {
        // read falls back to the resource of the same name, so the file sits in the working
        // directory; a user's own file there is put aside and back
        File file = new File("c64-config.xml"), own = new File("c64-config.xml.own");
        boolean kept = file.renameTo(own);
        Map<String, Net.User> users = (Map<String, Net.User>) Config.CONFIG.getConfig().get("users");
        try {
            users.clear();
            Config.CONFIG.read(file.getName());
            assertTrue(file.exists());
            assertEquals(false, Config.CONFIG.getConfig().get("serverAuto"));
            assertEquals(0, Config.CONFIG.getConfig().get("serverMax"));
            assertEquals(6464, Config.CONFIG.getConfig().get("serverPort"));
            assertEquals(1, users.size());
            assertEquals("127.0.0.1", users.get("127.0.0.1").getAddress());

            // gui.Admin's "add 127.0.0.1" saves <name></name>
            users.put("127.0.0.1", new Net.User("127.0.0.1"));
            Config.CONFIG.write(file.getName());
            users.clear();
            Config.CONFIG.read(file.getName());
            assertEquals("127.0.0.1", users.get("127.0.0.1").getAddress());
            assertEquals("", users.get("127.0.0.1").getName());
        } finally {
            file.delete();
            if (kept) {
                own.renameTo(file);
            }
        }
    }
}
