/*
 * Holds the rendering state for one document: the filter taken from the first detected image
 * header, a cache of page image headers, a small cache of rendered DIBs and the files opened to
 * read the source. Headers are loaded on demand through a filter header built over a newly opened
 * file. DIBs are built once per page by DibCreator, while other callers for that page wait. Users
 * bracket their work with readLock() and unlock(), and doClose takes the write lock, so it waits
 * for them before it sets the closed flag that makes later readLock() calls fail. While the filter
 * is still finding pages, closing is handed to a FilterDataCloser thread that polls until the last
 * page is found or it is force-cancelled.
 */
package com.ibm.dv.render;

import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ji.awt.jiThreadFactory;
import ji.filter.DelayedPageCountProvider;
import ji.filter.PageState;
import ji.filter.jiFilter;
import ji.filter.jiFilterHeader;
import ji.image.jiDIB;
import ji.image.jiDIBRead;
import ji.image.jiImageHeader;
import ji.io.jiFileRead;
import ji.util.jiMimeTypes;

import valritor.logging.jiLogManager;

public class FilterData {

	/**
	 * The LinkedHashMap keeps insertion order, so once a put makes the size 11 the
	 * earliest-inserted DIB is closed and evicted.
	 */
	private static int maxDibs = 10;
	private final ConcurrentMap<Integer, jiImageHeader> imageHeaders = new ConcurrentHashMap<Integer, jiImageHeader>();
	private final Map<Integer, jiDIBRead> dibs = 
		new LinkedHashMap<Integer, jiDIBRead>() {

		@Override
		protected boolean removeEldestEntry(Map.Entry<Integer, jiDIBRead> eldest) {
			if(size() > maxDibs) {
				eldest.getValue().close();
				return true;
			}
			
			return false;
		}
	};

	/**
	 * Page numbers whose DIB is being built; getDib adds and removes them, and closeDibs waits
	 * until the set is empty.
	 */
	private final Set<Integer> generatingDibs = new HashSet<Integer>();
	private final jiFilter filter;
	private final SimpleFilterContext context;
	/**
	 * Synchronized because getFilterHeader can add files from several threads, and doClose closes
	 * every file listed here.
	 */
	private final List<jiFileRead> filesToClose = Collections.synchronizedList(new ArrayList<jiFileRead>());
	private final ReadWriteLock lock = new ReentrantReadWriteLock();
	private final AtomicBoolean closed = new AtomicBoolean();
	
	/**
	 * Seeds the header cache with the detected page's header, and every page uses the filter taken
	 * from it.
	 */
	public FilterData(jiImageHeader ih, SimpleFilterContext context) {
		this.context = context;
		filter = ih.fileFilter;
		imageHeaders.put(ih.pageNumber, ih);
	}
	
	/**
	 * Returns the first header in map iteration order; if the map is empty it logs an exception
	 * and returns null.
	 */
	public jiImageHeader getAnyHeader() {
		for(jiImageHeader me : imageHeaders.values()) {
			if(me != null)
				return me;
		}
		
		jiLogManager.handleException(getParentId(), new RuntimeException("Failed to getAnyHeader()"));
		return null;
	}
	
	public jiFilter getFilter() {
		return filter;
	}

	/**
	 * Call this only if we're supposed to be blocking
	 * @throws InterruptedException 
	 */

	public boolean blockForPageForRendering(int extractCounter) throws InterruptedException {
		// Without a delayed provider the page count is already final, so with 5 pages a counter of
		// 5 gives true and 6 gives false.
		DelayedPageCountProvider dppcp = getFilter().getDelayedPageCountProvider();
		if (dppcp == null) {
			return getAnyHeader().getNumPages() >= extractCounter;
		}
		PageState ps = dppcp.blockForPage(extractCounter); 
		switch (ps) {
		case PAGE_STATUS_READY :
			return true;
		case PAGE_STATUS_NOT_EXIST :
			return false;
		case PAGE_STATUS_REQUIRES_UPDATE :
			// Waits up to 500 ms on the provider's monitor, or until notified, then asks again
			// recursively, adding one stack frame per retry.
			synchronized (dppcp) {
				dppcp.wait(500);
				return blockForPageForRendering(extractCounter);
			}
		}
		return false;
	}

	public FilterDataCloser close() {
		return close(null);
	}
	
	public FilterDataCloser close(CloseListener listener) {
		// Closes at once and returns null if the page count is complete; otherwise it returns a
		// closer running on its own thread.
		if(!(filter instanceof DelayedPageCountProvider) || ((DelayedPageCountProvider)filter).lastPageFound()) {
			doClose();
			return null;
		}
		
		else {
			 FilterDataCloser ret = new FilterDataCloser(listener);
			jiThreadFactory.createAndStart(getParentId(), ret);
			return ret;
		}
		
	}

	
	private void doClose() {
		// The write lock waits until every readLock holder has called unlock.
		lock.writeLock().lock();
		try {
			synchronized(closed) {
				closed.set(true);
				closed.notifyAll();
			}
			closeDibs();
			filter.close(getAnyHeader(), context);
		}
		finally {
			lock.writeLock().unlock();
		}
		
		// Files are closed after the lock is released; an IOException is logged and the remaining
		// files are still closed.
		for(jiFileRead fr : filesToClose) {
			try {
				fr.close();
			} catch (IOException e) {
				jiLogManager.handleException(getParentId(), e);
			}
		}
	}
	
