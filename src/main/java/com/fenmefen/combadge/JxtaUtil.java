package com.fenmefen.combadge;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;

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

	/**
	 * JXTA checks that java.lang's specification version is compatible with its modules';
	 * Java 9 and later leave it empty. Call before a network starts: gives the java.lang Package
	 * the running Java's specification title and version (needs --add-opens java.base/java.lang).
	 */
	public static void specifyJavaLang() {
		try {
			Class<?> info = Class.forName("java.lang.Package$VersionInfo");
			Method instance = info.getDeclaredMethod("getInstance", String.class, String.class, String.class,
					String.class, String.class, String.class, URL.class);
			instance.setAccessible(true);
			Field field = Package.class.getDeclaredField("versionInfo");
			field.setAccessible(true);
			field.set(Package.getPackage("java.lang"), instance.invoke(null, System.getProperty("java.specification.name"),
					System.getProperty("java.specification.version"), null, null, null, null, null));
		} catch (Exception e) {
			p(e);
		}
	}
}
