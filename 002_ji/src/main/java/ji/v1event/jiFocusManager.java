package ji.v1event;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * The focus ring of one viewer: the components that accept focus, in the order they were
 * registered, and the component that holds the focus.
 */
public class jiFocusManager {

	private final String parentId;
	private final List<Component> ring = new ArrayList<Component>();
	private final List<jiJavaScriptListener> jsListeners = new ArrayList<jiJavaScriptListener>();
	private Component focusOwner;

	public jiFocusManager(String parentId) {
		this.parentId = parentId;
	}

	public final String getParentId() {
		return parentId;
	}

	public final synchronized void addComponent(Component c) {
		if (c != null && !ring.contains(c)) {
			ring.add(c);
			if (c instanceof jiFocusComponent) {
				((jiFocusComponent) c).setFocusManager(this);
			}
		}
	}

	public final synchronized void removeComponent(Component c) {
		ring.remove(c);
		if (focusOwner == c) {
			focusOwner = null;
		}
		if (c instanceof jiFocusComponent && ((jiFocusComponent) c).getFocusManager() == this) {
			((jiFocusComponent) c).setFocusManager(null);
		}
	}

	public final synchronized boolean contains(Component c) {
		return ring.contains(c);
	}

	public final synchronized void removeAll() {
		for (Component c : new ArrayList<Component>(ring)) {
			removeComponent(c);
		}
		jsListeners.clear();
	}

	public final synchronized void setFocusOwner(Component c) {
		focusOwner = c;
	}

	public final synchronized Component getFocusOwner() {
		return focusOwner;
	}

	private static boolean canTakeFocus(Component c) {
		if (!c.isVisible() || !c.isEnabled()) {
			return false;
		}
		return !(c instanceof jiFocusComponent) || ((jiFocusComponent) c).acceptFocus();
	}

	private synchronized Component step(Component from, int direction) {
		int n = ring.size();
		if (n == 0) {
			return null;
		}
		int start = from == null ? -1 : ring.indexOf(from);
		if (start < 0) {
			start = direction > 0 ? -1 : n;
		}
		for (int i = 1; i <= n; i++) {
			Component c = ring.get(((start + direction * i) % n + n) % n);
			if (canTakeFocus(c)) {
				return c;
			}
		}
		return null;
	}

	/** The next component after the given one that can take the focus, wrapping round; null if none. */
	public final Component getNextFocusComponent(Component from) {
		return step(from, 1);
	}

	/** The component before the given one that can take the focus, wrapping round; null if none. */
	public final Component getPreviousFocusComponent(Component from) {
		return step(from, -1);
	}

	/**
	 * The given component when it is in the ring and can take the focus, otherwise the first
	 * component of the ring that can.
	 */
	public final synchronized Component getFirstAvailableFocus(Component preferred) {
		if (preferred != null && ring.contains(preferred) && canTakeFocus(preferred)) {
			return preferred;
		}
		return step(null, 1);
	}

	public final synchronized void addJavaScriptListener(jiJavaScriptListener l) {
		if (l != null && !jsListeners.contains(l)) {
			jsListeners.add(l);
		}
	}

	public final synchronized void removeJavaScriptListener(jiJavaScriptListener l) {
		jsListeners.remove(l);
	}

	/** Tells the JavaScript listeners of the viewer about the event, until one consumes it. */
	public final void fireJavaScriptEvent(jiJavaScriptEvent e) {
		List<jiJavaScriptListener> copy;
		synchronized (this) {
			copy = new ArrayList<jiJavaScriptListener>(jsListeners);
		}
		for (jiJavaScriptListener l : copy) {
			if (!e.isConsumed()) {
				l.javaScriptUpdate(e);
			}
		}
	}
}
