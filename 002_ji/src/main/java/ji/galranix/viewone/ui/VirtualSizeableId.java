package ji.galranix.viewone.ui;

/**
 * Marks an identifiable element as sizeable.
 */
public interface VirtualSizeableId
extends VirtualIdentifiable
{

}
