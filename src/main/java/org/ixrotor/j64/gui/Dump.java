/*
 * Shows a small dialog that asks for a From and a To address and writes that range of memory out
 * when Dump is pressed. Both fields are read and checked on the event thread, the work runs in a
 * SwingWorker, and the Dump button stays disabled until the worker finishes. When a field loses
 * focus its text is uppercased, and leaving the From field also passes both fields to
 * Utils.setText. Close and the close box dispose the dialog.
 */
package org.ixrotor.j64.gui;

import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import org.ixrotor.j64.app.Desktop;
import org.ixrotor.j64.etc.Utils;

/**
 * Provides a dialog for dumping memory to file.
 */
public final class Dump extends JDialog {

	/** Creates the dialog and shows it. */
	public Dump(Frame parent, boolean modal) {

		// The dialog is shown at the end of the constructor, so for a modal dialog the constructor
		// does not return until the dialog closes.
		super(parent, modal);
		initComponents();
		Utils.initWindow(this, getRootPane(), jButton1);

		setVisible(true);
	}

	/**
	 * Dumps memory from user entered locations 0 <= FROM < TO < 65536.
	 * Validates locations and runs in a swing worker thread.
	 */
	private void dumpMemory() {

		// Disabled before the worker starts so repeated clicks cannot start overlapping dumps;
		// done re-enables it.
		jButton1.setEnabled(false);

		// Field text is read here on the event thread and captured as final values for the worker;
		// the upper bound 65536 gives addresses 0 to 65535, and -1 marks a rejected entry.
		final int from = Utils.validateInt(jTextField1.getText(), 10, 0, 65536);
		final int to = Utils.validateInt(jTextField2.getText(), 10, 0, 65536);

		new SwingWorker<Void, Void>() {

			@Override
			protected Void doInBackground() {

				// An invalid entry or from not below to, such as 100 and 100, is reported on
				// standard error only; the dialog shows nothing.
				if (from == -1 || to == -1 || from >= to) {

					System.err.format("Dump memory locations: 0 <= from < to < 65536%n");

				} else {

					// The destination comes from Desktop.saveDump() and is evaluated on the worker
					// thread together with Desktop.debugFile.
					Utils.dumpMemory(from, to, Desktop.saveDump(), Desktop.debugFile);
				}

				return null;
			}

			@Override
			protected void done() {

				// done runs on the event thread after doInBackground returns, so the button comes
				// back even when the range was rejected.
				jButton1.setEnabled(true);
			}

		}.execute();
	}

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents() {

		jLabel2 = new JLabel();
		jLabel3 = new JLabel();
		jTextField2 = new JTextField();
		jTextField1 = new JTextField();
		jButton1 = new JButton();
		jButton2 = new JButton();

		// The close box and the Close button both dispose the dialog.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Dump Memory");
		setResizable(false);

		jLabel2.setDisplayedMnemonic('F');
		jLabel2.setFont(new Font("Dialog", 1, 14));
		jLabel2.setText("From");

		jLabel3.setDisplayedMnemonic('T');
		jLabel3.setFont(new Font("Dialog", 1, 14));
		jLabel3.setText("To");

		jTextField2.setFont(new Font("Dialog", 1, 16));
		// The defaults 0 and 65535 cover the full accepted range.
		jTextField2.setText("65535");
		jTextField2.setToolTipText("Prefix Hex Numbers with $");
		jTextField2.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent evt) {
				Dump.this.focusLost(evt);
			}
		});

		jTextField1.setFont(new Font("Dialog", 1, 16));
		jTextField1.setText("0");
		jTextField1.setToolTipText("Prefix Hex Numbers with $");
		jTextField1.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent evt) {
				Dump.this.focusLost(evt);
			}
		});

		jButton1.setMnemonic('D');
		jButton1.setText("Dump");
		jButton1.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				Dump.this.actionPerformed(evt);
			}
		});

		jButton2.setFont(new Font("Dialog", 1, 14));
		jButton2.setMnemonic('C');
		jButton2.setText("Close");
		jButton2.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				Dump.this.actionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
			.addGap(41, 41, 41)
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
			.addComponent(jButton1)
			.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
			.addComponent(jButton2)
			.addGap(15, 15, 15))
			.addGroup(layout.createSequentialGroup()
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jLabel2)
			.addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE))
			.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jLabel3)
			.addComponent(jTextField2, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE))))
			.addContainerGap(37, Short.MAX_VALUE))
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
			.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jLabel2)
			.addComponent(jLabel3))
			.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jTextField2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
			.addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
			.addGap(11, 11, 11)
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jButton2)
			.addComponent(jButton1))
			.addContainerGap())
		);

		pack();
	}

	/**
	 * The buttons' action commands are their labels, "Dump" and "Close", which select the branch.
	 */
	private void actionPerformed(ActionEvent evt) {

		String cmd = evt.getActionCommand();

		if (cmd.startsWith("Dump")) {

			dumpMemory();

		} else if (cmd.startsWith("Close")) {

			dispose();
		}
	}

	private void focusLost(FocusEvent evt) {

		// Both fields share this listener, so each is uppercased when it loses focus.
		if (evt.getSource() instanceof JTextField) {

			JTextField o = (JTextField) evt.getSource();
			o.setText(o.getText().toUpperCase());
		}

		// Only leaving the From field calls Utils.setText with both fields.
		if (evt.getSource().equals(jTextField1)) {

			Utils.setText(jTextField1, jTextField2);
		}
	}
	// Variables declaration - do not modify
	private JButton jButton1;
	private JButton jButton2;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JTextField jTextField1;
	private JTextField jTextField2;
	// End of variables declaration
}
