/*
 * Event listener that also returns a string for a fired jiJavaScriptEvent.
 */
package ji.v1event;

import java.util.EventListener;

public interface jiJavaScriptFirer  extends EventListener,
										   JavaScriptFirer {
  public String fireJSEvent(jiJavaScriptEvent e);

}
