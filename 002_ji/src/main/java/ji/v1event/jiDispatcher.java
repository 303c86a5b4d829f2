package ji.v1event;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ji.awt.jiThread;
import ji.awt.jiThreadFactory;

import valritor.logging.jiLogManager;

/**
 * Delivers queued events to its listeners on its own thread, in the order they were queued.
 * A normalisable event replaces the queued ones with the same source and the same kind of
 * object, so a burst of repaint requests is handled once. A delayed dispatcher holds each event
 * back for its delay, letting later events replace it meanwhile.
 */
public class jiDispatcher implements Runnable {

	/**
	 * Dispatchers are grouped per viewer, with "" for a null parentId, so one call can stop them
	 * all.
	 */
	private static final Map<String, List<jiDispatcher>> dispatchers = new ConcurrentHashMap<String, List<jiDispatcher>>();

	private final String name;
	private final String parentId;
	private final boolean delayed;
	private final int delayMillis;
	private final LinkedList<jiDispatchEvent> queue = new LinkedList<jiDispatchEvent>();
	private final LinkedList<Long> dueTimes = new LinkedList<Long>();
	private final List<jiDispatchListener> listeners = new CopyOnWriteArrayList<jiDispatchListener>();
	private volatile boolean running = true;
	private jiThread thread;

	public jiDispatcher(String name, String parentId) {
		this(name, false, 0, parentId);
	}

	public jiDispatcher(String name, boolean delayed, int delayMillis, String parentId) {
		this.name = name;
		this.parentId = parentId;
		this.delayed = delayed;
		// A negative delay counts as no delay.
		this.delayMillis = Math.max(0, delayMillis);
		String key = key(parentId);
		List<jiDispatcher> list = dispatchers.get(key);
		if (list == null) {
			list = new CopyOnWriteArrayList<jiDispatcher>();
			List<jiDispatcher> old = ((ConcurrentHashMap<String, List<jiDispatcher>>) dispatchers).putIfAbsent(key, list);
			if (old != null) {
				list = old;
			}
		}
		// Registration happens at construction, so shutDownDispatchers reaches a dispatcher even
		// before its thread starts.
		list.add(this);
	}

	private static String key(String parentId) {
		return parentId == null ? "" : parentId;
	}

	/** Stops every dispatcher of the viewer. */
	public static void shutDownDispatchers(String parentId) {
		shutDownDispatchers(parentId, false);
	}

