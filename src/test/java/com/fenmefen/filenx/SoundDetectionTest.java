/*
 * Feeds SoundDetection a three-second 440 Hz tone through the sound.input property, which the
 * FileMicrophone stub plays as a microphone. Enter is pressed after 2.5 s through a stdin that
 * reports no bytes until then. The first printed line must be a loudness above 50, followed by a
 * line of equals signs.
 */
package com.fenmefen.filenx;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class SoundDetectionTest {

	@Test
	public void printsTheLoudnessUntilEnter() throws Exception {
		// 2 bytes per sample × 8000 samples/s × 3 s, as 16-bit little-endian mono with the low
		// byte first and a peak of 20000.
		byte[] tone = new byte[2 * 8000 * 3];
		for (int k = 0; k < tone.length / 2; k++) {
			short s = (short) (20000 * Math.sin(k * 2 * Math.PI * 440 / 8000));
			tone[2 * k] = (byte) s;
			tone[2 * k + 1] = (byte) (s >> 8);
		}
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		File wav = File.createTempFile("tone", ".wav");
		wav.deleteOnExit();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(tone), format, tone.length / 2), AudioFileFormat.Type.WAVE, wav);
		System.setProperty("sound.input", wav.getPath());
		final long enterAt = System.currentTimeMillis() + 2500;
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream("\n".getBytes()) {
			public synchronized int available() {
				// available() stays 0 until enterAt, so a loop that polls stdin sees Enter only
				// after about 2.5 s.
				return System.currentTimeMillis() < enterAt ? 0 : super.available();
			}
		});
		System.setOut(new PrintStream(printed, true));
		try {
			SoundDetection.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
			System.clearProperty("sound.input");
		}
		String[] lines = printed.toString().split("\n");
		assertTrue(lines.length >= 2);
		assertTrue(Integer.parseInt(lines[0].trim()) > 50);
		assertTrue(lines[1].startsWith("=========="));
	}
}
