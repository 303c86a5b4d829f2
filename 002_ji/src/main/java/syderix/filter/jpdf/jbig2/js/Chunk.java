package syderix.filter.jpdf.jbig2.js;

/**
 * One run of JBIG2 data: byte values 0..255 held in shorts, read from start up to (not including)
 * end.
 */
public class Chunk
{
  /**
   * Stored as given, not copied.
   */
  public final short[] data;

  public final int start;

  public final int end;

  public Chunk(short[] data, int start, int end)
  {
    this.data = data;
    this.start = start;
    this.end = end;
  }
}
