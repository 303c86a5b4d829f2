package lorvarix.filter.email.pageable;

import java.awt.Insets;
import java.util.Arrays;

import javax.swing.SizeRequirements;
import javax.swing.text.Element;
import javax.swing.text.View;

/**
 * Body view that stretches to a whole number of scaled page heights and shifts its children down
 * by the page's top margin.
 */
public class CustomBodyView extends CustomBlockView {

  private Insets insets;
  private int[] lastSpans = null;
  private int[] lastOffsets = null;
  private int totalPages;

  public CustomBodyView(Element e){
    super(e);
    // Starts at one page, so the major axis spans at least one page height until the first layout
    // counts the real pages.
    setNumberOfPages(1);
  }

  /**
   * Returns the number of pages the html document occupies.
   */
  public int getNumberOfPages() {
    return totalPages;
  }

  /**
   * Modifies the total number of pages the HTML document takes once rendered.
   */
  public void setNumberOfPages(int pages) {
    this.totalPages = pages;
  }

  @Override
  protected void setPropertiesFromAttributes() {
    super.setPropertiesFromAttributes();
  }

  /**
   * The majorAxis represents the y direction. and we must know how many pages
   * this section of the web page takes up.
   */
  @Override
  protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {
    // Only min and max are pinned to whole pages; preferred keeps the superclass value. Example: 3
    // pages of height 792 fixes both at 2376.
    r = super.calculateMajorAxisRequirements(axis, r);

    // our body should take up certain specified number of pages.
    r.maximum = r.minimum = getNumberOfPages() * (int)((ScaledPageFormatProvider)this.getViewFactory()).getScaledPageFormat().getHeight();

    return r;
  }

  /**
   * The minorAxis represents the direction perpendicular to pagnation.
   */
  @Override
  protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
    if (r == null) {
      r = new SizeRequirements();
    }
    r.alignment = 0;

    // the minor axis is fixed to the imageable width of the page.
    int w = (int)((ScaledPageFormatProvider)this.getViewFactory()).getScaledPageFormat().getImageableWidth();
    r.preferred = w;
    r.minimum = w;
    r.maximum = w;
    return r;
  }

  @Override
  public void setInsets(short top, short left, short bottom, short right) {
    // Top and bottom go to the superclass as 0, so the block adds no vertical inset; the page's
    // imageable Y is added in layoutMajorAxis.
    super.setInsets((short)0, left, (short)0, right);

    // only the left and right insets are applied to the view; the full set is kept here.
    insets = new Insets(top, left, bottom, right);
  }

  /**
   * Lays out the child views along the major axis, shifts them down by the
   * page's top margin and updates the number of pages the document spans.
   */
  @Override
  protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
    super.layoutMajorAxis(targetSpan, axis, offsets, spans);

    // insert the top margin into the offsets.
    for(int i=0; i < offsets.length; i++){
        // getImageableY returns a double, so the compound assignment truncates it back to int for
        // each offset.
        offsets[i] += ((ScaledPageFormatProvider)this.getViewFactory()).getScaledPageFormat().getImageableY();
    }

    // Pages are rounded up from the last child's end plus the top margin again. Example: offset
    // 1500, span 400, Y 72, height 792 gives 1972/792, or 3 pages. An empty body has zero-length
    // arrays and throws here.
    int numPages = (int) (Math.ceil((offsets[offsets.length - 1]
            + spans[spans.length - 1]
            + ((ScaledPageFormatProvider)this.getViewFactory()).getScaledPageFormat().getImageableY())
            / ((ScaledPageFormatProvider)this.getViewFactory()).getScaledPageFormat().getHeight())); //total number of pages that the document spans.
    setNumberOfPages(numPages);

    // to avoid a recursive loop of relayout, the offsets and spans are saved for comparison later on.
    if (this.lastOffsets != null && this.lastSpans != null && Arrays.equals(spans, this.lastSpans) && Arrays.equals(offsets, this.lastOffsets)) {
      // don't do the re-layout, but set the parent html to stop resizing.
      View parent = getParent();
      // This walk assumes a CustomHTMLView ancestor; without one, getParent eventually returns
      // null and the loop throws.
      while (!(parent instanceof CustomHTMLView)) {
        parent = parent.getParent();
      }
      if (parent instanceof CustomHTMLView) {
        ((CustomHTMLView) parent).setStopResizing(true);
      }
    }else {
      // save the current offsets and spans to compare against
      this.lastOffsets = offsets.clone();
      // The arrays are copied, so a caller that reuses and refills the same arrays is still
      // compared against the earlier values.
      this.lastSpans = spans.clone();
    }
  }

  @Override
  public void layoutChanged(int axis) {
    super.layoutChanged(axis);

  }
}
