package ji.image;

import static valritor.logging.jiLogManager.TraceParameter.TRACE_DECOMP;
import static valritor.logging.jiLogManager.TraceParameter.TRACE_NET;
import static valritor.logging.jiLogManager.TraceParameter.TRACE_PAINT;
import static valritor.logging.jiLogManager.TraceParameter.TRACE_SYNCHRONIZED;
import static valritor.logging.jiLogManager.TraceParameter.TRACE_TIME;

import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotations;
import ji.awt.jiRectangle;
import ji.awt.jiThread;
import ji.awt.jiThreadFactory;
import ji.filter.output.ImageGetter;
import ji.io.jiPrefs;
import ji.render.jiRender;
import ji.render.jiRenderFile;
import ji.util.jiUtil;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

@SuppressWarnings("serial")
public class jiImageHandler extends jiPanel implements AdjustmentListener,jiStatusListener, ActionListener,jiDispatchListener,jiJavaScriptFirer
    ,ji.image.api.jiImageHandler,ImageGetter{

  /**
   * The default is 3. setMagFactor keeps it within 2..25.
   */
  private int magFactor=3;  
  private jiImageHeader imageHeader;
  protected final Rectangle displayBounds=new Rectangle();

  private int page;

  private String pageImageFilename;
  private boolean waitingForRender;
  private boolean noAbort;

  private final jiRectangle lastRenderedPageRectangle=new jiRectangle();
  private final jiRectangle lastRenderedPageBounds =new jiRectangle();
  private final jiRectangle lastRenderedRectangle=new jiRectangle();
  protected final jiRectangle lastRenderedBounds =new jiRectangle();

  private jiPrefs prefs;

  private boolean magFactorSet;

  private boolean absoluteScroll;

  private boolean clearStatesEnabled=true;

  private String imageStatus;

  private boolean drawImage;
  private Rectangle displayArea;
  private boolean repaintAfterAdjust;
  private final ImageWrapper tempImage=new ImageWrapper();

  private jiRender renderer;
  private boolean pageChanged;

  /**
   * Volatile because it is read outside the page lock.
   */
  private volatile jiThread renderThread=null;
  private volatile boolean renderingImageInProcess;

  private boolean drawOK=true;

  /**
   * A snapshot of displayBounds, taken under the page lock each time a render thread is started.
   */
  private final Rectangle oldDisplayBounds=new Rectangle(0,0,0,0);
  private final Rectangle oldDisplayArea=new Rectangle(0,0,0,0);

  private boolean setCopyPositions;

  private boolean printing;

  private boolean thumbnail;

  private boolean netCacheAborted;
  private boolean hideNextRenderProgress;
  private boolean stopping;
  private boolean drawingAnnotTool;

  private boolean combineImages;

  private final boolean tempWorker;

  private boolean imageDrawingClippedClear;

  private boolean progressRendered;

  private boolean canRepaintImage;

  /**
   * a render is only started while this is set
   */
  private final AtomicBoolean renderPermitted=new AtomicBoolean(true);
  private final Object renderPageLock=new Object();

  protected boolean closing;

  protected jiAnnotate annotationProcessor;

  private jiAnnotations annotations;

  private final ReentrantLock settingPage=new ReentrantLock();

  private jiRamLineInts intLines;
  private jiRamLineBytes byteLines;
  jiRamLineInts tempIntLines;
  jiRamLineBytes tempByteLines;
  private long selectedFindId=-1;
  
  /**
   * -1 means no pending move. -2 means move to selectedFindId before the next render. A value of 0
   * or more is a find id to move to after the next render. Only the main view acts on it.
   */
  private long moveToSelectedFindIdOnPageChange=-1;
  private boolean redrawAborted;

  private long renderTime;

  private final void startRender(){
    if (jiUtil.isDodgyInstallation(false,parentId)){
      jiLogManager.logText(parentId,"Blocking image render until valid.");
      return;
    }

    if (renderPermitted.get()){
      // The check and the set happen under one monitor, so when two callers race, only one of them
      // starts a render.
      synchronized (this){
        if (renderingImageInProcess){
          if (jiLogManager.isTrace(TRACE_PAINT))jiLogManager.logText(parentId,"renderingImageInProcess");
          return;
        }
        renderingImageInProcess=true;
      }

      redrawAborted = false;

      if (jiLogManager.isTrace(TRACE_PAINT))jiLogManager.logText(parentId,thumbnail+":SR1");
      // Any previous render thread is waited for before a new render is set up.
      waitForRenderThread();
      if (jiLogManager.isTrace(TRACE_PAINT))jiLogManager.logText(parentId,thumbnail+":SR2");

      startRenderAction();
      if (jiLogManager.isTrace(TRACE_PAINT))jiLogManager.logText(parentId,thumbnail+":SR3");
    } else {
      if (jiLogManager.isTrace(TRACE_PAINT))jiLogManager.logText(parentId,"render not permitted");
    }
  }

  private final void startRenderAction(){
    if (jiLogManager.isTrace(TRACE_PAINT))jiLogManager.logText(parentId,"startRenderAction");
    try{
      if (jiLogManager.isTrace(TRACE_PAINT))jiLogManager.logText(parentId,thumbnail+":SRA1");

      repaintAfterAdjust=false;

      waitForPage();
  
      if (jiLogManager.isTrace(TRACE_SYNCHRONIZED) || jiLogManager.isTrace(TRACE_PAINT))jiLogManager.logText(parentId,"IH: start render synchronizing");
      synchronized (getPageLock()){
        if (jiLogManager.isTrace(TRACE_SYNCHRONIZED) || jiLogManager.isTrace(TRACE_PAINT))jiLogManager.logText(parentId,"IH: start render synchronized");

        if (jiLogManager.isTrace(TRACE_PAINT))jiLogManager.logText(parentId,thumbnail+":SRA2");
        // Stopping is tested while the page lock is held, so no render thread is started once
        // stopping is set.
        if (stopping) return;

        canRepaintImage=false;

        if (jiLogManager.isTrace(TRACE_PAINT))jiLogManager.logText(parentId,thumbnail+":SRA3");
        // This is checked again inside the page lock because a thread may have started between the
        // earlier wait and taking the lock.
        if (renderThread!=null && renderThread.isAlive()){
          if (jiLogManager.isTrace(TRACE_PAINT))jiLogManager.logText(parentId,"render thread is running, waiting");
          waitForRenderThread();
          if (jiLogManager.isTrace(TRACE_PAINT))jiLogManager.logText(parentId,"finished waiting for render thread");
        }

        if (jiLogManager.isTrace(TRACE_PAINT))jiLogManager.logText(parentId,"render thread is null, starting");
        if (jiLogManager.isTrace(TRACE_PAINT))jiLogManager.logText(parentId,thumbnail+":SRA4");

        pageChanged=false;
        redrawAborted = false;
        // Field values are copied, not the references, so later changes to displayBounds or
        // displayArea leave the snapshot intact. displayArea must be non-null here.
        oldDisplayBounds.x=displayBounds.x;
        oldDisplayBounds.y=displayBounds.y;
        oldDisplayBounds.width=displayBounds.width;
        oldDisplayBounds.height=displayBounds.height;
        oldDisplayArea.x=displayArea.x;
        oldDisplayArea.y=displayArea.y;
        oldDisplayArea.width=displayArea.width;
        oldDisplayArea.height=displayArea.height;

        // Marked before the thread starts, so the flag is already set when the thread runs.
        tempImage.renderStarted=true;

        renderThread=jiThreadFactory.createAndStart(parentId,new jiRenderPage());


        if (jiLogManager.isTrace(TRACE_SYNCHRONIZED) || jiLogManager.isTrace(TRACE_PAINT))jiLogManager.logText(parentId,"IH: start render end synchronized");
      }

    } finally{
      if (jiLogManager.isTrace(TRACE_PAINT))jiLogManager.logText(parentId,thumbnail+":SRA7");

    }
  }

  @Override
  public final boolean abortRender(){
    boolean waited=false;

    if (jiLogManager.isTrace(TRACE_PAINT))jiLogManager.logText(parentId,"aborting render a");

    try{
      if (isRenderBusy()){
        if (jiLogManager.isTrace(TRACE_PAINT))jiLogManager.logText(parentId,thumbnail+":AbortRender");

        if (!isPrinting() && !drawingAnnotTool){
          if (!noAbort){
            if (jiLogManager.isTrace(TRACE_PAINT))jiLogManager.logText(parentId,thumbnail+":AbortRender2");
            waited|=renderer.abort();
            if (jiLogManager.isTrace(TRACE_PAINT))jiLogManager.logText(parentId,thumbnail+":AbortRender3");
          }
          waited|=waitForRenderAbort();
          if (jiLogManager.isTrace(TRACE_PAINT))jiLogManager.logText(parentId,thumbnail+":AbortRender4");
        } else{
          if (jiLogManager.isTrace(TRACE_PAINT))jiLogManager.logText(parentId,"aborting render b");
          waited|=waitForRenderThread();
          if (jiLogManager.isTrace(TRACE_PAINT))jiLogManager.logText(parentId,"aborting render c");
        }
      }
    } catch (Exception ex){
      // Clearing the thread means startRenderAction's alive check no longer waits on it.
      renderThread=null;
    }

    return waited;
  }

  /**
   * wait for another page to render before drawing
   * @return true if it had to wait
   */
  private final boolean waitForDIB(){
  	boolean ret=false;
  	if (!isGeneratingDib()||isStopping())
  	  return ret;
  	try{
  	  showBusyCursor();
  	  int count=50;
  	  int wait=getWaitTime();
  	  if (jiLogManager.monitorWaitLoops)
  	    jiLogManager.logText(parentId,thumbnail+":Waiting 6...");
  	  while (isGeneratingDib()&&count>0&&!closing){
  	    ret=true;
  	    jiBaseUtil.sleep(wait,97,parentId);
  	    count--;
  	  }
  	  if (jiLogManager.monitorWaitLoops&&count<=0){
  	    jiLogManager.logText(parentId,thumbnail+":Wait expired.");
  	    jiUtil.showTrace();
  	  }
  	  if (jiLogManager.monitorWaitLoops)
  	    jiLogManager.logText(parentId,thumbnail+":Waited 6.");
  	} catch (Exception ex){
      jiLogManager.handleException(parentId,ex);
  	} finally{
  	  restoreCursor();
  	}
  	return ret;
  }

  /**
   * wait for current page to complete setting
   */
  private final void waitForSettingPage(){
  	try{
      int count=50;
      int wait=getWaitTime();
      if (jiLogManager.monitorWaitLoops)
  	    jiLogManager.logText(parentId,thumbnail+":Waiting 16...");
      boolean locked=false;
      while (!locked&&count>0&&!isStopping()){
        try{
          // The lock is taken and released at once, only to wait until whoever holds settingPage
          // lets go. A thread that already holds it passes at once, because ReentrantLock is
          // reentrant.
          locked=settingPage.tryLock(wait,TimeUnit.MILLISECONDS);
          if (locked)
            settingPage.unlock();
        } catch (InterruptedException ex){
          //nop
        }
        // An interrupted attempt still uses up one of the 50 tries.
        count--;
      }
      if (jiLogManager.monitorWaitLoops&&count<=0){
  	    jiLogManager.logText(parentId,thumbnail+":Wait 16 expired.");
  	    jiUtil.showTrace();
      }
      if (jiLogManager.monitorWaitLoops)
  	    jiLogManager.logText(parentId,thumbnail+":Waited 16.");
    } catch (Exception ex){
      jiLogManager.handleException(parentId,ex);
    }
  }

  private final boolean waitForRenderAbort(){
    // Returns false without waiting when already waiting, for thumbnails, or while stopping.
    if (waitingForRender || thumbnail || isStopping())
      return false;

    boolean ret=false;

    try{
      if (isRenderBusy()){
        showBusyCursor();

        ret|=waitForRenderThread();
      }
    } catch (Exception ex){
      jiLogManager.handleException(parentId,ex);
    } finally{
      restoreCursor();
      // This is reset on every path, including after an exception.
      waitingForRender=false;
    }

    return ret;
  }

  private final boolean isRendererAborted(){
    if (renderer!=null){
      if (jiLogManager.isTrace(TRACE_PAINT))jiLogManager.logText(parentId,thumbnail+":RABORT2 "+renderer.isAborted());
      return renderer.isAborted();
    }
    return false;
  }
    
  /*
   * thumbnail, printing and tempWorker will not alter image handler page
   */
  protected final boolean renderPage(){
    // Thumbnail, printing and tempWorker renders never consume the pending move. The flag is reset
    // before the move, so it runs at most once.
    if (!thumbnail && !printing && !tempWorker && moveToSelectedFindIdOnPageChange==-2){
      moveToSelectedFindIdOnPageChange=-1;
      moveToFindResultAnnotation(selectedFindId);
    }

    final boolean result;
    synchronized (renderPageLock){
  	  tempImage.renderStarted=true;
      result=renderPageSynch();
    }

    if (!thumbnail && !printing && !tempWorker && moveToSelectedFindIdOnPageChange>=0){
      moveToFindResultAnnotation(moveToSelectedFindIdOnPageChange);
      moveToSelectedFindIdOnPageChange=-1;
    }

    return result;
  }

  protected final boolean renderPageSynch(){
    boolean ok=false;
    long startTime=0;

    Rectangle visRec=calculateVisRect();
    boolean processedStates=false;
    if (!stopping){
      try {
        waitForAnnotationLoad();

        long t=System.currentTimeMillis();

        waitForDibbing();
    
        waitForFillingDIB();

        if (intLines!=null){
          intLines.releaseResources();
          intLines=null;
        }

        if (byteLines!=null){
          byteLines.releaseResources(11);
          byteLines=null;
        }

        this.repaintAfterAdjust=false;
        imageDrawingClippedClear=false;

        clearAnnotationsCopy();

        // A render only happens when no temp image exists. If one exists, the call counts as
        // success without rendering.
        if (isTempImageNull()){
          // When states are processed here, processedStates stops the finally block from updating
          // the thumbnail a second time.
          if (absoluteScroll || !clearStatesEnabled){
            processStates(page);
            setScrollPercents();
            
            if (!thumbnail){
            	processedStates=true;
            	updateThumb(getPage());
            }
          }

          setIPHints();

          this.getDisplayParameters();

          initAnnotationProcessor();

          if (annotationProcessor!=null)
            annotationProcessor.setGeneratingPage(true);

          startTime=System.currentTimeMillis();

          if (jiLogManager.isTrace(TRACE_NET)) jiLogManager.logText(parentId,thumbnail+":Render start");

          // After a net cache abort nothing is rendered and ok stays false.
          if (!netCacheAborted){
        	  ok=renderImage(visRec,visRec,new Rectangle(this.displayArea));
          }
          
          // Any buffers already assigned are released before the temp buffers take their place, so
          // none are dropped unreleased.
          if (intLines!=null){
            intLines.releaseResources();
            intLines=null;
          }
          if (byteLines!=null){
            byteLines.releaseResources(11);
            byteLines=null;
          }
          // Buffer ownership moves from the temp fields to the main fields. The temp fields are
          // cleared so no buffer is held twice.
          intLines=tempIntLines;
          byteLines=tempByteLines;

          tempIntLines=null;
          tempByteLines=null;

          // The page copies are taken before and after createImage, so they hold the latest values
          // whether or not createImage changes the source rectangles.
          if (ok&& imageStatus==null){
            lastRenderedPageRectangle.x = lastRenderedRectangle.x;
            lastRenderedPageRectangle.y = lastRenderedRectangle.y;
            lastRenderedPageRectangle.width = lastRenderedRectangle.width;
            lastRenderedPageRectangle.height = lastRenderedRectangle.height;
            lastRenderedPageBounds.x = lastRenderedBounds.x;
            lastRenderedPageBounds.y = lastRenderedBounds.y;
            lastRenderedPageBounds.width = lastRenderedBounds.width;
            lastRenderedPageBounds.height = lastRenderedBounds.height;
            
            // Depths of 8 bits or less use byte lines unless images are combined. Everything else
            // uses int lines.
            if (imageHeader.pixelDepth<= 8 && !combineImages)
              createImage(tempImage.getPageRender(),byteLines,visRec,tempImage,null);
            else
              createImage(tempImage.getPageRender(),intLines,visRec,tempImage,null);

            lastRenderedPageRectangle.x = lastRenderedRectangle.x;
            lastRenderedPageRectangle.y = lastRenderedRectangle.y;
            lastRenderedPageRectangle.width = lastRenderedRectangle.width;
            lastRenderedPageRectangle.height = lastRenderedRectangle.height;
            lastRenderedPageBounds.x = lastRenderedBounds.x;
            lastRenderedPageBounds.y = lastRenderedBounds.y;
            lastRenderedPageBounds.width = lastRenderedBounds.width;
            lastRenderedPageBounds.height = lastRenderedBounds.height;
            drawOK=true;
            drawImage = true;
            
            setImageComplete(true);
        
            pageImageFilename=null;

            if (!isTempImageNull()){
              if (tempImage.getTempImage().getSource() instanceof jiRenderFile){
            	  pageImageFilename=((jiRenderFile)tempImage.getTempImage().getSource()).getFilename();
              }
            }
          }

          if (jiLogManager.isTrace(TRACE_TIME)){
            t=System.currentTimeMillis()-t;
            jiLogManager.logText(parentId,"Page rendered in "+jiUtil.friendlyTime(t));
          }
        } else{
            ok = true;
        }
      } catch (Exception ex){
        // a failed render is dropped; the cleanup below still runs
      } finally{
        try{
          progressRendered=false;

          // startTime is only nonzero once the render has begun, so renderTime is only recorded
          // for real, non-thumbnail renders.
          if (!thumbnail && startTime>0){
            renderTime=System.currentTimeMillis()-startTime;

            if (jiLogManager.isTrace(TRACE_NET) || jiLogManager.isTrace(TRACE_DECOMP)){
              jiLogManager.logText(parentId,thumbnail+":Render complete in "+renderTime+" milliseconds");
            }

            if (imageHeader!=null){
              imageHeader.renderTime=renderTime;
            }
          } else if (!thumbnail){
            if (jiLogManager.isTrace(TRACE_NET))jiLogManager.logText(parentId,thumbnail+":Render complete");
          }

          hideNextRenderProgress=false;

          tempImage.renderStarted=false;

          if (annotationProcessor!=null)
            annotationProcessor.setGeneratingPage(false);

          // The main view refreshes its thumbnail when the page size changed. A thumbnail only
          // clears the page-size-changed flag.
          if (!processedStates){
            jiAnnotations ga=getAnnotations();
            if (ga!=null){
              if (!thumbnail){
                if (ga.isPageSizeChanged(getPage())){
                  updateThumb(getPage());
                }
              } else{
                ga.clearPageSizeChanged(getPage());
              }
            }
          }
        } catch (Exception ex){
          jiLogManager.handleException(parentId,ex);
        }
      }
    }

    return ok;
  }

  @Override
  public final void setMagFactor(int magFactor,Object u){
      if (this.magFactor!=magFactor){
          try {
              setCopyPositions=true;
              setUseAnnotationCopy(true);

              this.magFactor=magFactor;
              
              // Clamped to 2..25, e.g. 30 becomes 25 and 1 becomes 2. The comparison uses the
              // unclamped value, so asking for 30 when already at 25 still runs the update.
              this.magFactor=Math.min(this.magFactor,25);
              this.magFactor=Math.max(this.magFactor,2);
              this.magFactorSet=true;

              updateMagPrefs();

              updateMagnifier();
          } catch (Exception ex){
              jiLogManager.handleException(parentId,ex);
          } finally{
              // The annotation copy is only used during the update and is always switched off,
              // even on failure.
              setUseAnnotationCopy(false);
          }
      }
  }

  @Override
  public final int getMagFactor(){
      // Until setMagFactor has run once, the value comes from prefs, which is given the current
      // field value. prefs must be non-null.
      return magFactorSet?magFactor:prefs.getMagFactor(magFactor);
  }

}
