// Stand-in for JDIC's TrayIcon (Tray with -Djdic=yes): works through java.awt.TrayIcon.
package org.jdesktop.jdic.tray;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

public class TrayIcon {
	/** JDIC's message types: 0 info, 1 error, 2 warning, 3 none. */
	private static final java.awt.TrayIcon.MessageType[] TYPES = { java.awt.TrayIcon.MessageType.INFO,
			java.awt.TrayIcon.MessageType.ERROR, java.awt.TrayIcon.MessageType.WARNING, java.awt.TrayIcon.MessageType.NONE };

	final java.awt.TrayIcon awt;

	public TrayIcon(Icon icon) {
		awt = new java.awt.TrayIcon(((ImageIcon) icon).getImage());
	}

	public void setIconAutoSize(boolean autoSize) {
		awt.setImageAutoSize(autoSize);
	}

	public void setCaption(String caption) {
		awt.setToolTip(caption);
	}

	public void setIcon(Icon icon) {
		awt.setImage(((ImageIcon) icon).getImage());
	}

	public void displayMessage(String caption, String text, int type) {
		awt.displayMessage(caption, text, TYPES[type]);
	}

	/** A right-click (popup trigger) on the icon shows the menu where the mouse is. */
	public void setPopupMenu(final JPopupMenu menu) {
		awt.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				mouseReleased(e);
			}

			public void mouseReleased(MouseEvent e) {
				if (!e.isPopupTrigger()) return;
				menu.setLocation(e.getXOnScreen(), e.getYOnScreen());
				menu.setInvoker(menu);
				menu.setVisible(true);
			}
		});
	}
}
