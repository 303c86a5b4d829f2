package ji.v1event;

import java.util.EventListener;

/**
 * Receives JavaScript events; the returned string is handed back to the calling script.
 */
public interface jiJavaScriptListener  extends EventListener {
  
	/**
	 * Called when a JavaScript event is fired.
	 * @param e ji.v1event.jiJavaScriptEvent
	 * @return A String value to be utilized by the JavaScript function through the callback api.
	 */
	public String javaScriptUpdate(jiJavaScriptEvent e);

}
