/*
 * Static utilities for scripting code: CPU timing, classpath and byte-range file reads, trash and
 * truncate operations, macOS login items through osascript, timed thread runs, downloading and
 * unpacking a Pack200 update, Java serialization, random keys and RSA pairs, AWT or Swing menu
 * building, debug logging and starting a Linux browser. The methods do not depend on each other.
 * The only shared state is the CPU_GET_COUNT counter and the cached ThreadMXBean used by
 * currentCPU. Several calls change their behavior based on the system properties update.jar,
 * update.log and debugging.
 */
package com.fenmefen.filenx;

import com.sun.jna.examples.FileUtils;

import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.zip.GZIPInputStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.encoders.Base64;

/**
 * Helper routines for certain operations that are unwieldy to perform
 * in Ruby, such as calls to native code and working with file offsets.
 */
public class JRubyHelper {
    
    public static final int kMusicDocumentsFolderType = -1251709085;
    public static final short kUserDomain = -32763;
    
    /**
     * Counts every currentCPU call; it is incremented before the time is read, so a call that then
     * throws still counts.
     */
    public static final AtomicLong CPU_GET_COUNT = new AtomicLong(0);
    
    private static final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
    
    /**
     * Returns the calling thread's CPU time in nanoseconds as the JVM reports it, or -1 when
     * thread CPU timing is disabled.
     */
    public static long currentCPU() {
        CPU_GET_COUNT.incrementAndGet();
        return threadMXBean.getCurrentThreadCpuTime();
    }
    
