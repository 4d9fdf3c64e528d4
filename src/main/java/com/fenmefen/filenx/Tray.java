/*
 * Manages a single tray icon through either the JDK TrayIcon, reached only by class name and
 * reflection, or the JDIC TrayIcon. useJDK fixes the choice once. Start calls makeTrayIcon,
 * addToTray, removeFromTray and nullifyIcon in that order for each pass; setIcon, setCaption and
 * warn act on the icon stored in between. The methods that touch the display return at once when
 * the environment is headless. Warnings prefer Growl on Mac when it is enabled.
 */
package com.fenmefen.filenx;

import com.growl.Growl;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.jdesktop.jdic.tray.SystemTray;
import org.jdesktop.jdic.tray.TrayIcon;

public class Tray { 
  
  /**
   * The "jdic" property set to "yes" forces JDIC; otherwise the JDK version is used when
   * JRubyHelper.isJava6 reports true.
   */
  public static boolean useJDK = chooseJDKImpl();
  
  public static Object icon = null;
  public static Object jdk = null;
  public static TrayIcon jdic = null;
  private static Growl growl = null;
    
  public static void makeTrayIcon() {
    if(GraphicsEnvironment.isHeadless()) return;
    if(useJDK) {
      // construct picks the constructor from the argument classes computed by types, then
      // instantiates it by reflection.
      jdk = construct("java.awt.TrayIcon", JRubyHelper.loadImage("tray"));
      invoke(jdk, "setImageAutoSize", true);
      icon = jdk;
    } else {
      jdic = new TrayIcon(JRubyHelper.loadIcon("tray"));
      jdic.setIconAutoSize(true);
      icon = jdic;
    }
    // No starting caption on Mac
    if(System.getProperty("os.name").toLowerCase().indexOf("mac") == -1)
      setCaption(Start.APP_NAME+" starting...");
  }
  
  public static void addToTray() {
    if(GraphicsEnvironment.isHeadless()) return;
    if(useJDK) {
      Object tray = invokeS("java.awt.SystemTray", "getSystemTray");
      invoke(tray, "add", jdk);
    } else {
      SystemTray.getDefaultSystemTray().addTrayIcon(jdic);
    }
  }
  
  public static void removeFromTray() {
    if(GraphicsEnvironment.isHeadless()) return;
    if(useJDK) {
      Object tray = invokeS("java.awt.SystemTray", "getSystemTray");
      invoke(tray, "remove", jdk);
    } else {
      SystemTray.getDefaultSystemTray().removeTrayIcon(jdic);
    }
  }

  public static void setCaption(String caption) {
    if(GraphicsEnvironment.isHeadless()) return;
    if(useJDK) {
      invoke(jdk, "setToolTip", caption);
    } else jdic.setCaption(caption);
  }

  private static String current_icon = null;
  public static void setIcon(String name) {
    if(GraphicsEnvironment.isHeadless()) return;
    // Asking again for the icon already shown does nothing, so the image is not reloaded.
    // nullifyIcon clears current_icon, so the first call in a new pass always loads.
    if(current_icon != null && current_icon.equals(name)) return;
    if(useJDK) {
      invoke(jdk, "setImage", JRubyHelper.loadImage(name));
    } else if(null != jdic) jdic.setIcon(JRubyHelper.loadIcon(name));
    current_icon = name;
  }

  public static void nullifyIcon() {
    icon=null;
    current_icon=null;
    jdk=null;
    jdic=null;
  }
  
  public static boolean available() {
    return JRubyHelper.isJDICAvailable() && !GraphicsEnvironment.isHeadless();
  }
  
  public static void warn(String msg) throws Exception {
    if(GraphicsEnvironment.isHeadless()) return;
    // growl() returns null off Mac, so there the tray balloon is used instead.
    if(null != Tray.growl() && Tray.growl().isGrowlEnabled()) {
      notifyGrowl(Start.APP_NAME, msg);
    } else if(useJDK) {
      invoke(jdk, "displayMessage", Start.APP_NAME, msg, getEnum("java.awt.TrayIcon$MessageType", "WARNING"));
    } else try {
      jdic.displayMessage(Start.APP_NAME, msg, 2); // warning message type
    } catch(Exception e) { System.err.println("WARN (NOTRAY): "+msg); }
  }
  
  /**
   * Synchronized, so concurrent first callers create only one Growl instance.
   */
  public synchronized static Growl growl() {
    if(System.getProperty("os.name").toLowerCase().indexOf("mac") < 0) return null; // Growl works on Mac only
    if(null == growl) growl = new Growl(
      Start.APP_NAME, new String[] { Start.APP_NAME }, new String [] { Start.APP_NAME }, true);
    return growl;
  }
  
  public static void notifyGrowl(String title, String msg) throws Exception {
    if(GraphicsEnvironment.isHeadless()) return;
    // Backslashes are doubled in the title and message before they are handed to Growl.
    title = title.replace("\\", "\\\\");
    msg = msg.replace("\\", "\\\\");
    if(growl() != null) growl().notifyGrowlOf(Start.APP_NAME, title, msg );
  }
  
  //=== HELPERS ===
  
    private static Object construct(String name, Object ... args) { try {
      Class<?> clzz = Class.forName(name);
      Constructor<?> c = clzz.getConstructor(types(args));
      return c.newInstance(args);
    } catch(Throwable t) {
      // All reflective failures are rethrown wrapped in Error, as in invoke, invokeS and getEnum.
      throw new Error(t);
    } }

    private static Object invoke(Object instance, String name, Object ... args) {
      try {
        Class<?> clazz = instance.getClass();
        Method m = clazz.getMethod(name, types(args));
        return m.invoke(instance, args);
      } catch(Throwable t) {
        throw new Error(t);
      }
    }
    
    private static Object getEnum(String clazz, String name) {
      Object enums[];
      Class<?> clz;
      try {
        clz = Class.forName(clazz);
      } catch(ClassNotFoundException e1) {
        throw new Error(e1);
      }
      enums = clz.getEnumConstants();
      // Constants are matched by their toString against the given name, such as "WARNING".
      for(Object e : enums) if(e.toString().equals(name)) return e;
      throw new Error("Cannot find enum: "+name);
    }

    private static Object invokeS(String c, String name, Object ... args) {
      try {
        Class<?> clazz = Class.forName(c);
        Method m = clazz.getMethod(name, types(args));
        return m.invoke(null, args);
      } catch(Throwable t) {
        throw new Error(t);
      }
    }

    /**
     * For each argument, climbs to the class whose superclass is Object or Enum, then maps Boolean
     * to primitive boolean. For example, true becomes boolean.class, matching
     * setImageAutoSize(boolean). A BufferedImage climbs to Image, matching TrayIcon(Image), and an
     * enum constant keeps its own enum class.
     */
    private static Class<?> [] types(Object ... args) {
      Class<?> types[] = new Class[args.length];
      for(int k=0; k<types.length; k++) {
        Class<?> c = args[k].getClass();
        // climb to the topmost class below Object or Enum
        while(true) {
          Class<?> mom = c.getSuperclass();
          if(mom.equals(Object.class) || mom.equals(Enum.class)) break;
          c = c.getSuperclass();
        }
        if(c.equals(Boolean.class)) c = boolean.class;
        types[k] = c;
      }
      return types;
    }

  private static boolean chooseJDKImpl() {
    String value = System.getProperty("jdic");
    if("yes".equals(value)) return false;
    return JRubyHelper.isJava6();
  }
}
