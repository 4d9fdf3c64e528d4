package com.fenmefen.combadge;

import java.io.Closeable;

/**
 * Small helpers shared by the comspaces.
 */
public class JxtaUtil {

	/** Reports an error on System.err. */
	public static void p(Throwable t) {
		System.err.println("Comspace: " + t);
	}

	/** Closes a stream quietly. */
	public static void close(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (Exception e) {
		}
	}
}
