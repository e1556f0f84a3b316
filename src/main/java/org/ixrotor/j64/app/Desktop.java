/*
 * Builds the main window, with the emulator screen in the centre and five menus whose items
 * forward to the C64.C64 singleton. Key presses and releases on the frame or on the screen
 * component become Key events. A release is sent as the bitwise complement of the key code. The
 * codes still held are tracked, so that opening a menu can send their releases itself. One
 * listener serves every menu item and dispatches on the event source, and longer jobs such as
 * typing text run through runTask, off the event thread. main shows the window on the event thread
 * and waits for it before calling C64.C64.init.
 */
package org.ixrotor.j64.app;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.MenuSelectionManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileFilter;

import org.ixrotor.j64.etc.Utils;
import org.ixrotor.j64.gui.Admin;
import org.ixrotor.j64.gui.Dump;
import org.ixrotor.j64.gui.FileList;
import org.ixrotor.j64.gui.Patch;
import org.ixrotor.j64.io.Audio;
import org.ixrotor.j64.io.Loader;
import org.ixrotor.j64.io.Screen;
import org.ixrotor.j64.net.Net;
import org.ixrotor.j64.net.chat.Client;
import org.ixrotor.j64.net.type.Key;

/**
 * The emulator's start and main window: the C64 screen, the keys typed into it and the menus that
 * drive C64.
 */
public final class Desktop extends javax.swing.JFrame {

    /**
     * One user preferences node for the whole org.ixrotor.j64.app package, reachable from any
     * class through this static field.
     */
    public static final Preferences appPrefs = Preferences.userNodeForPackage(Desktop.class);
    /**
     * Dump and Patch append here while "Save Dumps to File" is checked.
     */
    public static final String debugFile = "c64-debug-" + Utils.localDate + ".txt";
    /**
     * Written by the event thread when Save Dumps to File changes and read through saveDump();
     * volatile, so a read from another thread sees the latest setting.
     */
    private static volatile boolean saveDump;
    /**
     * One chooser kept for the window's lifetime, so each Open Program dialog starts in the folder
     * it last showed.
     */
    private final JFileChooser fc = new JFileChooser();
    /**
     * True from chat() until the chat client's callback runs; serverMenuSelected reads it so Chat
     * stays disabled while a chat window is open.
     */
    private boolean chatOpen;
    // keys down in the window, for the C64 to release when a menu takes their release
    private final Set<Integer> keysDown = new HashSet<>();

    public static boolean saveDump() {
        return saveDump;
    }

    /**
     * Builds the menus and screen first, then limits the file chooser to what
     * Utils.isAcceptProgram accepts; the description lists the extensions openProgram
     * distinguishes.
     */
    public Desktop() {
        initComponents();
        fc.setFileFilter(new FileFilter() {

            @Override
            public boolean accept(File f) {
                return Utils.isAcceptProgram(f);
            }

            @Override
            public String getDescription() {
                return "Programs (d64|t64|prg|p00|txt)";
            }
        });
    }

