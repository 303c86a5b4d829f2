/*
 * Identifies a tile image element by its type. getId ignores the prefix and returns "img" or
 * "svg", falling back to "img".
 */
package ji.galranix.viewone.ui;

public class VirtualTileImg
implements VirtualIdentifiable
{
  public static enum Type
  {
    IMG, SVG;
  }
  private Type type;
  String id;

  public VirtualTileImg( Type type )
  {
    this.type = type;
  }

  @Override
  public String getId( String prefix )
  {
    switch ( type )
    {
      case IMG:
        return "img";
      case SVG:
        return "svg";
      default:
        return "img";
    }
  }

}