	/**
	 * Polls every 100 ms until no page is generating, then closes and removes each cached DIB; a
	 * failure closing one is logged and that DIB is still removed.
	 */
	public synchronized void closeDibs() {
		synchronized(generatingDibs) {
			while(!generatingDibs.isEmpty()) {
			
				try {
					generatingDibs.wait(100);
				} 
				catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
	
			} 
		}	
		for(Iterator<jiDIBRead> iter = dibs.values().iterator(); iter.hasNext();) {
			try {
				iter.next().close();
			}
			catch(Throwable t) {
				jiLogManager.handleException(getParentId(), t);
			}
			iter.remove();
		}
	}
	
	/**
	 * A null page returns any header and a cached page returns its header; otherwise the filter
	 * loads the header through a fresh filter header.
	 */
	public jiImageHeader getImageHeader(Integer iN) throws Exception {
		if(iN == null)
			return getAnyHeader();
		
		jiImageHeader ih = imageHeaders.get(iN);
		if(ih != null) 
			return ih;
		
		jiFilterHeader fh = getFilterHeader(iN);
		ih = filter.loadImageHeader(fh, false);
		
		if(ih != null) {
		 	// A header without a filter is stamped with this filter and the requested page;
		 	// otherwise it is cached under its own pageNumber.
		 	if(ih.fileFilter == null) {
					ih.fileFilter = filter;
					ih.pageNumber = iN;
			} 
			
			// putIfAbsent keeps the first header stored by racing loaders, but this call still
			// returns its own instance.
			imageHeaders.putIfAbsent(ih.pageNumber, ih);
		}
		
		return ih;
	}
	
	/**
	 * Opens a new file each call and registers it in filesToClose, so it is closed by doClose
	 * rather than by the caller.
	 */
	private jiFilterHeader getFilterHeader(int iSLCPageNumber) throws IOException {
		jiFileRead jir  = context.getLocalDocumentSource().getJIFile(false, true, 4096, context.getParentId(),
				false, false, false);
		
		filesToClose.add(jir);
		
		String fileExtension = jiMimeTypes.getFileExtension(context.getMimeType()); 
		
		jiFilterHeader fh = new jiFilterHeader(context.getDocId(), jir, context.getDocId(), context.getLocalDocumentSource(), 
				context, iSLCPageNumber, false, 
				fileExtension, context.getMimeType(), context, false, 120, 120,
				context.getParentId(), -1, new Dimension(0,0), false, false, false, null, false);
		
		return fh;
	}
	
	public String getParentId() {
		return context.getParentId();
	}

	public String getDibKey(int pageNumber) {
		// No separators are added: parent "p", doc "d" and page 12 give "pdibd12falsefalse".
		return getParentId() + "dib" + context.getDocId() + pageNumber + false + false;
	}

	public jiDIBRead getDib(int pageNumber, jiImageHeader ih, String dibKey, boolean shouldWait) 
	throws Exception {
		// wait at most 120 seconds for another thread generating the same dib
		long timeout = System.currentTimeMillis() + (120 * 1000); 
		// A cached DIB is returned at once; with no key and nothing cached the result is null.
		jiDIBRead dib = dibs.get(pageNumber);
		
		if(dib != null || dibKey == null)
			return dib;
		
		synchronized(this) {
			// Waits in one-second steps while another thread builds this page, for at most 120
			// seconds and only if shouldWait is set.
			while(generatingDibs.contains(pageNumber)) {
				// On timeout, or when not waiting, it falls through and builds the DIB itself.
				if(!shouldWait || System.currentTimeMillis() >= timeout)
					break;
				
				try { 
					wait(1000); 
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}	
			}
			
			dib = dibs.get(pageNumber);
			
			if(dib != null)
				return dib;
			
			generatingDibs.add(pageNumber);
			
			try {
				dib = dibs.get(pageNumber);
				if(dib == null) {
					// A failure is logged and leaves dib null, so null is returned and nothing is
					// cached.
					dib = new DibCreator(pageNumber, ih, dibKey).call();
				}
			}
			 catch(Throwable t){
				 jiLogManager.handleException(getParentId(), t);
			 
			} finally {
				// Cleared in finally so that waiters and closeDibs never stall on a failed build.
				generatingDibs.remove(pageNumber);
			}
			if(dib != null) {
				dibs.put(pageNumber, dib);
			}
			// Wakes threads waiting in the loop above so they re-check the cache.
			notifyAll();
		}
		return dib;
	}
	
