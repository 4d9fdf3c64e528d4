/*
 * Byte-level helpers: transform pushes a whole array through an already initialised BouncyCastle
 * block cipher, generateKey fills random bytes, crc32 and adler32 checksum an array, and equal
 * compares contents. btoa and atob convert to and from URL-safe Base64 with the '=' padding
 * removed and restored. They are inverses: btoa strips up to two trailing '=', and atob adds them
 * back based on the length modulo 4.
 */
package com.fenmefen.filenx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;

import net.iharder.Base64;

/**
 * Reference to external classes for base64 functions, etc.
 */
public class Coder {

    public static byte[]  transform(BufferedBlockCipher cipher, byte[] bytes) throws DataLengthException, IllegalStateException, InvalidCipherTextException, IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        // The chunk size is shared with Crypto; this is only the initial capacity, and the stream
        // grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Crypto.BUFFER_SIZE);
        return transformBytes(in,out,cipher).toByteArray();
    }

    private static ByteArrayOutputStream transformBytes(
            InputStream in,
            ByteArrayOutputStream out,
            BufferedBlockCipher cipher) throws IOException, DataLengthException, IllegalStateException, InvalidCipherTextException {
        byte[] buffer = new byte[Crypto.BUFFER_SIZE];
        // Sized for the largest processBytes result from one full 64k chunk, so each chunk's
        // output fits at offset 0 and is written to out before the next read reuses the buffer.
        int length = cipher.getOutputSize(Crypto.BUFFER_SIZE);
        byte[] result = new byte[length];
        int outputLen = 0;
        while ((length = in.read(buffer)) != -1) {
            outputLen = cipher.processBytes(buffer, 0, length, result, 0);
            if (outputLen > 0) {
                out.write(result, 0, outputLen);
            }
        }
        // doFinal emits whatever the cipher still buffers, such as the last block and any padding;
        // skipping it would drop the tail of the output.
        outputLen = cipher.doFinal(result, 0);
        if (outputLen > 0) {
            out.write(result, 0, outputLen);
        }
        in.close();
        out.close();
        return out;
    }


    public static byte[] generateKey(int byteLength) {
        SecureRandom sr = new SecureRandom();
        byte[] bytes = new byte[byteLength];
        sr.nextBytes(bytes);
        return bytes;
    }

    /**
     * Returns the unsigned 32-bit checksum widened to long, so it is never negative.
     */
    public static long crc32(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }

    public static long adler32(byte[] bytes) {
        Adler32 adler = new Adler32();
        adler.update(bytes);
        return adler.getValue();
    }

    public static boolean equal(byte[] x, byte[] y) {
        // Two nulls count as equal through the identity check; a single null does not.
        if (x == y) return true;
        if (null == x || null == y) return false;
        if (x.length != y.length) return false;
        for (int k = 0; k < x.length; k++) {
            if (x[k] != y[k]) return false;
        }
        return true;
    }

    public static byte[] btoa(byte[] bytes) {
        byte[] padded;
        int ignore = 0;
        try {
            padded = Base64.encodeBytesToBytes(bytes, 0, bytes.length, Base64.URL_SAFE | Base64.DONT_GUNZIP);
            // Base64 pads to a multiple of four characters with at most two '='; for example, 5
            // input bytes encode to 7 characters plus one '=', which is trimmed to 7.
            for (int k = 0; k < 2 && k < padded.length; k++) {
                if (padded[padded.length - k - 1] == '=')
                    ignore++;
            }
            if (0 == ignore) {
                return padded;
            } else {
                byte[] result = new byte[padded.length - ignore];
                System.arraycopy(padded, 0, result, 0, result.length);
                return result;
            }
        } catch (IOException e) {
            throw new Error(e);
        }
    }

    public static byte[] atob(byte[] bytes) {
        byte[] in = null;
        // Restores padding from the length mod 4: remainder 3 (for example, 7 chars from 5 bytes)
        // gets one '=', and remainder 2 gets two. Remainder 1 never comes from btoa and is
        // rejected.
        switch (bytes.length % 4) {
            case 0:
                in = bytes;
                break;
            case 1:
                throw new Error("Invalid binary length to decode!");
            case 2:
                in = new byte[bytes.length + 2];
                System.arraycopy(bytes,0,in,0,bytes.length);
                in[in.length - 1] = '=';
                in[in.length - 2] = '=';
                break;
            case 3:
                in = new byte[bytes.length + 1];
                System.arraycopy(bytes,0,in,0,bytes.length);
                in[in.length - 1] = '=';
                break;
        }
        try {
            return Base64.decode(in,0,in.length,Base64.URL_SAFE | Base64.DONT_GUNZIP);
        } catch (IOException e) {
            throw new Error(e);
        }
    }

}
