/*
 * Exposes Windows kernel32 and shell32 functions through JNA. The nested interfaces declare the
 * native functions and the structures they fill. The static methods create a fresh structure or
 * buffer per call and turn the result into Java values. On failure they return null or -1, fall
 * back to DRIVE_NO_ROOT_DIR, or throw. getVolumeSerial and getDriveType both resolve the path's
 * volume mount point first through getVolumePathName.
 */
package com.fenmefen.filenx;

import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

public class Windows {
  
  /**
   * These constants are the values GetDriveTypeW returns. getDriveType also returns
   * DRIVE_NO_ROOT_DIR when the path's volume cannot be resolved.
   */
  public static final int DRIVE_UNKONWN = 0;
  public static final int DRIVE_NO_ROOT_DIR = 1;
  public static final int DRIVE_REMOVABLE = 2;
  public static final int DRIVE_FIXED = 3;
  public static final int DRIVE_REMOTE = 4;
  public static final int DRIVE_CDROM = 5;
  public static final int DRIVE_RAMDISK = 6;
  
  public interface Kernel32 extends StdCallLibrary {

    /**
     * The native library is loaded when the interface is first initialized.
     */
    Kernel32 INSTANCE = (Kernel32) Native.loadLibrary("kernel32", Kernel32.class);

    public static class MemoryStatusEx extends Structure {
	    /**
	     * Two 4-byte ints plus seven 8-byte longs give 8 + 56 = 64 bytes. GlobalMemoryStatusEx
	     * expects dwLength to hold the structure's size.
	     */
	    public int dwLength = 64;
	    public int dwMemoryLoad;
	    public long ullTotalPhys;
	    public long ullAvailPhys;
	    public long ullTotalPageFile;
	    public long ullAvailPageFile;
	    public long ullTotalVirtual;
	    public long ullAvailVirtual;
	    public long ullAvailExtendedVirtual;
    }
    
    boolean GlobalMemoryStatusEx(MemoryStatusEx buffer);

    /**
     * The fields follow native layout: four single bytes, then two ints.
     */
    public static class SystemPowerStatus extends Structure {
      public byte ACLineStatus;
	    public byte BatteryFlag;
	    public byte BatteryLifePercent;
	    public byte Reserve1;
	    public int BatteryLifeTime;
	    public int BatteryFullLifeTime;
	    @Override
	    public String toString() {
	      return ACLineStatus+", "+BatteryFlag+", "+BatteryLifePercent+", "+Reserve1+", "+BatteryLifeTime+", "+BatteryFullLifeTime;
	    }
    }
    
    boolean GetSystemPowerStatus(SystemPowerStatus buffer);
    
    int GetTickCount();
    
    boolean GetSystemTimes(FileTime lpIdleTime, FileTime lpKernelTime, FileTime lpUserTime);
    public static class FileTime extends Structure {
      /**
       * The 64-bit time count is read as a single long.
       */
      public long value;
    }

    // volume mount point of the given path
    boolean GetVolumePathNameW(WString fileName, char[] buffer, int bufferLen);
    
    // volume name, serial number and file system name of a volume
    boolean GetVolumeInformationW(WString rootPathName, char[] volumeNameBuffer, int volumeNameSize,
        IntByReference volumeSerialNumber, IntByReference maximumComponentLength, IntByReference fileSystemFlags,
        char[] fileSystemNameBuffer, int fileSystemNameSize);

    int GetDriveTypeW(WString rootPathName);
    
    int GetLastError();
    void SetLastError(int dwErrCode);
  }
  
  public interface Shell32 extends StdCallLibrary {
    Shell32 INSTANCE = (Shell32) Native.loadLibrary("shell32", Shell32.class);

    boolean SHGetSpecialFolderPathW(int hwnd, char [] path, int csidl, boolean fCreate);

  }
  
  /** SHGetSpecialFolderPath wrapper */
  public static String getSpecialFolder(int CSIDL) {
    // The buffer is 0x10000 = 65536 chars; Native.toString keeps the text up to the first NUL.
    char [] path = new char[0x10000];
    if(Shell32.INSTANCE.SHGetSpecialFolderPathW(0, path, CSIDL, false)) 
      return Native.toString(path);
    return null;
  }

  public static Kernel32.MemoryStatusEx getMemoryStatus() {
    Kernel32.MemoryStatusEx ms = new Kernel32.MemoryStatusEx();
    if(Kernel32.INSTANCE.GlobalMemoryStatusEx(ms))
      return ms;
    throw new RuntimeException("Error retriving memory status!");
  }
  
  public static Kernel32.SystemPowerStatus getPowerStatus() {
    Kernel32.SystemPowerStatus sps = new Kernel32.SystemPowerStatus();
    if(Kernel32.INSTANCE.GetSystemPowerStatus(sps))
      return sps;
    throw new RuntimeException("Error retriving power status!");
  }
  
  public static long getTickCount() {
    // GetTickCount returns an unsigned 32-bit count that JNA maps to a signed int. The mask
    // restores the range 0 to 4294967295; for example, -1 becomes 4294967295.
    return Kernel32.INSTANCE.GetTickCount() & 0xFFFFFFFFL;
  }
  
  public static long[] getSystemTimes() {
    Kernel32.FileTime idle = new Kernel32.FileTime();
    Kernel32.FileTime kernel = new Kernel32.FileTime();
    Kernel32.FileTime user = new Kernel32.FileTime();
    
    Kernel32.INSTANCE.GetSystemTimes(idle, kernel, user);
    // The values are ordered idle, kernel, user, each as the raw 64-bit count.
    return new long[]{idle.value, kernel.value, user.value};
  }
  
  public static String getVolumePathName(String fileName) {
    char[] buffer = buffer();
    // sizeof gives the length in chars (65536), which is the unit these wide-character functions
    // take for buffer sizes.
    if(Kernel32.INSTANCE.GetVolumePathNameW(new WString(fileName), buffer, sizeof(buffer)))
      return Native.toString(buffer);
    return null;
  }
  
  public static int getVolumeSerial(String fileName) {
    String volume = getVolumePathName(fileName);
    if(null == volume) return -1;
    char [] volumeName = buffer();
    IntByReference serialNumber = new IntByReference();
    IntByReference maxComponentLength = new IntByReference();
    IntByReference flags = new IntByReference();
    char [] fsName = buffer();
    if(Kernel32.INSTANCE.GetVolumeInformationW(
        new WString(volume), 
        volumeName, sizeof(volumeName), 
        serialNumber, 
        maxComponentLength, 
        flags, 
        fsName, sizeof(fsName)
      )) return serialNumber.getValue();
    return -1;
  }
  
  public static int getDriveType(String fileName) {
    String volume = getVolumePathName(fileName);
    // A path whose volume cannot be resolved is reported as having no root directory, and no
    // native drive query is made.
    if(null == volume) return Windows.DRIVE_NO_ROOT_DIR;
    return Kernel32.INSTANCE.GetDriveTypeW(new WString(volume));
  }
  
  public static int getLastError() {
    // This reads the last error code of the calling thread, so it is meaningful right after a
    // failed native call on that thread.
    return Kernel32.INSTANCE.GetLastError();
  }
  
  private static char[] buffer() {
    return new char[0x10000];
  }

  private static int sizeof(char [] buffer) {
    return buffer.length;
  }
  
}
