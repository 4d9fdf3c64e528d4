/*
 * Signals whether the garbage collector has cleared a probe SoftReference. Reflection reads
 * SoftReference's private clock and writes each probe's timestamp, backdating it. readout reports
 * going_above when the probe was cleared, and going_below once after the clock has moved on since
 * then. Every readout replaces the probe.
 */
package com.fenmefen.filenx;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;

public class PressureValve {

		private SoftReference<Object> valve;
		private long threshold;
		private long lastClock;

		public enum State {going_below, going_above, nothing };
		
		private State prevState = State.nothing;
		
		private static Field f_clock, f_timestamp;
		static {
			try {
				f_clock = SoftReference.class.getDeclaredField("clock");
				f_clock.setAccessible(true);
				
				f_timestamp = SoftReference.class.getDeclaredField("timestamp");
				f_timestamp.setAccessible(true);
			}
			catch(Exception e) { e.printStackTrace(); }
			
		}

		public PressureValve(long threshold) {
			this.threshold = threshold;
			lastClock = getClock();
			reset();
		}

		public State readout() {
			State s = State.nothing;
			long now = getClock();
			if(valve.get() == null) {
				s = State.going_above;
				lastClock = now;
				prevState = s;
			}
			else if(lastClock != now && prevState != State.going_below) {
				s = State.going_below;
				prevState = s;
			}
			reset();
			return s;
		}


		private void reset() {
			valve = new SoftReference<Object>(new Object());
			// Backdates the new probe by threshold*1000 clock units: threshold 30 and clock 500000
			// give timestamp 470000. If the fields were not found, the probe keeps its normal
			// timestamp.
			setTimestamp(getClock() - threshold * 1000);
		}
		
		private long getClock() {
			if(f_clock == null) return -1;
			try {
				return f_clock.getLong(valve);
			}
			catch(IllegalArgumentException e) {
				e.printStackTrace();
			}
			catch(IllegalAccessException e) {
				e.printStackTrace();
			}
			return -1;
		}
		
		private void setTimestamp(long ts) {
			if(f_timestamp == null) return;
			try {
				f_timestamp.setLong(valve, ts);
			}
			catch(IllegalArgumentException e) {
				e.printStackTrace();
			}
			catch(IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
