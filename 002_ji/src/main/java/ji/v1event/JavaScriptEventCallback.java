/*
 * Callback receiving a script variable and result, or an ignore notice.
 */
package ji.v1event;

public interface JavaScriptEventCallback {
	String NO_HANDLER_TEXT="noHandler";
	void onComplete(String scriptVariable,Object result);
	void onIgnore();
}
