package app.linkage;

/**
 * Copies the widget's value label into the shared GameHud label when run.
 */
class ProfileAssigner implements Task {
   final NameplateWidget owner;

   ProfileAssigner(NameplateWidget widget) {
      super();
      this.owner = widget;
   }

   @Override
   public void run() {
      GameHud.widgetLabel = NameplateWidget.getValueLabel(this.owner);
   }
}
