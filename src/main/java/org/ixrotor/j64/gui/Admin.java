/*
 * Runs a text console for administering the emulator's network server. Each line typed into the
 * input field is dispatched on its first three characters to a handler, which splits the line on
 * spaces, validates the argument and appends either a confirmation or a red format message to the
 * read-only styled pane through update. Handlers change one of three places: the shared
 * configuration map (users, serverAuto, serverMax, serverPort), the "VNC" application preference
 * node together with the running C64 instance, or the ServerSession instance. quit, reached from
 * the Quit button, the close box or the bye/quit commands, re-enables the caller's menus, writes
 * the configuration file and disposes the window.
 */
package org.ixrotor.j64.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

import org.ixrotor.j64.app.C64;
import org.ixrotor.j64.app.Desktop;
import org.ixrotor.j64.etc.Config;
import org.ixrotor.j64.etc.Utils;
import org.ixrotor.j64.net.Net;
import org.ixrotor.j64.net.type.Key;

/**
 * Provides an admin panel for the vnc server. Simple commands
 * are entered and commands sent to the view area.
 */
public final class Admin extends JFrame {

        /**
         * Per-package user preferences; here only the console font size is kept, under the "User"
         * node.
         */
        private final static Preferences prefs = Preferences.userNodeForPackage(Admin.class);
        /**
         * Supplied by the opener and invoked from quit after the window is hidden, so menus come
         * back before the configuration is written.
         */
        private final Callback cb;
        /**
         * The map returned by Config.CONFIG.getConfig(); the auto, max and port commands put
         * values into it and showStatus reads them back, and quit asks Config.CONFIG to write its
         * file.
         */
        private final Map<String, Object> config;
        /**
         * Users kept under the "users" key of the configuration, keyed by address string; add, del
         * and key look addresses up exactly as typed after trimming.
         */
        private final Map<String, Net.User> users;
        /**
         * Starts at 14 until initForm loads the stored preference; every message's attributes and
         * the input field font use it.
         */
        private int fontSize = 14;

        /**
         * Provides a call back for enabling menu items. It gets called by 
         * the quit method.
         */
        public interface Callback {

                void enableMenus();
        }

        /**
         * Loads the configuration before building the form, and builds the form before initWindow
         * and initForm because both use components that are null until initComponents runs.
         */
        public Admin(Callback cb) {

                this.cb = cb;

                config = Config.CONFIG.getConfig();
                users = (Map<String, Net.User>) config.get("users");
                initComponents();
                // Receives jButton1, so it must come after initComponents.
                Utils.initWindow(this, getRootPane(), jButton1);

                // Runs last because it ends by making the window visible.
                initForm();
        }

        /**
         * Sets default settings prior to view.
         */
        private void initForm() {

                // Clears the "jTextField2" placeholder that the generated form code puts in the
                // field.
                jTextField1.setText("");
                jTextField1.requestFocusInWindow();

                // A stored size replaces the field default; with no stored key the value stays 14.
                fontSize = prefs.node("User").getInt("FontSize", 14);

                // Only the input field gets the new font; text in the pane takes its size from the
                // attributes passed with each message.
                newTextFont();

                // Startup output is help in blue, then status in gray, then one line per user.
                update(showHelp(), Utils.getAttributes(Color.blue, fontSize));
                update(showStatus(), Utils.getAttributes(Color.gray, fontSize));
                listUsers();

                setVisible(true);
        }

