/*
 * A LocaleBundle combo box that hands its selection to the current screen of
 * AppController2.instance.
 */
package app.linkage;

class RefreshAction extends ComboBox2<LocaleBundle> {
   final ActionContext owner6;

   RefreshAction(ActionContext context, ChoiceGroup group) {
      super(group);
      this.owner6 = context;
   }

   @Override
   public void onSelect() {
      AppController2.instance.getScreen().setSelection(this.getSelected());
   }
}
