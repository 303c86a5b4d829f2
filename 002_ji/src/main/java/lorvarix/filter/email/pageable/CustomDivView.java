/*
 * Lays out an HTML div as a block view; every override passes its arguments straight to the
 * superclass and returns its result unchanged, so attributes, layout, requirements, child
 * replacement and child sizing behave as in CustomBlockView.
 */
package lorvarix.filter.email.pageable;

import javax.swing.SizeRequirements;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.View;

public class CustomDivView extends CustomBlockView {

  public CustomDivView(Element element) {
    super(element);
  }

  @Override
  public AttributeSet getAttributes(){
    return super.getAttributes();
  }

  /**
   * The offsets and spans arrays are output parameters, filled in by the superclass for each child
   * view.
   */
  @Override
  protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
    super.layoutMajorAxis(targetSpan, axis, offsets, spans);
  }

  @Override
  public void layoutChanged(int axis) {
    super.layoutChanged(axis);

  }

  @Override
  protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {
    return super.calculateMajorAxisRequirements(axis, r);

  }

  @Override
  public void replace(int offset, int length, View[] views) {
    super.replace(offset, length, views);
  }

  @Override
  protected void updateCustomChildSizes() {
    super.updateCustomChildSizes();
  }
}
