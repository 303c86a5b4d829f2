package ji.net;

import java.util.HashSet;
import java.util.Set;

import ji.awt.jiThreadFactory;
import ji.document.jiDocument;

import valritor.logging.jiLogManager;

/**
 * Fetches the pages after the one shown in the background, once the viewer has stayed on a page
 * for the settle time, so that paging on finds them ready. Each page is fetched once until the
 * record is cleared.
 */
public class jiPrefetch {

	private final Set<Integer> fetched = new HashSet<Integer>();
	private volatile int lastPrefetchPage = -1;
	private volatile int generation;
	private volatile boolean released;

	public final void setLastPrefetchPage(int page) {
		lastPrefetchPage = page;
	}

	/** Stops every prefetch in progress or waiting. */
	public final void abortAllPrefetching() {
		generation++;
	}

	public final synchronized void clearPrefetchRecord() {
		fetched.clear();
	}

	public final void releaseResources() {
		released = true;
		abortAllPrefetching();
		clearPrefetchRecord();
	}

	/**
	 * Starts fetching the pages after the given one.
	 * @param thumbnails the page is a thumbnail: the thumbnail count applies
	 * @param pages how many pages to fetch
	 * @param thumbs how many pages to fetch for thumbnails
	 * @param settleTime milliseconds the viewer must stay on the page first
	 */
	public final void performPrefetch(final int page, final boolean thumbnails, final jiDocument doc, final String parentId,
			int pages, int thumbs, final int settleTime) {
		if (released || doc == null) {
			return;
		}
		final int count = thumbnails ? thumbs : pages;
		if (count <= 0) {
			return;
		}
		// Taking a new generation makes any earlier prefetch thread stop at its next page, so only
		// the latest request keeps fetching.
		final int myGeneration = ++generation;
		lastPrefetchPage = page;
		jiThreadFactory.createAndStart(parentId, "jiPrefetch", new Runnable() {
			public void run() {
				try {
					if (settleTime > 0) {
						Thread.sleep(settleTime);
					}
					// Fetches from the page after this one up to count pages on, capped at the
					// page count: on page 3 of 10 with a count of 4, pages 4 to 7.
					int last = Math.min(doc.getNumPages(), page + count);
					for (int p = page + 1; p <= last; p++) {
						// Checked before every page, so an abort, a release or an unsuitable
						// document stops the loop between fetches.
						if (myGeneration != generation || released || !doc.isPrefetchSuitable()) {
							return;
						}
						synchronized (jiPrefetch.this) {
							// add fails for a page already fetched, which is skipped; the record
							// is shared by every prefetch thread, hence the lock.
							if (!fetched.add(p)) {
								continue;
							}
						}
						if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
							jiLogManager.logText(parentId, "Prefetching page " + p + " after " + lastPrefetchPage);
						}
						doc.getImageHeader(p, true);
					}
				} catch (InterruptedException e) {
					// Restores the interrupt flag that sleep cleared.
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					jiLogManager.handleException(parentId, e);
				}
			}
		}, Thread.MIN_PRIORITY);
	}
}
