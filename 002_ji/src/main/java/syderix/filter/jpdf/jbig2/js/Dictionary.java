/*
 * Mutable holder for a symbol dictionary's coding flags, Huffman table selectors, templates,
 * adaptive offsets and symbol counts. It is handed to SegmentVisitor.onSymbolDictionary.
 */
package syderix.filter.jpdf.jbig2.js;

public class Dictionary
{
  public boolean huffman;

  public boolean refinement;

  public int huffmanDHSelector;

  public int huffmanDWSelector;

  public int bitmapSizeSelector;

  public int aggregationInstancesSelector;

  public boolean bitmapCodingContextUsed;

  public boolean bitmapCodingContextRetained;

  public int template;

  public int refinementTemplate;

  public Jbig2ImageDataStructures.XYPair[] at;

  public Jbig2ImageDataStructures.XYPair[] refinementAt;

  public int numberOfExportedSymbols;

  public int numberOfNewSymbols;
}
