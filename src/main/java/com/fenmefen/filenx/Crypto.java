/*
 * Byte-array utilities for compression, password-based encryption, hashing and array slicing. Each
 * compress and decompress pair builds the named stream class reflectively around an in-memory
 * buffer. scrambleStringPW prepends a 5-byte MD5-derived tag, then encrypts in CBC mode with a key
 * and IV derived from the engine name and password. It then Base64-encodes the result and swaps
 * '/' and '+' for '_' and '.'. unscrambleStringPW runs those steps in reverse. Blowfish is the
 * default engine. Both directions must use the same engine type, because its name is part of the
 * key material.
 */
package com.fenmefen.filenx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import net.contrapunctus.lzma.LzmaInputStream;
import net.contrapunctus.lzma.LzmaOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.tools.bzip2.CBZip2InputStream;
import org.apache.tools.bzip2.CBZip2OutputStream;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.engines.SerpentEngine;
import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.util.encoders.Base64;

public class Crypto {

    /**
     * Package-visible so Coder chunks data with the same 64 KiB size.
     */
    static final int BUFFER_SIZE = 65536;   //64k
    /**
     * Length in bits of the derived key.
     */
    private static final int KEY_SIZE = 256;
    /**
     * PKCS12 iteration count used when deriving the key and IV.
     */
    private static final int ROUND = 23;

	public static byte[] deflate(byte[] input) throws IOException {
        return compress(input,DeflaterOutputStream.class);
	}

	public static byte[] inflate(byte[] input) throws IOException {
        return decompress(input,InflaterInputStream.class);
	}

	public static byte[] bzip2(byte[] input) throws IOException {
        return compress(input,CBZip2OutputStream.class);
	}

	public static byte[] bunzip2(byte[] input) throws IOException {
        return decompress(input,CBZip2InputStream.class);
	}

	public static byte[] gzip(byte[] input) throws IOException {
        return compress(input,GZIPOutputStream.class);
	}

	public static byte[] gunzip(byte[] input) throws IOException {
        return decompress(input,GZIPInputStream.class);
	}

	public static byte[] lzma(byte[] input) throws IOException {
        return compress(input,LzmaOutputStream.class);
	}

	public static byte[] unlzma(byte[] input) throws IOException {
        return decompress(input,LzmaInputStream.class);
	}

    /**
     * Closing out before reading the bytes is required: it flushes and finishes the compressed
     * stream (for example, the GZIP trailer), so toByteArray sees complete output.
     */
    public static byte[] compress(byte[] input, Class<? extends OutputStream> type) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStream out = (OutputStream)constructStream(type,bytes);
        IOUtils.write(input,out);
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Reads the decompressed stream to its end; the finally block closes it even when corrupt
     * input throws mid-read.
     */
    public static byte[] decompress(byte[] input, Class<? extends InputStream> type) throws IOException {
        ByteArrayInputStream bytes = new ByteArrayInputStream(input);
        InputStream in = (InputStream)constructStream(type,bytes);
        try {
            return IOUtils.toByteArray(in);
        } finally {
            in.close();
        }
    }

    public static byte[] scrambleStringPW(byte[] text, String password) throws DataLengthException, IllegalStateException, InvalidCipherTextException, IOException {
        return scrambleStringPW(text,password,blowfish());
    }

    public static byte[] unscrambleStringPW(byte[] text, String password) throws DataLengthException, IllegalStateException, InvalidCipherTextException, IOException {
        return unscrambleStringPW(text,password,blowfish());
    }

    public static byte[] scrambleStringPW(byte[] text, String password, BlockCipher engine) throws DataLengthException, IllegalStateException, InvalidCipherTextException, IOException {
        // The tag is the last 5 bytes of MD5 over the text followed by the UTF-8 password, placed
        // before the text; for example, a 10-byte text becomes 15 bytes before encryption.
        text = concat(thirdmd5(concat(text,utf8(password))),text);
        text = encryptStringPW(engine,text,password);
        text = Base64.encode(text);
        // Replaces '/' and '+' in place inside the Base64 array.
        text = urlsafe(text);
        return text;
    }

