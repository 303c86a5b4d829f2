package ji.util;

import java.awt.Color;

/**
 * Supplies the colors provided by the viewer ui to the runtime.
 */
public interface DefaultColorProvider {
  /**
   * Each method returns a colour from the viewer UI for the control or text role named by the
   * method.
   */
  Color getControlDkShadow();
  Color getControl();
  Color getControlShadow();
  Color getControlText();
  Color getTextHighlight();
  Color getWindowText();
  Color getTextHighlightText();
  Color getControlLtHighlight();
  Color getControlHighlight();
}
