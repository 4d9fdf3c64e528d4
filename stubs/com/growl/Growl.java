// Stand-in for the Growl notification daemon's Java binding (Tray, macOS only): no daemon here.
package com.growl;

public class Growl {
	private String application;

	public Growl(String application, String[] allNotifications, String[] defaultNotifications, boolean register) {
		this.application = application;
	}

	public boolean isGrowlEnabled() {
		return false;
	}

	public void notifyGrowlOf(String notification, String title, String description) {
		System.out.println("[" + application + "] " + notification + ": " + title + ": " + description);
	}
}