	public SimpleFilterContext getContext() {
		return context;
	}

	public void addFileToClose(jiFileRead jir) {
		filesToClose.add(jir);
	}

	public void unlock() {
		lock.readLock().unlock();		
	}
	
	public void readLock() {
		lock.readLock().lock();
		// Releases the read lock before throwing, so callers must call unlock only after readLock
		// returns normally.
		if(closed.get()) {
			lock.readLock().unlock();
			throw new IllegalMonitorStateException("FilterData already closed");
		}
	}
	
	/**
	 * Loads the header if none was given, opens a DIB sized from the header's width, height and
	 * pixel depth, lets the filter fill it, and returns a read-only copy.
	 */
	private class DibCreator implements Callable<jiDIBRead> {

		private final int pageNumber;
		private final jiImageHeader ih;
		private final String dibKey;
		public DibCreator(int pageNumber, jiImageHeader ih, String dibKey) {
			this.pageNumber = pageNumber;
			this.ih = ih;
			this.dibKey = dibKey;
		}
		
	
		
		@Override
		public jiDIBRead call() throws Exception {
			jiImageHeader loc = ih;
			if(ih == null) {
				loc = getImageHeader(pageNumber);
			}
			
			String parentId = getParentId();
			
			jiDIB dib = new jiDIB(parentId, dibKey);
			dib.openForWrite(loc.width, loc.height, loc.pixelDepth);
			
			jiFilterHeader fh = getFilterHeader(pageNumber);
			fh.imageHeader = loc;
			// Fills in the header's source and filename when they are missing, taking them from
			// the context and the filter header.
			if(loc.localFilename == null) {
				loc.localFilename = context.getLocalDocumentSource();
			}
			if(loc.filename == null)
				loc.filename = fh.filename;
				
			return getFilter().fillDib(dib, fh).readOnlyCopy();
		}
		
	}
	
	/**
	 * Called once from FilterDataCloser.run when polling stops; success is the closed flag at that
	 * moment.
	 */
	public interface CloseListener {
		public void onClosed(FilterDataCloser oriFuture, boolean success);
	}
	
	/**
	 * A Future over the deferred close: get blocks until closed, and cancel always returns false.
	 */
	public class FilterDataCloser implements Future, Runnable {

		private AtomicBoolean cancel = new AtomicBoolean();
		private AtomicBoolean forceCancel = new AtomicBoolean();
		private CloseListener listener;
		
		public FilterDataCloser(CloseListener listener) { 
			this.listener = listener;
		}
		
		public boolean cancel(boolean mayInterruptIfRunning) {
			// Without an interrupt, cancel only marks the closer and blocks until the last page
			// closes it; with one it forces the close on the next poll. An interruption during the
			// wait is swallowed.
			cancel.set(true);
			if(!closed.get()) {
				if(mayInterruptIfRunning) {
					forceCancel.set(true);
				}
				
				//block until done
				try {
					waitForClose();
				} catch (InterruptedException e) {		
				}						
				
			}
			return false;
		}

		
		// respect timeout
		private void waitForClose(long timeout, TimeUnit tu) throws InterruptedException, TimeoutException {
			// Polls the closed flag each second until the deadline and throws TimeoutException
			// only if it is still open after it.
			synchronized(this) {
				long waitUntil = System.currentTimeMillis() + tu.toMillis(timeout);
				while(!closed.get() && System.currentTimeMillis() < waitUntil)
					wait(1000);
				
				// throw TimeoutException if the wait exceeds the allotted time
				if (!closed.get() && System.currentTimeMillis() > waitUntil) {
					throw new TimeoutException("Close didn't complete in specified time");
				}
			}
		}
		
		private void waitForClose() throws InterruptedException {
			synchronized(this) {
				while(!closed.get())
					wait(1000);
			}
		}
		
		public boolean isCancelled() {
			return cancel.get();
		}

		public boolean isDone() {
			return closed.get() || cancel.get();
		}

		public Object get() throws InterruptedException, ExecutionException {
			waitForClose();
			return null;
		}
		
		// respect timeout
		public Object get(long timeOut, TimeUnit tu) throws InterruptedException, TimeoutException, ExecutionException {
			waitForClose(timeOut, tu);
			return null;
		}

		/**
		 * Synchronized, but wait releases the monitor each second. Each pass closes when the close
		 * is forced or the last page is found, and the loop ends once closed or forced.
		 */
		public synchronized void run() {
			try {
				while(true) {
					try {
						wait(1000);
					}
					catch(Throwable t) {
					}
	
					// The cast holds because close() starts this closer only when the filter is a
					// DelayedPageCountProvider.
					if(forceCancel.get() || ((DelayedPageCountProvider)filter).lastPageFound()) {
						doClose();
					}
					
					if(closed.get() || forceCancel.get())
						break;
				}
			}
			finally {
				if(listener != null) {
					listener.onClosed(this, closed.get());
				}
			}
		}		
	}
}
