// Stand-in for the LZMA stream library that Crypto.lzma uses: writes the .lzma format through org.tukaani:xz.
package net.contrapunctus.lzma;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

public class LzmaOutputStream extends FilterOutputStream {
	public LzmaOutputStream(OutputStream out) throws IOException {
		super(new LZMAOutputStream(out, new LZMA2Options(), -1));
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	/** Ends the stream; the .lzma format cannot be flushed before that. */
	public void close() throws IOException {
		out.close();
	}
}
