package org.ixrotor.j64.vnc;

import java.util.prefs.Preferences;

/**
 * The viewer's start and main window. SKELETON: filled by the viewer issue.
 */
public final class Viewer extends javax.swing.JFrame {

    static final Preferences vwPrefs = Preferences.userNodeForPackage(Viewer.class);
    static volatile int audioInterval;
    static volatile int imageInterval;

    public static void main(String[] args) {
    }
}
