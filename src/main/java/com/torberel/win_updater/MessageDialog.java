/*
 * Wait dialog that shows an optional icon at the left and an optional centred message. The
 * constructor lays it out, positions it relative to its parent and shows it.
 */
package com.torberel.win_updater;

import info.clearthought.layout.TableLayout;
import com.torberel.utils.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class MessageDialog extends JDialog {

	private JLabel label = null;
	
	public MessageDialog(JFrame parent, String title, String message,
			Icon icon) {
		
		// Passing false keeps it non-modal, so the caller goes on working while it is visible.
		super(parent, title, false);
		init(parent, message, icon);
	}
	
	private void init(Window parent, String message, Icon icon) {

		double[][] size = {{TableLayout.FILL},{TableLayout.FILL}};
		Container c = getContentPane();
		c.setLayout(new BorderLayout());

		// Image to display
		if (icon != null) {
			c.add(new JLabel(icon), BorderLayout.WEST);	
		}

		if (message != null) {
			label = new JLabel(message, SwingConstants.CENTER);
			c.add(label, BorderLayout.CENTER);				
		}

		// Set things up

		pack();
		// Position is computed after pack, once the final size is known.
		setLocation(SwingUtils.getLocationRelativeTo(this, parent));
		setResizable(false);
		show();
		repaint();
		repaint();
	}
}
