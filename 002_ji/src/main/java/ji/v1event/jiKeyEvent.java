/*
 * Adds no behaviour; the constructor passes its arguments straight to KeyEvent.
 */
package ji.v1event;

import java.awt.Component;
import java.awt.event.KeyEvent;

public class jiKeyEvent extends KeyEvent {

  public jiKeyEvent(Component component, int i, long l, int j, int k, char c) {
    super(component, i, l, j, k, c);
  }

}
