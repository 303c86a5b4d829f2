package ji.document.observer;

import ji.document.jiDocumentModel;

public abstract class AbstractDocumentObserverBase implements jiDocumentObserver {

	/** 
	 * If the page number (x) matches the matcher, this method will be invoked.
	 * @see ji.document.observer.jiDocumentObserver#documentUpdate(ji.document.jiDocumentModel, int, int, int, int, int, String)
	 */
	@Override
	public boolean documentUpdate(jiDocumentModel model, int imageInfo, int x, int y, int width, int height, String comment, PageMatcher pageMatcher) {
		// A null matcher accepts every page. A page it rejects reports true and skips the
		// seven-argument update.
		if (pageMatcher != null && !pageMatcher.isMatching(x)) {
			return true;
		} else {
			return documentUpdate(model, imageInfo, x, y, width, height, comment);
		}
	}
	
}
