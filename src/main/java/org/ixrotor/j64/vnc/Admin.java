/*
 * Runs a small Swing console window for viewer settings: each line typed into the text field is
 * read as a command, and the result is appended in colour to a read-only text pane. Enter in the
 * field and the Quit button both go to one actionPerformed handler, which sends typed text to
 * parseInput. parseInput picks a handler by the command's first three characters. The font size is
 * kept in this package's preferences, while the audio and image intervals are written both to
 * Viewer's preferences and to Viewer's static fields at once. Closing the window by any route goes
 * through quit, which hides the frame, re-enables the viewer's menus through the callback and
 * disposes the frame.
 */
package org.ixrotor.j64.vnc;

import java.awt.Color;
import java.awt.Font;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

/**
 * Manage admin console
 *
 */
@SuppressWarnings("serial")
public final class Admin extends javax.swing.JFrame {

    /**
     * Static, so every Admin instance reads and writes the same per-package node; the font size is
     * stored under child "User", key "FontSize".
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(Admin.class);
    /**
     * Called once by each run of quit so the viewer can re-enable its menus.
     */
    private final Callback cb;
    /**
     * Sets both the input field's font size and the size attribute of every message appended
     * afterwards; initForm replaces the default 14 with the stored value.
     */
    private int fontSize = 14;
/**
 * The callback interface to viewer
 */
public interface Callback {
    /** Just enable the menus */
    public void enableMenus();
}
    /**
     * Initialize the admin form
     *
     * @param cb use call-back
     */
    public Admin(Callback cb) {
        this.cb = cb;
        // Must run before initWindow: it creates jButton1, and its final pack sets the size that
        // initWindow uses to centre the frame.
        initComponents();
        Utils.initWindow(this, getRootPane(), jButton1);
        initForm();
    }

    /**
     * Init form
     */
    private void initForm() {
        // Clears the placeholder text that initComponents put in the field.
        jTextField1.setText("");
        jTextField1.requestFocusInWindow();
        // Falls back to 14 if no size is stored; the stored value is not range-checked here.
        fontSize = prefs.node("User").getInt("FontSize", 14);
        newTextFont();
        update(showHelp(), Utils.getAttributes(Color.blue, fontSize));
        update(showStatus(), Utils.getAttributes(Color.gray, fontSize));
        // Shown only after help and status are in the pane, so the window opens with them already
        // in place.
        setVisible(true);
    }

    /**
     * Parse and process user commands
     */
    private void parseInput() {
        final String msg = jTextField1.getText();
        // Input shorter than three characters returns before the field is cleared, so for example
        // "he" stays in the field.
        if (msg.length() < 3) {
            return;
        }
        // Only the lowercased first three characters are compared, so "HELP", "help" and "helium"
        // all show help, and "/fs" includes the slash; handlers re-split the original text for
        // their arguments.
        switch (msg.toLowerCase().substring(0, 3)) {
            case "aud":
                setAudio(msg);
                break;
            case "bye":
            case "qui":
                quit();
                break;
            case "/fs":
                setFontSize(msg);
                break;
            case "hel":
                update(showHelp(), Utils.getAttributes(Color.blue, fontSize));
                break;
            case "ima":
                setImage(msg);
                break;
            case "sta":
                update(showStatus(), Utils.getAttributes(Color.gray, fontSize));
                break;
            default:
                update("command not recognized\n", Utils.getAttributes(Color.red, fontSize));
                break;
        }
        // Runs after every command of three or more characters, including unrecognized ones.
        jTextField1.setText("");
    }

    /**
     * Set new text font
     */
    private void newTextFont() {
        final Font f = jTextField1.getFont();
        // Keeps the field's font name and style and changes only its size; text already in the
        // pane keeps the size it was written with.
        jTextField1.setFont(new Font(f.getFontName(), f.getStyle(), fontSize));
    }

    /**
     * Quit the form
     */
    public void quit() {
        // Hides the frame, then lets the viewer re-enable its menus, then releases the frame.
        setVisible(false);
        cb.enableMenus();
        dispose();
    }

    /**
     * Check and set audio resync interval
     *
     * @param msg input command
     */
    private void setAudio(String msg) {
        // Splitting drops empty tokens, so "audio   5" still gives ["audio", "5"]; tokens after
        // the second are ignored.
        final List<String> cmd = Utils.split(msg, " ");
        if (cmd.size() < 2) {
            update("format: audio <interval> (where 0 is off or 1 to 30 secs)\n", Utils.getAttributes(Color.red, fontSize));
            return;
        }

        // The upper bound is exclusive, so 0 to 30 is accepted; a leading "$" is read as hex, so
        // "$1E" gives 30. Any failure yields -1, which the range can never produce.
        final int interval = Utils.validateInt(cmd.get(1), 10, 0, 31);
        if (interval == -1) {
            update("format: audio <interval> (where 0 is off or 1 to 30 secs)\n", Utils.getAttributes(Color.red, fontSize));
        } else {
            // Persists at once and updates the live static field that the audio driver uses to
            // scale its sleep times.
            Viewer.vwPrefs.node("User").putInt("Audio", interval);
            Viewer.audioInterval = interval;
            update(String.format("audio interval set to %d%n", interval), Utils.getAttributes(Color.black, fontSize));
        }
    }

