package ji.galranix.viewone.ui;

/**
 * A Decorator that is attached to some other UI
 * element.
 */
public interface UIDecorator
{

}
