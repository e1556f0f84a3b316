/*
 * Dialog for changing emulator memory directly: filling a range with one byte, loading an assembly
 * source, binary image or script at an address, and saving a range to a .bin file. Each button's
 * text doubles as its action command, which actionPerformed routes to fillMemory, openAssembly,
 * saveBinary, a new Dump window or dispose. Fill and patch record what they did through dumpPatch,
 * which writes the affected memory to the debug file and a PATCH or FILL line to a script file.
 * Loading and saving run on SwingWorker threads with their button disabled until done. One file
 * chooser is shared by open and save, so each use resets its filters first.
 */
package org.ixrotor.j64.gui;

import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

import org.ixrotor.j64.app.Desktop;
import org.ixrotor.j64.cpu.Assembler;
import org.ixrotor.j64.etc.Utils;
import org.ixrotor.j64.io.Screen;

/**
 * Patch memory dialog.
 */
public final class Patch extends JDialog {

  /**
   * Kept to parent the non-modal Dump windows opened from actionPerformed.
   */
  private final Frame parent;
  /**
   * Built once when the class loads, so every dialog instance in one run writes to the same script
   * file name.
   */
  private static final String scriptFile = String.format("c64-script-%s.txt", Utils.localDate);
  /**
   * openAssemblyDialog and saveBinaryDialog each install one of these two filters and remove the
   * other, since both share jFileChooser1.
   */
  private static final FileFilter assemblyFilter = new FileFilter() {

    public boolean accept(final File f) {

      return Utils.isAcceptAssembly(f);
    }

    public String getDescription() {

      return "Assembly files (a65|bin|txt)";
    }
  };
  private static final FileFilter binaryFilter = new FileFilter() {

    public boolean accept(final File f) {

      return Utils.isAcceptBinary(f);
    }

    public String getDescription() {

      return "Binary files (bin)";
    }
  };

  /**
   * New memory patch.
   * @param parent
   * @param modal
   */
  public Patch(final Frame parent, final boolean modal) {

    // Modality follows the argument here. When modal, setVisible at the end blocks until Close
    // disposes the dialog.
    super(parent, modal);
    this.parent = parent;
    initComponents();
    Utils.initWindow(this, getRootPane(), jButton1);
    // Gives Close the initial focus; it must come before setVisible, which blocks when the dialog
    // is modal.
    jButton1.requestFocusInWindow();
    setVisible(true);
  }

  /**
   * Patch C64 memory.
   * Dumps memory, raw image in Decimal/Hex, to debug and script files.
   *
   * @param from dump from location.
   * @param to   dump to location.
   * @param isHex true=hex false=dec
   */
  private void dumpPatch(final int from, final int to, final boolean isHex) {

    // Example: from 49152 with isHex true gives the header "PATCH HEX c000", then the to - from
    // bytes from dumpRawMemory, then "/PATCH". With isHex false the header reads "PATCH DEC
    // 49152". %n ends each line with the platform separator.
    final String strPatch = isHex ? "PATCH HEX %04x%n%s%n/PATCH%n" : "PATCH DEC %d%n%s%n/PATCH%n";
    dumpPatch(String.format(strPatch, from, Screen.SCREEN.dumpRawMemory(from,
        (to - from), isHex)), from, to);
  }

  /**
   * Patch C64 memory.
   * Dumps memory, ASCII Script, to debug and script files.
   *
   * @param msg message to dump.
   * @param from dump from location.
   * @param to   dump to location.
   */
  private void dumpPatch(final String msg, final int from, final int to) {

    // Both writes receive the same Desktop.saveDump() flag; the memory range goes to
    // Desktop.debugFile and the message to scriptFile.
    Utils.dumpMemory(from, to, Desktop.saveDump(), Desktop.debugFile);
    Utils.dumpMsg(msg, Desktop.saveDump(), scriptFile);
  }