        /**
         * Take the users input and use it call the corresponding method.
         */
        private void parseInput() {

                // Input under three characters is ignored and, because of the early return, left
                // in the field.
                String msg = jTextField1.getText();

                if (msg.length() < 3) {

                        return;
                }

                // Only the lowercased first three characters select a command, so "IMAGE 30" and
                // "imagine 30" both reach setImageDelay; handlers receive the original text, so
                // addresses keep their case, and "/fs" includes the slash.
                switch (msg.toLowerCase().substring(0, 3)) {

                        case "add":

                                addUser(msg);
                                break;

                        case "aud":

                                setAudioDelay(msg);
                                break;

                        case "aut":

                                setAuto(msg);
                                break;

                        // Both words close the console; the field is still cleared afterwards on
                        // the disposed window.
                        case "qui":
                        case "bye":

                                quit();
                                break;

                        case "del":

                                delUser(msg);
                                break;

                        case "/fs":

                                setFontSize(msg);
                                break;

                        case "hel":

                                update(showHelp(),
                                        Utils.getAttributes(Color.blue, fontSize));
                                break;

                        case "ima":

                                setImageDelay(msg);
                                break;

                        case "jam":

                                setJam(msg);
                                break;

                        case "joy":

                                setJoystick(msg);
                                break;

                        case "key":

                                setKeySender(msg);
                                break;

                        case "max":

                                setMax(msg);
                                break;

                        case "por":

                                setPort(msg);
                                break;

                        case "sta":

                                update(showStatus(),
                                        Utils.getAttributes(Color.gray, fontSize));
                                break;

                        case "use":

                                listUsers();
                                break;

                        // Anything else, including a three-letter prefix of no known command,
                        // prints a red notice.
                        default:

                                update("command not recognized\n",
                                        Utils.getAttributes(Color.red, fontSize));
                                break;
                }

                // Reached after every recognised or unrecognised command, so the field is ready
                // for the next line.
                jTextField1.setText("");
        }

        private void addUser(String msg) {

                // The first element is the command word, so an address needs at least two
                // elements.
                List<String> cmd = Utils.split(msg, " ");

                if (cmd.size() < 2) {

                        update("format: add <address> [name]\n",
                                Utils.getAttributes(Color.red, fontSize));
                        return;
                }

                String user = cmd.get(1).trim();

                // A duplicate address is refused and the full list is shown so the existing entry
                // can be seen.
                if (users.containsKey(user)) {

                        update(String.format("user %s already in list%n", user),
                                Utils.getAttributes(Color.red, fontSize));
                        listUsers();

                } else {

                        int n = cmd.size();

                        if (n > 2) {

                                StringBuilder s = new StringBuilder();

                                for (int i = 2; i < n; i++) {

                                        s.append(cmd.get(i)).append(" ");
                                }

                                users.put(user, new Net.User(user, s.toString()));

                        } else {

                                // With no name words the one-argument User constructor is used.
                                users.put(user, new Net.User(user));
                        }

                        update(String.format("user %s added%n", user),
                                Utils.getAttributes(Color.black, fontSize));
                }
        }

        private void delUser(String msg) {

                List<String> cmd = Utils.split(msg, " ");

                if (cmd.size() < 2) {

                        update("format: del <address>\n",
                                Utils.getAttributes(Color.red, fontSize));
                        return;
                }

                String user = cmd.get(1).trim();

                // An unknown address leaves the map unchanged and reports it in red.
                if (!users.containsKey(user)) {

                        update(String.format("user %s not found%n", user),
                                Utils.getAttributes(Color.red, fontSize));

                } else {

                        users.remove(user);

                        update(String.format("user %s deleted%n", user),
                                Utils.getAttributes(Color.black, fontSize));
                }
        }

        private void listUsers() {

                // Prints one "address name" line per user in the map's iteration order; an empty
                // map prints nothing.
                for (Net.User u : users.values()) {

                        update(String.format("%s %s%n", u.getAddress(), u.getName()),
                                Utils.getAttributes(Color.black, fontSize));
                }
        }

        private void newTextFont() {

                // Keeps the current face and style and changes only the size.
                Font f = jTextField1.getFont();
                jTextField1.setFont(new Font(f.getFontName(),
                        f.getStyle(), fontSize));
        }

