/*
 * Holds a colored box together with the CachedLinkPanel it belongs to; pause does nothing.
 */
package app.linkage;

import java.awt.Color;

class ColoredPanel extends ColoredBox {
  
  final CachedLinkPanel owner;
  
  ColoredPanel(CachedLinkPanel owner, Color color) {
    super(color); this.owner = owner;
   
  } // ctor
  
  
  @Override
  public void pause() {
    
  } // pause
  

} // ColoredPanel
