package lorvarix.filter.email.pageable;

import lorvarix.filter.email.jiEmailImageView;

import java.lang.reflect.Field;

import javax.swing.SizeRequirements;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

import valritor.logging.jiLogManager;

/**
 * A BoxView that reads and writes BoxView's private layout state through
 * reflection so that the layout can be customised.
 */
public class CustomBoxView extends BoxView {
  //taken from BoxView class
  private static final Class boxViewClass = BoxView.class;

  /**
   * Handles to BoxView's private layout state. If a lookup fails, the exception is only logged,
   * later fields stay null and reflective access through them fails.
   */
  private static Field fieldMajorSpan;
  private static Field fieldMinorSpan;
  private static Field fieldMajorAllocValid;
  private static Field fieldMinorAllocValid;
  private static Field fieldMajorReqValid;
  private static Field fieldMinorReqValid;
  private static Field fieldMajorRequest;
  private static Field fieldMinorRequest;
  private static Field fieldMajorOffsets;
  private static Field fieldMinorOffsets;
  private static Field fieldMajorSpans;
  private static Field fieldMinorSpans;
  static {
    try {
      fieldMajorSpan     = boxViewClass.getDeclaredField("majorSpan");
      fieldMajorSpan.setAccessible(true);
      fieldMinorSpan     = boxViewClass.getDeclaredField("minorSpan");
      fieldMinorSpan.setAccessible(true);
      fieldMajorAllocValid     = boxViewClass.getDeclaredField("majorAllocValid");
      fieldMajorAllocValid.setAccessible(true);
      fieldMinorAllocValid     = boxViewClass.getDeclaredField("minorAllocValid");
      fieldMinorAllocValid.setAccessible(true);
      fieldMinorReqValid     = boxViewClass.getDeclaredField("minorReqValid");
      fieldMinorReqValid.setAccessible(true);
      fieldMajorReqValid     = boxViewClass.getDeclaredField("majorReqValid");
      fieldMajorReqValid.setAccessible(true);
      fieldMinorRequest     = boxViewClass.getDeclaredField("minorRequest");
      fieldMinorRequest.setAccessible(true);
      fieldMajorRequest     = boxViewClass.getDeclaredField("majorRequest");
      fieldMajorRequest.setAccessible(true);
      fieldMajorOffsets     = boxViewClass.getDeclaredField("majorOffsets");
      fieldMajorOffsets.setAccessible(true);
      fieldMinorOffsets     = boxViewClass.getDeclaredField("minorOffsets");
      fieldMinorOffsets.setAccessible(true);
      fieldMajorSpans     = boxViewClass.getDeclaredField("majorSpans");
      fieldMajorSpans.setAccessible(true);
      fieldMinorSpans     = boxViewClass.getDeclaredField("minorSpans");
      fieldMinorSpans.setAccessible(true);
    } catch (Throwable ex){
      jiLogManager.handleException("", ex);
    }
  };

  /**
   * Mirrors the axis given to BoxView; setAxis keeps the two in step, since the layout code below
   * branches on this copy.
   */
  private int majorAxis;

  /**
   * Creates a new box view for the given element.
   *
   * @param elem the element to wrap in a view
   * @param axis either View.X_AXIS or View.Y_AXIS
   */
  public CustomBoxView(Element elem, int axis) {
    super(elem, axis);

    this.majorAxis = axis;

  }

  /**
   * Sets the view axis for layout (either View.X_AXIS or View.Y_AXIS).
   *
   * @param axis the axis value.
   */
  @Override
  public void setAxis(int axis) {
    super.setAxis(axis);
    this.majorAxis = axis;
  }

  @Override
  public void layoutChanged(int axis) {
    super.layoutChanged(axis);
  }

  /**
   * Perform layout for the box.
   *
   * @param width the width to layout against.
   * @param height the height to layout against.
   */
  @Override
  protected void layout(int width, int height) {
    // Replaces BoxView.layout, so both axes go through the reflective path below rather than
    // BoxView's own one.
    setCustomSpanOnAxis(X_AXIS, width);
    setCustomSpanOnAxis(Y_AXIS, height);
  }

