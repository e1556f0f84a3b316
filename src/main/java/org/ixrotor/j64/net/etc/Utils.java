/*
 * Stateless Swing helpers for appending to a file, styling text, setting up a window, detecting
 * menu keys and parsing strings; no method depends on another. The only shared value is a date
 * string fixed when the class loads.
 */
package org.ixrotor.j64.net.etc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public final class Utils {

    /**
     * Formatted once at class load as two-digit year, month and day, so it stays the same for the
     * whole run.
     */
    public static final String localDate = new SimpleDateFormat("yy-MM-dd", Locale.ENGLISH).format(new Date());

    private Utils() {
    }

    public static void appendTextFile(String file, String data) {

        // Returning before the writer opens means empty data never creates a missing file.
        if (data.isEmpty()) {
            return;
        }

        // The true flag appends instead of truncating; I/O errors are logged and not rethrown, so
        // callers cannot tell that a write failed.
        try (Writer out = new BufferedWriter(new FileWriter(file, true))) {
            out.write(data);
            out.flush();
        } catch (IOException ex) {
            Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static SimpleAttributeSet getAttributes(Color color, int size) {
        SimpleAttributeSet attr = new SimpleAttributeSet();
        attr.addAttribute(StyleConstants.CharacterConstants.Foreground, color);
        attr.addAttribute(StyleConstants.FontSize, size);

        return attr;
    }

    public static void initWindow(Window win, JRootPane rp, JButton btn) {
        Dimension sz = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the window using its current size, so it must already be sized; for example, an
        // 800-wide window on a 1920-wide screen gets x = 560.
        win.setLocation((sz.width - win.getWidth()) / 2, (sz.height - win.getHeight()) / 2);

        rp.setDefaultButton(btn);
        // This sets a look-and-feel default for the whole application, not just this root pane.
        UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
    }

    /**
     * Whether the key, pressed or released, opens a menu of bar (Alt with the menu's mnemonic), so
     * it goes to the menu alone.
     */
    public static boolean isMenuKey(JMenuBar bar, KeyEvent evt) {
        // getKeyStroke(int, int) always builds a key-press stroke, so a release event with the
        // same code and modifiers maps to the same binding.
        KeyStroke ks = KeyStroke.getKeyStroke(evt.getKeyCode(), evt.getModifiersEx());
        for (int i = 0; i < bar.getMenuCount(); i++) {
            if (bar.getMenu(i).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(ks) != null) {
                return true;
            }
        }
        return false;
    }

    public static List<String> split(String str, String pattern) {
        List<String> t = new ArrayList<>();
        // The pattern is a regular expression; empty pieces are dropped, so ",a,,b" split on ","
        // gives [a, b].
        for (String s : str.split(pattern)) {
            if (!s.isEmpty()) {
                t.add(s);
            }
        }

        return t;
    }

    public static int validateInt(final String num, final int radix, final int low, final int high) {
        String s = num.trim();
        try {
            int n;
            // A leading "$" forces hexadecimal whatever radix is given, so "$FF" parses to 255.
            if (s.startsWith("$")) {
                n = Integer.parseInt(s.substring(1), 16);
            } else {
                n = Integer.parseInt(s, radix);
            }
            // The range includes low and excludes high, and out-of-range or unparsable input
            // returns -1; with low 0 and high 256, "256" gives -1.
            if (n < low || n >= high) {
                return -1;
            } else {
                return n;
            }
        } catch (final NumberFormatException e) {
            return -1;
        }
    }
}
