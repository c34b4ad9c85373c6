/*
 * Disposable adapter whose onEvent ignores its argument and re-sorts the module list of the
 * wrapped ArrayListHud.
 */
package app.linkage;

class ForwardingListener3 implements Disposable {
   final ArrayListHud target;

   ForwardingListener3(ArrayListHud listener) {
      this.target = listener;
   }

   @Override
   public void onEvent(ReflectiveNode target) {
      this.target.sortModules();
   }
}
