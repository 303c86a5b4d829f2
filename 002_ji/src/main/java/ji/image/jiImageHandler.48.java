package ji.image;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.annotate.filter.jiAnnotationBurnFilter;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotationParser;
import ji.awt.jiThread;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.output.ImageGetter;
import ji.font.jiFontListItem;
import ji.graphic.jiGraphicsUtils;
import ji.util.jiUtil;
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

public class jiImageHandler extends jiPanel implements AdjustmentListener, jiStatusListener, ActionListener, jiDispatchListener,jiJavaScriptFirer,ji.image.api.jiImageHandler,ImageGetter
{
	private int scale=2;
	private boolean painting2=false;
	private double zoom=1.0;
	private int page=0;
	private boolean clearImageArea=true;
	private boolean delayedPaint=false;
	private jiThread magUpThread=null;
	private final AtomicBoolean imageComplete=new AtomicBoolean(false);
	private boolean imageDrawnOnce=false;
	private boolean aborted=false;
	public jiImageAnnotate ia;
	private boolean spooled=false;
	private boolean clipCopied=false;
	private boolean areaWasZoomed=false;
	private final jiDocument parent;
	private boolean processingBoundsAction=false;
	private boolean thumbnail=false;
	private boolean annotationKeysRegistered=false;
	private boolean annotRefreshEnabled=true;
	private jiThread printingButtonThread=null;
	private jiThread boundsThread=null;
	private boolean processingBounds=false;
	private boolean justChangedMode=false;
	private jiThread annContextThread=null;
	private int boundsTimer=0;
	private boolean maintainHighlight=false;
	private static int annotThreadCount=0;
	private jiDispatcher paintDispatcher=null;
	jiThread redrawBumpThread=null;
	long lastBump=0;
	private static final ThreadLocal<Boolean> IS_DIB_THREAD=new ThreadLocal<Boolean>();

	private class jiAnnotThread implements Runnable
	{
		int command=0;
		jiFontListItem annFont=null;
		boolean strike = false;
		boolean under = false;
		String source = null;
		boolean fireUpdate = true;
		int fontSize;
		private Object state=null;
		jiAnnotationItem useThisAnnot=null;

		private final static int ANNOT_COMMAND_TOGGLE_BURN=15;

		public jiAnnotThread(int command, jiAnnotationItem annot, Object state)
		{
			this(command);
			this.state=state;
			this.useThisAnnot=annot;
		}
		public jiAnnotThread(int cmd)
		{
			command = cmd;
		}
		public jiAnnotThread(int cmd, jiFontListItem item, boolean strike, boolean under, String source, int size, boolean fireUpdate)
		{
			command = cmd;
			this.annFont = item;
			this.strike = strike;
			this.under = under;
			this.source = source;
			this.fontSize = size;
			this.fireUpdate = fireUpdate;
		}
		public void run()
		{
			try
			{
				//wait for the refresh annots thread to complete
				waitForAnnotRefreshThread();

				//wait for other annotation operations to complete
				while (annotThreadCount>0)
				{
					jiBaseUtil.sleep(100,95,parentId);
				}
				annotThreadCount++;

				waitForGenerateDIBAndRender();

				switch (command)
				{
					case ANNOT_COMMAND_TOGGLE_BURN :
					{
						jiAnnotationItem item=useThisAnnot;
						doToggleSingleAnnotationBurnAction(item);
						// In burn mode, unless the config says edits apply to all annotations,
						// only this item is repainted. The area behind it is drawn first, then the
						// item on top.
						if (isBurnMode()&&
							!parent.isSet(jiDocumentConfig.BURNMODE_ANNOTATION_EDIT,jiDocumentConfig.BurnModeAnnotationEdit.BURNMODE_EDITS_ALL_ANNOTATIONS))
						{
							Graphics g = getDrawZoneGraphics();
							ia.drawBehindAnnotation(g, item);
							drawAnnotation(g,item,true,false);
						}
						break;
					}
				}
			}
			catch (Exception e)
			{
				jiLogManager.handleException(parentId,e);
			}
			finally
			{
				// This runs on every exit path, including exceptions. It re-enables annotation
				// refresh and clears annContextThread so the next annotation command can start.
				annotThreadCount--;
				annotRefreshEnabled=true;
				annContextThread=null;
			}
		}

