/*
 * Holds the parameters of a halftone region: region information, coding choices, default pixel,
 * combination operator and the grid's size, offset and vector.
 */
package syderix.filter.jpdf.jbig2.js;

public class HalftoneRegion
{
  public SegmentInformation info;

  public boolean mmr;

  public int template;

  public boolean enableSkip;

  public int combinationOperator;

  public short defaultPixelValue;

  public int gridWidth;

  public int gridHeight;

  public int gridOffsetX;

  public int gridOffsetY;

  public int gridVectorX;

  public int gridVectorY;
}
