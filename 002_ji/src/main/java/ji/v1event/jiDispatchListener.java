/*
 * Listener that receives each jiDispatchEvent through one dispatchEvent method.
 */
package ji.v1event;

import java.util.EventListener;

public interface jiDispatchListener extends EventListener {
	public void dispatchEvent(jiDispatchEvent event);
}
