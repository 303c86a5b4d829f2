/*
 * Holds a page's size, resolution and flags. Width and resolution are fixed at construction, while
 * height is a mutable boxed Integer and the flags are set afterwards.
 */
package syderix.filter.jpdf.jbig2.js;

public class PageInformation
{
  public final int width;

  public Integer height;

  public final int resolutionX;

  public final int resolutionY;

  public boolean lossless;

  public boolean refinement;

  public int defaultPixelValue;

  public int combinationOperator;

  public boolean requiresBuffer;

  public boolean combinationOperatorOverride;

  public PageInformation(int width, int height, int resX, int resY)
  {
    this.width = width;
    this.height = height;
    this.resolutionX = resX;
    this.resolutionY = resY;
  }
}
