package ji.galranix.viewone.ui;

/**
 * This Interface allows us to provide the viewone with
 * an unique ID for a button.
 */
public interface VirtualUIButton
extends VirtualIdentifiables
{

}