  /**
   * Fill memory.
   */
  private void fillMemory() {

    // Each field is parsed in base 10 with bounds 0 and 65536, or 0 and 256 for the value. -1
    // marks text that failed, and the check below rejects it along with a reversed range. from
    // equal to to passes and fills one byte.
    final int from = Utils.validateInt(jTextField1.getText(), 10, 0, 65536);
    final int to = Utils.validateInt(jTextField2.getText(), 10, 0, 65536);
    final int value = Utils.validateInt(jTextField3.getText(), 10, 0, 256);
    if (from == -1 || to == -1 || from > to || value == -1) {

      System.err.format("Fill memory locations: %s <= from < to < %s and %s <= value < %s%n",
          0, 65536, 0, 256);
      // Invalid input fills nothing and writes no dump or script line; the reason goes only to
      // stderr.
      return;
    } else {

      Assembler.fillMemory(from, to, value);
    }

    String strFill;
    if (jCheckBox1.isSelected()) {

      // Example: from 0, to 255, value 32 with Hex Dump ticked gives "FILL HEX 0000 ff 20", and
      // unticked gives "FILL DEC 0 255 32". The checkbox changes only the script text, not the
      // fill itself.
      strFill = "FILL HEX %04x %02x %02x%n";
    } else {

      strFill = "FILL DEC %d %d %d%n";
    }
    // The fill includes to; the dump stops before its end.
    dumpPatch(String.format(strFill, from, to, value), from, to + 1);
  }

  /**
   * Open assembly dialog.
   */
  private void openAssemblyDialog() {

    jFileChooser1.setDialogTitle("Open C64 Assembly File");
    // Turning off the all-files filter and removing the binary filter leaves the assembly filter
    // as the only choice, whatever a previous save installed.
    jFileChooser1.setAcceptAllFileFilterUsed(false);
    jFileChooser1.setFileFilter(assemblyFilter);
    jFileChooser1.removeChoosableFileFilter(binaryFilter);
    Utils.showChooser(jFileChooser1);
  }

