package ji.galranix.viewone.ui;

/**
 * This Interface allows us to provide the viewone with
 * a unique ID for a container.
 */
public interface VirtualIdentifiable
extends VirtualIdentifiables
{
  /**
   * Builds the ID.
   * @param prefix The begining of the unique string
   * @return the ID.
   */
  String getId( String prefix );
}
