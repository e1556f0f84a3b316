package org.ixrotor.j64.vnc;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import org.ixrotor.j64.net.Net;
import org.ixrotor.j64.net.chat.Client;
import org.ixrotor.j64.net.type.Audio;
import org.ixrotor.j64.net.type.Key;

/**
 * The viewer's start and main window: shows the screen and plays the sound that a server streams,
 * and sends keys while the server makes this viewer its key sender.
 */
@SuppressWarnings("serial")
public final class Viewer extends javax.swing.JFrame {

    static final Preferences vwPrefs = Preferences.userNodeForPackage(Viewer.class);
    /**
     * Resync intervals in seconds, 0 is off; vnc.Admin changes them.
     */
    static volatile int audioInterval = vwPrefs.node("User").getInt("Audio", 5);
    static volatile int imageInterval = vwPrefs.node("User").getInt("Image", 5);

    /**
     * Same line size as the emulator's io.Audio.
     */
    private static final int bufferSize = 22000;
    private static final int sampleRate = 44000;
    private static final Logger logger = Logger.getLogger(Viewer.class.getName());

    final AudioDriver audio = new AudioDriver(sampleRate, bufferSize);
    /**
     * The open connection, null when none; the poll threads end when it changes.
     */
    volatile Net.ClientSession session;
    private volatile BufferedImage screen;
    private volatile boolean sendKeys;
    private Client chat;

    /**
     * Creates the main window; the sound line stays open until exit.
     */
    public Viewer() {
        initComponents();
        audio.open();
        enableMenus();
    }

    /**
     * Connect dialog, then the connection.
     */
    private void connect() {
        final ConnectHost dialog = new ConnectHost(this, true);
        // Port -1: cancelled or invalid input.
        if (dialog.getPort() != -1 && !dialog.getHost().isEmpty()) {
            connect(dialog.getHost(), dialog.getPort());
        }
    }

    void connect(String host, int port) {
        Net.ClientSession s = null;
        try {
            s = Net.ClientSession.connect(host, port);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        if (s == null) {
            JOptionPane.showMessageDialog(this, String.format("Cannot connect to %s:%d", host, port),
                    getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        session = s;
        enableMenus();
        jPanel1.requestFocusInWindow();
        pollScreen(s);
        pollAudio(s);
    }

    /**
     * Closes the connection s if still open, and shows why when msg is not null.
     */
    void disconnect(Net.ClientSession s, String msg) {
        if (s == null || session != s) {
            return;
        }
        session = null;
        sendKeys = false;
        if (chat != null) {
            chat.quit();
        }
        s.disconnect();
        enableMenus();
        if (msg != null) {
            JOptionPane.showMessageDialog(this, msg, getTitle(), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Menu items follow the connection and the open windows.
     */
    private void enableMenus() {
        jMenuItem1.setEnabled(session == null);
        jMenuItem2.setEnabled(session != null);
        jMenuItem4.setEnabled(session != null && chat == null);
    }

    private void exit() {
        disconnect(session, null);
        audio.stop();
        dispose();
        System.exit(0);
    }

    /**
     * Leaves on the event thread; the poll thread that calls this ends.
     */
    private void leave(final Net.ClientSession s, final String msg) {
        EventQueue.invokeLater(() -> disconnect(s, msg));
    }

    /**
     * Plays the sound blocks of s; every audioInterval seconds the backlog is dropped.
     */
    private void pollAudio(final Net.ClientSession s) {
        new Thread(() -> {
            long resync = System.nanoTime();
            try {
                while (session == s) {
                    Audio au = s.getAudio();
                    if (audioInterval > 0 && System.nanoTime() - resync >= TimeUnit.SECONDS.toNanos(audioInterval)) {
                        resync = System.nanoTime();
                        final Audio newest = s.flushAudios();
                        if (newest != null) {
                            au = newest;
                        }
                    }
                    if (au != null) {
                        audio.play(au);
                    } else {
                        TimeUnit.MILLISECONDS.sleep(2);
                    }
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }, "Viewer audio").start();
    }

    /**
     * Paints the images of s and handles the keys and notices of the server until s closes; every
     * imageInterval seconds only the newest image is kept.
     */
    private void pollScreen(final Net.ClientSession s) {
        new Thread(() -> {
            long resync = System.nanoTime();
            while (session == s) {
                // Refusals and other notices from the server; a refusal comes before its key.
                final String msg = s.getString();
                final Key key = s.getKey();
                if (key != null) {
                    if (key.getCode() == Net.DISCONNECT_CLIENT) {
                        leave(s, msg != null ? msg.trim() : "Disconnected by the server");
                        return;
                    }
                    if (key.getCode() == Net.SEND_KEYS_ON || key.getCode() == Net.SEND_KEYS_OFF) {
                        sendKeys = key.getCode() == Net.SEND_KEYS_ON;
                    }
                }
                if (msg != null) {
                    EventQueue.invokeLater(() -> JOptionPane.showMessageDialog(this, msg.trim(), getTitle(),
                            JOptionPane.WARNING_MESSAGE));
                }
                BufferedImage img = s.getImage();
                if (imageInterval > 0 && System.nanoTime() - resync >= TimeUnit.SECONDS.toNanos(imageInterval)) {
                    resync = System.nanoTime();
                    final BufferedImage newest = s.flushImages();
                    if (newest != null) {
                        img = newest;
                    }
                }
                if (img != null) {
                    screen = img;
                    jPanel1.repaint();
                } else if (key == null && msg == null) {
                    if (!s.isConnected()) {
                        leave(s, "Connection closed");
                        return;
                    }
                    try {
                        TimeUnit.MILLISECONDS.sleep(5);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            }
        }, "Viewer screen").start();
    }

    /**
     * Sends a key while the server has made this viewer its key sender; a release as ~keyCode.
     */
    private void sendKey(int code) {
        final Net.ClientSession s = session;
        if (sendKeys && s != null) {
            s.sendKey(new Key(code));
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel() {
            @Override
            protected void paintComponent(java.awt.Graphics g) {
                super.paintComponent(g);
                // The newest image, scaled to the panel.
                final BufferedImage img = screen;
                if (img != null) {
                    g.drawImage(img, 0, 0, getWidth(), getHeight(), null);
                }
            }
        };
        jMenuBar1 = new javax.swing.JMenuBar();
        jMenu1 = new javax.swing.JMenu();
        jMenuItem1 = new javax.swing.JMenuItem();
        jMenuItem2 = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        jMenuItem3 = new javax.swing.JMenuItem();
        jMenu2 = new javax.swing.JMenu();
        jCheckBoxMenuItem1 = new javax.swing.JCheckBoxMenuItem();
        jMenuItem4 = new javax.swing.JMenuItem();
        jMenuItem5 = new javax.swing.JMenuItem();

        // Closing goes through exit(), like the Exit item.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Viewer");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                Viewer.this.windowClosing(evt);
            }
        });

        jPanel1.setBackground(new java.awt.Color(0, 0, 0));
        jPanel1.setFocusable(true);
        // Tab goes to the server too.
        jPanel1.setFocusTraversalKeysEnabled(false);
        jPanel1.setPreferredSize(new java.awt.Dimension(768, 544));
        jPanel1.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                Viewer.this.keyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                Viewer.this.keyReleased(evt);
            }
        });
        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        jMenu1.setMnemonic('F');
        jMenu1.setText("File");

        jMenuItem1.setMnemonic('C');
        jMenuItem1.setText("Connect...");
        jMenuItem1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                Viewer.this.actionPerformed(evt);
            }
        });
        jMenu1.add(jMenuItem1);

        jMenuItem2.setMnemonic('D');
        jMenuItem2.setText("Disconnect");
        jMenuItem2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                Viewer.this.actionPerformed(evt);
            }
        });
        jMenu1.add(jMenuItem2);
        jMenu1.add(jSeparator1);

