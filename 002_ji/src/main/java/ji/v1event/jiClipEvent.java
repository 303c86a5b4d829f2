package ji.v1event;

/**
 * A clipboard action: an id (1 text copied, 2 clip area cleared, ...), the text and where it
 * happened.
 */
public class jiClipEvent extends java.util.EventObject {

	private final int id;
	private final String text;
	/**
	 * The object and the location are set after construction; until then they are null and 0,0.
	 */
	private Object object;
	private int x;
	private int y;
	private boolean consumed;

	public jiClipEvent(Object source, int id) {
		this(source, id, null);
	}

	public jiClipEvent(Object source, int id, String text) {
		super(source);
		this.id = id;
		this.text = text;
	}

	public final int getId() {
		return id;
	}

	public final String getText() {
		return text;
	}

	public final Object getObject() {
		return object;
	}

	public final void setObject(Object object) {
		this.object = object;
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** Clipboard events are never queued behind others. */
	public final boolean isPriorityEvent() {
		return false;
	}

	public final boolean isConsumed() {
		return consumed;
	}

	public final void consume() {
		// Consuming is one-way: nothing here clears the flag again.
		consumed = true;
	}

	@Override
	public String toString() {
		return "jiClipEvent(" + id + "," + text + ")";
	}
}
