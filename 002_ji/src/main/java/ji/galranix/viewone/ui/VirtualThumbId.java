/*
 * Builds selectable, sizeable thumbnail ids through the static get. For example, index 0 gives
 * "thumbdisplay-0", which getId passes with the prefix to VirtualViewoneIdFactory.buildId.
 */
package ji.galranix.viewone.ui;

public class VirtualThumbId
implements VirtualSelectable, VirtualSizeableId
{
  private final String thumbsKey = "thumbdisplay";
  private final String intermediateThumbId;

  private VirtualThumbId( int index )
  {
    this.intermediateThumbId = thumbsKey + "-" + index;
  }

  @Override
  public String getId( String prefix )
  {
    return VirtualViewoneIdFactory.buildId( prefix, this.intermediateThumbId );
  }

  @Override
  public String toString()
  {
    return intermediateThumbId;
  }

  public static VirtualThumbId get( int index )
  {
    return new VirtualThumbId( index );
  }
}