        public void quit() {

                // Hides the window first, then re-enables menus, then writes; a failed write is
                // logged at SEVERE and does not stop dispose.
                setVisible(false);
                cb.enableMenus();

                try {

                        // All configuration edits made in this console, including users, reach the
                        // file through this call.
                        Config.CONFIG.write("c64-config.xml");

                } catch (Exception ex) {

                        Logger.getLogger(Admin.class.getName()).
                                log(Level.SEVERE, null, ex);
                }

                dispose();
        }

        private void setAuto(String msg) {

                List<String> cmd = Utils.split(msg, " ");

                if (cmd.size() < 2) {

                        update("format: auto <0 or 1> (0 is off, 1 is on)\n",
                                Utils.getAttributes(Color.red, fontSize));
                        return;
                }

                // The call site takes -1 as a rejected value; the bounds 0 and 2 match the
                // message's 0 or 1, and the check below also rejects anything outside that pair.
                int auto = Utils.validateInt(cmd.get(1), 10, 0, 2);

                if (auto < 0 || auto > 1) {

                        update("format: auto <0 or 1> (0 is off, 1 is on)\n",
                                Utils.getAttributes(Color.red, fontSize));
                        return;
                }

                // Stored as a Boolean; showStatus casts it back with (boolean).
                config.put("serverAuto", auto == 1);
                update(String.format("auto set to %d%n", auto),
                        Utils.getAttributes(Color.black, fontSize));
        }

        private void setAudioDelay(String msg) {

                List<String> cmd = Utils.split(msg, " ");

                if (cmd.size() < 2) {

                        update("format: audio <interval> (1 to 10 ms)\n",
                                Utils.getAttributes(Color.red, fontSize));
                        return;
                }

                // Bounds 1 and 11 correspond to the 1 to 10 ms in the message, so the upper bound
                // passed is one past the largest value allowed; -1 means rejected.
                int interval = Utils.validateInt(cmd.get(1), 10, 1, 11);

                if (interval == -1) {

                        update("format: audio <interval> (1 to 10 ms)\n",
                                Utils.getAttributes(Color.red, fontSize));

                } else {

                        // Persisted in the VNC node and applied at once to the running C64, so the
                        // change takes effect before quit.
                        Desktop.appPrefs.node("VNC").putInt("AudioDelay", interval);
                        C64.C64.setAudioDelay(interval);

                        update(String.format("audio interval set to %d%n", interval),
                                Utils.getAttributes(Color.black, fontSize));
                }
        }

        private void setFontSize(String msg) {

                List<String> cmd = Utils.split(msg, " ");

                if (cmd.size() < 2) {

                        update("format: /fs <number> (where 8 <= number <= 24)\n",
                                Utils.getAttributes(Color.red, fontSize));
                        return;
                }

                // Bounds 8 and 25 give the 8 to 24 sizes named in the message.
                int size = Utils.validateInt(cmd.get(1), 10, 8, 25);

                if (size == -1) {

                        update("format: /fs <number> (where 8 <= number <= 24)\n",
                                Utils.getAttributes(Color.red, fontSize));

                } else {

                        // The field is updated and the size saved immediately; text already in the
                        // pane keeps the size it was written with.
                        fontSize = size;
                        newTextFont();

                        prefs.node("User").putInt("FontSize", fontSize);

                        update(String.format("font size set to %d%n", size),
                                Utils.getAttributes(Color.black, fontSize));
                }
        }

        private void setImageDelay(String msg) {

                List<String> cmd = Utils.split(msg, " ");

                if (cmd.size() < 2) {

                        update("format: image <interval> (20 to 50 ms)\n",
                                Utils.getAttributes(Color.red, fontSize));
                        return;
                }

                // Bounds 20 and 51 give the 20 to 50 ms range in the message.
                int interval = Utils.validateInt(cmd.get(1), 10, 20, 51);

                if (interval == -1) {

                        update("format: image <interval> (20 to 50 ms)\n",
                                Utils.getAttributes(Color.red, fontSize));

                } else {

                        // Saved to preferences and applied to the running C64 immediately, like
                        // the audio delay.
                        Desktop.appPrefs.node("VNC").putInt("ImageDelay", interval);
                        C64.C64.setImageDelay(interval);

                        update(String.format("image interval set to %d%n", interval),
                                Utils.getAttributes(Color.black, fontSize));
                }
        }

