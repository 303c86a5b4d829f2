/*
 * Implements ImageStub with no visible component: the name is ignored, and only the bounds and
 * background color are kept in fields.
 */
package ji.image;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;

public class HeadlessImageStub implements ImageStub {
   final Rectangle bounds = new Rectangle();
   private Color background;

   public HeadlessImageStub() {
   }

   public void setName( String name ) {
   }

   public void setBounds( Rectangle rect ) {
      // Rectangle.setBounds copies the values, so later changes to rect do not reach the stored
      // bounds, which getSize reports.
      bounds.setBounds( rect );
   }

   public Dimension getSize() {
      return bounds.getSize();
   }

   public void setBackground( Color color ) {
      background = color;
   }

   public Color getBackground() {
      return background;
   }
}
