/*
 * Renders a descriptor as text by letting appendTo fill a fresh buffer.
 */
package app.linkage;

public abstract class TextDescriptor extends TextElement2 {
   public String describe() {
      StringBuffer sb = new StringBuffer();
      this.appendTo(sb);
      return sb.toString();
   }
}
