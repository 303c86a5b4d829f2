/*
 * Plain mutable holder for a JBIG2 text region segment's header values. onImmediateTextRegion
 * passes its region info, flags, strip and corner settings, refinement settings and instance count
 * to decodeTextRegion.
 */
package syderix.filter.jpdf.jbig2.js;

public class TextRegion {
	public SegmentInformation info;
	public boolean huffman;
	public boolean refinement;
	public int stripSize;
	public int referenceCorner;
	public boolean transposed;
	public int combinationOperator;
	public short defaultPixelValue;
	public int dsOffset;
	public int refinementTemplate;
	public int huffmanFS;
	public int huffmanDS;
	public int huffmanDT;
	public int huffmanRefinementDW;
	public int huffmanRefinementDH;
	public int huffmanRefinementDX;
	public int huffmanRefinementDY;
	public boolean huffmanRefinementSizeSelector;
	public Jbig2ImageDataStructures.XYPair[] refinementAt;
	public int numberOfSymbolInstances;
}
