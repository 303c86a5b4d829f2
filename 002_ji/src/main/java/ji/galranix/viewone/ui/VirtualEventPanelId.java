/*
 * Builds event panel ids nested under another identifiable. Index 2 gives "eventpanel-2", which is
 * appended with a dash to the parent's id built for the same prefix. Instances come only from get,
 * because the constructor is private, and get rejects a null parent.
 */
package ji.galranix.viewone.ui;

/**
 * Allows building of unique ids of Event Panels.
 */
public class VirtualEventPanelId
implements VirtualIdentifiable
{
  private final String eventPanelId = "eventpanel";

  private final VirtualIdentifiable prefixId;

  private final String intermediateId;

  private VirtualEventPanelId( VirtualIdentifiable prefixId, final int index )
  {
    this.prefixId = prefixId;
    this.intermediateId = eventPanelId + "-" + index;
  }

  @Override
  public String getId( String prefix )
  {
    if ( this.prefixId == null )
    {
      return VirtualViewoneIdFactory.buildId( prefix, this.intermediateId );
    }
    else
    {
      // The parent builds its own full id first, so for example a parent id of "p-x" with index 2
      // gives "p-x-eventpanel-2". The factory is not called again for this part.
      return this.prefixId.getId( prefix ) + "-" + this.intermediateId;
    }
  }

  @Override
  public String toString()
  {
    return intermediateId;
  }

  /**
   * Every Event Panel <b>must</b> have an existing VirtualIdentifiable as it's "prefix" Identifier.
   */
  public static VirtualEventPanelId get( VirtualIdentifiable identifiable, int index )
  {
    // A NullPointerException with a message is thrown here instead of a later failure inside
    // getId.
    if ( identifiable == null )
    {
      throw new NullPointerException( "Event Panels must have a Prefix Identifier" );
    }
    return new VirtualEventPanelId( identifiable, index );
  }
}