		private final void doToggleSingleAnnotationBurnAction(jiAnnotationItem item)
		{
			if (jiAnnotationParser.isBurnableType(parent,item))
			{
				if (jiAnnotationBurnFilter.canAnnotationTypeBurnOnDocument(item.getType(),parent.isBurningToPDF()))
				{
					boolean burn;
					// A Boolean state forces the burn value. Any other state, including null,
					// flips the item's current burn setting.
					if (state instanceof Boolean)
					{
						burn = ((Boolean)state).booleanValue();
					}
					else
					{
						burn = !item.getBurn();
					}

					toggleAnnotationBurnAction(item,burn);
				}
			}
		}
	 }

	private class jiZoomTimer implements Runnable{  //timer that clears the area highlight

		int  seconds = 0;
		public jiZoomTimer(int secs)
		{
			// Seconds become ms, counted down in 200 ms sleeps. For example, 3 seconds is 3000 ms,
			// or 15 sleeps. Clearing maintainHighlight ends the wait early and skips the clear.
			seconds = secs*1000;
		}

		public void run()
		{
			try
			{
				while (maintainHighlight&&seconds>0)
				{
					jiBaseUtil.sleep(200,82,parentId);
					seconds-=200;
				}
				if (maintainHighlight)
				{
					clearAreaHighlight();
				}
			}
			catch (Exception e)
			{
				jiLogManager.handleException(parentId,e);
			}
		}

	}

	private class jiHyperThread implements Runnable
	{
		jiAnnotationItem item = null;
		public jiHyperThread(jiAnnotationItem item)
		{
			this.item = item;
		}
		public void run()
		{
			try
			{
				activateHyperlinkAction(item);
			}
			catch (Exception e)
			{
				jiLogManager.handleException(parentId,e);
			}
			finally
			{
				item = null;
			}
		}
	}

	private class jiImageHandlerPageWrapper implements Runnable
	{
		int pageNumber;

		private jiImageHandlerPageWrapper(int pageNum)
		{
			this.pageNumber=pageNum;
		}

		public final void run()
		{
			// Marks this thread through the ThreadLocal so code running on it can tell it is the
			// DIB thread.
			IS_DIB_THREAD.set(true);
			doRun(pageNumber,true);
		}
	}

	private class jiRedrawAfterBump implements Runnable
	{
		public void run()
		{
			parent.waitOnKeyLock();

			int delay=100;
			// Keeps waiting until 100 ms have passed since the last bump and no key is held. A
			// burst of bumps therefore ends in a single redraw.
			while (System.currentTimeMillis()-lastBump<delay||parent.isKeyPressed())
			{
				jiBaseUtil.sleep(delay,23100,parentId);
			}
			redraw(false);
			updateThumb(getPage());
			saveAnnotationsForPage(page);
			// Clearing this lets the next bump start a fresh redraw thread.
			redrawBumpThread=null;
		}
	}

	private class jiUpdateMagThread2 implements Runnable
	{
		public void run()
		{
			try
			{
				updateMagnifierNow();
			}
			catch (Exception e)
			{
				jiLogManager.handleException(parentId,e);
			}
			finally
			{
				magUpThread=null;
			}
		}
	}

	private class ClearImage implements Runnable //Clears the image area, after a configurable delay if set
	{
		boolean scheduled;
		long end;
		Graphics g;
		int clearImageDelay=jiDocumentConfig.getInt(parentId,jiDocumentConfig.CLEAR_IMAGE_DELAY);

		public void schedule(Graphics g)
		{
			// A delay of 0 clears at once and a negative delay never clears. A positive delay
			// clears only after that many ms pass without another schedule call.
			if (clearImageDelay==0)
			{
				clearImageArea(g); //do immediate
			}
			else if (clearImageDelay>0)
			{
				synchronized(this)
				{
					// The newest Graphics always replaces the previous one, so the delayed clear
					// draws on the latest target.
					this.g=g; //reset new only for delayed
					if (!scheduled) //start new thread
					{
						scheduled=true;
						Thread t=new Thread(this);
						t.setDaemon(true);
						end=System.currentTimeMillis()+clearImageDelay;
						t.start();
					}
					else //extend delay
					{
						end=System.currentTimeMillis()+clearImageDelay;
						// Wakes the waiting thread so it recomputes the wait against the new,
						// later deadline.
						notifyAll();
					}
				}
			}
		}

		public void run()
		{
			synchronized(this)
			{
				try
				{
					while (System.currentTimeMillis()<end)
					{
						wait(end-System.currentTimeMillis());
					}
				}
				catch (InterruptedException ex)
				{
				}
				// If the image finished loading during the delay, the clear is skipped so the
				// finished image is not wiped.
				if (!imageComplete.get())
				{
					clearImageArea(g);
				}
				scheduled=false;
			}
		}
	}

