package ji.annotate;

/**
 * This class provides a utility to calculate the length
 * of the arrow head.
 *
 */
public class jiAnnotationArrowCalculator
{
  /**
   * The width is doubled and then scaled by 100/125. In integer math a width of 3 gives 6, then 4.
   */
  public int getUnscaledArrowHeadSize(int currentLineWidth, 
                                   int scaleOfZoomForRw, 
                                   boolean isZoomable, 
                                   double currentZoom,
                                   int userArrowMod)
  {
    if (isZoomable){
      // This adjustment applies only to zoomable annotations at or below 100% zoom.
      if (currentZoom <= 100.0){
        currentLineWidth *= 2;//double the width
        currentLineWidth = (currentLineWidth * 100)/125;//then divide by 1.25.
      }
    }
    // Example: width 4, scale 1 and mod 2 give 10.
    return 2 * currentLineWidth * scaleOfZoomForRw + userArrowMod;
  }
}
