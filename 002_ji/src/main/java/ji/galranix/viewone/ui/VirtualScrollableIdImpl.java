package ji.galranix.viewone.ui;

public class VirtualScrollableIdImpl
implements VirtualScrollableId
{
  /**
   * Id suffix of the container; the prefix is added in getId.
   */
  private final String id;
  private final String xPathFromId;

  /**
   * @param id represents the id of the element which contains the scrollable element
   * @param xPathFromId represents the scrollable element relative from the parent element
   */
  VirtualScrollableIdImpl( String id, String xPathFromId )
  {
    this.id = id;
    this.xPathFromId = xPathFromId;
  }

  @Override
  public String getId( String prefix )
  {
    return VirtualViewoneIdFactory.buildId( prefix, this.id );
  }

  @Override
  public String getScrollableElementXPath( String prefix )
  {
    final String scrollableId = getId( prefix );
    // The XPath matches any element whose id equals the full id, then follows the relative path,
    // so xPathFromId should start with "/".
    return "//*[@id=\"" + scrollableId + "\"]" + this.xPathFromId;
  }

  @Override
  public String toString()
  {
    return this.id;
  }
}
