/*
 * Shows a list of file names in a modal dialog and records the one the user picks. The constructor
 * fills the list model and selects the first entry. It then blocks in setVisible until Load,
 * Cancel, a double-click or closing the window hides or disposes the dialog, after which the
 * caller reads getFile. Load and a double-click copy the selected name into file. Cancel and
 * closing leave it as it was, which is "" for a new dialog.
 */
package org.ixrotor.j64.gui;

import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;

import org.ixrotor.j64.etc.Utils;

public final class FileList extends JDialog {

  /**
   * Get file.
   * @return
   */
  public String getFile() {
    return file;
  }
  private String file = "";

  /**
   * New file list.
   * @param parent
   * @param modal
   * @param list
   */
  public FileList(final Frame parent, final boolean modal, final List<String> list) {

    super(parent, modal);
    initComponents();
    // jButton1 is still null until initComponents creates it, so this call has to come after it.
    Utils.initWindow(this, rootPane, jButton1);
    initForm(list);
    // initComponents always calls setModal(true), whatever modal says, so this call does not
    // return until the dialog is hidden; getFile is only meaningful after that.
    setVisible(true); // modal
  }

  /**
   * Fill form with data.
   * @param list
   */
  private void initForm(final List<String> list) {

    // Entries are copied in list order, and duplicates stay as separate rows. An empty list leaves
    // nothing selected, so Load then stores null in file, since getSelectedValue returns null when
    // there is no selection.
    final DefaultListModel<String> data = new DefaultListModel<String>();
    for (String s : list) {
      data.addElement(s);
    }
    jList1.setModel(data);
    if (!data.isEmpty()) {
      jList1.setSelectedIndex(0);
    }
  }

  private void actionPerformed(final ActionEvent evt) {

    final String cmd = evt.getActionCommand();
    // No action command is set on the buttons, so it defaults to their text. "Load" is matched
    // here, and "Cancel" falls through to just hide the dialog with file unchanged.
    if (cmd.startsWith("Load")) {

      // SINGLE_INTERVAL_SELECTION allows several adjacent rows to be selected; getSelectedValue
      // returns the one with the lowest index.
      file = (String) jList1.getSelectedValue();
    }
    setVisible(false);
  }

  private void mouseClicked(final MouseEvent evt) {

    final Object o = evt.getSource();
    // Only a double-click on the list counts; a single click just moves the selection.
    if (o.equals(jList1) && evt.getClickCount() == 2) {

      file = (String) jList1.getSelectedValue();
      setVisible(false);
    }
  }

  /**
   * Initialize components.
   */
  private void initComponents() {

    jScrollPane1 = new JScrollPane();
    jList1 = new JList<String>();
    jButton1 = new JButton();
    jButton2 = new JButton();
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    setTitle("Load File");
    setModal(true);
    setResizable(false);
    jList1.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
    jList1.setFont(new Font("Dialog", 1, 14));
    jList1.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    jList1.setName("c64List");
    jList1.addMouseListener(new MouseAdapter() {

      public void mouseClicked(final MouseEvent evt) {

        FileList.this.mouseClicked(evt);
      }
    });
    jScrollPane1.setViewportView(jList1);
    jButton1.setFont(new Font("Dialog", 1, 14));
    jButton1.setMnemonic('L');
    jButton1.setText("Load");
    jButton1.setSelected(true);
    jButton1.addActionListener(new ActionListener() {

      public void actionPerformed(final ActionEvent evt) {

        FileList.this.actionPerformed(evt);
      }
    });
    jButton2.setFont(new Font("Dialog", 1, 14));
    jButton2.setMnemonic('C');
    jButton2.setText("Cancel");
    jButton2.setDefaultCapable(false);
    jButton2.addActionListener(new ActionListener() {

      public void actionPerformed(final ActionEvent evt) {

        FileList.this.actionPerformed(evt);
      }
    });
    GroupLayout layout = new GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
        layout.createParallelGroup(Alignment.LEADING).
        addGroup(layout.createSequentialGroup().
        addContainerGap().
        addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 309, GroupLayout.PREFERRED_SIZE).
        addContainerGap()).
        addGroup(Alignment.TRAILING, layout.createSequentialGroup().
        addContainerGap(81, Short.MAX_VALUE).
        addComponent(jButton1).
        addGap(18, 18, 18).
        addComponent(jButton2).
        addGap(82, 82, 82)));
    layout.setVerticalGroup(
        layout.createParallelGroup(Alignment.LEADING).
        addGroup(layout.createSequentialGroup().
        addContainerGap().
        addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 217, GroupLayout.PREFERRED_SIZE).
        addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).
        addGroup(layout.createParallelGroup(Alignment.BASELINE).
        addComponent(jButton1).
        addComponent(jButton2)).
        addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
    pack();
  }
  private JButton jButton1;
  private JButton jButton2;
  /**
   * Raw JList, so getSelectedValue yields Object and each read is cast to String.
   */
  private JList jList1;
  private JScrollPane jScrollPane1;
}
