/*
 * Implements ImageStub with a transparent, non-focusable Swing panel; JPanel supplies every
 * interface method.
 */
package ji.image;

import javax.swing.JPanel;

public class JPanelImageStub
   extends JPanel
   implements ImageStub
{
   public JPanelImageStub() {
      setOpaque( false );
      setFocusable( false );
   }
}