  /**
   * Patch assembly.
   */
  private void openAssembly() {

    // The target address is checked before the chooser opens, so an invalid From never shows a
    // dialog.
    final int from = Utils.validateInt(jTextField4.getText(), 10, 0, 65536);
    if (from != -1) {

      openAssemblyDialog();
      if (jFileChooser1.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {

        final String path = jFileChooser1.getSelectedFile().toString();
        final String name = jFileChooser1.getSelectedFile().getName();
        // The extension chooses the loader inside the worker: a65 is assembled at from, bin is
        // loaded at from, and txt is run as a script. Any other extension leads to no action.
        final String ext = Utils.getExtension(name);
        // Stays disabled until done() so a second patch cannot start while this one runs. done()
        // runs on the event thread once doInBackground finishes, including when it throws.
        jButton6.setEnabled(false);
        // Read here on the event thread so the worker never queries Swing components itself.
        final boolean isHex = jCheckBox1.isSelected();
        new SwingWorker<Void, Void>() {

          @Override
          protected Void doInBackground() {

            if (ext.equalsIgnoreCase("a65")) {

              // The value returned by the assembler is used as the dump's end address, so the
              // recorded range runs from from up to what the loader returned.
              dumpPatch(from, new Assembler().assemble(Utils.getText(path), from), isHex);
            } else if (ext.equalsIgnoreCase("bin")) {

              dumpPatch(from, Assembler.loadBinary(path, from), isHex);
            } else if (ext.equalsIgnoreCase("txt")) {

              // Scripts are only run; no dump or script line is written for them.
              Assembler.loadScript(path);
            }
            return null;
          }

          @Override
          protected void done() {

            jButton6.setEnabled(true);
          }
        }.execute();
      }
      // Runs whether the user approved or cancelled.
      jFileChooser1.setVisible(false);
    } else {

      System.err.format("Patch memory location: %s <= from < %s%n", 0, 65536);
    }
  }

  /**
   * Save binary dialog.
   */
  private void saveBinaryDialog() {

    jFileChooser1.setDialogTitle("Save C64 Binary File");
    jFileChooser1.setAcceptAllFileFilterUsed(false);
    jFileChooser1.setFileFilter(binaryFilter);
    jFileChooser1.removeChoosableFileFilter(assemblyFilter);
    Utils.showChooser(jFileChooser1);
  }

  /**
   * Save C64 memory.
   */
  private void saveBinary() {

    final int from = Utils.validateInt(jTextField5.getText(), 10, 0, 65536);
    final int to = Utils.validateInt(jTextField6.getText(), 10, 0, 65536);
    // Same range check as fillMemory; equal from and to pass here too.
    if (from == -1 || to == -1 || from > to) {

      System.err.format("Save memory locations: %s <= from < to < %s%n", 0, 65536);
      return;
    }
    saveBinaryDialog();
    if (jFileChooser1.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {

      String path = jFileChooser1.getSelectedFile().toString();
      final String name = jFileChooser1.getSelectedFile().getName();
      if (!Utils.getExtension(name).equalsIgnoreCase("bin")) {

        // Example: "demo" becomes "demo.bin" and "demo.prg" becomes "demo.prg.bin", while
        // "DEMO.BIN" stays as it is because the comparison ignores case.
        path = String.format("%s.%s", path, "bin");
      }
      // path is reassigned above, so this final copy is what the anonymous worker can capture.
      final String p = path;
      jButton5.setEnabled(false);
      new SwingWorker<Void, Void>() {

        @Override
        protected Void doInBackground() {

          Assembler.saveBinary(p, from, to);
          return null;
        }

        @Override
        protected void done() {

          jButton5.setEnabled(true);
        }
      }.execute();
    }
    jFileChooser1.setVisible(false);
  }

  /**
   * Initialize components.
   */
  private void initComponents() {

    jFileChooser1 = new JFileChooser();
    jLabel2 = new JLabel();
    jLabel3 = new JLabel();
    jTextField2 = new JTextField();
    jTextField1 = new JTextField();
    jButton1 = new JButton();
    jButton2 = new JButton();
    jLabel5 = new JLabel();
    jTextField3 = new JTextField();
    jLabel7 = new JLabel();
    jTextField4 = new JTextField();
    jButton4 = new JButton();
    jButton5 = new JButton();
    jButton6 = new JButton();
    jLabel4 = new JLabel();
    jTextField5 = new JTextField();
    jTextField6 = new JTextField();
    jLabel6 = new JLabel();
    jCheckBox1 = new JCheckBox();
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    setTitle("Patch Memory");
    setResizable(false);
    jLabel2.setFont(new Font("Dialog", 1, 14));
    jLabel2.setText("From");
    jLabel3.setFont(new Font("Dialog", 1, 14));
    jLabel3.setText("To");
    jTextField2.setFont(new Font("Dialog", 1, 16));
    // The To fields for Fill and Save start at 65535 and all From fields start at 0, so the
    // default ranges span the whole address space.
    jTextField2.setText("65535");
    jTextField2.setToolTipText("Prefix Hex Numbers with $");
    jTextField2.addFocusListener(new FocusAdapter() {

      public void focusLost(final FocusEvent evt) {

        Patch.this.focusLost(evt);
      }
    });
    jTextField1.setFont(new Font("Dialog", 1, 16));
    jTextField1.setText("0");
    jTextField1.setToolTipText("Prefix Hex Numbers with $");
    jTextField1.addFocusListener(new FocusAdapter() {

      public void focusLost(final FocusEvent evt) {

        Patch.this.focusLost(evt);
      }
    });
    jButton1.setMnemonic('C');
    jButton1.setText("Close");
    jButton1.addActionListener(new ActionListener() {

      public void actionPerformed(final ActionEvent evt) {

        Patch.this.actionPerformed(evt);
      }
    });
    jButton2.setFont(new Font("Dialog", 1, 14));
    jButton2.setMnemonic('F');
    jButton2.setText("Fill");
    jButton2.addActionListener(new ActionListener() {

      public void actionPerformed(final ActionEvent evt) {

        Patch.this.actionPerformed(evt);
      }
    });
    jLabel5.setDisplayedMnemonic('V');
    jLabel5.setFont(new Font("Dialog", 1, 14));
    jLabel5.setText("Value");
    jTextField3.setFont(new Font("Dialog", 1, 16));
    jTextField3.setText("0");
    jTextField3.setToolTipText("Prefix Hex Numbers with $");
    jTextField3.addFocusListener(new FocusAdapter() {

      public void focusLost(final FocusEvent evt) {

        Patch.this.focusLost(evt);
      }
    });
    jLabel7.setFont(new Font("Dialog", 1, 14));
    jLabel7.setText("From");
    jTextField4.setFont(new Font("Dialog", 1, 16));
    jTextField4.setText("0");
    jTextField4.setToolTipText("Prefix Hex Numbers with $");
    jTextField4.addFocusListener(new FocusAdapter() {

      public void focusLost(final FocusEvent evt) {

        Patch.this.focusLost(evt);
      }
    });
    jButton4.setMnemonic('D');
    jButton4.setText("Dump");
    jButton4.setToolTipText("");
    jButton4.addActionListener(new ActionListener() {

      public void actionPerformed(final ActionEvent evt) {

        Patch.this.actionPerformed(evt);
      }
    });
    jButton5.setMnemonic('S');
    jButton5.setText("Save");
    jButton5.setToolTipText("");
    jButton5.addActionListener(new ActionListener() {

      public void actionPerformed(final ActionEvent evt) {

        Patch.this.actionPerformed(evt);
      }
    });
    jButton6.setFont(new Font("Dialog", 1, 14));
    jButton6.setMnemonic('P');
    jButton6.setText("Patch");
    jButton6.addActionListener(new ActionListener() {

      public void actionPerformed(final ActionEvent evt) {

        Patch.this.actionPerformed(evt);
      }
    });
    jLabel4.setFont(new Font("Dialog", 1, 14));
    jLabel4.setText("From");
    jTextField5.setFont(new Font("Dialog", 1, 16));
    jTextField5.setText("0");
    jTextField5.setToolTipText("Prefix Hex Numbers with $");
    jTextField5.addFocusListener(new FocusAdapter() {

      public void focusLost(final FocusEvent evt) {

        Patch.this.focusLost(evt);
      }
    });
    jTextField6.setFont(new Font("Dialog", 1, 16));
    jTextField6.setText("65535");
    jTextField6.setToolTipText("Prefix Hex Numbers with $");
    jTextField6.addFocusListener(new FocusAdapter() {

      public void focusLost(final FocusEvent evt) {

        Patch.this.focusLost(evt);
      }
    });
    jLabel6.setFont(new Font("Dialog", 1, 14));
    jLabel6.setText("To");
    jCheckBox1.setFont(new Font("Dialog", 1, 13));
    jCheckBox1.setMnemonic('H');
    // Ticked by default, so patches and fills are logged in hex unless the user unticks it.
    jCheckBox1.setSelected(true);
    jCheckBox1.setText("Hex Dump");
    GroupLayout layout = new GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
        layout.createParallelGroup(Alignment.LEADING).
        addGroup(layout.createSequentialGroup().
        addGroup(layout.createParallelGroup(Alignment.LEADING).
        addGroup(layout.createSequentialGroup().
        addContainerGap().
        addGroup(layout.createParallelGroup(Alignment.LEADING).
        addGroup(layout.createSequentialGroup().
        addGroup(layout.createParallelGroup(Alignment.LEADING).
        addComponent(jLabel4).
        addComponent(jTextField5, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)).
        addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).
        addGroup(layout.createParallelGroup(Alignment.LEADING).
        addComponent(jLabel6).
        addGroup(layout.createSequentialGroup().
        addComponent(jTextField6, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE).
        addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).
        addComponent(jButton5)))).
        addComponent(jLabel7).
        addGroup(layout.createSequentialGroup().
        addGroup(layout.createParallelGroup(Alignment.LEADING).
        addGroup(layout.createSequentialGroup().
        addGroup(layout.createParallelGroup(Alignment.LEADING).
        addComponent(jLabel2).
        addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)).
        addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).
        addGroup(layout.createParallelGroup(Alignment.LEADING).
        addComponent(jLabel3).
        addComponent(jTextField2, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE))).
        addGroup(layout.createSequentialGroup().
        addComponent(jTextField4, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE).
        addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
        addComponent(jButton6))).
        addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).
        addGroup(layout.createParallelGroup(Alignment.LEADING).
        addComponent(jCheckBox1).
        addComponent(jLabel5).
        addGroup(layout.createSequentialGroup().
        addComponent(jTextField3, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE).
        addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).
        addComponent(jButton2)))))).
        addGroup(layout.createSequentialGroup().
        addGap(103, 103, 103).
        addComponent(jButton4).
        addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).
        addComponent(jButton1))).
        addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
    // Gives all five action buttons one shared width; the vertical linkSize below does the same
    // for height.
    layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{jButton1, jButton2, jButton4, jButton5, jButton6});
    layout.setVerticalGroup(
        layout.createParallelGroup(Alignment.LEADING).
        addGroup(layout.createSequentialGroup().
        addContainerGap().
        addGroup(layout.createParallelGroup(Alignment.TRAILING).
        addGroup(layout.createSequentialGroup().
        addGroup(layout.createParallelGroup(Alignment.LEADING).
        addComponent(jLabel2).
        addComponent(jLabel3)).
        addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
        addGroup(layout.createParallelGroup(Alignment.LEADING).
        addComponent(jTextField2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).
        addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))).
        addGroup(layout.createSequentialGroup().
        addComponent(jLabel5).
        addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
        addComponent(jTextField3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).
        addComponent(jButton2)).
        addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
        addComponent(jLabel7).
        addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
        addGroup(layout.createParallelGroup(Alignment.BASELINE).
        addComponent(jTextField4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).
        addComponent(jButton6).
        addComponent(jCheckBox1)).
        addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
        addGroup(layout.createParallelGroup(Alignment.LEADING).
        addComponent(jLabel4).
        addComponent(jLabel6)).
        addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
        addGroup(layout.createParallelGroup(Alignment.LEADING).
        addGroup(layout.createParallelGroup(Alignment.BASELINE).
        addComponent(jTextField6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).
        addComponent(jButton5)).
        addComponent(jTextField5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).
        addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).
        addGroup(layout.createParallelGroup(Alignment.CENTER).
        addComponent(jButton4).
        addComponent(jButton1)).
        addContainerGap()));
    layout.linkSize(SwingConstants.VERTICAL, new Component[]{jButton1, jButton2, jButton4, jButton5, jButton6});
    pack();
  }

  /** Handle button events.
   * @param evt*/
  private void actionPerformed(final ActionEvent evt) {

    final String cmd = evt.getActionCommand();
    // No button sets an explicit action command, so these strings are the button texts from
    // initComponents. Renaming a button's text changes which branch it reaches.
    if (cmd.startsWith("Close")) {

      dispose();
    } else if (cmd.startsWith("Dump")) {

      // Each click opens another non-modal Dump window attached to parent, and this dialog stays
      // open.
      new Dump(parent, false);
    } else if (cmd.startsWith("Fill")) {

      fillMemory();
    } else if (cmd.startsWith("Patch")) {

      openAssembly();
    } else if (cmd.startsWith("Save")) {

      saveBinary();
    }
  }

  /** Convert/Synchronize text fields to upper-case.
   * @param evt*/
  private void focusLost(final FocusEvent evt) {

    if (evt.getSource() instanceof JTextField) {

      final JTextField o = (JTextField) evt.getSource();
      // Upper-cases any text field that loses focus, e.g. "$c000" becomes "$C000".
      o.setText(o.getText().toUpperCase());
    }
    // Only the Fill and Save From fields pass their paired To field to Utils.setText. The Patch
    // From, To and Value fields are only upper-cased.
    if (evt.getSource().equals(jTextField1)) {

      Utils.setText(jTextField1, jTextField2);
    } else if (evt.getSource().equals(jTextField5)) {

      Utils.setText(jTextField5, jTextField6);
    }
  }
  private JButton jButton1;
  private JButton jButton2;
  private JButton jButton4;
  private JButton jButton5;
  private JButton jButton6;
  private JCheckBox jCheckBox1;
  /**
   * Shared by openAssembly and saveBinary, and each of them resets its title and filters before
   * showing it.
   */
  private JFileChooser jFileChooser1;
  private JLabel jLabel2;
  private JLabel jLabel3;
  private JLabel jLabel4;
  private JLabel jLabel5;
  private JLabel jLabel6;
  private JLabel jLabel7;
  private JTextField jTextField1;
  private JTextField jTextField2;
  private JTextField jTextField3;
  private JTextField jTextField4;
  private JTextField jTextField5;
  private JTextField jTextField6;
}
