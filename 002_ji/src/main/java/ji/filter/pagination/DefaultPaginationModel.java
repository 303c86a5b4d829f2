package ji.filter.pagination;

import java.util.EventListener;

import javax.swing.event.EventListenerList;

/**
 * Provides a default implementation of the PaginationModel interface
 */
public class DefaultPaginationModel implements PaginationModel {

	protected EventListenerList listenerList = new EventListenerList();
	private int pageCount;
	/**
	 * A new model starts as RUNNING until setCompletedState is called.
	 */
	private State state = State.RUNNING;
	
	/**
	 * Gets the number of pages in the document
	 */
	public int getPageCount(){
		return pageCount;
	}

	/**
	 * Set completion state
	 */
	public void setCompletedState(State state){
		this.state = state;
		// The event carries the current page count, and it is marked adjusting only while the
		// state is RUNNING, so SUCCESS or ERROR signals final pagination.
		firePaginationChanged(new PaginationModelEvent(this,pageCount,state==State.RUNNING));
	}
	
	/**
	 * Add listener for pagination changes
	 */
	public void addPageModelListener(PaginationModelListener l) {
		listenerList.add(PaginationModelListener.class,l);
	}

	/**
	 * Remove listener for pagination changes
	 */
	public void removePageModelListener(PaginationModelListener l) {
		listenerList.remove(PaginationModelListener.class,l);
	}

	/**
	 * Notify pagination has changed.
	 */
	protected void firePaginationChanged(PaginationModelEvent pe) {
		Object[] listeners = listenerList.getListenerList();

		// EventListenerList stores alternating class and listener pairs, so step by two from the
		// end; listeners added last are notified first.
		for( int i = listeners.length-2; i >= 0; i-=2) {
		
             // Only entries registered under PaginationModelListener are notified; other listener
             // types in the same list are skipped.
             if( listeners[i] == PaginationModelListener.class) {
            	 ((PaginationModelListener)listeners[i+1]).paginationChanged(pe);
             }
		}
	}

    public <T extends EventListener> T[] getListeners(Class<T> listenerType) {
        return listenerList.getListeners(listenerType);
    }

    
    /**
     * Updates the current pagination and fires a notification
     * that pagination has changed
     */
	public void setPageCount(int pageCount,boolean adjusting) {
		// The count is stored before firing so that listeners calling getPageCount() see the new
		// value.
		this.pageCount = pageCount;
		firePaginationChanged(new PaginationModelEvent(this,this.pageCount,adjusting));
	}

	public State getState() {
		return state;
	}
	
}