        private void setJam(String msg) {

                List<String> cmd = Utils.split(msg, " ");

                if (cmd.size() < 2) {

                        update("format: jam <0 or 1> (0 is off, 1 is on)\n",
                                Utils.getAttributes(Color.red, fontSize));
                        return;
                }

                // Bounds 0 and 2 with the check below accept only 0 or 1; the value becomes a
                // boolean for both the preference and the live setting.
                int jam = Utils.validateInt(cmd.get(1), 10, 0, 2);
                if (jam < 0 || jam > 1) {

                        update("format: jam <0 or 1> (0 is off, 1 is on)\n",
                                Utils.getAttributes(Color.red, fontSize));
                        return;
                }

                boolean jammer = (jam == 1);
                Desktop.appPrefs.node("VNC").putBoolean("keyJam", jammer);
                C64.C64.setKeyJam(jammer);

                update(String.format("jam set to %d%n", jam),
                        Utils.getAttributes(Color.black, fontSize));
        }

        private void setJoystick(String msg) {

                List<String> cmd = Utils.split(msg, " ");

                if (cmd.size() < 2) {

                        update("format: joy <1 or 2> (port for key sender in 2 player game)\n",
                                Utils.getAttributes(Color.red, fontSize));
                        return;
                }

                // Bounds 1 and 3 with the check below accept only 1 or 2.
                int port = Utils.validateInt(cmd.get(1), 10, 1, 3);

                if (port < 1 || port > 2) {

                        update("format: joy <1 or 2> (port for key sender in 2 player game)\n",
                                Utils.getAttributes(Color.red, fontSize));
                        return;
                }

                // Saved to preferences and applied to the running C64 immediately.
                Desktop.appPrefs.node("VNC").putInt("JoyPort", port);
                C64.C64.setJoyPort(port);

                update(String.format("joystick set to %d%n", port),
                        Utils.getAttributes(Color.black, fontSize));
        }

        private void setKeySender(String msg) {

                List<String> cmd = Utils.split(msg, " ");

                if (cmd.size() < 2) {

                        update("format: key <address>\n",
                                Utils.getAttributes(Color.red, fontSize));
                        return;
                }

                String user = cmd.get(1).trim();

                // An unknown address shows the same format message as a missing one, so only
                // listed users can become key sender.
                if (!users.containsKey(user)) {

                        update("format: key <address>\n",
                                Utils.getAttributes(Color.red, fontSize));

                } else {

                        // The session is changed before the confirmation is printed.
                        updateSender(user);

                        update(String.format("key sender set to %s%n", user),
                                Utils.getAttributes(Color.black, fontSize));
                }
        }

        private void setMax(String msg) {

                List<String> cmd = Utils.split(msg, " ");

                if (cmd.size() < 2) {

                        update("format: max <number> (where 0 <= number)\n",
                                Utils.getAttributes(Color.red, fontSize));
                        return;
                }

                // Passing Integer.MAX_VALUE as the upper bound leaves no useful upper limit; the
                // help text treats 0 as unlimited.
                int max = Utils.validateInt(cmd.get(1), 10, 0, Integer.MAX_VALUE);

                if (max == -1) {

                        update("format: max <number> (where 0 <= number)\n",
                                Utils.getAttributes(Color.red, fontSize));

                } else {

                        // Written to the configuration and applied to the live session at once.
                        config.put("serverMax", max);
                        Net.ServerSession.SS.setMaxCon(max);

                        update(String.format("max set to %d%n", max),
                                Utils.getAttributes(Color.black, fontSize));
                }
        }

