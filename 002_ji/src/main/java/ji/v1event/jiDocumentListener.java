/*
 * Callback contract that hands each document change, as a jiDocumentEvent, to listeners.
 */
package ji.v1event;

import java.util.EventListener;

public interface jiDocumentListener extends EventListener {
    void documentChanged(jiDocumentEvent event);
}
