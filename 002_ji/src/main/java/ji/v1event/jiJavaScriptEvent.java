package ji.v1event;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import ji.util.jiNameValue;
import ji.v1base.jiCanvas;

/**
 * An event for the page's script: an id, the page, a message, the key pressed, the image
 * resolution and, for positioned events, the point, zoom, rotation and dragged area.
 * Listeners consume it to stop the ones after them.
 */
public class jiJavaScriptEvent extends java.util.EventObject {

	private final int id;
	private final int page;
	private final String text;
	private final int key;
	/**
	 * -1 when the constructor is not given a resolution.
	 */
	private double xResolution = -1;
	private double yResolution = -1;
	private int width;
	private int height;
	private Point origin;
	private int endStatus;
	/**
	 * Point, zoom and rotation are set after construction. They stay null or 0 until then.
	 */
	private Point point;
	private double zoom;
	private int rotation;
	private Object filename;
	private boolean nw;
	/**
	 * Synchronous unless setSynchronous(false) is called.
	 */
	private boolean synchronous = true;
	private boolean consumed;
	private Object object;
	private JavaScriptEventCallback callback;
	/**
	 * Parameters keep insertion order and may repeat a name.
	 */
	private final List<jiNameValue> parameters = new ArrayList<jiNameValue>();

	public jiJavaScriptEvent(Object source, int id, int page, String text, int key) {
		super(source);
		this.id = id;
		this.page = page;
		this.text = text;
		this.key = key;
	}

	public jiJavaScriptEvent(Object source, int id, int page, String text, int key, double xResolution, double yResolution) {
		this(source, id, page, text, key);
		this.xResolution = xResolution;
		this.yResolution = yResolution;
	}

	public jiJavaScriptEvent(Object source, int id, int page, String text, int key, double xResolution, double yResolution,
			int width, int height, Point origin) {
		this(source, id, page, text, key, xResolution, yResolution);
		this.width = width;
		this.height = height;
		// Copied, so later moves of the caller's point do not change the event.
		this.origin = origin == null ? null : new Point(origin);
	}

	public jiJavaScriptEvent(Object source, int id, int page, String text, int key, double xResolution, double yResolution,
			int width, int height, Point origin, int endStatus) {
		this(source, id, page, text, key, xResolution, yResolution, width, height, origin);
		this.endStatus = endStatus;
	}

	public final int getId() {
		return id;
	}

	public final int getPage() {
		return page;
	}

	public final String getText() {
		return text;
	}

	/** The key code of the event. */
	public final int getKey() {
		return key;
	}

	/** The input modifiers: the key value the event was made with. */
	public final int getModifiers() {
		// Same field as getKey: the event holds one int for both the key code and the modifiers.
		return key;
	}

	/** The text of the event, which names the action of command events. */
	public final String getActionCommand() {
		// Same field as getText.
		return text;
	}

	/** The id of the component the event came from (e.g. "image"), when it has one. */
	public final String getSourceId() {
		Object src = getSource();
		// Null unless the source is a jiCanvas.
		return src instanceof jiCanvas ? ((jiCanvas) src).getId() : null;
	}

	public final double getXResolution() {
		return xResolution;
	}

	public final double getYResolution() {
		return yResolution;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final Point getOrigin() {
		return origin;
	}

	public final int getEndStatus() {
		return endStatus;
	}

	public final void setPoint(Point p) {
		// Stored as a copy. getPoint returns that stored object itself, so changes to it show in
		// the event.
		point = p == null ? null : new Point(p);
	}

	public final Point getPoint() {
		return point;
	}

	public final int getX() {
		// 0 when no point is set, which cannot be told apart from a point at x 0.
		return point == null ? 0 : point.x;
	}

	public final int getY() {
		return point == null ? 0 : point.y;
	}

	public final void setZoom(double zoom) {
		this.zoom = zoom;
	}

	public final double getZoom() {
		return zoom;
	}

	public final void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public final int getRotation() {
		return rotation;
	}

	public final void setFilename(Object filename) {
		this.filename = filename;
	}

	public final Object getFilename() {
		return filename;
	}

	/** Marks an event passed on from a new window. */
	public final void setNW(boolean nw) {
		this.nw = nw;
	}

	public final boolean isNW() {
		return nw;
	}

	public final void setSynchronous(boolean synchronous) {
		this.synchronous = synchronous;
	}

	public final boolean isSynchronous() {
		return synchronous;
	}

	public final void consume() {
		consumed = true;
	}

	public final boolean isConsumed() {
		return consumed;
	}

	public final void setObject(Object object) {
		this.object = object;
	}

	public final Object getObject() {
		return object;
	}

	public final void setCallback(JavaScriptEventCallback callback) {
		this.callback = callback;
	}

	public final JavaScriptEventCallback getCallback() {
		return callback;
	}

	public final void addParameter(String name, String value) {
		parameters.add(new jiNameValue(name, value));
	}

	/** Adds a parameter with several values: one entry of the name per value, in order. */
	public final void addParameter(String name, List<String> values) {
		// An empty list adds nothing. ("p", [a, b]) adds p=a then p=b.
		for (String value : values) {
			parameters.add(new jiNameValue(name, value));
		}
	}

	public final List<jiNameValue> getParameters() {
		// The event's own list, so changes made through it show in the event.
		return parameters;
	}

	@Override
	public String toString() {
		return "jiJavaScriptEvent(" + id + "," + page + "," + text + ")";
	}
}
