/*
 * Pairs a segment header with the shared data array. start and end mark the segment's bytes in
 * that array.
 */
package syderix.filter.jpdf.jbig2.js;

public class Segment
{
  public int start;

  public int end;

  public final SegmentHeader header;

  public final short[] data;

  public Segment(SegmentHeader header, short[] data)
  {
    this.header = header;
    this.data = data;
  }
}
