/*
 * Wraps a navigation step as an event holding its source and an int id, normally one of the four
 * constants.
 */
package ji.v1event;

public class jiNavigationEvent extends java.util.EventObject {
	
	public static final int FIRST = 0;
	public static final int PREVIOUS = 1;
	public static final int NEXT = 2;
	public static final int LAST = 3;

	private int id;
	
	public jiNavigationEvent(Object source, int id) {
		super(source);
		this.id = id;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer("jiNavigationEvent(");
		switch (id) {
		case FIRST :
			sb.append("FIRST"); break;
		case PREVIOUS :
			sb.append("PREVIOUS"); break;
		case NEXT :
			sb.append("NEXT"); break;
		case LAST :
			sb.append("LAST"); break;
		// The constructor accepts any int, so an id such as 7 prints as
		// jiNavigationEvent(UNKNOWN).
		default :
			sb.append("UNKNOWN"); break;
		}
		sb.append(")");
		return sb.toString();
	}
	
	public int getId() {
		return id;
	}
}
