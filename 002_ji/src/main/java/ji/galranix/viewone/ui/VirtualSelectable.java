package ji.galranix.viewone.ui;

/**
 * Marks an identifiable element as selectable.
 */
public interface VirtualSelectable
extends VirtualIdentifiable
{

}