    /**
     * Check and set font size
     *
     * @param msg input command
     */
    private void setFontSize(String msg) {
        final List<String> cmd = Utils.split(msg, " ");
        if (cmd.size() < 2) {
            update("format: /fs <number> (where 8 <= number <= 24)\n", Utils.getAttributes(Color.red, fontSize));
            return;
        }

        // Accepts 8 to 24, since 25 is exclusive; "/fs 20" sets 20, while "/fs 30" or "/fs x"
        // prints the format line.
        final int size = Utils.validateInt(cmd.get(1), 10, 8, 25);
        if (size == -1) {
            update("format: /fs <number> (where 8 <= number <= 24)\n", Utils.getAttributes(Color.red, fontSize));
        } else {
            // The field is updated before the confirmation is appended, so that message already
            // uses the new size.
            this.fontSize = size;
            newTextFont();
            prefs.node("User").putInt("FontSize", fontSize);
            update(String.format("font size set to %d%n", size), Utils.getAttributes(Color.black, fontSize));
        }
    }

    /**
     * Check and set image resync interval
     *
     * @param msg input command
     */
    private void setImage(String msg) {
        List<String> cmd = Utils.split(msg, " ");
        if (cmd.size() < 2) {
            update("format: image <interval> (where 0 is off or 1 to 30 secs)\n", Utils.getAttributes(Color.red, fontSize));
            return;
        }

        // Same 0 to 30 rule as the audio command; "image 0" stores 0, which status reports as
        // "off".
        final int interval = Utils.validateInt(cmd.get(1), 10, 0, 31);
        if (interval == -1) {
            update("format: image <interval> (where 0 is off or 1 to 30 secs)\n", Utils.getAttributes(Color.red, fontSize));
        } else {
            // Persists under key "Image" and updates Viewer.imageInterval immediately.
            Viewer.vwPrefs.node("User").putInt("Image", interval);
            Viewer.imageInterval = interval;
            update(String.format("image interval set to %d%n", interval), Utils.getAttributes(Color.black, fontSize));
        }
    }

    /**
     * Show command help
     *
     * @return help
     */
    private String showHelp() {
        // Eight %s slots fill the eight literal lines; adding a help line needs another %s as
        // well.
        return String.format("%s%s%s%s%s%s%s%s",
                "\nVNC ADMIN CONSOLE\n\n",
                "Commands: (only first 3 chars required)\n\n",
                "audio <interval> - set resync interval (0 is off or 1 to 30 secs)\n",
                "bye or quit - close and commit changes\n",
                "/fs <size> - set font size (8 to 24)\n",
                "help - this help message\n",
                "image <interval> - set resync interval (0 is off or 1 to 30 secs)\n",
                "status - current uncommitted settings\n");
    }

    /**
     * Show status
     *
     * @return status
     */
    private String showStatus() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nVNC STATUS\n\n");
        // Reads the live static values; any value not above zero is printed as "off".
        sb.append(String.format("audio resync is %s\n", (Viewer.audioInterval > 0) ? String.valueOf(Viewer.audioInterval) : "off"));
        sb.append(String.format("image resync is %s\n", (Viewer.imageInterval > 0) ? String.valueOf(Viewer.imageInterval) : "off"));

        return sb.toString();
    }

    /**
     * Update console
     *
     * @param status
     * @param attr
     */
    private void update(String status, SimpleAttributeSet attr) {
        final StyledDocument doc = jTextPane1.getStyledDocument();
        try {
            // Always appends at the current end, and the attributes apply only to this insertion,
            // so each message keeps its own colour and size.
            doc.insertString(doc.getLength(), status, attr);
        } catch (BadLocationException ex) {
            // Logs only, and the console stays open.
            Logger.getLogger(Admin.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private javax.swing.JButton jButton1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextField jTextField1;
    private javax.swing.JTextPane jTextPane1;

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        jButton1 = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextPane1 = new javax.swing.JTextPane();
        jTextField1 = new javax.swing.JTextField();

        // The frame does not close itself; the window listener below sends the close to quit so
        // the callback still runs.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Server Admin");
        setMinimumSize(new java.awt.Dimension(640, 480));
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                Admin.this.windowClosing(evt);
            }
        });

        // Style 1 is Font.BOLD.
        jButton1.setFont(new java.awt.Font("Dialog", 1, 13)); // NOI18N
        jButton1.setMnemonic('Q');
        jButton1.setText("Quit");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                Admin.this.actionPerformed(evt);
            }
        });

        jTextPane1.setEditable(false);
        jTextPane1.setFont(new java.awt.Font("Dialog", 1, 13)); // NOI18N
        jScrollPane1.setViewportView(jTextPane1);

        jTextField1.setFont(new java.awt.Font("Dialog", 1, 13)); // NOI18N
        jTextField1.setText("jTextField2");
        // Shares the one handler with the button; the handler tells them apart by event source.
        jTextField1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                Admin.this.actionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jScrollPane1))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(22, 22, 22)
                        .addComponent(jTextField1, javax.swing.GroupLayout.DEFAULT_SIZE, 412, Short.MAX_VALUE)
                        .addGap(18, 18, 18)
                        .addComponent(jButton1)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 315, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButton1)
                    .addComponent(jTextField1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        // Gives the field and the button the same height.
        layout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {jButton1, jTextField1});

        pack();
    }// </editor-fold>                        

    private void actionPerformed(java.awt.event.ActionEvent evt) {                                 
        // Only Enter in the text field runs a command.
        if (evt.getSource().equals(jTextField1)) {
            parseInput();
        }
        // For the button this is its label "Quit"; for the field it is the typed text when the
        // event fired.
        final String cmd = evt.getActionCommand();
        if (cmd.startsWith("Quit")) {
            quit();
        }
    }                                

    private void windowClosing(java.awt.event.WindowEvent evt) {                               
        // Sends the window's close button through the same quit path as the Quit button.
        quit();
    }                              
}
