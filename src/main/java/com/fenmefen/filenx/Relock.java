/*
 * Named ReentrantLock whose lock methods wait interruptibly and turn an interrupt into a
 * RuntimeException; toString shows the name.
 */
package com.fenmefen.filenx;

import java.util.concurrent.locks.ReentrantLock;

public class Relock extends ReentrantLock {
    private String name = null;
    public Relock(String name) {
        this.name = name;
    }
    
    public void lockAs() {
        try {
            super.lockInterruptibly();
        }
        catch(InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Behaves exactly like lockAs.
     */
    public void lockAsDB() { lockAs(); }
    public void lockAsAtomic() { lockAs(); }
    
    public String toString() { return "Relock: "+name; }
}
