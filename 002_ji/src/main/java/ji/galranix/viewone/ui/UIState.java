package ji.galranix.viewone.ui;

/**
 * Implementing classes should represent a distinct state
 * of the Viewer user interface.
 */
public interface UIState
{

}