    public static byte[] unscrambleStringPW(byte[] text, String password, BlockCipher engine) throws DataLengthException, IllegalStateException, InvalidCipherTextException, IOException {
        // urlunsafe rewrites the caller's array in place before decoding.
        text = urlunsafe(text);
        text = Base64.decode(text);
        text = decryptStringPW(engine,text,password);
        text = sub(text,5);   //strip the 5-byte md5 prefix
        return text;
    }

    public static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new Error(e);
        }
    }

    public static byte[] encryptStringPW(BlockCipher engine, byte[] plaintext, String password) throws DataLengthException, IllegalStateException, InvalidCipherTextException, IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(plaintext);
        ByteArrayOutputStream out = new ByteArrayOutputStream(BUFFER_SIZE);
        // The same engine and password always derive the same key and IV, since getCipherStringPW
        // passes a null salt.
        BufferedBlockCipher cipher = getCipherStringPW(engine,true,password);
        return transformBytes(in,out,cipher).toByteArray();
    }

    public static byte[] decryptStringPW(BlockCipher engine, byte[] ciphertext, String password) throws IOException, DataLengthException, IllegalStateException, InvalidCipherTextException {
        ByteArrayInputStream in = new ByteArrayInputStream(ciphertext);
        ByteArrayOutputStream out = new ByteArrayOutputStream(BUFFER_SIZE);
        BufferedBlockCipher cipher = getCipherStringPW(engine,false,password);
        return transformBytes(in,out,cipher).toByteArray();
    }

    public static byte[] reverse(byte[] b) {
        // Null arrays and arrays shorter than two are returned as given, not copied; longer ones
        // get a new reversed copy.
        if (null == b || b.length < 2) return b;
        byte[] x = new byte[b.length];
        for (int k = 0; k < b.length; k++) {
            x[k] = b[b.length - k - 1];
        }
        return x;
    }

    public static byte[] sub(byte[] input, int start) {
        // start must lie in 0..length; for example, sub of a 16-byte MD5 at 11 keeps bytes 11..15,
        // which is five bytes.
        byte[] result = new byte[input.length - start];
        System.arraycopy(input,start,result,0,result.length);
        return result;
    }

    public static byte[] slice(byte[] input, int from, int to) {
        // to is inclusive: slice(b, 2, 4) copies the three bytes b[2], b[3] and b[4].
        byte[] result = new byte[to-from+1];
        System.arraycopy(input,from,result,0,result.length);
        return result;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length+b.length];
        System.arraycopy(a,0,result,0,a.length);
        System.arraycopy(b,0,result,a.length,b.length);
        return result;
    }

    /**
     * Returns true when both arrays hold the same bytes and false otherwise; null arrays throw
     * NullPointerException.
     */
    public static boolean diff(byte[] a, byte[] b) {
        if (a.length != b.length) return false;
        for (int k = 0; k < a.length; k++) {
            if (a[k] != b[k]) return false;
        }
        return true;
    }

    public static byte[] urlunsafe(byte[] input) {
        replace(input,'_','/');
        return replace(input,'.','+');
    }

    public static byte[] urlsafe(byte[] input) {
        replace(input,'/','_');
        return replace(input,'+','.');
    }

    /**
     * Mutates and returns the input array; chars are cast to bytes, so the comparison works for
     * ASCII characters such as '/' and '_'.
     */
    public static byte[] replace(byte[] input, char c, char replacement) {
        byte b = (byte)c;
        byte r = (byte)replacement;
        for (int k = 0; k < input.length; k++) {
            if (input[k] == b)
                input[k] = r;
        }
        return input;
    }

    public static byte[] thirdmd5(byte[] input) {
        // Keeps the last 5 of MD5's 16 bytes.
        return sub(md5(input),11);
    }

    public static byte[] halfmd5(byte[] input) {
        // Keeps the last 8 of MD5's 16 bytes.
        return sub(md5(input),8);
    }

    public static byte[] md5(byte[] input) {
        return digest(input,"MD5");
    }

    /** 256-bit digest **/
    public static byte[] sha256(byte[] input) {
        return digest(input,"SHA-256");
    }

    /** 128-bit **/
    public static BlockCipher aes() {
        return new AESFastEngine();
    }

    /** 128-bit **/
    public static BlockCipher twofish() {
        return new TwofishEngine();
    }

    /** 64-bit **/
    public static BlockCipher blowfish() {
        return new BlowfishEngine();
    }

    /** 128-bit **/
    public static BlockCipher serpent() {
        return new SerpentEngine();
    }

    public static byte[] digest(byte[] input, String type) {
        MessageDigest md;
        try {
            // Algorithm names are upper-cased, so "sha-256" works; an unknown name becomes an
            // Error instead of a checked exception.
            md = MessageDigest.getInstance(type.toUpperCase());
        } catch (NoSuchAlgorithmException e) {
            throw new Error(e);
        }
        md.update(input);
        return md.digest();
    }

    static ByteArrayOutputStream transformBytes(
            InputStream in,
            ByteArrayOutputStream out,
            BufferedBlockCipher cipher) throws IOException, DataLengthException, IllegalStateException, InvalidCipherTextException {
        byte[] buffer = new byte[BUFFER_SIZE];
        // The buffer is sized for the output of one full chunk, so each processBytes result fits
        // at offset 0 before being written out.
        int length = cipher.getOutputSize(BUFFER_SIZE);
        byte[] result = new byte[length];
        int outputLen = 0;
        while ((length = in.read(buffer)) != -1) {
            outputLen = cipher.processBytes(buffer, 0, length, result, 0);
            if (outputLen > 0) {
                out.write(result, 0, outputLen);
            }
        }
        // Flushes the last buffered block with PKCS7 padding when encrypting, or checks and strips
        // the padding when decrypting; bad padding, as from a wrong password, raises
        // InvalidCipherTextException.
        outputLen = cipher.doFinal(result, 0);
        if (outputLen > 0) {
            out.write(result, 0, outputLen);
        }
        in.close();
        out.close();
        return out;
    }

    private static BufferedBlockCipher getCipherStringPW(
            BlockCipher blockCipher,
            boolean encrypt,
            String password) {
        // A null password is treated as empty, so it derives the same key as "".
        if (null == password) password = "";
        PBEParametersGenerator generator = new PKCS12ParametersGenerator(new SHA1Digest());
        // The password material is the engine name, a dash and the password (for example,
        // "Blowfish-secret"), with a null salt and ROUND iterations.
        generator.init(PBEParametersGenerator.PKCS12PasswordToBytes(
                (blockCipher.getAlgorithmName()+"-"+password).toCharArray()), null, ROUND);
        BlockCipher cbcCipher = new CBCBlockCipher(blockCipher);
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(cbcCipher);
        // Derives a 256-bit key plus an IV one block long: 64 bits for Blowfish, and 128 bits for
        // the engines with 16-byte blocks.
        CipherParameters param = generator.generateDerivedParameters(KEY_SIZE,
                blockCipher.getBlockSize() * 8);
        cipher.init(encrypt, param);
        return cipher;
    }

    private static Closeable constructStream(Class<? extends Object> type, Closeable stream) throws IOException {
        try {
            // Chooses the one-argument constructor by the wrapped stream's direction, so type must
            // offer a public constructor taking an InputStream or an OutputStream.
            Class[] signature = { stream instanceof InputStream ? InputStream.class : OutputStream.class };
            Constructor ctor = type.getConstructor(signature);
            return (Closeable)ctor.newInstance(stream);
        } catch (SecurityException e) {
            throw new Error(e);
        } catch (NoSuchMethodException e) {
            throw new Error(e);
        } catch (IllegalArgumentException e) {
            throw new Error(e);
        } catch (InstantiationException e) {
            throw new Error(e);
        } catch (IllegalAccessException e) {
            throw new Error(e);
        } catch (InvocationTargetException e) {
            // An IOException thrown by the constructor, such as a GZIPInputStream rejecting a bad
            // header, is rethrown as is; other reflection failures become Errors.
            if (e.getCause() instanceof IOException) throw (IOException)e.getCause();
            throw new Error(e);
        }
    }

}
