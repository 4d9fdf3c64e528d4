/*
 * Checks JRubyHelper.extname on paths with several dots, with a leading dot and with no dot, and
 * checks readBytes on byte ranges and on whole files.
 */
package com.fenmefen.filenx;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class JRubyHelperTest {

	@Test
	public void extname() {
		assertEquals(".gz", JRubyHelper.extname("/tmp/a.tar.gz"));
		assertEquals("", JRubyHelper.extname("/home/u/.bashrc"));
		assertEquals("", JRubyHelper.extname("README"));
	}

	@Test
	public void readBytesReadsRangesAndWholeFiles() throws Exception {
		File f = File.createTempFile("read", ".bin");
		f.deleteOnExit();
		Files.write(f.toPath(), "0123456789".getBytes());
		// A length of -1 reads to the end of the file. A range past the end is cut short: 8+5
		// gives "89", and offset 10 gives nothing. A length of -1 with offset 2 must throw.
		assertEquals("0123456789", new String(JRubyHelper.readBytes(f, 0, -1)));
		assertEquals("345", new String(JRubyHelper.readBytes(f, 3, 3)));
		assertEquals("89", new String(JRubyHelper.readBytes(f, 8, 5)));
		assertEquals(0, JRubyHelper.readBytes(f, 10, 5).length);
		try {
			JRubyHelper.readBytes(f, 2, -1);
			fail();
		} catch (UnsupportedOperationException expected) {
		}
	}
}
