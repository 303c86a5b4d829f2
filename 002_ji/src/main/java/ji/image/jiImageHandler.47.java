package ji.image;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import ji.awt.jiThread;
import ji.awt.jiThreadFactory;
import ji.document.jiAttachmentData;
import ji.document.jiDocument;
import ji.filter.output.ImageGetter;
import ji.net.jiNetCache;
import ji.render.jiImage;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchEvent;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDispatcher;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public class jiImageHandler extends jiPanel implements AdjustmentListener,
		jiStatusListener, ActionListener, jiDispatchListener, jiJavaScriptFirer,
		ji.image.api.jiImageHandler,
		ImageGetter {
	@Override
	public jiAttachmentData[] getAttachmentData() {
		jiAttachmentData[] aaData;
		try {
			aaData = getFilter().getAttachmentData();
		}		//try
		catch (Exception e) {
			jiLogManager.handleException(parentId, e);
			aaData = null;
		}		//catch
		return aaData;
	}		//getAttachmentData
	
	private boolean stopping;
	protected boolean closing;
	private boolean magUpdateEnabled;
	private jiUpdateMagThread updateMagPrefsThread;
	private jiThread magThread;
	private final Object magLock = new Object();
	private boolean doMagUpdate;
	private boolean hideNextRenderProgress;
	private jiDispatcher eventDispatcher;
	private jiDelayedRestartAnnotation delayedRestartAnnThread;
	private boolean delayAnnotationStart;
	private boolean mouseDownAbsolute;
	private final jiDocument parent;
	private volatile boolean renderingImageInProcess;
	private jiNetCache netCache;
	private boolean thumbnail;
	protected Rectangle visRect;
	private String filename;
	private volatile jiThread renderThread = null;
	/**
	 * Per-thread flag; when true on the current thread, waitForAsyncInternal returns without
	 * waiting.
	 */
	private static final ThreadLocal<Boolean> IS_DIB_THREAD = new ThreadLocal<>();

	@Override
	public Image getRenderedImage(Rectangle oSourceSegment) throws Exception {
		waitForRender();
		boolean fWait = true;
		Image img = getRenderedImage(false, fWait, oSourceSegment, false, null);
		if( img == null )
		{
			flushRenderedImage();
			img = getRenderedImage(false, fWait, oSourceSegment, false, null);
			waitForRender();
		}		//if
		return img;
	}		//getRenderedImage

	private class DibWorkerThread {

		private int threadCount=0;
		private jiThread dibThread = null;

		private int getCurrentThreadCount() {
			int iCount;
			synchronized (this) {
				iCount = threadCount;
				notifyAll();
			}// synchronized
			return iCount;
		}		//getCurrentThreadCount

		/**
		 * threadCount is decremented only when asked and only if a thread is recorded;
		 * clearThread(false) drops the reference but keeps the count.
		 */
		private void clearThread( boolean decrement ) {
			synchronized (this) {
				if (decrement && dibThread != null) {
					threadCount--;
				}// if
				dibThread = null;
				notifyAll();
			}
		}// clearThread

		/**
		 * Each start adds one to threadCount; notifyAll wakes threads blocked in
		 * waitForAsyncInternal.
		 */
		private void startThread( Runnable target, String name ) {
			synchronized (this) {
				dibThread = jiThreadFactory.createAndStart(name, target);
				threadCount++;
				notifyAll();
			}// synchronized this
		}// startThread

		private boolean waitForAsync(
				jiImageHandler		parent		) {
			boolean waited=false;
			synchronized (this) {
				waited = waitForAsyncInternal( parent );
				notifyAll();
			}// synchronized this
			return waited;
		}// waitForAsync

		/**
		 * Must run while holding this object's monitor, since wait() needs it; waitForAsync
		 * provides that. Waiting is skipped on the dib thread itself, which could otherwise wait
		 * on its own completion.
		 */
		private boolean waitForAsyncInternal(
				jiImageHandler		parent		) {
			boolean			waited=false;
			if (dibThread != null &&
					(!Boolean.TRUE.equals(IS_DIB_THREAD.get())) &&
					dibThread.isAlive()) {
				showStatus(strRes(315)+"...");
				// Bounded wait: at most 1000 waits of getWaitTime() ms each, e.g. 1000 x 20 ms
				// gives up after about 20 seconds. Closing the handler also ends it.
				int loops=1000;
				int waitTime=parent.getWaitTime();
				if(jiLogManager.monitorWaitLoops) {
					jiLogManager.logText(parent.parentId, thumbnail + ":Waiting 3...");
				}// if
				// Only a cursor this method changed is restored in the finally block.
				boolean added=false;
				if(dibThread.isAlive()) {
					parent.showBusyCursor();
					added=true;
				}// if
				try {
					while(dibThread.isAlive() && loops>0 && !parent.closing) {
						waited=true;
						try {
							wait(waitTime);
						} catch (InterruptedException ie) {
						}// catch
						if(dibThread==null) {
							//have to break because wait() unlocks lock (i.e. state of object 
							//may have changed while we were waiting)
							break;
						}// if
						loops--;
					}// while
					if(jiLogManager.monitorWaitLoops) {
						if(loops<=0) {
							jiLogManager.logText(parent.parentId, thumbnail + ":Wait expired.");
						}// if
						jiLogManager.logText(parent.parentId, thumbnail + ":Waiting 3.");
					}// if
				} finally {
					if(added) {
						parent.restoreCursor();
					}// if
				}// finally
			}// if
			// True only if at least one wait() was made.
			return waited;
		}// waitForAsyncInternal
		
	}// DibWorkerThread

	private class ImageWrapper {

		private boolean	renderStarted=false;
		private boolean	drawing=false;
		private Image	temporaryImage=null;

		private SingleImageWrapper pageRender = null;
		private SingleImageWrapper workingRender = null;
		private SingleImageWrapper workingRender2 = null;
		private SingleImageWrapper workingRender4 = null;

		/**
		 * Creates only the wrappers that are missing, so repeated calls keep existing ones.
		 */
		private void initialize( String parentId ) {
			if( pageRender == null ) {
				pageRender = new SingleImageWrapper( parentId , parent.isEmbeddedImageDocument() );
			}
			if( workingRender == null ) {
				workingRender = new SingleImageWrapper( parentId , parent.isEmbeddedImageDocument() );
			}
			if( workingRender2 == null ) {
				workingRender2 = new SingleImageWrapper( parentId , parent.isEmbeddedImageDocument() );
			}
			if( workingRender4 == null ) {
				workingRender4 = new SingleImageWrapper(parentId, parent.isEmbeddedImageDocument());
			}
		}// initialize

		/**
		 * Clear the parameters of each jiImage inside the respective
		 * SingleImageWrapper objects (if defined) and, if requested,
		 * release the contained jiRamLineInts, but preserve
		 * the jiImage object associated with each SingleImageWrapper
		 * object
		 */
		private void flushTempImage( boolean bCleanupBufferedImage ) {
			if( pageRender != null ) {
				pageRender.flushTempImage( bCleanupBufferedImage );
			}
			if( workingRender != null ) {
				workingRender.flushTempImage( bCleanupBufferedImage );
			}
			if( workingRender2 != null ){
				workingRender2.flushTempImage( bCleanupBufferedImage );
			}
			if( workingRender4 != null ){
				workingRender4.flushTempImage( bCleanupBufferedImage );
			}
		}// flushTempImage

		/**
		 * Release resources held by each jiRamLineInts and each
		 * jiImage wrapped inside SingleImageWrapper object (if defined) and set 
		 * the wrappers to null
		 */
		private void releaseResources() {
			if( pageRender != null ) {
				pageRender.releaseResources();
				pageRender = null;
			}
			if( workingRender != null ) {
				workingRender.releaseResources();
				workingRender = null;
			}
			if( workingRender2 != null ){
				workingRender2.releaseResources();
				workingRender2 = null;
			}
			if( workingRender4 != null ){
				workingRender4.releaseResources();
				workingRender4 = null;
			}
		}//releaseResources

		public void setTempImage(jiImage pRender, boolean paintBackground ) {
			setTempImage( pRender.createImage( paintBackground ));
		}// setTempImage

		public void setTempImage( Image img ) {
			temporaryImage=img;
		}// setTempImage

		public void clearTempImage() {
			temporaryImage=null;
		}// clearTempImage

		public Image getTempImage() {
			return temporaryImage;
		}// getTempImage

		public jiImage getPageRender() {
			return pageRender.getImage();
		}// getPageRender

		public void clearDrawing() {
			drawing=false;
		}// clearDrawing

		public boolean isDrawing() {
			return drawing;
		}// isDrawing

		/**
		 * Matches the wrapper by object identity, not equality; only the first match is cleared
		 * and no match leaves everything unchanged.
		 */
		private void setRamLineInts2( jiRamLineInts pRamLineInts, jiImage pImg ) {
			if( pageRender.isImageEqual( pImg ) ) {
				pageRender.clearInts();
			}
			else if( workingRender.isImageEqual( pImg ) ) {
				workingRender.clearInts();
			}
			else if( workingRender2.isImageEqual( pImg ) ) {
				workingRender2.clearInts();
			}
			else if( workingRender4.isImageEqual( pImg ) ) {
				workingRender4.clearInts();
			}// if-else-if-else...
		}// setRamLineInts2

	}// ImageWrapper

	private class SingleImageWrapper {

		private jiImage image = null;

		private jiRamLineInts ints = null;

		private SingleImageWrapper( String parentId , boolean bEmbeddedImageDoc ) {
			super();
			image = new jiImage( parentId , bEmbeddedImageDoc );
		}// constructor

		private jiImage getImage() {
			return image;
		}// getImage

		private int getX() {
			return image.getX();
		}// getX

		private int getY() {
			return image.getY();
		}// getY

		private int getWidth() {
			return image.getWidth();
		}// getWidth

		private int getHeight() {
			return image.getHeight();
		}// getHeight

		private boolean isImageEqual( jiImage pImg ) {
			return ( image == pImg );
		}// isImageEqual

		/**
		 * The wrapper owns its ints: the previous one is released before being replaced.
		 */
		private void setRamLineInts2( jiRamLineInts ints ) {
			if( this.ints != null ) {
				this.ints.releaseResources();
			}// if
			this.ints = ints;
		}// setRamLineInts2

		private void flushTempImage( boolean bCleanupBufferedImage ) {
			if( image != null ) {
				//clear the image parameters but keep the image reference
				image.clearParameters();
			}// if
			if( bCleanupBufferedImage ) {
				clearInts();
			}// if
		}// flushTempImage

		/**
		 * Can be called repeatedly; the second call finds ints null and does nothing.
		 */
		private void clearInts() {
			if( ints != null ) {
				ints.releaseResources();
				ints = null;
			}// if
		}// clearInts

		/**
		 * image stays null afterwards, so getX, getY, getWidth and getHeight must not be called on
		 * this wrapper again.
		 */
		private void releaseResources() {
			if( image != null ) {
				image.releaseResources();
			}// if
			image = null;
			clearInts();
		}// releaseResources

	}// SingleImageWrapper

	private class jiUpdateMagThread implements Runnable {

		public void run() {
			try {
				// The half-second delay comes first; the field is cleared in finally so a later
				// request can start a new thread.
				jiBaseUtil.sleep(500, 98, parentId);		//wait half a second before updating
				updateMagPrefs();
			}		//try
			catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}		//catch
			finally {
				updateMagPrefsThread = null;
			}		//finally
		}		//run
	}		//jiUpdateMagThread

	private class jiMagUpdateHandler implements Runnable {

		jiImage magImageRender;

		private jiMagUpdateHandler(jiImage magImageRender) {
			this.magImageRender = magImageRender;
		}		//private jiMagUpdateHandler constructor

		public void run() {
			try {
				while (jiImageHandler.this.magUpdateEnabled) {
					if (jiImageHandler.this.closing || jiImageHandler.this.filename == null) {
						break;
					}//if
					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED)) {
						jiLogManager.logText(parentId, "IH: update mag handler synchronizing");
					}		//if
					synchronized (magLock) {
						if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED)) {
							jiLogManager.logText(parentId, "IH: update mag handler synchronized");
						}		//if
						// doMagUpdate is reset before the update, so a request made during the
						// update causes another pass. The sleep happens inside magLock, holding it
						// for about 150 ms on every pass.
						if (!isTempImageNull()) {
							if (jiImageHandler.this.doMagUpdate) {
								jiImageHandler.this.doMagUpdate = false;
								updateMagnifierImage(magImageRender);
							}		//if
							jiBaseUtil.sleep(150, 100, parentId);
						}		//if
						else {
							jiBaseUtil.sleep(150, 102, parentId);
						}		//else

						if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED)) {
							jiLogManager.logText(parentId, "IH: update mag handler end synchronized");
						}		//if
					}		//synchronized (magLock)
				}		//while
			}		//try
			catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}		//catch
			finally {
				// Cleared on every exit so a new magnifier thread can be started.
				magThread = null;
			}		//finally
		}		//run
	}		//jiMagUpdateHandler

	private class jiDelayedRestartAnnotation implements Runnable {

		jiDisplayEvent e = null;

		public jiDelayedRestartAnnotation(jiDisplayEvent e) {
			this.e = e;
		}		//public jiDelayedRestartAnnotation

		public void run() {
			try {
				// Polls every 100 ms until the user is neither resizing nor holding the mouse
				// down, or until the handler stops or has no file.
				while (true) {
					if ((isUserNotResizing() && !jiImageHandler.this.mouseDownAbsolute)
							|| isStopping() || jiImageHandler.this.filename == null) {
						break;
					}//if
					jiBaseUtil.sleep(100, 4000, parentId);
				}		//while

				// Cleared on every path; on stop no restart event is queued.
				jiImageHandler.this.delayAnnotationStart = false;
				if (isStopping() || jiImageHandler.this.filename == null) {
					return;
				}//if
				jiImageHandler.this.delayedRestartAnnThread = null;		//clear self


				jiImageHandler.this.eventDispatcher.addToQueue(new jiDispatchEvent(this, e, true));

			}		//try
			catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}		//catch
			finally {
				//cleanup
				e = null;
				// Cleared in all cases, including exceptions, so a new delayed restart can be
				// created.
				jiImageHandler.this.delayedRestartAnnThread = null;
			}		//finally
		}		//run
	}		//jiDelayedRestartAnnotation

	private interface ApplyTransform {
		void apply(jiTransformation transformation);
	}

	private class jiRenderPage implements Runnable {

		public final void run() {
			try {
				hideMagOutline();
				int posLocal = 0;

				int maxLoop = 100;
				while (true) {
					boolean rwR = false;
					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) {
						jiLogManager.logText(parentId, thumbnail + ":RPT9");
					}// if
					if (renderPage()) {
						repaintImage();
					}
					else {
						// page was not rendered, try again
						rwR = true;
					}
					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) {
						jiLogManager.logText(parentId, thumbnail + ":RPT10: rwR="
								+ rwR + 
								":ab="
								+ isRendererAborted()  );
					}
					// The counter is tested before it is decremented, so renderPage runs at most
					// 101 times; a stop request also ends the retries.
					if ((maxLoop--) > 0
							&& rwR && !stopping) {
						// just loop....
					}
					else {
						if( (maxLoop == 0) && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT) ) {
							jiLogManager.logText(parentId, thumbnail
									+ ":RPT11: gave up rendering");
						}
						break;
					}
				}// while
			}// try
			catch (Exception ignre) {
				jiLogManager.handleException(parentId, ignre);
			}// catch ignre
			finally {
				try {
					// Resets the aborted flag so the next render starts without it.
					if( netCache != null && netCache.isAborted() ) {
						netCache.setWasAborted(false);
					}// if
					try {
						// On stop or abort the partial image is flushed so it is not painted.
						if ( (stopping || isRendererAborted())
								) {
							if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) {
								jiLogManager.logText(parentId, thumbnail + ":RPT10a");
							}// if
							flushTempImage();
							if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) {
								jiLogManager.logText(parentId, thumbnail + ":RPT10b");
							}// if
							hideNextRenderProgress = false;
							renderThread = null;
						}// if
						else {
							if( jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT) ) {
								jiLogManager.logText(parentId, thumbnail + ":RPT10c");
							}// if
							if(isTempImageNull()) {
								if( jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT) ) {
									jiLogManager.logText(parentId, thumbnail + ":RPT10d");
								}// if
								// Repaints only when the visible area is more than 5 pixels in
								// each direction.
								if(visRect.width>5 && visRect.height>5) {
									if( jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT) ) {
										jiLogManager.logText(parentId, thumbnail + ":RPT11");
									}// if
									renderThread = null;
									repaint();
								}// if
							}// if
						}// else cleanup code
					}// try
					catch (Exception e) {
						jiLogManager.handleException(parentId, e);
					}// catch e
				}// try
				catch (Exception e) {
					jiLogManager.handleException(parentId, e);
				}// catch e
				finally {
					renderThread = null;
					renderingImageInProcess = false;
				}// finally
			}// finally 
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) {
				jiLogManager.logText(parentId, thumbnail + ":RPT12");
			}// if
		}// run

		private void repaintImage() {
			if (!isTempImageNull()) {
				repaint();
			}// if
		}// repaintImage

	}// jiRenderPage


	private class imageStatusHandler implements jiStatusListener {

		public final void statusChanged(jiStatusEvent evt) {

			if (stopping) {
				return;
			}

			//make sure this event hasn't been consumed by a different handler
			if (evt.isConsumed(this)) {
				return;
			}

			//mark as consumed
			evt.consume(this);

			// With dispatching enabled the event is queued and dropped when there is no
			// dispatcher; otherwise it is processed on the calling thread.
			if (jiUtil.isDispatchHandlerEnabled(parent)) {
				if (eventDispatcher != null) {
					eventDispatcher.addToQueue(new jiDispatchEvent(this, evt, false));
				}
			}
			else {

				processStatusHandlerEvent(evt);
			}
		}

	}

	private class jiRegrabFocus implements Runnable {

		public void run() {
			// Focus saving is turned back on before focus is restored, after a 250 ms pause.
			jiBaseUtil.sleep(250, 96, parentId);
			jiUtil2.focusSavingEnabled = true;
			jiUtil2.restoreFocus();
		}		//run

	}		//jiRegrabFocus

}
