/*
 * Per-thread boolean that reads false on each thread until that thread sets it.
 */
package app.linkage;

class ThreadFlag extends ThreadLocal<Boolean> {
   @Override
   protected Boolean initialValue() {
      return false;
   }
}
