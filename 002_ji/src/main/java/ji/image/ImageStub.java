/*
 * Small component-like contract for naming, placing, sizing and coloring the area behind an image,
 * met by both a headless class and a Swing panel.
 */
package ji.image;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;

public interface ImageStub {
   public void setName( String name );

   public void setBounds( Rectangle rect );

   public Dimension getSize();

   public void setBackground( Color color );

   public Color getBackground();
}