  @Override
  public void preferenceChanged(View child, boolean width, boolean height) {
    super.preferenceChanged(child, width, height);
  }

  @Override
  public void replace(int offset, int length, View[] views) {
    super.replace(offset, length, views);
  }

  /**
   * Lays out the children along the given axis if the span changed or the
   * current allocation is no longer valid, and updates the child sizes.
   *
   * @param axis the axis being layed out
   * @param span the total span given to the view along that axis
   */
  protected void setCustomSpanOnAxis(int axis, float span) {
    // The span is read before the branch even though only the major path uses it.
    int customMajorSpan = getCustomMajorSpan();
    // The major axis is the axis that this box flows across
    // (e.g. for a vertical box, the major axis is the y
    // coordinate).
    if (axis == majorAxis) {
      boolean customMajorAllocValid = getCustomMajorAllocValid();

      // A changed target span invalidates the cached allocation, the same rule BoxView applies on
      // its own path.
      if(customMajorSpan != (int)span){
        customMajorAllocValid = false;
        setMajorAllocValid(false);
      }

      if (! customMajorAllocValid) {
        int width = (int) span;
        // Rows are clamped to the page's imageable width. The clamped value, not the given span,
        // is stored as the major span, so the next call with the same wider span sees a mismatch
        // and lays out again.
        if(width > 0 && this instanceof CustomTableView.CustomRowView){
          // a row can never be wider than the imageable width of the page
          ScaledPageFormatProvider factory = (ScaledPageFormatProvider)getRootViewFactory();
          if (factory != null) {
            int max_width = (int)factory.getScaledPageFormat().getImageableWidth();
            if (width > max_width) {
              width = max_width;
            }
          }
        }

        // Requirements have to be current before layoutMajorAxis reads child spans.
        checkCustomRequests(majorAxis);
        int[] customMajorOffsets = getCustomMajorOffsets();
        int[] customMajorSpans = getCustomMajorSpans();
        layoutMajorAxis(width, axis, customMajorOffsets, customMajorSpans);
        setCustomMajorSpan(width);
        // The arrays read back are copies built from the field, so the filled arrays have to be
        // written back or the layout is lost.
        setCustomMajorOffsets(customMajorOffsets);
        setCustomMajorSpans(customMajorSpans);
        setMajorAllocValid(true);
        // Children are resized only after both span arrays have been stored back.
        updateCustomChildSizes();
      }
    } else {
      // The minor axis is the axis running
      // perpendicular to this box (e.g. for a vertical box, the minor
      // axis is the x coordinate).
      //
      // allocate the minor axis at the full target span.
      if ( (int)span != getCustomMinorSpan()) {
        // If the span changed, the layout is no
        // longer valid.
        setMinorAllocValid(false);
      }

      if (! getCustomMinorAllocValid()) {
        int width = (int) span;
        checkCustomRequests(axis);
        int[] customMinorOffsets = getCustomMinorOffsets();
        int[] customMinorSpans = getCustomMinorSpans();
        layoutMinorAxis(width, axis, customMinorOffsets, customMinorSpans);
        setCustomMinorSpan(width);
        setCustomMinorOffsets(customMinorOffsets);
        setCustomMinorSpans(customMinorSpans);
        setMinorAllocValid(true);
        updateCustomChildSizes();
      }
    }
  }

  /**
   * Only X_AXIS and Y_AXIS are accepted; requirements are recomputed only when the matching valid
   * flag is false.
   */
  void checkCustomRequests(int axis) {
    if ((axis != X_AXIS) && (axis != Y_AXIS)) {
      throw new IllegalArgumentException("Invalid axis: " + axis);
    }
    if (axis == majorAxis) {
      if (getCustomMajorReqValid() == false) {
        setCustomMajorRequest(calculateMajorAxisRequirements(axis, getCustomMajorRequest()));
        setCustomMajorReqValid(true);
      }
    } else {
      if (getCustomMinorReqValid() == false) {
        setCustomMinorRequest(calculateMinorAxisRequirements(axis, getCustomMinorRequest()));
        setCustomMinorReqValid(true);
      }
    }
  }

