package ji.filter.pagination;

import java.util.EventObject;

import ji.v1event.jiDocumentEvent;

/**
 * Event for notifying pagination has changed
 * 
 * 
 */
public class PaginationModelEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private int count;
	private boolean adjusting;

	/**
	 * Constructs a pagination event
	 */
	public PaginationModelEvent(Object source,int count,boolean adjusting){
		super(source);
		this.count = count;
		this.adjusting = adjusting;
	}
	
	/**
	 * The current page count (total pages if !isAdjusting())
	 */
	public int getPageCount(){
		return count;
	}
	
	/**
	 * If the pagination is still being computed.
	 */
	public boolean isAdjusting(){
		return adjusting;
	}
	
	/**
	 * Returns a document event version of itself
	 */
	public jiDocumentEvent asDocumentEvent(){
		// 10 = pagination adjusting, 11 = pagination complete
		return new jiDocumentEvent(source,isAdjusting() ? 10 : 11,getPageCount(),-1);
	}
}
