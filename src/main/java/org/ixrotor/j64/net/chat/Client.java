/*
 * Runs a Swing chat window over a Net.ChatSession. The constructor builds the components and calls
 * initForm, which loads the saved name and font size, shows the help text and sends an entry
 * notice. It then starts a background thread that pulls incoming chats and appends them on the
 * event dispatch thread. Every field and button goes through one actionPerformed, which dispatches
 * to name changes, message or command parsing, or quit. The name and fontSize fields are shared by
 * all of these paths. quit clears the connected flag that ends polling, then sends a leave notice
 * and appends the pane text to the log file.
 */
package org.ixrotor.j64.net.chat;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

import org.ixrotor.j64.net.Net;
import org.ixrotor.j64.net.etc.Utils;
import org.ixrotor.j64.net.type.Chat;

/**
 * A chat client window. The chat text is appended to a local log file when
 * the chat is closed.
 */
public final class Client extends JFrame {

    /**
     * Provides callback mechanism.
     */
    public interface Callback {

        /**
         * Enables the menu items. To be called on connection close.
         */
        void enableMenus();
    }
    /**
     * Every setting is kept in the "User" child node: initForm reads FontSize and Name,
     * setFontSize writes FontSize, and updateName writes Name.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(Client.class);
    private final Net.ChatSession cs;
    private final Callback cb;
    private String name;
    private String logFile;
    private final List<String> history = new ArrayList<>();
    /**
     * The flag is written by quit on the event thread and read by the polling thread's loop;
     * volatile makes that thread see the false value and stop.
     */
    private volatile boolean connected = true;
    /**
     * The size goes into the attributes of every appended string, so each line of the pane keeps
     * the size that was current when it was added.
     */
    private int fontSize;

    /**
     * initComponents must run first, because Utils.initWindow and initForm use the components it
     * creates. Polling starts last because incoming text would otherwise be styled with a zero
     * fontSize and appear before the help text.
     */
    public Client(Net.ChatSession cs, Callback cb) {
        this.cs = cs;
        this.cb = cb;
        initComponents();
        Utils.initWindow(this, getRootPane(), jButton1);
        initForm();
        pollChat(); // don't start until initForm() is run
    }

    private void initForm() {
        // The font size defaults to 14 when none has been saved.
        fontSize = prefs.node("User").getInt("FontSize", 14);
        // Without a saved name, the session's default name is used.
        name = prefs.node("User").get("Name", cs.getDefaultName());
        // The name embeds Utils.localDate, so each session with the same value appends to one file
        // when quit runs.
        logFile = String.format("c64-chat-%s.log", Utils.localDate);
        jTextField1.setText(name);
        // This clears the "jTextField2" placeholder set in initComponents.
        jTextField2.setText("");
        jTextField2.requestFocusInWindow();
        newTextFont();
        // add intro
        update(showHelp(), Utils.getAttributes(Color.red, fontSize));
        // The entry notice is sent to the session and also drawn locally, because the pane shows
        // only what update appends.
        String msg = String.format("%s has entered the chat room%n", name);
        cs.sendChat(new Chat(msg));
        update(msg, Utils.getAttributes(Color.darkGray, fontSize));
        // The window is shown only after the help and entry text are in place.
        setVisible(true);
    }

    /**
     * Only the input field's font changes here; text already in the pane keeps the sizes carried
     * by its own attributes.
     */
    private void newTextFont() {
        Font f = jTextField2.getFont();
        jTextField2.setFont(new Font(f.getFontName(), f.getStyle(), fontSize));
    }

    /**
     * Every command is matched on three characters, so input shorter than that can only be a
     * message. Empty input still goes to sendMsg, which sends just the name prefix. Checking the
     * length first also guarantees that the substring(0, 3) call in parseCommand is in range.
     */
    private void parseInput() {
        String msg = jTextField2.getText();
        if (msg.length() < 3) {
            sendMsg(msg);
        } else {
            parseCommand(msg);
        }
        jTextField2.setText("");
    }

    private void parseCommand(String msg) {
        // Only the first three characters are compared, so "/QUIT", "/bye" and "/byebye" all quit.
        // "/fs 12" reaches setFontSize, and any other text, such as "hello", is sent as chat.
        switch (msg.toLowerCase().substring(0, 3)) { // case insensitive
            case "/by":
            case "/qu":
                quit();
                break;
            case "/fs":
                setFontSize(msg);
                break;
            default:
                sendMsg(msg);
                break;
        }
    }

