package ji.v1event;

/**
 * A page change request or notice: an id, the page, the input modifiers and, for a find result,
 * the id of the selection to show.
 */
public class jiPageEvent extends java.util.EventObject {

	private final int id;
	private final int page;
	private final int modifiers;
	private final String findSelectionId;
	private boolean consumed;

	public jiPageEvent(Object source, int id, int page, int modifiers) {
		// Events made without a find result have a null selection id.
		this(source, id, page, modifiers, null);
	}

	public jiPageEvent(Object source, int id, int page, int modifiers, String findSelectionId) {
		super(source);
		this.id = id;
		this.page = page;
		this.modifiers = modifiers;
		this.findSelectionId = findSelectionId;
	}

	public final int getId() {
		return id;
	}

	public final int getPage() {
		return page;
	}

	public final int getModifiers() {
		return modifiers;
	}

	public final String getFindSelectionId() {
		return findSelectionId;
	}

	public final boolean isConsumed() {
		return consumed;
	}

	public final void consume() {
		// Nothing clears the flag; once consumed, the event stays consumed.
		consumed = true;
	}

	@Override
	public String toString() {
		// Shows only the id and page, not the modifiers or selection id.
		return "jiPageEvent(" + id + "," + page + ")";
	}
}