    /**
     * A name without a leading slash resolves relative to this class's package, as
     * Class.getResourceAsStream does; the stream is closed on every exit path.
     */
    public static byte[] readResource(String name) throws IOException {
        InputStream in = JRubyHelper.class.getResourceAsStream(name);
        try {
            return IOUtils.toByteArray(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
       
    /**
     * Prints the numeric code of each UTF-16 unit on its own line and returns the unit count: "Hi"
     * prints 72 and 105 and returns 2.
     */
    public static int printc(String s) {
        for(char c : s.toCharArray()) System.out.println((int) c);
        return s.length();
    }
    
    public static long microCPUBenchmark(int mil) {
    	//Spins for a fixed amount of work and returns the user CPU time spent, in milliseconds.
    	ThreadMXBean b = ManagementFactory.getThreadMXBean();
    	// mil counts millions of iterations, so mil 3 gives 3,000,000 loop passes.
    	int max = mil*1000*1000;
    	int result = 0;
    	// The start mark is taken before the yield and the 100 ms sleep. A sleeping thread accrues
    	// no user CPU time, so the pause adds little to the result.
    	long base = b.getCurrentThreadUserTime();
    	
    	Thread.yield();
    	
    	try { Thread.sleep(100); } catch(InterruptedException e) { throw new Error(e); }
    	
    	for(int k = 0;k < max;k++) {
    		// sqrt(1000) is about 31.62 and each sum is truncated, so result grows by 31 per pass.
    		// A double beyond int range casts to Integer.MAX_VALUE, so result stays positive.
    		result = (int) (result + StrictMath.sqrt(1000));
    	}
    	
    	long time = b.getCurrentThreadUserTime() - base;
    	
    	if(result > 0) System.currentTimeMillis();
    	
    	// Integer division turns nanoseconds into milliseconds: 250,400,000 ns returns 250.
    	return time/1000/1000;
    }

    /**
     * Adds (enable true) or removes (false) a macOS login item by running AppleScript through
     * osascript. The script is passed as a single argument, so no shell parses it. Returns null
     * once the process ends, or the exception text if launching or waiting failed; the exit status
     * is not read.
     */
    public static String configMacLoginItem(boolean enable, String name, String path) {
    	
    	// Escaping keeps quotes or backslashes in name and path inside the string literals. The
    	// disable script matches the item by name only.
    	String enableCommand = "tell application \"System Events\" to " +
    			"make new login item with properties { name: \"" + escapeAppleScript(name) + "\", " +
    			"path: \"" + escapeAppleScript(path) + "\", " +
    			"kind:application, hidden:false } at end";
    	
    	String disableCommand = "tell application \"System Events\" \n" +
    			"get the name of every login item \n" +
    			"if login item \"" + escapeAppleScript(name) + "\" exists then \n" +
    			"delete login item \"" + escapeAppleScript(name) + "\" \n" +
    			"end if \n" +
    			"end tell";
    	String cmd;
    	if(enable)
    		cmd = enableCommand;
    	else
    		cmd = disableCommand;
    	try {
            Process process = Runtime.getRuntime().exec(new String[] { "/usr/bin/osascript", "-e", cmd });
            process.waitFor();
        }
        catch (Exception e) {
            return e.toString();
        }
        return null;
    }
    
    //Escapes a value for use inside an AppleScript string literal.
    private static String escapeAppleScript(String s) {
        // Backslashes are doubled first. Escaping quotes first would let the backslashes added in
        // that step be doubled as well, which breaks the literal.
        return s == null ? null : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    
    /**
     * Orders entries by their label property, ignoring case, with a negative, zero or positive
     * result. An entry that lacks label throws NullPointerException.
     */
    public static int compareFileEntries(Properties first, Properties second) {
        return first.getProperty("label").toLowerCase().compareTo(second.getProperty("label").toLowerCase());
    }
    
    /**
     * first must not be null; a null second gives false.
     */
    public static boolean equalsIgnoreCase(String first, String second) {
        return first.equalsIgnoreCase(second);
    }
    
    /**
     * Runs runnable on a new named thread and waits up to timeout milliseconds; 0 waits without
     * limit, as Thread.join does. Returns true if the thread ended in time, even by throwing,
     * because the empty handler discards uncaught exceptions. Otherwise the thread is stopped and
     * false is returned.
     */
    public static boolean invokeWithTimeout(long timeout, String name, Runnable runnable)
            throws InterruptedException {
        Thread t = new Thread(runnable);
        t.setName(name);
        t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
            }            
        });
        t.start();
        t.join(timeout);
        if(t.isAlive()) {
            t.stop();
            return false;
        }
        return true;
    }
    
    /**
     * Tries the JNA FileUtils trash first. If that reports false, the file is deleted outright.
     * Any exception from either step returns false.
     */
    public static boolean moveToTrash(String file) {
        File f = new File(file);
        try {
            if(FileUtils.getInstance().moveToTrash(new File[] { f })) return true;
            return f.delete();
        }
        catch(Exception e) {
            return false;
        }
    }
    
    /**
     * Takes the text after the last dot of the final path element: "dir/a.tar.gz" gives ".gz" and
     * ".a.b" gives ".b". "file." gives "" because split drops trailing empty strings.
     */
    public static String extname(String f) {
        File file = new File(f);
        //Names starting with '.' (and without a further extension part) have no extension
        String name = file.getName();
        String[] parts = name.split("\\.");
        if(parts.length > 1)
            return parts[0].length() == 0 && parts.length == 2 ? "" : "."+parts[parts.length-1];
        else
            return "";
    }
    
    public static long longValue(Number n) {
        // null counts as 0.
        return n == null ? 0 : n.longValue();
    }
    
    /**
     * Reads up to length bytes from offset, or the whole file when length is -1, which is allowed
     * only with offset 0. The ranged path makes one read call and trims the array to its count.
     * For a 10-byte file, offset 8 and length 5 give 2 bytes, and offset 10 gives an empty array.
     */
    public static byte[] readBytes(File f, int offset, int length) throws IOException {
        if(offset != 0 && length == -1)
            throw new UnsupportedOperationException("Non-zero offset not supported if lenght unspecified.");
        
        //A length of -1 reads the whole file
        if(-1 == length) {
            InputStream in = null;
            try {
                in = new FileInputStream(f);
                return IOUtils.toByteArray(in);
            }
            finally {
                if(null != in) IOUtils.closeQuietly(in);
            }
        }

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(f,"r");
            byte[] bytes = new byte[length];
            raf.seek(offset);
            int count = raf.read(bytes);
            if(-1 == count) {
                return new byte[0];
            }
            if(count == length) {
                return bytes;
            }
            byte[] result = new byte[count];
            System.arraycopy(bytes, 0, result, 0, count);
            return result;
        }
        finally {
            if(null != raf) raf.close();
        }
    }
    
    /**
     * Reports whether a native library named tray can be loaded from the library path; a
     * successful check leaves it loaded.
     */
    public static boolean isJDICAvailable() {
        try {
            System.loadLibrary("tray");
            return true;
        }
        catch(UnsatisfiedLinkError e) {
            return false;
        }
    }
    
