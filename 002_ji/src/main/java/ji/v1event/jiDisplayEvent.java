package ji.v1event;

import java.awt.Rectangle;
import java.util.Iterator;

import ji.awt.jiRectangle;

/**
 * A display change of a viewer: an id saying what to redraw or update, and the page, range,
 * text, area or object it is about.
 */
public class jiDisplayEvent extends java.util.EventObject {

	/** Paint an area at once. */
	public static final int PAINT_AREA_NOW = 55;
	/** Paint the clip at once. */
	public static final int PAINT_CLIP_NOW = 56;

	/**
	 * Several pages to update in one event; the pages are read once through the iterator.
	 */
	public static class BulkObject {
		/**
		 * Read once: the event stores the caller's iterator itself and does not copy it, so
		 * whoever reads it first uses it up.
		 */
		private final Iterator<Integer> pages;
		private final boolean alwaysUpdate;

		public BulkObject(Iterator<Integer> pages, boolean alwaysUpdate) {
			this.pages = pages;
			this.alwaysUpdate = alwaysUpdate;
		}

		public final Iterator<Integer> getPages() {
			return pages;
		}

		public final boolean isAlwaysUpdate() {
			return alwaysUpdate;
		}
	}

	private final int id;
	/**
	 * -1 means not set. Events built from text, a flag or a rectangle keep -1 for page, firstPage
	 * and lastPage.
	 */
	private int page = -1;
	private int firstPage = -1;
	private int lastPage = -1;
	private String text;
	private boolean param1;
	/**
	 * No constructor sets the object; it stays null until setObject is called.
	 */
	private Object object;
	private jiRectangle rect;
	private Rectangle clip;
	private boolean delayed;
	private boolean consumed;

	public jiDisplayEvent(Object source, int id, int page) {
		super(source);
		this.id = id;
		this.page = page;
	}

	public jiDisplayEvent(Object source, int id, String text) {
		super(source);
		this.id = id;
		this.text = text;
	}

	public jiDisplayEvent(Object source, int id, boolean param1) {
		super(source);
		this.id = id;
		this.param1 = param1;
	}

	/** An event about a range of pages, e.g. the thumbnails on show. */
	public jiDisplayEvent(Object source, int id, int firstPage, int lastPage) {
		// Page is set to lastPage, so getPage of a range event gives its last page: range 3..7
		// gives 7.
		this(source, id, lastPage);
		this.firstPage = firstPage;
		this.lastPage = lastPage;
	}

	public jiDisplayEvent(Object source, int id, jiRectangle rect) {
		super(source);
		this.id = id;
		this.rect = rect;
	}

	/**
	 * Uses nothing of this event. It only wraps the iterator and the flag.
	 */
	public final BulkObject createBulkObject(Iterator<Integer> pages, boolean alwaysUpdate) {
		return new BulkObject(pages, alwaysUpdate);
	}

	public final int getId() {
		return id;
	}

	public final int getPage() {
		return page;
	}

	public final int getFirstPage() {
		return firstPage;
	}

	public final int getLastPage() {
		return lastPage;
	}

	public final String getText() {
		return text;
	}

	public final boolean getParam1() {
		return param1;
	}

	public final Object getObject() {
		return object;
	}

	public final void setObject(Object object) {
		this.object = object;
	}

	public final jiRectangle getRect() {
		return rect;
	}

	public final Rectangle getClip() {
		return clip;
	}

	public final void setClip(Rectangle clip) {
		// Copied, so later changes to the caller's rectangle do not alter the event. Null clears
		// the clip.
		this.clip = clip == null ? null : new Rectangle(clip);
	}

	public final boolean isDelayed() {
		return delayed;
	}

	public final void setDelayed(boolean delayed) {
		this.delayed = delayed;
	}

	/** Painting events are handled at once rather than queued. */
	public final boolean isPriorityEvent() {
		// Only these two ids count as priority. Any new immediate paint id must be added here.
		return id == PAINT_AREA_NOW || id == PAINT_CLIP_NOW;
	}

	public final boolean isConsumed() {
		return consumed;
	}

	public final void consume() {
		consumed = true;
	}

	@Override
	public String toString() {
		return "jiDisplayEvent(" + id + "," + page + ")";
	}
}
