/*
 * Holds int bit constants for access and property flags, plus helpers that test or change them.
 * Some constants share a bit, such as 64 for volatile and bridge, 128 for transient and varargs,
 * 32 for synchronized and super, and 32768 for mandated and module, so reading a shared bit
 * depends on what kind of element the flags describe.
 */
package app.linkage;


public class ModifierFlags {

  public static final int publicFlag = 1;

  public static final int privateFlag = 2;

  public static final int protectedFlag = 4;


  public static final int staticFlag = 8;

  public static final int finalFlag = 16;

  public static final int synchronizedFlag = 32;

  public static final int volatileFlag = 64;
  public static final int bridgeFlag = 64;

  public static final int transientFlag = 128;
  public static final int varargsFlag = 128;

  public static final int nativeFlag = 256;

  public static final int interfaceFlag = 512;

  public static final int abstractFlag = 1024;

  public static final int strictFlag = 2048;

  public static final int syntheticFlag = 4096;
  public static final int annotationFlag = 8192;

  public static final int enumFlag = 16384;
  public static final int mandatedFlag = 32768;

  public static final int superFlag = 32;

  public static final int moduleFlag = 32768;


  public static boolean isPublic(int mod) {
    return (mod & publicFlag) != 0 ? true : false;
  }

  public static boolean isStatic(int mod) {
    return (mod & staticFlag) != 0;
  }

  public static boolean isPrivate(int mod) {
    return (mod & privateFlag) != 0 ? true : false;
  }

  public static boolean isProtected(int mod) {
    return (mod & protectedFlag) != 0 ? true : false;
  }

  /**
   * True only when none of the public, private and protected bits is set.
   */
  public static boolean isPackagePrivate(int mod) {
    return (mod & (publicFlag | privateFlag | protectedFlag)) == 0 ? true : false;
  }

  /**
   * Clears the other two access bits before setting this one, so at most one access bit results.
   */
  public static int setPublic(int mod) {
    return (mod & ~(protectedFlag | privateFlag)) | publicFlag;
  }

  public static int setProtected(int mod) {
    return (mod & ~(publicFlag | privateFlag)) | protectedFlag;
  }

  public static int setPrivate(int mod) {
    return (mod & ~(publicFlag | protectedFlag)) | privateFlag;
  }

  public static int clearAccess(int mod) {
    return mod & ~(publicFlag | privateFlag | protectedFlag);
  }

  /**
   * Clears from mode every bit set in mod. For example, clearFlags(25, 8) removes static from
   * public, static and final and returns 17.
   */
  public static int clearFlags(int mode, int mod) {
    return mode & ~mod;
  }

  /**
   * Returns the flags unchanged.
   */
  public static int keepAllFlags(int mod) {
    return mod;
  }

  public static int keepFlags(int mod) {
    return mod;
  }

}
