/*
 * Event listener notified through a single method with each jiClipEvent.
 */
package ji.v1event;

import java.util.EventListener;

public interface jiClipListener extends EventListener {
	void clipUpdate(jiClipEvent clipEvent);
}
