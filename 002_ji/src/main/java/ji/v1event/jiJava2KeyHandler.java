package ji.v1event;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import valritor.logging.jiLogManager;

/**
 * Key interception through the keyboard focus manager: key events whose target lies in one of
 * the registered components go to the key manager first.
 */
public class jiJava2KeyHandler implements jiJava2KeyInterface, KeyEventDispatcher {

	private final String parentId;
	/**
	 * Copy-on-write, so the dispatch thread can walk the roots while components are added, without
	 * locking.
	 */
	private final List<Component> roots = new CopyOnWriteArrayList<Component>();
	/**
	 * Volatile because dispatchKeyEvent reads it without the lock.
	 */
	private volatile jiKeyManager keyManager;
	private boolean installed;

	public jiJava2KeyHandler(String parentId) {
		this.parentId = parentId;
	}

	@Override
	public void setKeyManager(jiKeyManager keyManager) {
		this.keyManager = keyManager;
	}

	@Override
	public synchronized void addJavaKeyManager(Component c) {
		if (c != null && !roots.contains(c)) {
			roots.add(c);
		}
		// The dispatcher is registered once, however many components are added.
		if (!installed) {
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
			installed = true;
		}
	}

	@Override
	public synchronized void removeJavaKeyManager() {
		if (installed) {
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
			installed = false;
		}
	}

	@Override
	public void releaseResources() {
		removeJavaKeyManager();
		roots.clear();
		keyManager = null;
	}

	private boolean isOurs(Component target) {
		for (Component root : roots) {
			// The target itself or any component inside a root counts.
			if (target == root || SwingUtilities.isDescendingFrom(target, root)) {
				return true;
			}
		}
		return false;
	}

	/** Passes the event to the key manager; the event goes on to its target unless consumed. */
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// Read once into a local, so a release during dispatch cannot null it midway.
		jiKeyManager km = keyManager;
		if (km == null || !isOurs(e.getComponent())) {
			return false;
		}
		try {
			switch (e.getID()) {
			case KeyEvent.KEY_PRESSED:
				km.keyPressed(e);
				break;
			case KeyEvent.KEY_RELEASED:
				km.keyReleased(e);
				break;
			case KeyEvent.KEY_TYPED:
				km.keyTyped(e);
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			// Logged, not thrown, so a failing key manager does not break key dispatch.
			jiLogManager.handleException(parentId, ex);
		}
		// True stops further dispatch, so only consumed events are kept from their target.
		return e.isConsumed();
	}
}
