/*
 * Holds the parameters of a generic region, as passed to onImmediateGenericRegion.
 */
package syderix.filter.jpdf.jbig2.js;

public class GenericRegion
{
  public SegmentInformation info;

  public boolean mmr;

  public int template;

  public boolean prediction;

  public Jbig2ImageDataStructures.XYPair[] at;
}
