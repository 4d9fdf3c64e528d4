/*
 * Reentrant mutual-exclusion lock built on a one-permit, non-fair Semaphore. The owning thread can
 * lock again without blocking, and holds counts those nested locks. The permit goes back when
 * unlock finds no nested holds. Reflection exposes the semaphore's internal synchronizer so it can
 * be identified.
 */
package com.fenmefen.filenx;

import java.lang.reflect.Field;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;

public class Lock extends Semaphore { 

	private volatile Thread owner = null;
	private int holds = 0; // the owner's nested locks, each undone by one unlock

	public Lock() {
		super(1,false);
	}

	public void lock() throws InterruptedException {
		if(Thread.currentThread().equals(owner)) { holds++; return; }
		super.acquire();
		holds = 0;
		owner = Thread.currentThread();
	}

	/**
	 * For lock, lock, unlock, unlock on one thread, holds goes 0, 1, 0, and the second unlock
	 * clears owner and releases the permit.
	 */
	public void unlock() {
		if(holds > 0 && Thread.currentThread().equals(owner)) { holds--; return; }
		owner = null;
		super.release();
	}

	/**
	 * Interrupts threads waiting for the permit, so their acquire in lock throws
	 * InterruptedException.
	 */
	public void recover() {
		for(Thread waiter : getQueuedThreads()) {
			waiter.interrupt();
		}
	}

	public AbstractQueuedSynchronizer getSync() {
		try {
			Field f = Semaphore.class.getDeclaredField("sync");
			f.setAccessible(true);
			return (AbstractQueuedSynchronizer) f.get(this);
		}
		catch(IllegalArgumentException e) {
			throw new Error(e);
		}
		catch(IllegalAccessException e) {
			throw new Error(e);
		}
		catch(SecurityException e) {
			throw new Error(e);
		}
		catch(NoSuchFieldException e) {
			throw new Error("Is there still a sync field in Semaphore?");
		}
	}

	public String syncID() {
		Object o = getSync();
		return o.getClass().getName()+"@"+Integer.toHexString(System.identityHashCode(o));
	}
}
