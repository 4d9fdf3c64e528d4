/*
 * Exercises Lock as a reentrant lock. Other threads wait until each nested lock() by the owner is
 * matched by an unlock(), and recover() interrupts the threads still queued. Also checks that
 * Throttle's reducePermit lowers the available permits.
 */
package com.fenmefen.filenx;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class LockTest {

	@Test
	public void ownerReentersOthersWaitAndRecoverInterruptsThem() throws Exception {
		final Lock lock = new Lock();
		lock.lock();
		lock.lock(); // the owner does not block on itself
		final AtomicReference<String> other = new AtomicReference<String>();
		final CountDownLatch done = new CountDownLatch(1);
		Thread waiter = new Thread() {
			public void run() {
				try {
					lock.lock();
					other.set("locked");
					lock.unlock();
				} catch (InterruptedException e) {
					other.set("interrupted");
				}
				done.countDown();
			}
		};
		waiter.start();
		while (!lock.hasQueuedThreads()) Thread.sleep(10);
		assertNull(other.get());
		lock.unlock(); // the inner section ends, the outer one still holds the lock
		// After one of two unlocks, the waiter must still be blocked 200 ms later.
		Thread.sleep(200);
		assertNull(other.get());
		lock.unlock();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals("locked", other.get());

		lock.lock();
		final CountDownLatch recovered = new CountDownLatch(1);
		new Thread() {
			public void run() {
				try {
					lock.lock();
				} catch (InterruptedException e) {
					recovered.countDown();
				}
			}
		}.start();
		while (!lock.hasQueuedThreads()) Thread.sleep(10);
		lock.recover();
		assertTrue(recovered.await(5, TimeUnit.SECONDS));
		// syncID is expected to name a nonfair Semaphore sync object.
		assertTrue(lock.syncID().startsWith("java.util.concurrent.Semaphore$NonfairSync@"));
	}

	@Test
	public void throttleReducesPermits() {
		Throttle throttle = new Throttle(3);
		throttle.reducePermit(2);
		assertEquals(1, throttle.availablePermits());
	}
}
