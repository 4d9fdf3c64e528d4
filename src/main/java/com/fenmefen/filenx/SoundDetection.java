/*
 * Samples mono, signed, big-endian 16-bit audio from the default capture line. Every half second
 * it prints a loudness figure and a bar of equals signs. It stops after 100 seconds, or sooner
 * once a key waits on standard input.
 */
package com.fenmefen.filenx;

import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public class SoundDetection {

  public static void main(String [] args) throws InterruptedException, LineUnavailableException, IOException {
    long base = System.currentTimeMillis();
    byte [] bytes = new byte[8000];
    // The sample rate is bytes.length/2 = 4000 Hz, so each 8000-byte read holds 4000 two-byte
    // samples.
    TargetDataLine line = AudioSystem.getTargetDataLine(new AudioFormat(bytes.length/2, 16, 1, true, true));

    line.open(line.getFormat() , line.getBufferSize());
    line.start();
    while(System.currentTimeMillis() < base + 100000 && System.in.available() <= 0) {
      line.read(bytes, 0, bytes.length);
      for(int k=0; k<bytes.length; k++) bytes[k] = (byte)Math.abs(bytes[k]);
      long sum = 0;
      int count = 1;
      Arrays.sort(bytes);
      int n = bytes.length/10;
      // average the loudest 10%, ignoring values that are quite small
      for(int k=bytes.length-n; k<bytes.length; k++) {
        int a = bytes[k];
        if(a>10) { sum += a; count++; } }
      // count starts at 1, so when no byte is above 10 the result is 0 rather than a division by
      // zero. For example, a sum of 300 from 5 kept bytes gives 300/6 = 50.
      int avg = (int)(sum/(double)count);
      System.out.println(avg);
      for(int k=0; k< avg/5; k++) System.out.print("=");
      System.out.println("=");
      Thread.sleep(500);
    }
    line.close();
  }
}