  /**
   * The height and width of the child views are calculated, and the child
   * views updated to reflect their new values.
   */
  protected void updateCustomChildSizes() {
    int n = getViewCount();
    int[] customMinorSpans = getCustomMinorSpans();
    int[] customMajorSpans = getCustomMajorSpans();

    // 0 is X_AXIS: for a horizontal box the major spans are widths, otherwise they are heights.
    if(majorAxis == 0){
      for (int i = 0; i < n; i++) {
        View v = getView(i);
        v.setSize((float)customMajorSpans[i], (float)customMinorSpans[i]);
      }
    }else{
      for (int i = 0; i < n; i++) {
        View v = getView(i);
        v.setSize((float)customMinorSpans[i], (float)customMajorSpans[i]);
      }
    }
    // Writes back the arrays read at the top of this method; setSize on the children does not
    // change them.
    setCustomMajorSpans(customMajorSpans);
    setCustomMinorSpans(customMinorSpans);
  }

  /**
   * This method lays out the children of the block along the major axis,
   * adjusting the preferred spans towards the target span and rescaling
   * resizable children.
   *
   * @param targetSpan the total span given to the view, which
   *  whould be used to layout the children.
   * @param axis the axis being layed out
   * @param offsets the offsets from the origin of the view for
   *  each of the child views; this is a return value and is
   *  filled in by the implementation of this method.
   * @param spans the span of each child view; this is a return value
   *  and is filled in by the implementation of this method.
   */
  @Override
  protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
    long total = 0;
    int n = getViewCount();
    for (int i = 0; i < n; i++) {
      // The preferred span is truncated to int before it is summed; the sum is a long so many
      // children cannot overflow it.
      spans[i] = (int)getView(i).getPreferredSpan(axis);
      total += spans[i];
    }

    // calculate adjustments if the breadth needs to change to fit the
    // target size.
    int desiredSpan;
    long delta = targetSpan - total;
    float adj = 0;
    int[] absorbence = null;
    if (delta != 0L) {
      // normalize the adjustments so that they sum to exactly what we
      // need to adjust by.
      long totalAbsorbence = 0;
      absorbence = new int[n];
      for (int i = 0; i < n; i++) {
        View v = getView(i);
        if (delta < 0L) {
          desiredSpan = (int)v.getMinimumSpan(axis);
          absorbence[i] = spans[i] - desiredSpan;
        } else {
          desiredSpan = (int)v.getMaximumSpan(axis);
          absorbence[i] = desiredSpan - spans[i];
        }
        // This adds up the target minimum or maximum spans, not the absorbences, so
        // totalAbsorbence minus total is the sum of the absorbences. If that sum is 0 the division
        // gives infinity or NaN. NaN slips through the clamp and rounds each adjustment to 0.
        totalAbsorbence += desiredSpan;
      }
      adj = (float)delta / Math.abs(totalAbsorbence - total);
      // The adjustment is clamped to [-1, 1] so no child moves past its own minimum or maximum.
      // Example: delta -50 against a slack of 200 gives -0.25.
      adj = Math.max(Math.min(adj, 1f), -1f);
    }

