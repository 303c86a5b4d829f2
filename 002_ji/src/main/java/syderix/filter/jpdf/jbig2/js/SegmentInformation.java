/*
 * Holds the fixed placement of a region: width, height, x and y offsets, and the combination
 * operator used when the region is drawn onto the page.
 */
package syderix.filter.jpdf.jbig2.js;

public class SegmentInformation
{
  public final int width;

  public final int height;

  public final int x;

  public final int y;

  public final int combinationOperator;

  public SegmentInformation(int width, int height, int x, int y, int combinationOperator)
  {
    this.width = width;
    this.height = height;
    this.x = x;
    this.y = y;
    this.combinationOperator = combinationOperator;
  }
}