    /**
     * Sets the length to len, cutting the file short or extending it with unspecified contents.
     * Mode rw creates the file if it is absent.
     */
    public static void truncate(File file, long len) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file,"rw");
        raf.setLength(len);
        raf.close();
    }
    
    /**
     * Downloads the gzipped Pack200 archive at URL s into downloading.tmp next to the update.jar
     * path, unpacks it as a JAR into unpacking.tmp, and moves that JAR onto update.jar. Returns
     * the new file, or null when update.jar is blank or unset, a connection, stream or I/O step
     * fails, or the rename fails.
     */
    public static File downloadUpdate(String s) {
        if(System.getProperty("update.jar", "").trim().length() == 0) return null;
        File updateJAR = new File(System.getProperty("update.jar"));
        File dir = updateJAR.getParentFile();
        dir.mkdirs();
        
        FileOutputStream out = null;
        JarOutputStream jos = null;
        InputStream in = null;
        URLConnection conn = null;
        
        try {
            conn = new URL(s).openConnection();
            conn.setAllowUserInteraction(false);
            conn.connect();
        }
        catch(IOException e) {
            return null;
        }
        
        try {
            try {
                in = conn.getInputStream();
            }
            catch(IOException e) {
                // The stack trace is printed only when update.log is yes.
                if(System.getProperty("update.log", "no").equals("yes")) e.printStackTrace();
                return null;
            }
           
            
            // Leftovers from an earlier attempt are deleted before the name is reused.
            File download = freshFile(dir, "downloading.tmp");
            out = new FileOutputStream(download);
            
            byte[] buffer = new byte[Crypto.BUFFER_SIZE];
            int len;
            while(-1 != (len = in.read(buffer))) {
                out.write(buffer,0,len);
            }
            // Closed before the unpacker reopens the file so every byte is written. The second
            // close in finally is harmless because close swallows errors.
            close(out);
                
            File unpack = freshFile(dir, "unpacking.tmp");
            
            jos = new JarOutputStream(new FileOutputStream(unpack));
            Pack200.Unpacker unpacker = Pack200.newUnpacker();
            PrintStream stdout = System.out; // the unpacker logs to System.out and closes it: give it a stream of its own
            // The substitute stream only flushes on close, so the real System.out stays open. The
            // finally block restores it even if unpacking throws.
            System.setOut(new PrintStream(stdout, true) { public void close() { flush(); } });
            try {
                unpacker.unpack(new GZIPInputStream(new FileInputStream(download)), jos);
            } finally {
                System.setOut(stdout);
            }
            close(jos);
            
            // update.jar is deleted first because File.renameTo can fail on some platforms when
            // the target exists.
            download.delete();
            updateJAR.delete();
            
            if(unpack.renameTo(updateJAR))
                return updateJAR;
            else {
                System.err.println("Error saving update: "+unpack);
                return null;
            }
           
        }
        catch(IOException e) {
            System.err.println("Error in updating: "+e);
            e.printStackTrace();
            return null;
        }
        finally {
            close(out);
            close(jos);
            close(in);
        }
    }
    
    /**
     * Returns dir/path after deleting any existing file there; a failed delete is ignored.
     */
    private static File freshFile(File dir, String path) {
        File f = new File(dir, path);
        f.delete();
        return f;
    }
    
    /**
     * Closes out unless it is null and swallows any exception, so cleanup in finally blocks never
     * throws.
     */
    private static void close(Closeable out) {
        if(null != out) {
            try { out.close(); }
            catch(Exception e) { }
        }
    }
    
    /**
     * Returns true when java.awt.SystemTray exists, a class present from Java 6 on.
     */
    public static boolean isJava6() {
        try {
            Class.forName("java.awt.SystemTray");
            return true;
        }
        catch(ClassNotFoundException e) {
            return false;
        }
    }
    
    public static Image loadImage(String name) {
        // Looks up the name plus .gif at the classpath root, so "open" becomes /open.gif.
        return Toolkit.getDefaultToolkit().createImage(JRubyHelper.class.getResource("/"+name+".gif"));

    }
    
    public static Icon loadIcon(String name) {
        return new ImageIcon(loadImage(name));
    }
    
    
    
    /**
     * o and every object it reaches must be Serializable, or writeObject throws
     * NotSerializableException.
     */
    public static byte[] serialize(Object o) throws IOException {
    	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    	ObjectOutputStream oos = new ObjectOutputStream(bytes);
    	oos.writeObject(o);
    	return bytes.toByteArray();
    }
    
    /**
     * Reads one object from bytes made by serialize; its classes must be loadable, or
     * ClassNotFoundException is thrown.
     */
    public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
    	ByteArrayInputStream in = new ByteArrayInputStream(bytes);
    	ObjectInputStream ois = new ObjectInputStream(in);
    	return ois.readObject();
    }
        
    public static void breakIfNeeded(List<Object> values) {
        //Never true; gives a place to set a debugger breakpoint
        if (System.currentTimeMillis() < 0xffffffffffffffffL) {
        	throw new Error("Impossible to reach this execution point");
        }
    }
    
    /**
     * Warns that a breakpoint was hit without a debugger and waits 10 seconds
     * for a key press; without one, the JVM is halted.
     */
    public static void mustBreak(List<Object> values) throws IOException {
        long base = System.currentTimeMillis();
        if (100 > System.currentTimeMillis() - base) {
            System.in.skip(System.in.available()); //Discard any input that is already pending
            System.err.flush();
            System.out.flush();
            System.err.println();
            System.err.println("***** WARNING *****");
            System.err.println(
                "You seem to have invoked a breakpoint without\n" +
                "actually setting one in your debugger or running\n" +
                "the JVM in debug mode. As a result, the breakpoint\n" +
                "is ineffectual.\n\n"+
                "Please reset the breakpoint and re-run the JVM if you\n" +
                "want to use the breakpoint.\n\n" +
                "Press any key within 10 seconds to continue execution.\n" +
                "Otherwise, the JVM will be halted."
            );
            System.err.flush();
            System.out.flush();

            // Polls once a second for ten seconds. Any byte that reaches standard input counts as
            // the key press, which on a line-buffered console means after Enter.
            for(int k = 0;k < 10;k++) {
                try { Thread.sleep(1000); } catch(InterruptedException e) { throw new Error(e); }
                if(System.in.available() > 0) {
                    System.in.skip(System.in.available());
                    System.err.println("Execution now continues.");
                    return;
                }
            }
            System.err.println("Execution is now stopped.");
            System.exit(1);
        }
    }

    /**
     * Returns byteLen bytes from SecureRandom as padded Base64, 4 characters per 3 bytes, so 16
     * bytes give 24 characters.
     */
    public static String generateKey(int byteLen) {
        SecureRandom sr = new SecureRandom();
        byte[] bytes = new byte[byteLen];
        sr.nextBytes(bytes);
        try {
            // Every Java platform must support UTF-8, so the Error path is not expected.
            return new String(Base64.encode(bytes),"UTF8");
        }
        catch(UnsupportedEncodingException e) {
            throw new Error(e);
        }
    }
    
    /**
     * bitLength goes straight to initialize; a size the provider rejects raises
     * InvalidParameterException.
     */
    public static KeyPair generateRSA(int bitLength) throws NoSuchAlgorithmException {
        KeyPairGenerator g=KeyPairGenerator.getInstance("RSA");  
        g.initialize(bitLength);
        
        return g.generateKeyPair();

    }
    
    public static PopupMenu createPopupMenu() {
    	return new PopupMenu();
    }
    
    public static JPopupMenu createJPopupMenu() {
    	return new JPopupMenu();
    }
    
    /**
     * JPopupMenu and JMenu get a Swing JMenuItem. Anything else is cast to AWT Menu, which
     * PopupMenu extends, so other types throw ClassCastException.
     */
    public static void addMenuItem(Object menu, String name, ActionListener actionable) {
    	if(menu instanceof JPopupMenu) {
	    	JMenuItem item = new JMenuItem(name);
	    	item.addActionListener(actionable);
	    	((JPopupMenu)menu).add(item);
    	}
    	else if(menu instanceof JMenu) {
    		JMenuItem item = new JMenuItem(name);
	    	item.addActionListener(actionable);
	    	((JMenu) menu).add(item);	
    	}
    	else {
	    	MenuItem item = new MenuItem(name);
	    	item.addActionListener(actionable);	    	
	    	((Menu) menu).add(item);
    	}
    }
    
    /**
     * Uses the same dispatch as addMenuItem: Swing menus get a JSeparator and AWT menus get their
     * own separator.
     */
    public static void addSeparator(Object menu) {
    	if(menu instanceof JPopupMenu) {
    		((JPopupMenu)menu).add(new JSeparator());
    	}
    	else if(menu instanceof JMenu) {
    		((JMenu)menu).add(new JSeparator());
    	}
    	else {
    		((Menu) menu).addSeparator();
    	}
    }    
    
    /**
     * When the debugging property is yes, prints each argument under a numbered LOG header.
     * Returns the last argument so a call can wrap an expression: log("size", n) yields n. With no
     * arguments it throws ArrayIndexOutOfBoundsException.
     */
    public static Object log(Object... args) { 
    	if(System.getProperty("debugging","no").equals("yes"))
    		for(int k = 0;k < args.length;k++) {
    			System.out.println("\n\n-----LOG "+k+": "+args[k]);
    		} 
    	return args[args.length - 1];
    }

    /**
     * Candidate browser commands, tried in this order.
     */
    static final String[] browsers = { "firefox", "opera", "konqueror", "epiphany", "seamonkey", "galeon", "kazehakase", "mozilla", "netscape" };
    
    /**
     * Uses which to find the first candidate on the PATH and starts it with url as its argument,
     * without waiting for it; the search stops at that match. Throws if no candidate is found.
     */
    public static void openLinuxURL(String url) throws Exception {
		String browser = null;
		boolean found = false;
		for (int count = 0; count < browsers.length && !found; count++)
			if (!found) {
				int exitCode = Runtime.getRuntime().exec(new String[] {"which", browsers[count]}).waitFor();
				if (exitCode == 0) {
					found = true;
					browser = browsers[count];
					Runtime.getRuntime().exec(new String[] {browser, url});
				}
			}
		if (!found)
			throw new Exception("No browser found to display: " + url);
    }

}