        private void setPort(String msg) {

                List<String> cmd = Utils.split(msg, " ");

                if (cmd.size() < 2) {

                        update("format: port <number> (where 1024 <= number < 65536)\n",
                                Utils.getAttributes(Color.red, fontSize));
                        return;
                }

                // Bounds 1024 and 65536 give 1024 to 65535, as the message says.
                int port = Utils.validateInt(cmd.get(1), 10, 1024, 65536);

                if (port == -1) {

                        update("format: port <number> (where 1024 <= number < 65536)\n",
                                Utils.getAttributes(Color.red, fontSize));

                } else {

                        // Only the configuration map changes here; no running server is touched,
                        // which is why the help says a restart is needed.
                        config.put("serverPort", port);

                        update(String.format("port set to %d%n", port),
                                Utils.getAttributes(Color.black, fontSize));
                }
        }

        /**
         * Generates and returns a string showing the results of the
         * help() command.
         *
         * @return String
         */
        private String showHelp() {

                // The format needs one %s per string argument; String.format ignores surplus
                // arguments, so a new help line without an added %s would silently not appear.
                return String.format("%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s",
                        "\nSERVER ADMIN CONSOLE\n\n",
                        "Commands: (only first 3 chars required)\n\n",
                        "add <address> [name] - add user [name optional]\n",
                        "audio <interval> - set transmission delay interval (0 is off or 1 to 10 ms)\n",
                        "auto <0 or 1> - stop (0) or start (1) server on app startup\n",
                        "bye or quit - close and commit changes\n",
                        "del <address> - block user\n",
                        "/fs <size> - set font size (8 to 24)\n",
                        "help - this help message\n",
                        "image <interval> - set transmission delay interval (0 is off or 1 to 50 ms)\n",
                        "jam <0 or 1> - stop (0) or start (1) remote key jam detector\n",
                        "joy <1 or 2> - port 1 or 2 for key sender in 2 player games\n",
                        "key <address> - give user permission to send keys\n",
                        "max <number> - max simultaneous connections (0 for unlimited)\n",
                        "port <number> - change server port (requires server restart)\n",
                        "status - current uncommitted settings\n",
                        "users - list all permitted users\n\n");
        }

        /**
         * Generates and returns a string showing the results of the
         * status() command.
         *
         * @return String
         */
        private String showStatus() {

                // Mixes live values from C64 and ServerSession with configuration values; the
                // casts need serverAuto, serverMax and serverPort to be present with Boolean and
                // Integer values, or status fails. An empty key sender string is shown as "not
                // set".
                return String.format("%s%s%s%s%s%s%s%s%s",
                        "\nSERVER STATUS\n\n",
                        String.format("audio delay is %dms\n", C64.C64.getAudioDelay()),
                        String.format("autostart is %s\n", (boolean) config.get("serverAuto") ? "on" : "off"),
                        String.format("image delay is %dms\n", C64.C64.getImageDelay()),
                        String.format("joystick port for key sender is %d\n", C64.C64.getJoyPort()),
                        String.format("key jam detector is %s\n", C64.C64.isKeyJam() ? "on" : "off"),
                        String.format("key sender is %s\n", !Net.ServerSession.SS.getKeySender().isEmpty()
                                ? Net.ServerSession.SS.getKeySender() : "not set"),
                        String.format("max connections is %d\n", (Integer) config.get("serverMax")),
                        String.format("port number is %d\n%n", (Integer) config.get("serverPort")));
        }

        /**
         * Update the display with new information.
         *
         * @param msg String
         * @param attr SimpleAttributeSet
         */
        private void update(String msg, final SimpleAttributeSet attr) {

                // Always appends at the end of the document; the attribute set carries the colour
                // and font size for that piece of text only.
                StyledDocument doc = jTextPane1.getStyledDocument();

                try {

                        doc.insertString(doc.getLength(), msg, attr);

                } catch (BadLocationException ex) {

                        Logger.getLogger(Admin.class.getName()).
                                log(Level.SEVERE, null, ex);
                }
        }

