/*
 * Pairs a new ContextCache with an ArithmeticDecoder over data[start, end). Building one already
 * reads the first data bytes.
 */
package syderix.filter.jpdf.jbig2.js;

public class DecodingContext
{
  private final short[] data;

  private final int start;

  private final int end;

  public final ContextCache contextCache;

  public final ArithmeticDecoder decoder;

  public DecodingContext(short[] data, int start, int end)
  {
    this.data = data;
    this.start = start;
    this.end = end;

    contextCache = new ContextCache();
    decoder = new ArithmeticDecoder(this.data, this.start, this.end);
  }
}
