package org.ixrotor.j64.app;

import java.util.prefs.Preferences;

/**
 * The emulator's start and main window. SKELETON: filled by the Desktop issue.
 */
public final class Desktop extends javax.swing.JFrame {

    public static final Preferences appPrefs = Preferences.userNodeForPackage(Desktop.class);
    public static final String debugFile = "c64-debug-" + org.ixrotor.j64.etc.Utils.localDate + ".txt";

    public static boolean saveDump() {
        return false;
    }

    public static void main(String[] args) {
    }
}
