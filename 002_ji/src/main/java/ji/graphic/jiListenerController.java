/*
 * Contract for objects whose event listeners can be switched on and off.
 */
package ji.graphic;

public interface jiListenerController
{
	public void enableListeners();
	public void disableListeners();
}
