/*
 * Builds the id of an annotation stamp from its index. For example, index 3 gives "annstamp-3",
 * which getId passes with the caller's prefix to VirtualViewoneIdFactory.buildId; toString returns
 * the unprefixed form.
 */
package ji.galranix.viewone.ui;

/**
 * Allows building of Annotation Stamp Ids.
 * @see VirtualIdentifiable
 */
public class VirtualAnnotationStampId
implements VirtualSelectable
{
  private final String annotStampId = "annstamp";
  private final String annotStampIdAndIndex;

  public VirtualAnnotationStampId( int index )
  {
    this.annotStampIdAndIndex = annotStampId + "-" + index;
  }

  @Override
  public String getId( String prefix )
  {
    return VirtualViewoneIdFactory.buildId( prefix, this.annotStampIdAndIndex );
  }

  @Override
  public String toString()
  {
    return annotStampIdAndIndex;
  }

}
