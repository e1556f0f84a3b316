package org.ixrotor.j64.vnc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JRootPane;
import javax.swing.UIManager;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Utilities
 *
 */

public final class Utils {

    private Utils() {
    }

    /**
     * Get fonts and styles
     *
     * @param color
     * @param size
     * @return attributes
     */
    public static SimpleAttributeSet getAttributes(Color color, int size) {
        // A new set on every call, so each inserted run carries its own colour and size.
        final SimpleAttributeSet attr = new SimpleAttributeSet();
        attr.addAttribute(StyleConstants.CharacterConstants.Foreground, color);
        attr.addAttribute(StyleConstants.FontSize, size);
        return attr;
    }

    /**
     * Setup the window
     *
     * @param win
     * @param rp
     * @param btn
     */
    public static void initWindow(Window win, JRootPane rp, JButton btn) {
        final Dimension sz = Toolkit.getDefaultToolkit().getScreenSize();
        // Uses the window's current size, so call it after pack(); a 640x480 window on a 1920x1080
        // screen goes to (640, 300).
        win.setLocation((sz.width - win.getWidth()) / 2, (sz.height - win.getHeight()) / 2);
        rp.setDefaultButton(btn);
        // Changes a global Swing default, not just this window's.
        UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
    }

    /**
     * Split a string at delimiter
     *
     * @param str
     * @param pattern
     * @return match
     */
    public static List<String> split(String str, String pattern) {
        final List<String> t = new ArrayList<>();
        // The pattern is a regular expression; runs of delimiters give empty tokens, which are
        // dropped, so "a  b" gives ["a", "b"].
        for (String s : str.split(pattern)) {
            if (!s.isEmpty()) {
                t.add(s);
            }
        }
        return t;
    }

    /**
     * Validate integer input value range
     *
     * @param num input value
     * @param radix input value base
     * @param low lowest value
     * @param high highest value
     * @return integer else -1 if out of range or exception
     */
    public static int validateInt(String num, int radix, int low, int high) {
        final String s = num.trim();
        try {
            int n;
            // A leading "$" selects hex whatever the radix: "$1A" gives 26.
            if (s.startsWith("$")) {
                n = Integer.parseInt(s.substring(1), 16);
            } else {
                n = Integer.parseInt(s, radix);
            }
            // high is exclusive: low 8 and high 25 accept 8 to 24. Since -1 is also the error
            // value, a valid -1 cannot be told apart when low is negative.
            if ((n < low) || (n >= high)) {
                return -1;
            }
            return n;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
