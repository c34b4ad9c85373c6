package app.linkage;

import java.security.PrivilegedAction;

/**
 * Run by ErrorLog.runPrivileged(): turns verbose logging on when the system property
 * that ErrorLog names is set to true.
 */
class PrivilegedLogSetup implements PrivilegedAction<Object> {

   @Override
   public Object run() {
      if (ErrorLog.TRUE_VALUE.equals(System.getProperty(ErrorLog.VERBOSE_PROPERTY))) {
         ErrorLog.enableVerbose();
      }
      return null;
   }
}