    // layout
    int offs = 0;
    for (int i = 0; i < n; i++) {
      offsets[i] = offs;
      if (delta != 0L) {
        float xi = adj * (float)(absorbence[i]);
        spans[i] += Math.round(xi);
        View child = getView(i);
        if(child instanceof ResizableView && absorbence[i] != 0){
          ((ResizableView)child).setScale((double)spans[i] / (double)absorbence[i]);
        }
      }
      // Offsets saturate at Integer.MAX_VALUE instead of wrapping negative.
      offs = (int) Math.min((long) offs + (long) spans[i], Integer.MAX_VALUE);
    }
  }

  /**
   * This method lays out the children of the block along the perpendicular
   * axis, rescaling resizable children whose span differs from their maximum.
   *
   * @param targetSpan the total span given to the view, which
   *  whould be used to layout the children.
   * @param axis the axis being layed out
   * @param offsets the offsets from the origin of the view for
   *  each of the child views; this is a return value and is
   *  filled in by the implementation of this method.
   * @param spans the span of each child view; this is a return value
   *  and is filled in by the implementation of this method.
   */
  @Override
  protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
    int n = getViewCount();
    for (int i = 0; i < n; i++) {
      View v = getView(i);
      int max = (int)v.getMaximumSpan(axis);

      // Children whose maximum is below the target keep that maximum and are placed by alignment.
      // Example: target 500, max 300, align 0.5 gives offset 100.
      if(max < targetSpan){
        float align = v.getAlignment(axis);
        offsets[i] = (int)((targetSpan - max) * align);
        spans[i] = max;
      }else {
        int min = (int)v.getMinimumSpan(axis);
        offsets[i] = 0;
        spans[i] = Math.max(min, targetSpan);
        if (spans[i] != max && v instanceof ResizableView) {
          ((ResizableView) v).setScale((double) spans[i] / (double) max);
        }
      }
    }
  }

  /**
   * This method lays out the children of the block along the given axis
   * based on their alignment, rescaling resizable children that are
   * given less than their maximum span.
   *
   * @param targetSpan the total span given to the view, which
   *  whould be used to layout the children.
   * @param axis the axis being layed out
   * @param offsets the offsets from the origin of the view for
   *  each of the child views; this is a return value and is
   *  filled in by the implementation of this method.
   * @param spans the span of each child view; this is a return value
   *  and is filled in by the implementation of this method.
   */
  @Override
  protected void baselineLayout(int targetSpan, int axis, int[] offsets, int[] spans) {
    int totalAscent = (int)(targetSpan * getAlignment(axis));
    int totalDescent = targetSpan - totalAscent;

    int n = getViewCount();
    for (int i = 0; i < n; i++) {
      View v = getView(i);

      float alignment = v.getAlignment(axis);
      float span;
      if (v.getResizeWeight(axis) > 0) {
        float min = v.getMinimumSpan(axis);
        float max = v.getMaximumSpan(axis);
        if (alignment == 0.0f) {
          span = Math.max(Math.min(max, totalDescent), min);
        } else if (alignment == 1.0f) {
          span = Math.max(Math.min(max, totalAscent), min);
        } else {
          // A middle alignment is limited by whichever side of the baseline runs out first.
          span = Math.max(Math.min(max, Math.min(totalAscent/alignment,
                  totalDescent/(1.0f-alignment))), min);
        }
        // A child is scaled only when shrunk below its maximum and its span is not zero.
        if (span != 0.0 && max > span && v instanceof ResizableView) {
          ((ResizableView) v).setScale((double) span / (double) max);
        }
      } else {
        span = v.getPreferredSpan(axis);
      }

      offsets[i] = totalAscent - (int)(span * alignment);
      spans[i] = (int)span;
    }
  }

  @Override
  protected SizeRequirements baselineRequirements(int axis, SizeRequirements r) {
    int facingLimit = 0;

    if (axis == X_AXIS) {
      // The facing limit comes from the root factory, which must be a ScaledPageFormatProvider or
      // the cast throws.
      facingLimit = (int) ((ScaledPageFormatProvider)getRootViewFactory()).getScaledPageFormat().getImageableWidth();
    } else {
      facingLimit = (int) ((ScaledPageFormatProvider)getRootViewFactory()).getScaledPageFormat().getImageableHeight();
    }
    SizeRequirements totalAscent = new SizeRequirements();
    SizeRequirements totalDescent = new SizeRequirements();
    if (r == null) {
      r = new SizeRequirements();
    }
    r.alignment = 0.5f;

    int n = getViewCount();
    for (int i = 0; i < n; i++) {
      View v = getView(i);
      float alignment = v.getAlignment(axis);
      float pspan = v.getPreferredSpan(axis);
      int ascent, descent;

      //
      // Check to make sure not going past the facinglimit width.
      //
      float tmppspan = pspan;
      // Only jiEmailImageView children are capped to the page's imageable size, and only when the
      // limit is positive.
      if(pspan != 0 && pspan > facingLimit && facingLimit > 0 && v instanceof jiEmailImageView){
        tmppspan = facingLimit;
        pspan = facingLimit;
      }

      ascent = (int) (alignment * pspan);
      descent = (int) (pspan - ascent);
      totalAscent.preferred = Math.max(ascent, totalAscent.preferred);
      totalDescent.preferred = Math.max(descent, totalDescent.preferred);

      if (v.getResizeWeight(axis) > 0) {
        float pmax = v.getMaximumSpan(axis);

        //
        // Check to make sure not going past the facing limit.
        //
        if(pmax != 0 && pmax > facingLimit && facingLimit > 0 && v instanceof jiEmailImageView){
          pmax = facingLimit;
        }
        ascent = (int) (alignment * pmax);
        descent = (int) (pmax - ascent);
        totalAscent.maximum = Math.max(ascent, totalAscent.maximum);
        totalDescent.maximum = Math.max(descent, totalDescent.maximum);

        float pmin = v.getMinimumSpan(axis);

        //
        // Check to make sure not going past the facing limit.
        //
        if((pmin != 0 && pmin > facingLimit && facingLimit > 0) || (tmppspan != 0 && v instanceof jiEmailImageView)){
          pmin = tmppspan;
        }

        ascent = (int) (alignment * pmin);
        descent = (int) (pmin - ascent);
        totalAscent.minimum = Math.max(ascent, totalAscent.minimum);
        totalDescent.minimum = Math.max(descent, totalDescent.minimum);
      } else {
        totalAscent.minimum = Math.max(ascent, totalAscent.minimum);
        totalDescent.minimum = Math.max(descent, totalDescent.minimum);
        totalAscent.maximum = Math.max(ascent, totalAscent.maximum);
        totalDescent.maximum = Math.max(descent, totalDescent.maximum);
      }
    }

    // Ascent plus descent is added in long and saturates at Integer.MAX_VALUE.
    r.preferred = (int) Math.min(((long) totalAscent.preferred
            + (long) totalDescent.preferred), Integer.MAX_VALUE);
    // With a preferred span of 0 the alignment stays 0.5.
    if (r.preferred > 0) {
      r.alignment = ((float) totalAscent.preferred) / r.preferred;
    }
    if (r.alignment == 0.0f) {
      r.minimum = totalDescent.minimum;
      r.maximum = totalDescent.maximum;
    } else if (r.alignment == 1.0f) {
      r.minimum = totalAscent.minimum;
      r.maximum = totalAscent.maximum;
    } else {
      // Dividing by the alignment turns the larger side back into a full span. Example: ascent 30
      // at alignment 0.25 needs 120.
      r.minimum = Math.round(Math.max(totalAscent.minimum/r.alignment,
              totalDescent.minimum/(1-r.alignment)));
      r.maximum = Math.round(Math.min(totalAscent.maximum/r.alignment,
              totalDescent.maximum/(1-r.alignment)));
    }
    return r;
  }

  private ViewFactory getRootViewFactory(){
    return CustomViewUtils.getRootViewFactory(this);
  }

  public int getSuperInt(Field field){
    // The reflected value must be an Integer, or the cast throws ClassCastException.
    return ((Integer)PageableEmailUtils.getReflectedVariable(this,
            field)).intValue();
  }

  public void setSuperInt(Field field, int value){
    PageableEmailUtils.setReflectedVariable(this, field,
            new Integer(value));
  }

  public boolean getSuperBoolean(Field field){
    return ((Boolean)PageableEmailUtils.getReflectedVariable(this,
            field)).booleanValue();
  }

  public void setSuperBoolean(Field field, boolean value){
    PageableEmailUtils.setReflectedVariable(this, field,
            new Boolean(value));
  }

  /**
   * From Object[] to int[]
   */
  private int[] getSuperIntArray(Field field){
    // The reflective helper returns the array as Object[], so each element is unboxed here and a
    // fresh int[] is returned.
    Object[] objArray = PageableEmailUtils.getReflectedArray(this, field);
    int[] intArray = new int[objArray.length];
    for (int i=0; i < objArray.length; i++) {
      intArray[i] = ((Integer)objArray[i]).intValue();
    }
    return intArray;
  }

  /**
   * Stores the int[] in the given field.
   */
  private void setSuperIntArray(Field field, int[] intArray){
    PageableEmailUtils.setReflectedArray(this, field, intArray);
  }

  private void setCustomMajorSpan(int value) {
    setSuperInt(fieldMajorSpan, value);
  }

  private int getCustomMajorSpan(){
    return getSuperInt(fieldMajorSpan);
  }

  private void setMajorAllocValid(boolean value){
    setSuperBoolean(fieldMajorAllocValid, value);
  }

  private void setCustomMinorSpan(int value) {
    setSuperInt(fieldMinorSpan, value);
  }

  private int getCustomMinorSpan(){
    return getSuperInt(fieldMinorSpan);
  }

  private void setMinorAllocValid(boolean value){
    setSuperBoolean(fieldMinorAllocValid, value);
  }

  private void setCustomMinorReqValid(boolean value){
    setSuperBoolean(fieldMinorReqValid, value);
  }

  private void setCustomMajorReqValid(boolean value){
    setSuperBoolean(fieldMajorReqValid, value);
  }

  private void setCustomMajorOffsets(int[] customOffsets){
    setSuperIntArray(fieldMajorOffsets, customOffsets);
  }

  private int[] getCustomMajorOffsets(){
    return getSuperIntArray(fieldMajorOffsets);
  }

  private int[] getCustomMajorSpans(){
    return getSuperIntArray(fieldMajorSpans);
  }

  private void setCustomMajorSpans(int[] customSpans){
    setSuperIntArray(fieldMajorSpans, customSpans);
  }

  private int[] getCustomMinorOffsets(){
    return getSuperIntArray(fieldMinorOffsets);
  }

  private void setCustomMinorOffsets(int[] customOffsets){
    setSuperIntArray(fieldMinorOffsets, customOffsets);
  }

  private int[] getCustomMinorSpans(){
    return getSuperIntArray(fieldMinorSpans);
  }

  private void setCustomMinorSpans(int[] customSpans){
    setSuperIntArray(fieldMinorSpans, customSpans);
  }

  private SizeRequirements getCustomSizeRequirements(Field field){
    return (SizeRequirements)PageableEmailUtils.getReflectedVariable(this, field);
  }

  private void setCustomSizeRequirements(Field field, Object sizeRequirements){
    PageableEmailUtils.setReflectedVariable(this, field, sizeRequirements);
  }

  private void setCustomMinorRequest(SizeRequirements sizeRequirements){
    setCustomSizeRequirements(fieldMinorRequest, sizeRequirements);
  }

  private SizeRequirements getCustomMinorRequest(){
    return getCustomSizeRequirements(fieldMinorRequest);
  }

  private SizeRequirements getCustomMajorRequest(){
    return getCustomSizeRequirements(fieldMajorRequest);
  }

  private void setCustomMajorRequest(SizeRequirements sizeRequirements){
    setCustomSizeRequirements(fieldMajorRequest, sizeRequirements);
  }

  protected boolean getCustomMajorReqValid(){
    return getSuperBoolean(fieldMajorReqValid);
  }

  protected boolean getCustomMinorReqValid(){
    return getSuperBoolean(fieldMinorReqValid);
  }

  protected boolean getCustomMajorAllocValid(){
    return getSuperBoolean(fieldMajorAllocValid);
  }

  protected boolean getCustomMinorAllocValid(){
    return getSuperBoolean(fieldMinorAllocValid);
  }

}
