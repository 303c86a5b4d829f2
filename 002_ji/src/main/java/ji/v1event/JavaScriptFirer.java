package ji.v1event;

import java.util.EventListener;

/**
 * Fires a script event of type acType, reporting the outcome through the given callback.
 */
public interface JavaScriptFirer extends EventListener{
	/**
	 * fireJSEvent throws the event with parameter
	 * @param javascriptVariable
	 * @param mouseEvent
	 * @param acType the event type
	 * @param eventStr the parameter used for the firing
	 * @param callback
	 */
	void fireJSEvent(final String javascriptVariable,final Object mouseEvent,final int acType,final String eventStr,final JavaScriptEventHandlerCallback callback);
}
