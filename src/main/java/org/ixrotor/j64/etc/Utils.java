/*
 * Collects static helpers used across the emulator: appending and reading text files, writing
 * binary data, extension-based file filters and listings, parsing and formatting numbers in
 * decimal or $-prefixed hex, Swing window and chooser placement, clipboard text, image conversion
 * and run-length unpacking. Most file helpers catch IOException, log it and return an empty result
 * or do nothing, so callers see failure only as missing data. Extensions are lower-cased by
 * getExtension and compared against the constants declared at the top. dumpMemory wraps text from
 * Screen.SCREEN in a timestamped header and hands it to dumpMsg, which prints it or appends it to
 * a file.
 */
package org.ixrotor.j64.etc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.ixrotor.j64.io.Screen;

public final class Utils {
    
    public static final String txt = "txt";
    /**
     * Formatted once when the class loads, so it keeps that day's date for the rest of the run.
     */
    public static final String localDate = new SimpleDateFormat("yy-MM-dd", Locale.ENGLISH).format(new Date());
    /**
     * Lower-case extension constants; getExtension lower-cases before comparing, so "GAME.PRG"
     * matches prg.
     */
    public static final String a65 = "a65";
    public static final String bin = "bin";
    public static final String d64 = "d64";
    public static final String prg = "prg";
    public static final String p00 = "p00";
    public static final String t64 = "t64";
    public static final String bmp = "bmp";
    public static final String gif = "gif";
    public static final String jpg = "jpg";
    
    private static final int DEFAULT_IMAGE_TYPE = BufferedImage.TYPE_INT_RGB;
    
    private Utils() {
    }
    
