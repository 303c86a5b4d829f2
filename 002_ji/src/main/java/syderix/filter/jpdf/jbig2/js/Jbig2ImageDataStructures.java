/*
 * Holds the fixed lookup tables for JBIG2 decoding. The tables map segment type numbers to names,
 * list the neighbour pixel offsets for each generic template, and give the coding and reference
 * offsets for each refinement template. XYPair and RefinementTemplates are the element types.
 */
package syderix.filter.jpdf.jbig2.js;

public class Jbig2ImageDataStructures
{
  /**
   * Indexed by segment type number, with null marking unassigned numbers. For example, index 38 is
   * ImmediateGenericRegion and index 48 is PageInformation. The array has 63 entries, so 62 is the
   * highest index.
   */
  protected final String[] SegmentTypes = new String[] { "SymbolDictionary", null, null, null,
      "IntermediateTextRegion", null, "ImmediateTextRegion", "ImmediateLosslessTextRegion", null, null,
      null, null, null, null, null, null, "patternDictionary", null, null, null, "IntermediateHalftoneRegion", null,
      "ImmediateHalftoneRegion", "ImmediateLosslessHalftoneRegion", null, null, null, null, null, null, null, null,
      null, null, null, null, "IntermediateGenericRegion", null, "ImmediateGenericRegion",
      "ImmediateLosslessGenericRegion", "IntermediateGenericRefinementRegion", null,
      "ImmediateGenericRefinementRegion", "ImmediateLosslessGenericRefinementRegion", null, null, null, null,
      "PageInformation", "EndOfPage", "EndOfStripe", "EndOfFile", "Profiles", "Tables", null, null, null, null, null,
      null, null, null, "Extension" };

  /**
   * Each template lists (x, y) offsets from the pixel being coded. The templates have 12, 12, 9
   * and 9 entries. Rows with y = 0 use only negative x, so each entry refers to a pixel that is
   * already decoded.
   */
  protected final XYPair[][] CodingTemplates =
      new XYPair[][] 
    {
        new XYPair[] 
        {
          new XYPair(-1, -2), new XYPair(0, -2), new XYPair(1, -2),
          new XYPair(-2, -1), new XYPair(-1, -1), new XYPair(0, -1), new XYPair(1, -1), new XYPair(2, -1),
          new XYPair(-4, 0), new XYPair(-3, 0), new XYPair(-2, 0), new XYPair(-1, 0) 
        },
        new XYPair[] 
        {
          new XYPair(-1, -2), new XYPair(0, -2), new XYPair(1, -2), new XYPair(2, -2),
          new XYPair(-2, -1), new XYPair(-1, -1), new XYPair(0, -1), new XYPair(1, -1), new XYPair(2, -1),
          new XYPair(-3, 0), new XYPair(-2, 0), new XYPair(-1, 0) 
        },
        new XYPair[] 
        {
          new XYPair(-1, -2), new XYPair(0, -2), new XYPair(1, -2),
          new XYPair(-2, -1), new XYPair(-1, -1), new XYPair(0, -1), new XYPair(1, -1),
          new XYPair(-2, 0), new XYPair(-1, 0) 
        },
        new XYPair[] 
        {
          new XYPair(-3, -1), new XYPair(-2, -1), new XYPair(-1, -1), new XYPair(0, -1), new XYPair(1, -1),
          new XYPair(-4, 0), new XYPair(-3, 0), new XYPair(-2, 0), new XYPair(-1, 0) 
          } };

  protected static class XYPair
  {
    protected final byte x;

    protected final byte y;

    protected XYPair(int x, int y)
    {
      // Casting to byte keeps offsets within -128..127; anything larger wraps.
      this.x = (byte) (x);
      this.y = (byte) (y);
    }
  }

  /**
   * coding holds offsets into the bitmap being decoded and reference holds offsets into the
   * reference bitmap. Template 0 has 3 and 8 offsets, template 1 has 4 and 6.
   */
  protected final RefinementTemplates[] RefinementTemplates =
      new RefinementTemplates[] 
      {
          new RefinementTemplates( // template 0
              new XYPair[] { new XYPair(0, -1), new XYPair(1, -1), new XYPair(-1, 0) },
              new XYPair[] { 
                new XYPair(0, -1), new XYPair(1, -1), new XYPair(-1, 0),
                new XYPair(0, 0), new XYPair(1, 0), 
                new XYPair(-1, 1), new XYPair(0, 1), new XYPair(1, 1) }),
          new RefinementTemplates( // template 1
              new XYPair[] 
              { 
                new XYPair(-1, -1), new XYPair(0, -1), new XYPair(1, -1),
                new XYPair(-1, 0) },
              new XYPair[] 
              { 
                new XYPair(0, -1), new XYPair(-1, 0), new XYPair(0, 0), new XYPair(1, 0),
                new XYPair(0, 1), new XYPair(1, 1) }) };

  /**
   * There is one value per generic template here and one per refinement template below, matching
   * the 4 and 2 templates above.
   */
  protected final int[] ReusedContexts = new int[] { 39717, 1941, 229, 405 };

  protected final int[] RefinementReusedContexts = new int[] { 32, 8 };

  protected static class RefinementTemplates
  {
    protected final XYPair[] coding;

    protected final XYPair[] reference;

    private RefinementTemplates(XYPair[] coding, XYPair[] reference)
    {
      this.coding = coding;
      this.reference = reference;
    }
  }

}