	private class jiPrintingButton implements Runnable
	{
		int printPicSequence=0;
		public final void run()
		{
			try
			{
				while (!spooled&&!aborted)
				{
					// Fires status event 5 every 250 ms until the job is spooled or aborted.
					fireStatusChanged(new jiStatusEvent(this,5,""));
					jiBaseUtil.sleep(250,73,parentId);
				}
			}
			catch (Exception e)
			{
				jiLogManager.handleException(parentId,e);
			}
			finally
			{
				printingButtonThread=null;
			}
		}
	}

	private class jiSetBoundsThread implements Runnable
	{
		int x=0;
		int y=0;
		int width=0;
		int height=0;
		boolean wasSmaller=false;

		public jiSetBoundsThread(int x, int y, int w, int h, boolean wasSmall)
		{
			this.x=x;
			this.y=y;
			width=w;
			height=h;
			wasSmaller=wasSmall;
		}

		public final void run()
		{
			try
			{
				// Waits until any running bounds action and any render have finished.
				while (processingBoundsAction||isRenderBusy())
				{
					jiBaseUtil.sleep(100,68,parentId);
				}
				boundsTimer=350; //wait loop
				// The wait is cut into 10 steps. With 350 ms, each sleep is 35 ms.
				int span=boundsTimer/10;
				if (jiLogManager.monitorWaitLoops) { jiLogManager.logText(parentId,thumbnail+":Waiting B1..."); }
				if (processingBounds) //wait for calls to stop, up to 350ms
				{
					while (boundsTimer>0&&processingBounds)
					{
						jiBaseUtil.sleep(span,69,parentId);
						boundsTimer-=span;
					}
					if (jiLogManager.monitorWaitLoops&&boundsTimer<=0)
					{
						jiLogManager.logText(parentId,thumbnail+":Wait expired."); jiUtil.showTrace();
					}
				}
				if (jiLogManager.monitorWaitLoops) { jiLogManager.logText(parentId,thumbnail+":Waiting B2..."); }
				// The resize is applied only if processingBounds is still set after the wait.
				// Clearing it elsewhere drops this pending resize.
				if (processingBounds)
				{
					processingBounds=false;
					setBoundsAction(x,y,width,height,true,wasSmaller);
				}
			}
			catch (Exception e)
			{
				jiLogManager.handleException(parentId,e);
			}
			finally
			{
				processingBounds=false;
				boundsThread=null;
			}
		}

		public final void setBoundsAction(int x, int y, int width, int height, boolean checkRendered, boolean wasSmaller)
		{
			processingBoundsAction=true;
			try
			{

				Rectangle oldBounds=getBounds();
				Rectangle newBounds=new Rectangle(x,y,width,height); //predicted new bounds
				// A resize aborts the current work, except while printing.
				if (!isPrinting())
				{
					abort();
				}
				hideMagOutline();
				getCenterPoint();

				// With scale 3 the zoom follows the larger of the width and height ratios. For
				// example, 800x600 to 1000x700 gives 1.25 and 1.17, so zoom is multiplied by 1.25.
				if (scale==3)
				{
					double xrat=(double)newBounds.width/(double)oldBounds.width;
					double yrat=(double)newBounds.height/(double)oldBounds.height;
					double srat=0;
					if (xrat>yrat)
					{
						srat=xrat;
					}
					else
					{
						srat=yrat;
					}
					setZoom(zoom*srat);
				}

				if (!justChangedMode&&(!oldBounds.equals(newBounds)))
				{
				}

				boolean isSmall=false;
				if (wasSmaller||isImageSmaller())
				{
					isSmall=true;
				}
				validateAction(isSmall);

				// Regeneration happens only after the image has been drawn once, never for a
				// thumbnail, and only when the caller asks for it.
				if (imageDrawnOnce&&!thumbnail&&checkRendered)
				{
					try {
						generate(true);
					}
					catch (Exception e) { jiLogManager.handleException(parentId,e); }
				}
			}
			finally
			{
				// Always cleared, so the wait loop in run cannot spin on a stale flag.
				processingBoundsAction=false;
			}
		}
	}

	private class jiPageHeader
	{
		int width=0;
		int height=0;
		int pixelDepth=0;
		boolean firstTime=true;
	}

	private class jiTransform
	{
		int type=0;
		int rotation=0;
		int relativeRotation=0;
		int flip=0;
		boolean invert=false;
		int width=0;
		int height=0;
		boolean setToDefaults=true;
		public jiTransform()
		{
		}

