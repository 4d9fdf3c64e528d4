// Stand-in for JDIC's TrayIcon (Tray with -Djdic=yes): works through java.awt.TrayIcon.
package org.jdesktop.jdic.tray;

import javax.swing.Icon;
import javax.swing.ImageIcon;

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
}