        jMenuItem3.setMnemonic('x');
        jMenuItem3.setText("Exit");
        jMenuItem3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                Viewer.this.actionPerformed(evt);
            }
        });
        jMenu1.add(jMenuItem3);

        jMenuBar1.add(jMenu1);

        jMenu2.setMnemonic('T');
        jMenu2.setText("Tools");

        jCheckBoxMenuItem1.setMnemonic('S');
        jCheckBoxMenuItem1.setSelected(true);
        jCheckBoxMenuItem1.setText("Sound");
        jCheckBoxMenuItem1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                Viewer.this.actionPerformed(evt);
            }
        });
        jMenu2.add(jCheckBoxMenuItem1);

        jMenuItem4.setMnemonic('h');
        jMenuItem4.setText("Chat");
        jMenuItem4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                Viewer.this.actionPerformed(evt);
            }
        });
        jMenu2.add(jMenuItem4);

        jMenuItem5.setMnemonic('A');
        jMenuItem5.setText("Admin");
        jMenuItem5.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                Viewer.this.actionPerformed(evt);
            }
        });
        jMenu2.add(jMenuItem5);

        jMenuBar1.add(jMenu2);

        setJMenuBar(jMenuBar1);

        pack();
    }// </editor-fold>

    /**
     * All menu items share this handler, which tells them apart by source.
     */
    private void actionPerformed(java.awt.event.ActionEvent evt) {
        final Object src = evt.getSource();
        if (src == jMenuItem1) {
            connect();
        } else if (src == jMenuItem2) {
            disconnect(session, null);
        } else if (src == jMenuItem3) {
            exit();
        } else if (src == jCheckBoxMenuItem1) {
            audio.sound = jCheckBoxMenuItem1.isSelected();
        } else if (src == jMenuItem4 && session != null) {
            // Each window gives its menu item back through its callback when it closes.
            jMenuItem4.setEnabled(false);
            chat = new Client(session.getChatSession(), () -> {
                chat = null;
                enableMenus();
            });
        } else if (src == jMenuItem5) {
            jMenuItem5.setEnabled(false);
            new Admin(() -> jMenuItem5.setEnabled(true));
        }
    }

    private void keyPressed(java.awt.event.KeyEvent evt) {
        if (!org.ixrotor.j64.net.etc.Utils.isMenuKey(jMenuBar1, evt)) {
            sendKey(evt.getKeyCode());
        }
    }

    private void keyReleased(java.awt.event.KeyEvent evt) {
        if (!org.ixrotor.j64.net.etc.Utils.isMenuKey(jMenuBar1, evt)) {
            sendKey(~evt.getKeyCode());
        }
    }

    private void windowClosing(java.awt.event.WindowEvent evt) {
        exit();
    }

    /**
     * Starts the viewer.
     *
     * @param args unused
     */
    public static void main(String[] args) {
        EventQueue.invokeLater(() -> new Viewer().setVisible(true));
    }

    // Variables declaration
    javax.swing.JCheckBoxMenuItem jCheckBoxMenuItem1;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JMenu jMenu2;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JMenuItem jMenuItem1;
    private javax.swing.JMenuItem jMenuItem2;
    private javax.swing.JMenuItem jMenuItem3;
    private javax.swing.JMenuItem jMenuItem4;
    private javax.swing.JMenuItem jMenuItem5;
    javax.swing.JPanel jPanel1;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    // End of variables declaration
}