    /**
     * The thread checks connected only between getChat calls, so after quit it ends once the
     * current call returns. Null results are skipped and the loop asks again.
     */
    private void pollChat() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (connected) {
                    final Chat c = cs.getChat();
                    if (c != null) {
                        EventQueue.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                // fontSize is read when the runnable runs on the event thread, so
                                // incoming text uses the current size, not the size at receipt.
                                update(c.getData(), Utils.getAttributes(Color.blue, fontSize));
                            }
                        });
                    }
                }
            }
        }).start();
    }

    public void quit() {
        // The flag is cleared before anything else so that the polling thread stops asking the
        // session for chats.
        connected = false;
        setVisible(false);
        cb.enableMenus();
        cs.sendChat(new Chat(String.format("%s has left the chat room%n", name)));
        // The pane's whole text is appended, including the help, the disclaimer and the join and
        // leave lines shown locally.
        Utils.appendTextFile(logFile, jTextPane1.getText());
        System.out.println(logFile + " updated");
        dispose();
    }

    private void sendMsg(String msg) {
        // For example, name "Ann" and msg "hi" give "Ann> hi" plus the platform line separator.
        // The line is sent and also echoed in black.
        String line = String.format("%s> %s%n", name, msg);
        cs.sendChat(new Chat(line));
        update(line, Utils.getAttributes(Color.black, fontSize));
    }

    private void setFontSize(String msg) {
        // Input that does not split on a space into exactly two parts prints the usage line and
        // changes nothing.
        List<String> cmd = Utils.split(msg, " ");
        if (cmd.size() != 2) {
            update("format: /fs <number> (where 8 <= number <= 24)\n", Utils.getAttributes(Color.red, fontSize));
            return;
        }
        int size = Utils.validateInt(cmd.get(1), 10, 8, 25);
        // -1 from Utils.validateInt means the value was rejected, and only the usage line is
        // printed. Otherwise the new size is applied to the input field, saved to preferences, and
        // the confirmation is drawn at that size.
        if (size == -1) {
            update("format: /fs <number> (where 8 <= number <= 24)\n", Utils.getAttributes(Color.red, fontSize));
        } else {
            fontSize = size;
            newTextFont();
            prefs.node("User").putInt("FontSize", fontSize);
            update(String.format("font size set to %d%n", size), Utils.getAttributes(Color.black, fontSize));
        }
    }

    /**
     * Builds the disclaimer followed by the command list; initForm draws it in red as the first
     * text in the pane.
     */
    private String showHelp() {
        final String disclaimer1 = "\n** DISCLAIMER: THIS IS AN UNSECURE CHANNEL. DO NOT DISCLOSE ",
                disclaimer2 = "PERSONAL OR FINANCIAL INFORMATION UNLESS YOU ARE ABSOLUTELY SURE ",
                disclaimer3 = "THAT YOU KNOW WHAT YOU'RE DOING **\n\n";
        StringBuilder sb = new StringBuilder();
        sb.append("Commands: \n\n");
        sb.append("/bye or /quit - close chat\n");
        sb.append("/fs <size> - set font size (8 to 24)\n\n");
        return String.format("%s%s%s%s", disclaimer1, disclaimer2, disclaimer3, sb.toString());
    }

    /**
     * Appends a colored string to the existing GUI text box.
     */
    private void update(String msg, SimpleAttributeSet attr) {
        StyledDocument doc = jTextPane1.getStyledDocument();
        try {
            // Inserting at getLength always appends. Any BadLocationException is logged rather
            // than thrown.
            doc.insertString(doc.getLength(), msg, attr);
        } catch (BadLocationException ex) {
            Logger.getLogger(Client.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void updateName() {
        String s = jTextField1.getText();
        // The check ignores case, so "ann" after "Ann" counts as unchanged and the name field
        // stays editable.
        if (s.equalsIgnoreCase(name)) {
            update("name unchanged\n", Utils.getAttributes(Color.red, fontSize));
            return;
        }
        // A valid name needs at least three characters and a leading letter: "Bo" and "3po" are
        // rejected, while "Bob" is accepted.
        if (!s.isEmpty() && s.length() > 2 && Character.isLetter(s.charAt(0))) {
            String msg = String.format("%s has changed name to %s%n", name, s);
            name = s; // assume OK
            prefs.node("User").put("Name", name);
            cs.sendChat(new Chat(msg));
            update(msg, Utils.getAttributes(Color.magenta, fontSize));
            // The field is locked and Set is re-enabled only after a name is accepted; after a
            // rejection, focus returns to the still-editable field.
            jTextField1.setEditable(false);
            jButton2.setEnabled(true);
        } else {
            update("name should be >= 3 chars and start with a letter\n", Utils.getAttributes(Color.red, fontSize));
            jTextField1.requestFocusInWindow();
        }
    }

    /**
     * This method is called from within the constructor to initialize the
     * form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jLabel1 = new JLabel();
        jButton1 = new JButton();
        jScrollPane1 = new JScrollPane();
        jTextPane1 = new JTextPane();
        jTextField1 = new JTextField();
        jTextField2 = new JTextField();
        jButton2 = new JButton();

        // Closing goes through quit(), so the leave notice and the log are written.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        // This listener and the close operation above route window closing through quit.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                quit();
            }
        });
        setTitle("Chatting with everyone");
        setMinimumSize(new Dimension(640, 480));

        jLabel1.setText("Name");

        jButton1.setFont(new Font("Dialog", 1, 13)); // NOI18N
        jButton1.setMnemonic('Q');
        jButton1.setText("Quit");
        // All four listeners forward to the single actionPerformed method, which tells the sources
        // apart.
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                Client.this.actionPerformed(evt);
            }
        });

        jTextPane1.setEditable(false);
        jTextPane1.setFont(new Font("Dialog", 1, 13)); // NOI18N
        jScrollPane1.setViewportView(jTextPane1);

        // The name field starts read-only; the Set button makes it editable.
        jTextField1.setEditable(false);
        jTextField1.setFont(new Font("Dialog", 1, 13)); // NOI18N
        jTextField1.setText("jTextField1");
        jTextField1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                Client.this.actionPerformed(evt);
            }
        });

        jTextField2.setFont(new Font("Dialog", 1, 13)); // NOI18N
        jTextField2.setText("jTextField2");
        jTextField2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                Client.this.actionPerformed(evt);
            }
        });

        jButton2.setFont(new Font("Dialog", 1, 13)); // NOI18N
        jButton2.setMnemonic('S');
        jButton2.setText("Set");
        jButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                Client.this.actionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jScrollPane1))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(113, 113, 113)
                        .addComponent(jLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, 137, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButton2)
                        .addGap(0, 150, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(22, 22, 22)
                        .addComponent(jTextField2)
                        .addGap(18, 18, 18)
                        .addComponent(jButton1)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jButton2, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 288, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButton1)
                    .addComponent(jTextField2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addGap(15, 15, 15)
                .addComponent(jLabel1)
                .addGap(325, 325, 325))
        );
        // The Quit button and the message field are given the same height.
        layout.linkSize(SwingConstants.VERTICAL, new Component[] {jButton1, jTextField2});

        pack();
    }//GEN-END:initComponents

    /**
     * The text fields are matched by identity and fire on Enter. Anything else is treated as a
     * button and matched by its action command, which by default is the button text "Quit" or
     * "Set". Set opens the name field and disables itself until updateName accepts a name.
     */
    private void actionPerformed(ActionEvent evt) {//GEN-FIRST:event_actionPerformed
        if (evt.getSource().equals(jTextField1)) {
            updateName();
        } else if (evt.getSource().equals(jTextField2)) {
            parseInput();
        } else {
            // assume a button click
            String cmd = evt.getActionCommand();
            if (cmd.startsWith("Quit")) {
                quit();
            } else if (cmd.startsWith("Set")) {
                jTextField1.setEditable(true);
                jButton2.setEnabled(false);
            }
        }
    }//GEN-LAST:event_actionPerformed

    // Variables declaration//GEN-BEGIN:variables
    private JButton jButton1;
    private JButton jButton2;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JTextField jTextField1;
    private JTextField jTextField2;
    private JTextPane jTextPane1;
    // End of variables declaration//GEN-END:variables
}
