/*
 * Checks filenx's Crypto and Coder helpers. Each compressor pair must restore its input. Password
 * scrambling must round-trip with the default and the Serpent engine and fail under a wrong
 * password. The test also checks two digest lengths, Coder's URL-safe base64 and its length check,
 * and Coder.transform with a Bouncy Castle AES-CBC cipher in both directions.
 */
package com.fenmefen.filenx;

import static org.junit.Assert.*;

import java.io.IOException;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.Test;

public class CryptoTest {
	static final byte[] TEXT = Crypto.utf8("The quick brown fox jumps over the lazy dog, twice: the quick brown fox.");

	@Test
	public void everyCompressorRoundTrips() throws Exception {
		assertArrayEquals(TEXT, Crypto.inflate(Crypto.deflate(TEXT)));
		assertArrayEquals(TEXT, Crypto.gunzip(Crypto.gzip(TEXT)));
		assertArrayEquals(TEXT, Crypto.bunzip2(Crypto.bzip2(TEXT)));
		byte[] lzma = Crypto.lzma(TEXT);
		assertEquals(0x5d, lzma[0]); // .lzma header: lc=3, lp=0, pb=2
		assertArrayEquals(TEXT, Crypto.unlzma(lzma));
		try {
			// Plain text has no gzip header, so gunzip must throw IOException.
			Crypto.gunzip(TEXT);
			fail("plain text was gunzipped");
		} catch (IOException expected) {
		}
	}

	@Test
	public void scrambleNeedsThePasswordAndEngine() throws Exception {
		// Copies are passed so TEXT stays unchanged whatever the calls do with their arrays.
		byte[] scrambled = Crypto.scrambleStringPW(TEXT.clone(), "pw");
		// The scrambled output uses only letters, digits, underscore, dot and equals, so it is
		// plain ASCII text.
		assertTrue(new String(scrambled, "ASCII").matches("[A-Za-z0-9_.=]+"));
		assertArrayEquals(TEXT, Crypto.unscrambleStringPW(scrambled.clone(), "pw"));
		assertArrayEquals(TEXT, Crypto.unscrambleStringPW(Crypto.scrambleStringPW(TEXT.clone(), "pw", Crypto.serpent()), "pw", Crypto.serpent()));
		try {
			// A wrong password must raise InvalidCipherTextException rather than return wrong
			// bytes.
			Crypto.unscrambleStringPW(scrambled, "wrong");
			fail("a wrong password decrypted");
		} catch (InvalidCipherTextException expected) {
		}
		assertEquals(5, Crypto.thirdmd5(TEXT).length);
		assertEquals(32, Crypto.sha256(TEXT).length);
	}

	@Test
	public void coderBase64IsUrlSafeWithoutPadding() {
		// Lengths 10, 11 and 12 leave remainders 1, 2 and 0 modulo 3, covering every final group
		// without padding.
		for (int n = 0; n < 3; n++) {
			byte[] bytes = new byte[10 + n];
			// k*37-1 cast to byte spreads values over the byte range, negatives included: k=0
			// gives -1, and k=7 gives 258, which wraps to 2.
			for (int k = 0; k < bytes.length; k++) bytes[k] = (byte) (k * 37 - 1);
			byte[] text = Coder.btoa(bytes);
			assertTrue(new String(text).matches("[A-Za-z0-9_-]+"));
			assertArrayEquals(bytes, Coder.atob(text));
		}
		try {
			// Unpadded base64 never has a length of 1 modulo 4, and five characters is one, so
			// atob throws Error with this message.
			Coder.atob("abcde".getBytes());
			fail();
		} catch (Error expected) {
			assertEquals("Invalid binary length to decode!", expected.getMessage());
		}
	}

	@Test
	public void coderTransformEncryptsAndDecrypts() throws Exception {
		// A 16-byte key from generateKey selects AES-128; the same key and IV serve both ciphers.
		ParametersWithIV key = new ParametersWithIV(new KeyParameter(Coder.generateKey(16)), new byte[16]);
		BufferedBlockCipher encrypt = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESFastEngine()));
		encrypt.init(true, key);
		byte[] secret = Coder.transform(encrypt, TEXT);
		// The ciphertext must differ from the text it came from.
		assertFalse(Coder.equal(TEXT, secret));
		BufferedBlockCipher decrypt = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESFastEngine()));
		decrypt.init(false, key);
		assertTrue(Coder.equal(TEXT, Coder.transform(decrypt, secret)));
	}
}