	/**
	 * Stops every dispatcher of the viewer.
	 * @param wait wait (up to a second each) for their threads to end
	 */
	public static void shutDownDispatchers(String parentId, boolean wait) {
		List<jiDispatcher> list = dispatchers.remove(key(parentId));
		if (list != null) {
			for (jiDispatcher d : list) {
				d.releaseResources();
				// The calling dispatcher thread is not joined, because joining itself would only
				// wait out the timeout.
				if (wait && d.thread != null && d.thread != (Object) Thread.currentThread()) {
					try {
						d.thread.join(1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						// On interrupt the remaining dispatchers are released but not waited for.
						return;
					}
				}
			}
		}
	}

	public final void addDispatchListener(jiDispatchListener l) {
		if (l != null && !listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public final void removeDispatchListener(jiDispatchListener l) {
		listeners.remove(l);
	}

	public final void addToQueue(jiDispatchEvent event) {
		// After releaseResources, new events are silently dropped.
		if (event == null || !running) {
			return;
		}
		synchronized (queue) {
			// Replaced events are marked, not removed. This keeps dueTimes aligned with queue and
			// still lets run call setFinished on them.
			if (event.isNormalisable()) {
				Object obj = event.getObject();
				for (jiDispatchEvent queued : queue) {
					Object qobj = queued.getObject();
					// Events waiting for a command are never replaced, and events with a null
					// object never match.
					if (queued.isNormalisable() && !queued.isWaitingForCommand() && queued.getSource() == event.getSource()
							&& qobj != null && obj != null && qobj.getClass() == obj.getClass() && sameKind(qobj, obj)) {
						queued.markForDelete();
					}
				}
			}
			queue.add(event);
			// dueTimes runs in step with queue, so the two lists must always be added to and
			// removed from together.
			dueTimes.add(System.currentTimeMillis() + (delayed ? delayMillis : 0));
			if (thread == null) {
				// The thread starts with the first event and is started only once.
				thread = jiThreadFactory.createAndStart(parentId, name, this, true);
			}
			queue.notifyAll();
		}
	}

	/** Events of one kind: the same class and, for display, page and status events, the same id. */
	private static boolean sameKind(Object a, Object b) {
		// This is only called when both objects have the same class, so the casts of b hold.
		if (a instanceof jiDisplayEvent) {
			return ((jiDisplayEvent) a).getId() == ((jiDisplayEvent) b).getId() && ((jiDisplayEvent) a).getPage() == ((jiDisplayEvent) b).getPage();
		}
		if (a instanceof jiPageEvent) {
			return ((jiPageEvent) a).getId() == ((jiPageEvent) b).getId();
		}
		if (a instanceof jiStatusEvent) {
			return ((jiStatusEvent) a).getId() == ((jiStatusEvent) b).getId();
		}
		return true;
	}

	/** The number of key events waiting in the queue. */
	public final int getKeyEventCount() {
		int count = 0;
		synchronized (queue) {
			for (jiDispatchEvent e : queue) {
				// Events already replaced are not counted.
				if (!e.isMarkedForDelete() && e.getObject() instanceof KeyEvent) {
					count++;
				}
			}
		}
		return count;
	}

	public void run() {
		while (running) {
			jiDispatchEvent event = null;
			try {
				synchronized (queue) {
					while (running && queue.isEmpty()) {
						// The timed wait re-checks running even when no notify comes.
						queue.wait(1000);
					}
					if (!running) {
						break;
					}
					// Events keep FIFO order, so an event behind one that is not yet due waits
					// too, even if it is due itself.
					long wait = dueTimes.getFirst() - System.currentTimeMillis();
					if (wait > 0) {
						queue.wait(wait);
						// Loops back to re-check running and the due time after waking.
						continue;
					}
					event = queue.removeFirst();
					dueTimes.removeFirst();
				}
				if (event.isMarkedForDelete()) {
					event.setFinished();
					continue;
				}
				// Listeners run outside the lock, so addToQueue is not blocked during delivery.
				for (jiDispatchListener l : listeners) {
					l.dispatchEvent(event);
				}
				event.setFinished();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				running = false;
			} catch (Throwable t) {
				if (event != null) {
					// The failure is handed to the event's waiters, and the loop goes on with the
					// next event.
					event.setFinished(t);
				}
				if (t instanceof Exception) {
					jiLogManager.handleException(parentId, (Exception) t);
				} else {
					jiLogManager.logText(parentId, name + ": " + t);
				}
			}
		}
		// Events left behind are finished, so nothing waits on them forever.
		finishPending();
	}

	private void finishPending() {
		List<jiDispatchEvent> pending;
		synchronized (queue) {
			pending = new ArrayList<jiDispatchEvent>(queue);
			queue.clear();
			dueTimes.clear();
		}
		for (jiDispatchEvent e : pending) {
			e.setFinished();
		}
	}

	/** Stops the dispatcher; events still queued are dropped. */
	public final void releaseResources() {
		running = false;
		synchronized (queue) {
			queue.notifyAll();
		}
		// The listeners are cleared at once, so an event still being delivered reaches only the
		// listeners the loop already holds.
		listeners.clear();
		List<jiDispatcher> list = dispatchers.get(key(parentId));
		if (list != null) {
			list.remove(this);
		}
		// Without a thread, no run loop will finish pending events, so they are finished here.
		if (thread == null) {
			finishPending();
		}
	}
}