    public static void appendTextFile(String file, String data) {
        // Returning early on empty data means no file is created or touched.
        if (data.isEmpty()) {
            return;
        }
        // FileWriter in append mode creates the file when absent and otherwise adds to its end.
        try (Writer out = new BufferedWriter(new FileWriter(file, true))) {
            out.write(data);
            out.flush();
        } catch (IOException ex) {
            Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public static void appendTextFile(String file, List<String> data) {
        if (data.isEmpty()) {
            return;
        }
        try (Writer out = new BufferedWriter(new FileWriter(file, true))) {
            // Strings are written back to back with no separator, so each must carry its own line
            // break if lines are wanted.
            for (String s: data) {
                out.write(s);
            }
            out.flush();
        } catch (IOException ex) {
            Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public static void closeObject(Closeable cs, String msg) {
        try {
            // The message goes to standard error before the close; an empty message prints
            // nothing.
            if (!msg.isEmpty()) {
                System.err.println(msg);
            }
            cs.close();
        } catch (IOException ex) {
            Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public static BufferedImage createImage(Image image) {
        return createImage(image, DEFAULT_IMAGE_TYPE);
    }
    
    public static BufferedImage createImage(Image img, int type) {
        // getWidth(null) and getHeight(null) return -1 while an image is still loading, which
        // BufferedImage rejects, so pass a fully loaded image.
        BufferedImage bimg = new BufferedImage(img.getWidth(null), img.getHeight(null), type);
        // Drawing at the origin with no transform copies the source pixels into the new image
        // type.
        bimg.createGraphics().drawImage(img, null, null);
        return bimg;
    }
    
    public static void dumpMemory(int from, int to, boolean save, String file) {
        String localTime = new SimpleDateFormat("yy-MM-dd hh:mm:ss", Locale.ENGLISH).format(new Date());
        final String header = String.format("%s%nMEMORY DUMP %s%n%s%n", "==================================================",
                localTime, "==================================================");
        // Screen receives a start and a count, so from 0x0400 and to 0x0800 ask for 0x400 cells.
        final String msg = String.format("%s%s", header, Screen.SCREEN.dumpMemory(from, to - from));
        dumpMsg(msg, save, file);
    }
    
    public static void dumpMsg(String msg, boolean save, String file) {
        if (msg.isEmpty()) {
            return;
        }
        // With save set, the text is appended to file and only a notice is printed; otherwise the
        // text itself goes to standard output.
        if (save) {
            appendTextFile(file, msg);
            System.out.format("%s updated%n", file);
        } else {
            System.out.println(msg);
        }
    }
    
    public static SimpleAttributeSet getAttributes(Color color, int size) {
        SimpleAttributeSet attr = new SimpleAttributeSet();
        attr.addAttribute(StyleConstants.Foreground, color);
        attr.addAttribute(StyleConstants.FontSize, size);
        return attr;
    }
    
    public static String getExtension(String s) {
        String ext = "";
        int i = s.lastIndexOf('.');
        // The dot must be neither the first nor the last character, so ".prg" and "game." give ""
        // while "Game.PRG" gives "prg".
        if (i > 0 && i < s.length() - 1) {
            ext = s.substring(i + 1).toLowerCase();
        }
        return ext;
    }
    
    public static String getClipboardContents() {
        String result = "";
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable contents = clipboard.getContents(null);
        // The clipboard may hold nothing or non-text data, and both leave the result empty.
        boolean hasTransferableText = (contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor));
        if (hasTransferableText) {
            try {
                result = (String) contents.getTransferData(DataFlavor.stringFlavor);
            } catch (UnsupportedFlavorException | IOException ex) {
                Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return result;
    }
    
    public static String getFileName(String fullPathName, String fileSeparator) {
        int namePos = fullPathName.lastIndexOf(fileSeparator);
        // The name starts one character past the last separator, so "disk/game.prg" with "/" gives
        // "game.prg"; a path ending in the separator, or lacking it, is returned whole.
        if (namePos != -1 && namePos < fullPathName.length() - 1) {
            return fullPathName.substring(namePos + 1);
        }
        return fullPathName;
    }
    
    public static String getFileName(String file) {
        int i = file.lastIndexOf('.');
        // Cuts at the last dot, so "game.d64" gives "game" and ".prg" gives "", unlike
        // getExtension, which ignores a leading dot.
        if (i != -1) {
            return file.substring(0, i);
        }
        return file;
    }
    
    public static List<File> getFileList(String file) {
        FileFilter ff = new FileFilter() {
            
            @Override
            public boolean accept(File f) {
                return isAcceptProgram(f);
            }
        };
        // Lists the siblings of the given file in its parent directory, keeping those
        // isAcceptProgram allows, directories included.
        File[] dir = new File(file).getAbsoluteFile().getParentFile().listFiles(ff);
        // listFiles returns null when the parent is not a readable directory.
        if (dir == null) {
            return Collections.emptyList();
        }
        Arrays.sort(dir, new Comparator<File>() {
            
            @Override
            public int compare(File o1, File o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        // Sorted by name ignoring case, then wrapped read-only.
        return Collections.unmodifiableList(Arrays.asList(dir));
    }
    
    /**
     * Returns null when the resource is missing or opening fails, after logging.
     */
    public static InputStream getResourceStream(Class<?> c, String r) {
        try {
            // getResource returns null for a missing resource, and the resulting
            // NullPointerException is caught alongside I/O errors.
            return c.getResource(r).openConnection().getInputStream();
        } catch (IOException | NullPointerException ex) {
            Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }
    
    public static List<String> getText(String file) {
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            List<String> data = new ArrayList<>();
            String s;
            // Lines are stored without their terminators; a read failure yields an empty list, the
            // same as an empty file.
            while ((s = in.readLine()) != null) {
                data.add(s);
            }
            return data;
        } catch (IOException ex) {
            Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, ex);
            return Collections.emptyList();
        }
    }
    
    public static List<String> getTokens(String file) {
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            List<String> data = new ArrayList<>();
            String s;
            while ((s = in.readLine()) != null) {
                // Splitting on a single whitespace character leaves empty pieces between runs of
                // blanks; split drops them, so "LDA  #$01" gives "LDA" and "#$01".
                data.addAll(split(s, "\\s"));
            }
            return data;
        } catch (IOException ex) {
            Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, ex);
            return Collections.emptyList();
        }
    }
    
    public static String getHex(int num) {
        // 0 to 255 give two hex digits, e.g. 10 gives "$0A"; 256 to 65535 give four, e.g. 49152
        // gives "$C000"; 65536 and above give "".
        if (num >= 0 && num < 256) {
            return String.format("$%02x", num).toUpperCase();
        } else {
            if (num < 65536) {
                return String.format("$%04x", num).toUpperCase();
            } else {
                return "";
            }
        }
    }
    
    public static int getInt(String num) {
        String s = num.trim();
        try {
            // A leading "$" selects hex, so " $C000 " gives 49152 and "100" gives 100; anything
            // unparsable gives -1, which cannot be told apart from the input "-1".
            if (s.startsWith("$")) {
                return Integer.parseInt(s.substring(1), 16);
            } else {
                return Integer.parseInt(s);
            }
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    
    /**
     * Centers the window using its current size, so size it before calling. Escape closes the
     * window as its close box does.
     */
    public static void initWindow(final Window win, final JRootPane rp, JButton btn) {
        final Dimension sz = Toolkit.getDefaultToolkit().getScreenSize();
        // Centering uses the window's size at call time.
        win.setLocation((sz.width - win.getWidth()) / 2, (sz.height - win.getHeight()) / 2);
        rp.setDefaultButton(btn);
        // This sets a look-and-feel default in the global UIManager table, so it reaches other
        // components too, not only this window.
        UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
        // Bound at WHEN_IN_FOCUSED_WINDOW so Escape works whichever component in the window has
        // focus.
        rp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "WindowClosing");
        rp.getActionMap().put("WindowClosing", new AbstractAction() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Sending a WINDOW_CLOSING event rather than disposing directly lets the window's
                // close operation and listeners decide what happens.
                win.dispatchEvent(new WindowEvent(win, WindowEvent.WINDOW_CLOSING));
            }
        });
    }
    
    public static boolean isAcceptAssembly(File file) {
        // Directories pass every filter here so a file chooser can still navigate into them.
        if (file.isDirectory()) {
            return true;
        }
        String extension = getExtension(file.getName());
        // The binary filter below is the same minus txt.
        if (!extension.isEmpty() && (extension.equals(a65) || extension.equals(bin) || extension.equals(txt))) {
            return true;
        }
        return false;
    }
    
    public static boolean isAcceptBinary(File file) {
        if (file.isDirectory()) {
            return true;
        }
        String extension = getExtension(file.getName());
        if (!extension.isEmpty() && (extension.equals(a65) || extension.equals(bin))) {
            return true;
        }
        return false;
    }
    
    public static boolean isAcceptProgram(File file) {
        if (file.isDirectory()) {
            return true;
        }
        String extension = getExtension(file.getName());
        if (!extension.isEmpty() && (extension.equals(d64) || extension.equals(t64) 
                || extension.equals(prg) || extension.equals(p00) || extension.equals(txt))) {
            return true;
        }
        return false;
    }
    
    public static boolean isAcceptPicture(File file) {
        if (file.isDirectory()) {
            return true;
        }
        String extension = getExtension(file.getName());
        // Extensions are matched exactly, so a spelling such as "jpeg" is rejected.
        if (!extension.isEmpty() && (extension.equals(bmp) || extension.equals(gif) || extension.equals(jpg))) {
            return true;
        }
        return false;
    }
    
    public static void setText(JTextField lower, JTextField upper) {
        String s = lower.getText();
        // The upper field becomes the lower value plus one in the lower field's notation: "$C000"
        // gives "$C001" and "100" gives "101"; an unparsable lower value reads as -1 and so gives
        // 0.
        int val = getInt(s) + 1;
        if (s.startsWith("$")) {
            upper.setText(getHex(val));
        } else {
            upper.setText(String.valueOf(val));
        }
    }
    
    public static void showChooser(JFileChooser fc) {
        Dimension sz = Toolkit.getDefaultToolkit().getScreenSize();
        // Centering uses the chooser's current size, as in initWindow.
        fc.setLocation((sz.width - fc.getWidth()) / 2, (sz.height - fc.getHeight()) / 2);
        fc.setVisible(true);
    }
    
    public static List<String> split(String str, String pattern) {
        List<String> t = new ArrayList<>();
        // pattern is a regular expression, and empty pieces, such as those from leading or
        // repeated separators, are dropped.
        for (String s: str.split(pattern)) {
            if (!s.isEmpty()) {
                t.add(s);
            }
        }
        return t;
    }
    
    public static void writeFile(String file, byte[] data, int size) {
        // A size below 1 writes nothing and leaves any existing file untouched; otherwise the file
        // is replaced with the first size bytes of data.
        if (size < 1) {
            return;
        }
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            out.write(data, 0, size);
            out.flush();
        } catch (IOException ex) {
            Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    // run-length decoding: bits above the low byte give the repeat count of the low byte
    public static int[] unpack(int[] data) {
        // Output always has 4096 slots; positions past the decoded data stay 0.
        int[] tmp = new int[4096];
        int pos = 0;
        for (int d: data) {
            // For 0x0320 the count is 3 and the byte 0x20, giving three 0x20 entries; values 0 to
            // 255 are copied once.
            if ((d >> 8) > 0) {
                int m = d >> 8;
                for (int j = 0; j < m; j++) {
                    tmp[pos++] = d & 0xff;
                }
            } else {
                tmp[pos++] = d;
            }
        }
        return tmp;
    }
    
    public static int validateInt(String num, int radix, int low, int high) {
        String s = num.trim();
        try {
            int n;
            // A "$" prefix always means hex, whatever radix is given.
            if (s.startsWith("$")) {
                n = Integer.parseInt(s.substring(1), 16);
            } else {
                n = Integer.parseInt(s, radix);
            }
            // low is inclusive and high exclusive, so validateInt("255", 10, 0, 256) gives 255
            // while "256" gives -1, the same result as unparsable input.
            if (n < low || n >= high) {
                return -1;
            } else {
                return n;
            }
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    
}
