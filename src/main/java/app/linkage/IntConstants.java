/*
 * Two public non-final static ints, 0 and 1; any caller may reassign them.
 */
package app.linkage;

public class IntConstants {
   public static int NONE = 0;
   public static int ONE = 1;
}
