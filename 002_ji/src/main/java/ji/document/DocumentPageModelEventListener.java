package ji.document;

import java.util.EventListener;

/**
 * Listener for page changes. The meaning of each position in the event depends on which callback
 * receives it.
 */
public interface DocumentPageModelEventListener extends EventListener {

	/**
	 * Receives notifications of page added to a document.
	 */
	public void onPageAdded(DocumentPageModelEvent e);
	/**
	 * Receives notification of page deletion from a document.
	 */
	public void onPageDeleted(DocumentPageModelEvent e);
	/**
	 * Receives notification of page moved within a document.
	 */
	public void onPageMoved(DocumentPageModelEvent e);
}