    /**
     * invokeAndWait creates and shows the frame on the event dispatch thread and blocks until that
     * is done, so C64.C64.init runs only once the window exists; an exception thrown in run comes
     * back here wrapped in an InvocationTargetException.
     */
    public static void main(String[] args) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {

            @Override
            public void run() {
                new Desktop().setVisible(true);
            }
        });
        C64.C64.init();
    }

    /**
     * Runs a job off the event thread as a C64 task, so stop cancels it.
     */
    private static void runTask(final Runnable r) {
        // The id is taken before the task is added, so the finally below removes exactly this task
        // whether r returns or throws.
        final int id = C64.C64.getTaskId();
        C64.C64.addTask(id, new Callable<Void>() {

            @Override
            public Void call() {
                try {
                    r.run();
                } finally {
                    C64.C64.removeTask(id);
                }
                return null;
            }
        });
    }

    /**
     * Stops the emulator before ending the JVM; an interrupt while stopping is only logged, and
     * the exit still happens.
     */
    private void exit() {
        try {
            C64.C64.stop();
        } catch (InterruptedException ex) {
            Logger.getLogger(Desktop.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.exit(0);
    }

    /**
     * A key that isMenuKey judges a menu key for this menu bar is left to Swing and reaches
     * neither keysDown nor the C64.
     */
    private void key(KeyEvent evt, boolean pressed) {
        int code = evt.getKeyCode();
        if (org.ixrotor.j64.net.etc.Utils.isMenuKey(jMenuBar1, evt)) {
            return;
        }
        if (pressed) {
            keysDown.add(code);
        } else {
            keysDown.remove(code);
        }
        // A press sends the code and a release its complement; for example, VK_A (65) is sent as
        // 65 when pressed and as -66 when released. The second argument is whatever
        // C64.C64.getJoyStick(false) returns.
        C64.C64.addKey(new Key(pressed ? code : ~code), C64.C64.getJoyStick(false));
    }

    /**
     * An open menu (Alt+F, say) and the dialogs it opens take the releases of the keys still down.
     */
    private void releaseKeys() {
        // Sends a release (~code) for each code still recorded, then empties the set. A key whose
        // real release was taken by a menu or dialog therefore isn't left held in the C64. Because
        // keysDown is a set, a repeated press records the code once and it is released once.
        for (int code : keysDown) {
            C64.C64.addKey(new Key(~code), C64.C64.getJoyStick(false));
        }
        keysDown.clear();
    }

    /**
     * .prg/.p00 load and run at once; a .d64/.t64 offers its list and the pick is typed as LOAD
     * and RUN; a .txt is typed line by line.
     */
    private void openProgram() {
        // Cancelling or closing the chooser does nothing.
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        final String name = fc.getSelectedFile().getPath();
        // A switch on a String needs constant case labels, so Utils.d64, Utils.t64 and Utils.txt
        // are constant strings; any other extension falls to default.
        switch (Utils.getExtension(name)) {
            case Utils.d64:
            case Utils.t64:
                // buildProgramList is called here on the event thread, and FileList is then built
                // from Loader.LOADER.getList().
                C64.C64.buildProgramList(name);
                final String file = new FileList(this, true, Loader.LOADER.getList()).getFile();
                // A null or blank pick types nothing. Otherwise the trimmed name is typed into
                // LOAD"name",8,1 and then RUN; for example, a pick of " GAME " types
                // LOAD"GAME",8,1 then RUN.
                if (file != null && !file.trim().isEmpty()) {
                    runTask(new Runnable() {

                        @Override
                        public void run() {
                            C64.C64.text(Arrays.asList("LOAD\"" + file.trim() + "\",8,1", "RUN"));
                        }
                    });
                }
                break;
            case Utils.txt:
                runTask(new Runnable() {

                    @Override
                    public void run() {
                        C64.C64.text(Utils.getText(name));
                    }
                });
                break;
            default:
                // readPGM waits for the keyboard after its reset
                runTask(new Runnable() {

                    @Override
                    public void run() {
                        C64.C64.buildProgramList(name);
                    }
                });
                break;
        }
    }

    /**
     * The clipboard is read on the event thread; only the typing of its text runs as a task.
     */
    private void paste() {
        final String s = Utils.getClipboardContents();
        runTask(new Runnable() {

            @Override
            public void run() {
                C64.C64.text(s);
            }
        });
    }

    private void reset(final boolean soft) {
        C64.C64.reset(soft);
        // a reset ends the steady throttle
        jCheckBoxMenuItem1.setSelected(false);
    }

    /**
     * Runs as a task, so the call with 200 doesn't block the event thread and stop can cancel it.
     */
    private void simulateBreak() {
        runTask(new Runnable() {

            @Override
            public void run() {
                C64.C64.simulateBreak(200);
            }
        });
    }

    /**
     * Cancel gives null, hence -1, and nothing happens. Otherwise Utils.validateInt gets the text
     * with 10, 1 and 3601, and any result other than -1 is passed on in milliseconds; for example,
     * 30 becomes 30000.
     */
    private void throttleTime() {
        String s = JOptionPane.showInputDialog(this, "Full speed for how many seconds?", "10");
        int sec = s == null ? -1 : Utils.validateInt(s, 10, 1, 3601);
        if (sec != -1) {
            C64.C64.throttleCPUTime(sec * 1000);
        }
    }

    /**
     * The slider runs from 0 (slowest, 200 ms a frame) to 100 (no pause); PAL is 90.
     */
    private void speed() {
        // The start position comes from the canvas rate as (200 - rate) / 2; for example, a rate
        // of 20 gives 90 and a rate of 200 gives 0. Integer division drops the half of an odd
        // difference.
        JSlider slider = new JSlider(0, 100, (200 - Screen.Canvas.CANVAS.getOldrate()) / 2);
        slider.setMajorTickSpacing(25);
        slider.setMinorTickSpacing(5);
        slider.setPaintTicks(true);
        slider.setPaintLabels(true);
        if (JOptionPane.showConfirmDialog(this, slider, "Speed", JOptionPane.OK_CANCEL_OPTION)
                == JOptionPane.OK_OPTION) {
            // Only OK applies the slider value; Cancel or closing the dialog leaves the speed as
            // it was.
            C64.C64.throttleCPU(slider.getValue(), 100);
        }
    }

    /**
     * The choice follows isServer() as read at the click, so the same item starts and stops the
     * server.
     */
    private void server() {
        if (C64.C64.isServer()) {
            C64.C64.stopServer();
        } else {
            C64.C64.startServer();
        }
    }

    /**
     * Admin is disabled while its window is open and turned back on by the window's callback, so
     * this menu can't open a second one before then.
     */
    private void admin() {
        jMenuItem13.setEnabled(false);
        new Admin(new Admin.Callback() {

            @Override
            public void enableMenus() {
                jMenuItem13.setEnabled(true);
            }
        });
    }

    /**
     * Chat stays disabled until the client calls back. It is then enabled again only if the server
     * still runs, the same rule serverMenuSelected applies.
     */
    private void chat() {
        chatOpen = true;
        jMenuItem14.setEnabled(false);
        new Client(Net.ServerSession.SS.getChatSession(), new Client.Callback() {

            @Override
            public void enableMenus() {
                chatOpen = false;
                jMenuItem14.setEnabled(C64.C64.isServer());
            }
        });
    }

    /**
     * The server's state is read each time its menu opens.
     */
    private void serverMenuSelected() {
        // The label follows the server state, because the same item toggles the server.
        jMenuItem12.setText(C64.C64.isServer() ? "Stop Server" : "Start Server");
        jMenuItem14.setEnabled(C64.C64.isServer() && !chatOpen);
    }

    /**
     * Compares the source with each item field by identity. A check box has already toggled itself
     * when its action fires, so isSelected gives the new state.
     */
    private void actionPerformed(ActionEvent evt) {
        Object o = evt.getSource();
        if (o == jMenuItem1) {
            openProgram();
        } else if (o == jMenuItem2) {
            paste();
        } else if (o == jMenuItem3) {
            exit();
        } else if (o == jMenuItem4) {
            C64.C64.pause();
        } else if (o == jMenuItem5) {
            reset(true);
        } else if (o == jMenuItem6) {
            reset(false);
        } else if (o == jMenuItem7) {
            simulateBreak();
        } else if (o == jCheckBoxMenuItem1) {
            C64.C64.throttleCPU();
        } else if (o == jMenuItem8) {
            throttleTime();
        } else if (o == jMenuItem9) {
            speed();
        } else if (o == jCheckBoxMenuItem2) {
            Audio.AUDIO.setSound(jCheckBoxMenuItem2.isSelected());
        } else if (o == jCheckBoxMenuItem3) {
            C64.C64.twoPlayer = jCheckBoxMenuItem3.isSelected();
        } else if (o == jMenuItem10) {
            new Dump(this, false);
        } else if (o == jMenuItem11) {
            new Patch(this, false);
        } else if (o == jCheckBoxMenuItem4) {
            saveDump = jCheckBoxMenuItem4.isSelected();
        } else if (o == jMenuItem12) {
            server();
        } else if (o == jMenuItem13) {
            admin();
        } else if (o == jMenuItem14) {
            chat();
        } else if (o == jMenuItem15) {
            JOptionPane.showMessageDialog(this, C64.ABOUT_MESSAGE, "About",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Sets text and mnemonic, routes the item's action to actionPerformed, appends the item to
     * menu and returns the same object, so a JCheckBoxMenuItem passed in can be cast back.
     */
    private JMenuItem item(JMenu menu, JMenuItem item, String text, char mnemonic) {
        item.setText(text);
        item.setMnemonic(mnemonic);
        item.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                Desktop.this.actionPerformed(evt);
            }
        });
        menu.add(item);
        return item;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jMenuBar1 = new JMenuBar();
        jMenu1 = new JMenu("File");
        jMenu2 = new JMenu("Machine");
        jMenu3 = new JMenu("Tools");
        jMenu4 = new JMenu("Server");
        jMenu5 = new JMenu("Help");

        // Closing must stop the emulator first.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("j64");
        setMinimumSize(new java.awt.Dimension(320, 240));
        // windowClosing goes through exit, which stops the emulator and ends the JVM.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent evt) {
                exit();
            }
        });

        // Keys go to the C64 from the frame or the screen, whichever has the focus; Tab too.
        KeyListener keys = new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent evt) {
                key(evt, true);
            }

            @Override
            public void keyReleased(KeyEvent evt) {
                key(evt, false);
            }
        };
        JComponent screen = Screen.Canvas.CANVAS.getComponent();
        addKeyListener(keys);
        screen.addKeyListener(keys);
        // Without these calls Tab and Shift+Tab would be consumed for focus traversal and never
        // reach key().
        setFocusTraversalKeysEnabled(false);
        screen.setFocusTraversalKeysEnabled(false);
        // Fires on every change of the menu selection path, including when it empties, so held
        // keys are released when a menu opens and again when it closes.
        MenuSelectionManager.defaultManager().addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent evt) {
                releaseKeys();
            }
        });

        jMenu1.setMnemonic('F');
        jMenuItem1 = item(jMenu1, new JMenuItem(), "Open Program...", 'O');
        jMenuItem2 = item(jMenu1, new JMenuItem(), "Paste", 'P');
        jMenu1.addSeparator();
        jMenuItem3 = item(jMenu1, new JMenuItem(), "Exit", 'x');
        jMenuBar1.add(jMenu1);

        jMenu2.setMnemonic('M');
        jMenuItem4 = item(jMenu2, new JMenuItem(), "Pause / Resume", 'P');
        jMenuItem5 = item(jMenu2, new JMenuItem(), "Soft Reset", 'S');
        jMenuItem6 = item(jMenu2, new JMenuItem(), "Hard Reset", 'H');
        jMenuItem7 = item(jMenu2, new JMenuItem(), "Break", 'B');
        jMenu2.addSeparator();
        jCheckBoxMenuItem1 = (JCheckBoxMenuItem) item(jMenu2, new JCheckBoxMenuItem(), "Full Speed", 'F');
        jMenuItem8 = item(jMenu2, new JMenuItem(), "Full Speed for a Time...", 'T');
        jMenuItem9 = item(jMenu2, new JMenuItem(), "Speed...", 'e');
        jMenu2.addSeparator();
        jCheckBoxMenuItem2 = (JCheckBoxMenuItem) item(jMenu2, new JCheckBoxMenuItem(), "Sound", 'o');
        // Sound starts ticked to match Audio's current state; the other check boxes start
        // unticked.
        jCheckBoxMenuItem2.setSelected(Audio.AUDIO.isSound());
        jCheckBoxMenuItem3 = (JCheckBoxMenuItem) item(jMenu2, new JCheckBoxMenuItem(), "Two Players", 'w');
        jMenuBar1.add(jMenu2);

        jMenu3.setMnemonic('T');
        jMenuItem10 = item(jMenu3, new JMenuItem(), "Dump Memory...", 'D');
        jMenuItem11 = item(jMenu3, new JMenuItem(), "Patch Memory...", 'P');
        jCheckBoxMenuItem4 = (JCheckBoxMenuItem) item(jMenu3, new JCheckBoxMenuItem(), "Save Dumps to File", 'S');
        jMenuBar1.add(jMenu3);

        jMenu4.setMnemonic('S');
        // The server menu's items are brought up to date each time it opens; deselect and cancel
        // need nothing.
        jMenu4.addMenuListener(new MenuListener() {

            @Override
            public void menuSelected(MenuEvent evt) {
                serverMenuSelected();
            }

            @Override
            public void menuDeselected(MenuEvent evt) {
            }

            @Override
            public void menuCanceled(MenuEvent evt) {
            }
        });
        jMenuItem12 = item(jMenu4, new JMenuItem(), "Start Server", 'S');
        jMenuItem13 = item(jMenu4, new JMenuItem(), "Admin...", 'A');
        jMenuItem14 = item(jMenu4, new JMenuItem(), "Chat...", 'C');
        // serverMenuSelected enables Chat later, while a server runs and no chat window is open.
        jMenuItem14.setEnabled(false);
        jMenuBar1.add(jMenu4);

        jMenu5.setMnemonic('H');
        jMenuItem15 = item(jMenu5, new JMenuItem(), "About", 'A');
        jMenuBar1.add(jMenu5);

        setJMenuBar(jMenuBar1);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(screen, BorderLayout.CENTER);

        // pack sizes the frame to its contents, and a null argument to setLocationRelativeTo
        // centres the frame on the screen.
        pack();
        setLocationRelativeTo(null);
    }// </editor-fold>

    // Variables declaration - do not modify
    private JCheckBoxMenuItem jCheckBoxMenuItem1;
    private JCheckBoxMenuItem jCheckBoxMenuItem2;
    private JCheckBoxMenuItem jCheckBoxMenuItem3;
    private JCheckBoxMenuItem jCheckBoxMenuItem4;
    private JMenu jMenu1;
    private JMenu jMenu2;
    private JMenu jMenu3;
    private JMenu jMenu4;
    private JMenu jMenu5;
    private JMenuBar jMenuBar1;
    private JMenuItem jMenuItem1;
    private JMenuItem jMenuItem2;
    private JMenuItem jMenuItem3;
    private JMenuItem jMenuItem4;
    private JMenuItem jMenuItem5;
    private JMenuItem jMenuItem6;
    private JMenuItem jMenuItem7;
    private JMenuItem jMenuItem8;
    private JMenuItem jMenuItem9;
    private JMenuItem jMenuItem10;
    private JMenuItem jMenuItem11;
    private JMenuItem jMenuItem12;
    private JMenuItem jMenuItem13;
    private JMenuItem jMenuItem14;
    private JMenuItem jMenuItem15;
    // End of variables declaration
}
