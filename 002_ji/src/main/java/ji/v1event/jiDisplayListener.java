/*
 * Callback contract through which listeners receive each jiDisplayEvent update.
 */
package ji.v1event;

import java.util.EventListener;

public interface jiDisplayListener extends EventListener {
    void displayUpdate(jiDisplayEvent event);
}
