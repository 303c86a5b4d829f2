package ji.filter.pagination;

import java.util.EventListener;

/**
 * Listener interface for pagination changes
 * 
 */
public interface PaginationModelListener extends EventListener {
	/**
	 * This is called synchronously on the thread that fires the change.
	 */
	public void paginationChanged(PaginationModelEvent e);
}
