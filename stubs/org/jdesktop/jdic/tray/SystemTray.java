// Stand-in for JDIC's SystemTray (Tray with -Djdic=yes): works through java.awt.SystemTray.
package org.jdesktop.jdic.tray;

import java.awt.AWTException;

public class SystemTray {
	private static final SystemTray DEFAULT = new SystemTray();

	public static SystemTray getDefaultSystemTray() {
		return DEFAULT;
	}

	public void addTrayIcon(TrayIcon icon) {
		try {
			java.awt.SystemTray.getSystemTray().add(icon.awt);
		} catch (AWTException e) {
			throw new Error(e);
		}
	}

	public void removeTrayIcon(TrayIcon icon) {
		java.awt.SystemTray.getSystemTray().remove(icon.awt);
	}
}
