/*
 * Daemon thread that closes each given socket or Closeable in order, ignoring failures so one
 * error doesn't stop the rest; other objects are skipped.
 */
package com.fenmefen.combadge;

import java.io.Closeable;
import java.net.Socket;

class JxtaCloser extends Thread {
	private String name;
	private Object[] closables;
	
	public JxtaCloser(String name, Object... o) {
		setDaemon(true);
		this.closables = o;
		this.name = name;
	}
	
	public void run() {
		for (Object closable : closables) {
			try {
				if (closable instanceof Socket) {
					((Socket)closable).close();
				}
				else if (closable instanceof Closeable) {
					((Closeable)closable).close();
				}
			}
			catch (Exception err) { }
		}
	}
}