		/**
		 * setToDefaults is not copied, so every copy starts with it set to true.
		 */
		public jiTransform(jiTransform transform)
		{
			this.type=transform.type;
			this.rotation=transform.rotation;
			this.flip=transform.flip;
			this.invert=transform.invert;
			this.width=transform.width;
			this.height=transform.height;
			this.relativeRotation=transform.relativeRotation;
		}
	}

	private class jiDrawZone extends jiPanel
	{
		private jiDrawZone(jiImageHandler handler)
		{
			super(jiImageHandler.this.parentId);
			setAcceptFocus(false);
			setIgnoreTAB(true);
			setLayout(null);
			setId("image");
		}

		public boolean isDoubleBuffered()
		{
			return false;
		}

		public void keyPressed(KeyEvent event)
		{
			// Every key press resets clipCopied and areaWasZoomed before any annotation key is
			// handled.
			clipCopied=false;
			areaWasZoomed=false;
			if (annotationKeysRegistered)
			{
				processAnnotationKey(event);
			}
		}

		public void keyReleased(KeyEvent event)
		{
		}

		public void releaseResources(jiImageHandler handler)
		{
			try
			{
				jiUtil.removeAll(this,parentId);
				super.releaseResources();
			}
			catch (Exception e)
			{
				jiLogManager.handleException(parentId,e);
			}
		}

		public void paintImmediatelyAction(int x, int y, int width, int height)
		{
			try
			{
				Graphics g=getGraphics();
				setMyClipping(g);
				paintComponentNow(g);
			}
			catch (Exception paintEx)
			{
				jiLogManager.handleException(parentId,paintEx);
			}
		}

		public void paint(Graphics graphics)
		{
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) { jiLogManager.logText(parentId,"drawZone paint called"); }

			// With delayedPaint, painting is queued on paintDispatcher along with the clip instead
			// of running on the caller's thread.
			if (delayedPaint)
			{
				jiDisplayEvent de=new jiDisplayEvent(this,56,false);
				de.setClip(graphics.getClipBounds());
				paintDispatcher.addToQueue(new jiDispatchEvent(this,de,true));
			}
			else
			{
				doPaintAction2(graphics,false,true);
				return;
			}
		}

		public void repaint()
		{
			super.repaint();
		}

		public void paintComponent(Graphics graphics)
		{
			if (delayedPaint)
			{
				if (!painting2)
				{
					jiDisplayEvent de=new jiDisplayEvent(this,56,true);
					de.setClip(graphics.getClipBounds());
					paintDispatcher.addToQueue(new jiDispatchEvent(this,de,true));
				}
			}
			else
			{
				doPaintAction2(graphics,true,false);
			}
		}

		public void update(Graphics g)
		{
			if (!painting2)
			{
				try
				{
					paintComponent(g);
				}
				catch (Exception paintE)
				{
					jiLogManager.handleException(parentId,paintE);
				}
			}
		}

		public void doPaintAction2(Graphics graphics,boolean paintImplControlsAfter, boolean paintContainer)
		{
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) { jiLogManager.logText(parentId,"doPaintAction2:"+graphics+" painting2:"+painting2); }
			// painting2 blocks re-entrant painting. Throwable is caught so the finally block
			// always resets it.
			if (!painting2)
			{
				try
				{ 
					painting2=true;
					if (paintImplControlsAfter)
					{
						super.paintComponent(graphics);
					}
					else if (paintContainer)
					{
						 super.paint(graphics);
					}					
					setMyClipping(graphics);
					paintComponentNow(graphics);
				}
				catch (Throwable paintE)
				{
					jiLogManager.handleException(parentId,paintE);
				}
				finally
				{
					painting2=false;
				}
			}
		}
		
		public final void setMyClipping(Graphics g)
		{
			try
			{
				Dimension dim=getSize();
				if (dim==null) { return; }
				// The clip is added only for a positive size. A zero-size panel leaves the clip
				// unchanged.
				if (dim.width>0&&dim.height>0)
				{
					jiGraphicsUtils.addClip(g,new Rectangle(0,0,dim.width,dim.height));
				}
			}
			catch (Exception ex)
			{
				jiLogManager.handleException(parentId,ex);
			}
		}

		public boolean isGradientHorizontal()
		{
			return true;
		}
	}

	private class RenderedChecksum
	{
		private long lastRenderedChecksum=-1;
	}

}
