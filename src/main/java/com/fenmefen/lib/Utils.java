/*
 * Turns Envelope values into bytes and back. Strings go through UTF-8, and any other object goes
 * through Java object serialization. Null maps to null in both directions. I/O and missing-class
 * failures are rethrown as Error, so callers handle no checked exceptions.
 */
package com.fenmefen.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Encodes the values of an Envelope: strings as UTF-8 text, other objects by Java serialization.
 * A null value stays null.
 */
public class Utils {

	public static byte[] serializeString(String s) {
		return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
	}

	public static String getString(byte[] bytes) {
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	public static byte[] serialize(Object o) {
		if (o == null) return null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bytes);
			oos.writeObject(o);
			// Closing flushes the object stream into the byte buffer before toByteArray reads it.
			oos.close();
		} catch (IOException e) {
			throw new Error(e);
		}
		return bytes.toByteArray();
	}

	public static Object getObject(byte[] bytes) {
		if (bytes == null) return null;
		try {
			// A class absent from the running JVM raises ClassNotFoundException, rethrown as Error
			// like any stream failure.
			return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
		} catch (IOException e) {
			throw new Error(e);
		} catch (ClassNotFoundException e) {
			throw new Error(e);
		}
	}
}
