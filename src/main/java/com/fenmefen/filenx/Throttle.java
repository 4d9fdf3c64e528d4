/*
 * A non-fair semaphore that exposes reducePermits publicly as reducePermit.
 */
package com.fenmefen.filenx;

import java.util.concurrent.Semaphore;

public class Throttle extends Semaphore {
  public Throttle(int permits) { super(permits, false); }
  public void reducePermit(int n) { super.reducePermits(n); }
}
