package com.fenmefen.combadge;

/**
 * Keeps a running count of transmitted bytes.
 */
public class Commeter {
	private long count = 0;
	
	public synchronized void note(long n) {
		count += n;
	}
	
	public synchronized long getByteCount() {
		return count;
	}
}
