package ji.v1event;

import java.awt.Component;

/**
 * Intercepts the key strokes of the viewer's components before the focused component sees them
 * and hands them to a {@link jiKeyManager}.
 */
public interface jiJava2KeyInterface {

	/**
	 * Receives the intercepted key events.
	 */
	void setKeyManager(jiKeyManager keyManager);

	/** Starts intercepting the keys typed in the component and its children. */
	void addJavaKeyManager(Component c);

	/** Stops intercepting. */
	void removeJavaKeyManager();

	/**
	 * Stops intercepting and lets go of what was registered.
	 */
	void releaseResources();
}
