package ji.galranix.viewone.ui;

/**
 * Marker interface....
 * IDs are not required to be of any type, store
 * them as VirtualIdentifiables and ensure type
 * safety.
 *
 */
public interface VirtualIdentifiables
{

}
