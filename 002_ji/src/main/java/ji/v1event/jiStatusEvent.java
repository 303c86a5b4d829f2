package ji.v1event;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import valritor.zip.jiZipProgress;

/**
 * A status change: an id saying what changed (1 status text, 4 progress percent, ...), with a
 * text and/or a numeric value. Each listener may consume the event once, so an event that
 * reaches a listener again along another path is handled only once by it.
 */
public class jiStatusEvent extends java.util.EventObject {

	/** Status bar text. */
	public static final int STATUS_TEXT = 1;
	/** Progress in percent. */
	public static final int PROGRESS = 4;

	private final int id;
	private String text;
	/**
	 * -1 means no numeric value was given; getPercent then reads the text.
	 */
	private int percent = -1;
	private boolean statusBarOnly;
	private boolean alwaysDisplay;
	private int relayAgentId;
	/**
	 * Identity set: consumers are compared by reference, so two listeners that are equal() still
	 * consume separately.
	 */
	private final Set<Object> consumers = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

	public jiStatusEvent(Object source, int id) {
		super(source);
		this.id = id;
	}

	public jiStatusEvent(Object source, int id, String text) {
		this(source, id);
		this.text = text;
	}

	public jiStatusEvent(Object source, int id, int value) {
		this(source, id);
		this.percent = value;
	}

	public jiStatusEvent(Object source, int id, String text, boolean statusBarOnly) {
		this(source, id, text);
		this.statusBarOnly = statusBarOnly;
	}

	public jiStatusEvent(Object source, int id, String text, int percent) {
		this(source, id, text);
		this.percent = percent;
	}

	/**
	 * @param statusBarOnly the text goes to the status bar only, not to the retrieval text
	 */
	public jiStatusEvent(Object source, int id, String text, int percent, boolean statusBarOnly) {
		this(source, id, text, percent);
		this.statusBarOnly = statusBarOnly;
	}

	/**
	 * A progress target for zip extraction that reports to the listener as status events; null
	 * when the listener is null.
	 */
	public static jiZipProgress createProgressWrapper(final jiStatusListener listener) {
		if (listener == null) {
			return null;
		}
		return new jiZipProgress() {
			@Override
			public void setText(String text, boolean showTaskInTitle) {
				// The listener itself is the source. statusBarOnly is the inverse of
				// showTaskInTitle.
				listener.statusChanged(new jiStatusEvent(listener, STATUS_TEXT, text, !showTaskInTitle));
			}

			@Override
			public void setPercent(int percent) {
				// The text carries the number too: 42 gives text "42" and percent 42.
				listener.statusChanged(new jiStatusEvent(listener, PROGRESS, "" + percent, percent));
			}
		};
	}

	public final int getId() {
		return id;
	}

	public final String getText() {
		return text;
	}

	public final void setText(String text) {
		this.text = text;
	}

	/**
	 * The value given as a number, otherwise the text read as a whole number, otherwise 0.
	 */
	public final int getPercent() {
		// Any negative stored value falls back to the text. " 37 " gives 37, "37%" gives 0, and
		// "-5" gives -5.
		if (percent >= 0) {
			return percent;
		}
		if (text != null) {
			try {
				return Integer.parseInt(text.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	public final void setPercent(int percent) {
		this.percent = percent;
	}

	public final boolean isStatusBarOnly() {
		return statusBarOnly;
	}

	public final boolean isAlwaysDisplay() {
		return alwaysDisplay;
	}

	public final void setAlwaysDisplay(boolean alwaysDisplay) {
		this.alwaysDisplay = alwaysDisplay;
	}

	public final int getRelayAgentId() {
		return relayAgentId;
	}

	public final void setRelayAgentId(int relayAgentId) {
		this.relayAgentId = relayAgentId;
	}

	/**
	 * Synchronized so listeners on different threads can consume and test the same event.
	 */
	public final synchronized void consume(Object consumer) {
		consumers.add(consumer);
	}

	public final synchronized boolean isConsumed(Object consumer) {
		return consumers.contains(consumer);
	}

	@Override
	public String toString() {
		return "jiStatusEvent(" + id + "," + text + "," + percent + ")";
	}
}
