/*
 * A status listener that can also be given another status listener as its parent.
 */
package ji.v1event;

public interface jiStatusListenerWrapper extends jiStatusListener {

	public void setParentListener(jiStatusListener listener);
	
}
