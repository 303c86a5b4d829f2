package ji.v1event;

import java.awt.Point;

/**
* event-class to notify Observers in case of search-actions
*/
public class jiSearchEvent extends java.util.EventObject {

	public static final int PERFORM_SEARCH = 0,
	    					CANCEL_SEARCH = 1,
	    					SHOW_NEXT_RESULT = 2,
	    					SHOW_PREV_RESULT = 3,
	    					SHOW_SEARCH_OPTIONS_MENU = 4,
	    					CLEAR_SEARCH_RESULTS = 5;

	/**
	 * Set only by the String constructor, so it stays null for every other id.
	 */
	private String searchText;
	private int id;
	/**
	 * Set only by the Point constructor; otherwise getPoint() returns null.
	 */
	private Point p;
	private boolean keyPressed;

	public boolean isKeyPressed() {
		return keyPressed;
	}

	/**
	* @param source is the originator (e.g. JTextField)
	* @param id constant
	*/
	public jiSearchEvent(Object source, int id, boolean keyPressed) {
		super(source);
		this.id = id;
		this.keyPressed = keyPressed;
	}
	public jiSearchEvent(Object source, int id) {
		
		this(source, id, false);
	}
	
	/**
	* @param source is the originator (e.g. JTextField)
	* @param searchText the text to search for
	*/
	public jiSearchEvent(Object source, String searchText) {
		// This constructor always uses PERFORM_SEARCH, and keyPressed stays false.
		super(source);
		this.id = PERFORM_SEARCH;
		this.searchText = searchText;
	}
	
	public jiSearchEvent(Object source, int id, Point p) {
		this(source,id);
		// keyPressed is already false after this(source, id), so resetting it changes nothing.
		this.p = p;
		this.keyPressed = false;
	}
	
	public int getId() {
		return id;
	}
	
	public String getSearchText() {
		return searchText;
	}
	
	public Point getPoint() {
		return p;
	}
}
