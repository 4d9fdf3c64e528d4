// Stand-in for a microphone (SoundDetection): a Java Sound mixer whose TargetDataLine plays the audio file
// named by -Dsound.input, converted to the caller's format and paced like a live line, then silence.
// Without that property it offers no line, so a real microphone is used where there is one.
package com.fenmefen.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class FileMicrophone extends MixerProvider {
	static final Mixer.Info INFO = new Mixer.Info("File microphone", "stubs", "Plays -Dsound.input as a microphone", "1") {
	};
	static final AudioFormat DEFAULT = new AudioFormat(44100, 16, 1, true, false);
	static final DataLine.Info LINE = new DataLine.Info(TargetDataLine.class, new AudioFormat[] { DEFAULT }, 0, AudioSystem.NOT_SPECIFIED);

	public Mixer.Info[] getMixerInfo() {
		return System.getProperty("sound.input") == null ? new Mixer.Info[0] : new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info != INFO && info != null) throw new IllegalArgumentException(info.toString());
		return new FileMixer();
	}

	static class FileMixer extends Base implements Mixer {
		public Mixer.Info getMixerInfo() {
			return INFO;
		}

		public Line.Info[] getSourceLineInfo() {
			return new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo() {
			return new Line.Info[] { LINE };
		}

		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0];
		}

		public boolean isLineSupported(Line.Info info) {
			return info.getLineClass().isAssignableFrom(TargetDataLine.class);
		}

		public Line getLine(Line.Info info) throws LineUnavailableException {
			if (!isLineSupported(info)) throw new IllegalArgumentException(info.toString());
			AudioFormat[] formats = info instanceof DataLine.Info ? ((DataLine.Info) info).getFormats() : new AudioFormat[0];
			return new FileLine(formats.length > 0 && formats[0].getSampleRate() > 0 ? formats[0] : DEFAULT);
		}

		public int getMaxLines(Line.Info info) {
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		public Line[] getSourceLines() {
			return new Line[0];
		}

		/**
		 * Open lines are never listed here, unlike a Java Sound mixer, whose getTargetLines gives
		 * the lines currently open on it.
		 */
		public Line[] getTargetLines() {
			return new Line[0];
		}

		public void synchronize(Line[] lines, boolean maintainSync) {
			throw new IllegalArgumentException("no synchronization");
		}

		public void unsynchronize(Line[] lines) {
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}

		public Line.Info getLineInfo() {
			return new Line.Info(Mixer.class);
		}
	}

	static class FileLine extends Base implements TargetDataLine {
		private AudioFormat format;
		private int bufferSize;
		private InputStream audio;
		private long startedAt = -1, delivered = 0;

		FileLine(AudioFormat format) {
			this.format = format;
			this.bufferSize = (int) format.getFrameRate() * format.getFrameSize();
		}

		public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
			try {
				AudioInputStream file = AudioSystem.getAudioInputStream(new File(System.getProperty("sound.input")));
				audio = AudioSystem.getAudioInputStream(format, file);
			} catch (Exception e) {
				throw (LineUnavailableException) new LineUnavailableException(e.toString()).initCause(e);
			}
			this.format = format;
			this.bufferSize = bufferSize > 0 ? bufferSize : this.bufferSize;
			super.open();
		}

		public void open(AudioFormat format) throws LineUnavailableException {
			open(format, AudioSystem.NOT_SPECIFIED);
		}

		public void open() throws LineUnavailableException {
			open(format);
		}

		public void close() {
			try {
				if (audio != null) audio.close();
			} catch (IOException e) {
			}
			super.close();
		}

		/** Waits until the bytes asked for have been "recorded" since start(), then gives them: the file, then silence. */
		public int read(byte[] b, int off, int len) {
			len -= len % format.getFrameSize();
			if (!isRunning() || len <= 0) return 0;
			long due = startedAt + (long) ((delivered + len) * 1000.0 / (format.getFrameRate() * format.getFrameSize()));
			try {
				for (long wait; (wait = due - System.currentTimeMillis()) > 0;) Thread.sleep(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			int got = 0;
			try {
				for (int n; got < len && (n = audio.read(b, off + got, len - got)) > 0;) got += n;
			} catch (IOException e) {
			}
			java.util.Arrays.fill(b, off + got, off + len, (byte) 0);
			delivered += len;
			return len;
		}

		public void start() {
			if (startedAt < 0) startedAt = System.currentTimeMillis();
		}

		/**
		 * Does nothing, so the line keeps running and read keeps pacing out audio, unlike a
		 * TargetDataLine, which stops capturing until start().
		 */
		public void stop() {
		}

		public boolean isRunning() {
			return isOpen() && startedAt >= 0;
		}

		public boolean isActive() {
			return isRunning();
		}

		public void drain() {
		}

		public void flush() {
		}

		public AudioFormat getFormat() {
			return format;
		}

		public int getBufferSize() {
			return bufferSize;
		}

		/**
		 * Always 0, whereas a real TargetDataLine reports how many captured bytes can be read
		 * without blocking.
		 */
		public int available() {
			return 0;
		}

		public int getFramePosition() {
			return (int) getLongFramePosition();
		}

		public long getLongFramePosition() {
			return delivered / format.getFrameSize();
		}

		public long getMicrosecondPosition() {
			return (long) (getLongFramePosition() * 1000000L / format.getFrameRate());
		}

		public float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}

		public Line.Info getLineInfo() {
			return LINE;
		}
	}

	/** What every Line here shares: open state, and no controls or listeners. */
	static abstract class Base implements Line {
		private boolean open;

		public void open() throws LineUnavailableException {
			open = true;
		}

		public void close() {
			open = false;
		}

		public boolean isOpen() {
			return open;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control) {
			return false;
		}

		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException("no controls");
		}

		/**
		 * Listeners are dropped, so no OPEN, START, STOP or CLOSE LineEvents are ever sent, unlike
		 * Java Sound lines.
		 */
		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}
}
