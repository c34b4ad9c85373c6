package app.linkage;

public class Attribute extends Flags {
   public Attribute(Object data) {
      super(data);
   }

   public boolean isEmpty() {
      return AppContext.getInstance().attributes.isEmpty(this.handle);
   }

   public TextHandle2 getMaterial() {
      return new TextHandle2(AppContext.getInstance().attributes.getMaterial(this.handle));
   }

   public String getName() {
      return AppContext.getInstance().attributes.getName(this.handle);
   }
}
