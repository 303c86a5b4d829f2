/*
 * Receives one callback per decoded segment type. Each callback gets the parsed parameters and,
 * where needed, contexts or referred-to segments, plus the segment's bytes as data[start, end).
 * getBuffer returns the visitor's output buffer.
 */
package syderix.filter.jpdf.jbig2.js;

public interface SegmentVisitor
{
  short[] getBuffer();

  void onImmediateTextRegion(TextRegion region, int[] contexts, short[] segmentData, int start, int end);

  void onSymbolDictionary(Dictionary dictionary, int inputSymbolCount, int[] contexts, short[] data, int start,
      int end);

  void onImmediateGenericRegion(GenericRegion region, short[] data, int start, int end);

  void onPageInformation(PageInformation pageInformation);

  void onPatternDictionary(PatternDictionary dictionary, int contextCacheCreator, short[] data, int start, int end);

  void onImmediateHalftoneRegion(HalftoneRegion region, int[] referredTo, short[] data, int start, int end);
}
