package ji.galranix.viewone.ui;

/**
 * These are all of the Appends to UI virtual ids that
 * are required to build unique ids.
 * @see VirtualAppendIdIdentifiable
 */
public enum VirtualAppendId
{
  ATTACH("attachtree"), ANN_STAMP_MENU_ENTRY("annstamp"), JSCUSTOM("jscustom"), THUMB_CARET("thumb-caret");

  public final String id;

  VirtualAppendId( String id )
  {
    this.id = id;
  }

  /**
   * Index 2 on THUMB_CARET gives the suffix "thumb-caret-2".
   */
  public VirtualIdentifiable getIdentifiable( int index )
  {
    return new VirtualAppendIdIdentifiable( this, index );
  }

  /**
   * The string form allows non-numeric suffixes, such as a name instead of a position.
   */
  public VirtualIdentifiable getIdentifiable( String indexStr )
  {
    return new VirtualAppendIdIdentifiable( this, indexStr );
  }
  /**
   * Wrapper class allows appends to viewone ui ids be used as View One VirtualIdentifiables.
   */
  public static class VirtualAppendIdIdentifiable
  implements VirtualIdentifiable
  {
    /**
     * Exactly one of index and indexStr is set, depending on which constructor was used.
     */
    private final Integer index;
    private final VirtualAppendId appendId;
    private final String indexStr;

    public VirtualAppendIdIdentifiable( VirtualAppendId appendId, int index )
    {
      this.appendId = appendId;
      this.index = index;
      this.indexStr = null;
    }

    public VirtualAppendIdIdentifiable( VirtualAppendId appendId, String indexStr )
    {
      this.appendId = appendId;
      this.indexStr = indexStr;
      this.index = null;
    }

    public VirtualAppendId getAppendId()
    {
      return appendId;
    }

    @Override
    public String toString()
    {
      // indexStr wins when set; otherwise the integer index is used, e.g. "attachtree-4".
      return appendId.id + "-" + (indexStr == null ? String.valueOf( index ) : indexStr);
    }

    @Override
    public String getId( String prefix )
    {
      return VirtualViewoneIdFactory.buildId( prefix, this.toString() );
    }

  }
}
