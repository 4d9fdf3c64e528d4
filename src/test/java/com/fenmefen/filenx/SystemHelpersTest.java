/*
 * Checks JRubyHelper's system helpers: downloadUpdate unpacking a gzipped Pack200 archive to the
 * path in update.jar, truncate and moveToTrash under a temporary home, invokeWithTimeout, and
 * serialize round trips. Also checks PressureValve and Connectivity. Tests that change system
 * properties or System.out restore them in a finally block.
 */
package com.fenmefen.filenx;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.java.util.jar.Pack200;
import org.junit.Test;

public class SystemHelpersTest {

	@Test
	public void downloadUpdateUnpacksAPack200Jar() throws Exception {
		// Builds a two-entry jar and packs it with commons-compress's Pack200 into update.pack.gz,
		// which downloadUpdate then reads through a file: URI.
		File dir = Files.createTempDirectory("update").toFile();
		File jar = new File(dir, "source.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		for (String name : new String[] { "a.txt", "b/c.txt" }) {
			out.putNextEntry(new JarEntry(name));
			out.write(name.getBytes());
		}
		out.close();
		File packed = new File(dir, "update.pack.gz");
		GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(packed));
		Pack200.newPacker().pack(new JarFile(jar), gz);
		gz.close();

		System.clearProperty("update.jar");
		// Without update.jar set, even a valid archive gives null. With it set, a missing archive
		// gives null and a good one gives the target, whose folder "new" does not exist yet.
		assertNull(JRubyHelper.downloadUpdate(packed.toURI().toString()));
		File target = new File(dir, "new/update.jar");
		System.setProperty("update.jar", target.getPath());
		PrintStream stdout = System.out; // a file stands for standard output: surefire's own stream ignores close
		System.setOut(new PrintStream(new FileOutputStream(new File(dir, "stdout.txt"))));
		try {
			assertNull(JRubyHelper.downloadUpdate(new File(dir, "missing.pack.gz").toURI().toString()));
			assertEquals(target, JRubyHelper.downloadUpdate(packed.toURI().toString()));
			List<String> names = new ArrayList<String>();
			for (JarEntry e : Collections.list(new JarFile(target).entries())) names.add(e.getName());
			assertTrue(names.containsAll(List.of("a.txt", "b/c.txt")));
			System.out.println("standard output stays open after the unpack");
			// checkError turns true if the unpack closed System.out, which the file-backed stream
			// reveals.
			assertFalse(System.out.checkError());
		} finally {
			System.clearProperty("update.jar");
			System.setOut(stdout);
		}
	}

	@Test
	public void moveToTrashKeepsTheFileInTheTrash() throws Exception {
		String home = System.getProperty("user.home");
		File dir = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", dir.getPath());
		try {
			File f = new File(dir, "doomed.txt");
			Files.write(f.toPath(), "0123456789".getBytes());
			// Truncating to 4 leaves "0123", and the trashed copy must keep exactly those bytes,
			// with a matching .trashinfo.
			JRubyHelper.truncate(f, 4);
			assertEquals(4, f.length());
			assertTrue(JRubyHelper.moveToTrash(f.getPath()));
			assertFalse(f.exists());
			assertEquals("0123", new String(Files.readAllBytes(new File(dir, ".local/share/Trash/files/doomed.txt").toPath())));
			assertTrue(new File(dir, ".local/share/Trash/info/doomed.txt.trashinfo").exists());
		} finally {
			System.setProperty("user.home", home);
		}
	}

	@Test
	public void invokeWithTimeoutAndSerialize() throws Exception {
		assertTrue(JRubyHelper.invokeWithTimeout(2000, "quick", new Runnable() {
			public void run() {
			}
		}));
		// The spinning task never ends, so a 100 ms timeout must give false.
		assertFalse(JRubyHelper.invokeWithTimeout(100, "slow", new Runnable() {
			public void run() {
				while (true) Thread.onSpinWait();
			}
		}));
		// A list of a String and an Integer must come back equal after serialize and then
		// deserialize.
		assertEquals(List.of("x", 1), JRubyHelper.deserialize(JRubyHelper.serialize(new ArrayList<Object>(List.of("x", 1)))));
	}

	@Test
	public void pressureValveAndConnectivity() {
		PressureValve valve = new PressureValve(1000);
		assertNotNull(valve.readout());
		assertTrue(Connectivity.isLocalAvailable());
		// A string with no URL scheme must count as unavailable instead of throwing.
		assertFalse(Connectivity.isURLAvailable("no such scheme"));
	}
}
