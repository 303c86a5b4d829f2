package ji.v1event;

/**
 * A change of the document: an id (10 page count still growing, 11 page count final, ...), the
 * number of pages and the page concerned (-1 for none).
 */
public class jiDocumentEvent extends java.util.EventObject {

	private final int id;
	private final int numPages;
	private final int page;

	/**
	 * Values are kept as given. Page is -1 when the event concerns no page.
	 */
	public jiDocumentEvent(Object source, int id, int numPages, int page) {
		super(source);
		this.id = id;
		this.numPages = numPages;
		this.page = page;
	}

	public final int getId() {
		return id;
	}

	public final int getNumPages() {
		return numPages;
	}

	public final int getPage() {
		return page;
	}

	@Override
	public String toString() {
		return "jiDocumentEvent(" + id + "," + numPages + "," + page + ")";
	}
}
