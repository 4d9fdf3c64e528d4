/*
 * Process-wide static registries: threads, Lock objects and lock names keyed by string, plus
 * launch statistics and time. The class cannot be instantiated, and its concurrent maps reject
 * null keys and values.
 */
package com.fenmefen.filenx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Share {

    public static Map<String,Thread> threads = new ConcurrentHashMap<String,Thread>();
    public static Map<String,Lock> locks = new ConcurrentHashMap<String,Lock>();
	public static Map<String,String> lockNames = new ConcurrentHashMap<String,String>();
	public static String launchStats = null;
	public static long launchTime = -1;
    
    private Share() { }
}
