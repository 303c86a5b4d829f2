/*
 * Holds a parsed segment header: its number, type and name, retention flags, referred-to segments,
 * page, length and the position where the header ends.
 */
package syderix.filter.jpdf.jbig2.js;

import java.util.List;

public class SegmentHeader
{
  public int number;

  public int type;

  public String typeName;

  public boolean deferredNonRetain;

  public List<Integer> retainBits;

  public int[] referredTo;

  public int pageAssociation;

  public int length;

  public int headerEnd;
}
