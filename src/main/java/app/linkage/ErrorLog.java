/*
 * Static logging facade that forwards to one shared Logger, a ConsoleLogger until setLogger
 * replaces it. debug and info forward only while debugEnabled or verbose is set; the other methods
 * always forward. Each method calls the Logger method written in its body, whose name can differ
 * from its own, such as warn calling debug.
 */
package app.linkage;

import java.security.AccessController;

public final class ErrorLog {
   private static boolean debugEnabled = true;
   private static boolean verbose = false;
   static final String VERBOSE_PROPERTY = "org.newdawn.slick.forceVerboseLog";
   static final String TRUE_VALUE = "true";
   private static Logger logger = new ConsoleLogger();
   private static String[] args;

   static {
      // args therefore starts as null until a caller sets it.
      setArgs((String[]) null);
   }

   private ErrorLog() {
   }

   public static String[] getArgs() {
      return args;
   }

   public static void debug(String message) {
      if (debugEnabled || verbose) {
         logger.warn(message);
      }
   }

   public static void error(String message, Throwable cause) {
      logger.error(message, cause);
   }

   public static void setArgs(String[] newArgs) {
      args = newArgs;
   }

   public static void runPrivileged() {
      try {
         // Any Throwable from the privileged action is swallowed, so the caller never sees it
         // fail.
         AccessController.doPrivileged(new PrivilegedLogSetup());
      } catch (Throwable ignored) {
      }
   }

   public static void info(String message) {
      if (debugEnabled || verbose) {
         logger.trace(message);
      }
   }

   public static void warn(String message) {
      logger.debug(message);
   }

   public static void setLogger(Logger newLogger) {
      logger = newLogger;
   }

   /**
    * Both flags stay on after this, because setEnabled ignores calls once verbose is true.
    */
   public static void enableVerbose() {
      verbose = true;
      debugEnabled = true;
   }

   public static void logException(Throwable cause) {
      logger.error(cause);
   }

   // Ignored once verbose logging has been forced on.
   public static void setEnabled(boolean enabled) {
      if (!verbose) {
         debugEnabled = enabled;
      }
   }

   public static void logWarning(String message, Throwable cause) {
      logger.info(message, cause);
   }

   public static void trace(String message) {
      logger.info(message);
   }
}
