package app.linkage;

public class Attribute extends Flags {
   public Attribute(Object data) {
      super(data);
   }

   public boolean isEmpty() {
      return Bridge.get().attributes.isEmpty(this.handle);
   }

   public TextHandle2 getMaterial() {
      return new TextHandle2(Bridge.get().attributes.getMaterial(this.handle));
   }

   public String getName() {
      return Bridge.get().attributes.getName(this.handle);
   }
}
