/*
 * Base event with a type code and a cancelled flag. The type defaults to IoMode.OFF (see
 * isDefaultType), and IoMode.ON counts as isPre. Subclasses set type and override fire to dispatch
 * to modules. Modules may set cancelled, and fire reports that flag back to the caller.
 */
package app.linkage;

public class Event2 {
   private static String token;
   protected int type;
   private boolean cancelled;

   static {
      if (getToken() == null) {
         setToken("sVPI0b");
      }

   }

   public static String getToken() {
      return token;
   }

   public static void setToken(String value) {
      token = value;
   }

   public Event2() {
      this.type = IoMode.OFF;
   }

   public int getType() {
      return this.type;
   }

   public boolean isDefaultType() {
      return this.type == IoMode.OFF;
   }

   public boolean isPre() {
      return this.type == IoMode.ON;
   }

   public boolean isCancelled() {
      return this.cancelled;
   }

   public void setCancelled(boolean cancelled) {
      this.cancelled = cancelled;
   }

   /**
    * Without an override, fire does no dispatch and only reports whether setCancelled(true) was
    * called.
    */
   public boolean fire() {
      return this.cancelled;
   }
}
