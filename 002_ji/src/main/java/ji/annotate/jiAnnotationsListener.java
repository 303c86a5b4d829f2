package ji.annotate;

import java.util.EventListener;

/**
 * Listens to a set of annotations. Listeners are registered with the annotations of a document;
 * the kinds of listener extend this type with the events they take.
 */
public interface jiAnnotationsListener extends EventListener {
}