        /**
         * If there is a current key sender send it a key so it will reset
         * itself and then set the new sender with its own key so it will
         * reset it self to the same state - will pick up latest changes
         * in remote host keyboard buffer.
         *
         * @param user String
         */
        private void updateSender(String user) {

                // The current sender, if any, gets its key before the switch and the new one gets
                // its key after setKeySender, so both ends are told in that order; an empty sender
                // string means there is none to notify.
                if (!Net.ServerSession.SS.getKeySender().isEmpty()) {

                        Net.ServerSession.SS.sendKey(Net.ServerSession.SS.getKeySender(), new Key(0));
                }

                Net.ServerSession.SS.setKeySender(user);
                Net.ServerSession.SS.sendKey(user, new Key(1));
        }

        /**
         * This method is called from within the constructor to
         * initialize the form.
         */
        @SuppressWarnings("unchecked")
        // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
        private void initComponents() {

                jButton1 = new JButton();
                jScrollPane1 = new JScrollPane();
                jTextPane1 = new JTextPane();
                jTextField1 = new JTextField();

                // Closing does nothing by itself; the listener below routes the close box to quit
                // so menus are re-enabled and the configuration written.
                setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                setTitle("Server Admin");
                setMinimumSize(new Dimension(640, 480));
                addWindowListener(new WindowAdapter() {
                        public void windowClosing(WindowEvent evt) {
                                Admin.this.windowClosing(evt);
                        }
                });

                jButton1.setFont(new Font("Dialog", 1, 13)); // NOI18N
                jButton1.setMnemonic('Q');
                jButton1.setText("Quit");
                jButton1.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                Admin.this.actionPerformed(evt);
                        }
                });

                jTextPane1.setEditable(false);
                jTextPane1.setFont(new Font("Dialog", 1, 13)); // NOI18N
                jScrollPane1.setViewportView(jTextPane1);

                jTextField1.setFont(new Font("Dialog", 1, 13)); // NOI18N
                jTextField1.setText("jTextField2");
                // Pressing Enter in the field fires an action whose source is the field, which
                // actionPerformed sends to parseInput.
                jTextField1.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                Admin.this.actionPerformed(evt);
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
                                                .addGap(22, 22, 22)
                                                .addComponent(jTextField1, GroupLayout.DEFAULT_SIZE, 412, Short.MAX_VALUE)
                                                .addGap(18, 18, 18)
                                                .addComponent(jButton1)))
                                .addContainerGap())
                );
                layout.setVerticalGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 315, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jButton1)
                                        .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap())
                );

                // Gives the button and input field the same height.
                layout.linkSize(SwingConstants.VERTICAL, new Component[]{jButton1, jTextField1});

                pack();
        }// </editor-fold>                        

        private void actionPerformed(ActionEvent evt) {
                // Only the input field's events are parsed; the button's source fails this test.
                if (evt.getSource().equals(jTextField1)) {

                        parseInput();
                }

                // The field's action command is its text and the button's is its label "Quit", so
                // the check below closes the console for the button and also for a typed line
                // beginning "Quit".
                String cmd = evt.getActionCommand();

                if (cmd.startsWith("Quit")) {

                        quit();
                }
        }

        /**
         * Reached from the close box because the default close operation does nothing.
         */
        private void windowClosing(WindowEvent evt) {

                quit();
        }
// Variables declaration - do not modify                     
        private javax.swing.JButton jButton1;
        private javax.swing.JScrollPane jScrollPane1;
        private javax.swing.JTextField jTextField1;
        private javax.swing.JTextPane jTextPane1;
// End of variables declaration                   
}
