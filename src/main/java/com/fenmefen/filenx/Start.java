/*
 * Runs the application as a loop of JRuby passes. Each pass shows a tray icon, runs app/start.rb
 * in a fresh runtime, then removes and forgets the icon. The restart flag, set through setRestart
 * during a pass, decides whether another pass follows. After the loop, fullRestart decides whether
 * the LAUNCHER executable is opened with the same arguments. Before the loop, "override." system
 * properties are copied over their plain names, and old launcher logs are deleted on a
 * low-priority daemon thread.
 */
package com.fenmefen.filenx;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

import net.roydesign.io.ApplicationFile;

import org.jruby.Ruby;
import org.jruby.RubyInstanceConfig;
import org.jruby.RubyNumeric;
import org.jruby.RubySystemExit;
import org.jruby.exceptions.RaiseException;
import org.jruby.runtime.builtin.IRubyObject;

public class Start {
  
  public final static String APP_NAME =	 "Backup Nexus";
  
  public static boolean restart = false;
  public static boolean fullRestart = false;
  
  public static long primordialBoot = System.currentTimeMillis();
  public static long boot = System.currentTimeMillis();
  
  public static void setRestart(boolean b) { restart = b; }
  public static boolean isRestart() { return restart; }
  public static void setFullRestart(boolean b) { fullRestart = b; }
  
  /**
   * The "launcher" property wins when set; otherwise this is the absolute path of BackupNexus in
   * the working directory.
   */
  public final static String LAUNCHER = System.getProperty("launcher", getLauncherCommand());
  
  public static void main(String[] args) throws Throwable {
    try {
      overrideProperties();
      cleanLogs();
      // These defaults only apply when the properties were not already given; initializeRuntime
      // reads objectspace.
      if(null == System.getProperty("objectspace")) System.setProperty("objectspace", "no");
      if(null == System.getProperty("jruby.compile.mode")) System.setProperty("jruby.compile.mode", "OFF");
      while(true) {
        // The flag is cleared before each pass, so only a setRestart(true) made during this pass
        // starts another.
        restart = false;
        boot = System.currentTimeMillis();
        Tray.makeTrayIcon();
        Tray.addToTray();
        runRuby("app/start.rb", args);
        // Removal is first tried through JRubyHelper.invokeWithTimeout with a 2000 limit, then
        // called again directly. nullifyIcon then drops the references, so the next pass builds a
        // new icon.
        JRubyHelper.invokeWithTimeout(2000, "Remove Tray Icon", new Runnable() {
          public void run() { Tray.removeFromTray(); } });
        Tray.removeFromTray();
        Tray.nullifyIcon();
        if(!restart) break;
      }
      if(fullRestart) {
        ApplicationFile app = new ApplicationFile(LAUNCHER);
        log("Restart using "+LAUNCHER+": " + app.open(args));
      } else log("No restart");
      log("Main thread exit");
      // System.exit ends the JVM even if threads started during the Ruby passes are still alive.
      System.exit(0);
    } catch(Throwable t) {
      // Any failure is written to standard error with a timestamp, then rethrown to the caller.
      log(t);
      throw t;
    }
  }

  private static void cleanLogs() {
    // Delete logs older than 30 days from TEMP that start with the launcher log prefix
    String prefix = System.getProperty("launcher.log.prefix");
    if(null == prefix) return;
    Thread t = new Thread(new Runnable() { public void run() {
      // 30 days in milliseconds is 30*24*60*60*1000 = 2,592,000,000, which exceeds int range;
      // hence the 30L literal.
      long age = 30L*24*60*60*1000;
      Thread.yield();
      File tmp = new File(System.getProperty("java.io.tmpdir"));
      File [] logs = tmp.listFiles(new FileFilter() { public boolean accept(File f) {
        // The current error and output logs, named by launcher.err and launcher.out, are excluded
        // even when they are old enough.
        return 
          f.getName().startsWith(System.getProperty("launcher.log.prefix")) && 
          !f.equals(new File(System.getProperty("launcher.err", "none"))) &&
          !f.equals(new File(System.getProperty("launcher.out", "none"))) &&
          System.currentTimeMillis() - f.lastModified() > age;
        } });
      for(File log : logs) try {
        if(!log.delete()) System.err.println("Cannot delete log: "+log);
      } catch(Exception e) { e.printStackTrace(); }
    } });
    t.setName("LauncherLogCleaner");
    t.setPriority(Thread.MIN_PRIORITY);
    t.setDaemon(true);
    t.start();
  }

  private static void overrideProperties() {
    Properties p = System.getProperties();
    // Keys are copied to an array first, so setting properties inside the loop does not change the
    // set being iterated.
    for(Object s : p.keySet().toArray()) {
      String key = s.toString();
      // For example, override.foo=bar sets foo=bar; replace removes every "override." in the key,
      // not only the leading one.
      if(key.startsWith("override.")) System.setProperty(key.replace("override.", ""), System.getProperty(s.toString()));
    }
  }
  
  public static Ruby initializeRuntime(String [] args) {
    RubyInstanceConfig config = new RubyInstanceConfig();
    // ObjectSpace is enabled only when the property is exactly "yes", and main defaults it to
    // "no".
    config.setObjectSpaceEnabled("yes".equals(System.getProperty("objectspace","no")));
    config.setInput(System.in);
    config.setOutput(System.out);
    config.setError(System.err);
    config.setArgv(args);
    config.setJRubyHome(System.getProperty("java.io.tmpdir"));

    return Ruby.newInstance(config);
  }
  
  /**
   * Returns false when loading the scripts raises, or when teardown raises a SystemExit with a
   * nonzero status. It returns true otherwise, including a teardown exit with status 0.
   */
  public static boolean runRuby(String file /* relative to loading path */, String [] args) {
    Ruby runtime = initializeRuntime(args);
    try {
      runtime.evalScriptlet("require 'jrubyapp.rb'");
      runtime.evalScriptlet("require '"+file+"'");
    } catch(RaiseException e) {
      log(e.getException().toString());
      e.getException().printBacktrace(System.err);
      runtime.tearDown(false);
      return false;
    }
    try {
      runtime.tearDown();
    } catch(RaiseException e) {
      if(isExceptionalExit(e)) {
        // A failing exit is logged with its backtrace only when the exception has no status
        // instance variable.
        if(null == e.getException().getInstanceVariable("status")) {
          log("Exception while shutting down: "+e.getException().inspect());
          e.getException().printBacktrace(System.err);
        }
        return false;
      }
    }
    return true;
  }

  public static boolean isExceptionalExit(RaiseException e) {
    // The status is converted to an integer; for example, exit(1) gives true and exit(0) gives
    // false.
    RubySystemExit exit = (RubySystemExit) e.getException();
    IRubyObject var = exit.status();
    return 0 != RubyNumeric.fix2int(var.convertToInteger());
  }
  
  //===== HELPERS =====
  
  private static String getLauncherCommand() {
    return new File("BackupNexus").getAbsolutePath();
  }
  
  /**
   * Each line has the form "[short date and time] message" on standard error.
   */
  private static void log(Object o) { String now = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date());
                                      System.err.println("["+now+"] "+o); }
}
