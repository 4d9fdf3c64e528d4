// Stand-in for the LZMA stream library that Crypto.unlzma uses: reads the .lzma format through org.tukaani:xz.
package net.contrapunctus.lzma;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.tukaani.xz.LZMAInputStream;

public class LzmaInputStream extends FilterInputStream {
	public LzmaInputStream(InputStream in) throws IOException {
		super(new LZMAInputStream(in));
	}
}
