/*
 * Measures wall-clock milliseconds elapsed since construction and prints them as text such as "42
 * ms.".
 */
package com.fenmefen.combadge;

public class Timer {
	private long base;
	public Timer() {
		base = System.currentTimeMillis();
	}
	/**
	 * Recomputed on each call, so every toString reports time up to that moment.
	 */
	private long done() {
		return System.currentTimeMillis()-base;
	}
	public String toString() {
		return done() + " ms.";
	}
}
