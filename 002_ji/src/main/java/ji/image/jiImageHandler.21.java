package ji.image;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.image.ColorModel;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotationItem;
import ji.awt.jiRectangle;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.output.ImageGetter;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileUtils;
import ji.render.jiImage;
import ji.util.CommonUtil;
import ji.util.jiGrabContext;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

public class jiImageHandler extends jiPanel implements AdjustmentListener, jiStatusListener, ActionListener,
		jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler, ImageGetter
{
    private static final Cursor cursorDefault = new Cursor(Cursor.DEFAULT_CURSOR);
    private static final Cursor cursorAnnotPointer = new Cursor(Cursor.HAND_CURSOR);
    private static Cursor oldCursor;

    private final jiFileFactory fileFactory = jiFileFactory.get();

    private jiImageHeader imageHeader;

    // state
    private double zoom = 1.0;
    private int page;
    private final jiRectangle lastRenderedPageRectangle = new jiRectangle();
    private final jiRectangle lastRenderedPageBounds = new jiRectangle();
    private final jiRectangle lastRenderedRectangle = new jiRectangle();
    protected final jiRectangle lastRenderedBounds = new jiRectangle();
    private boolean forceRenderFileCaching;

    private boolean endingAnnot;
    private boolean drawingMag;
    private boolean overlayAnnotsOnly;

    private boolean processingTextAnnot;

    private final ImageWrapper tempImage = new ImageWrapper();
    private SingleImageWrapper renderImageWrapper = null;

    private boolean selectingAnnotation;
    private String filename;
    private final AtomicBoolean editingAnnotations = new AtomicBoolean(false);
    private jiAnnotationItem annotationInDraw;
    private final jiDocument parent;
    private boolean printing;
    private boolean thumbnail;
    private Image trialImage;
    private int trialPicWidth;
    private int trialPicHeight;
    private final boolean tempWorker;

    private boolean printVisibleOnly;

    private boolean drawingAnnotation;
    private int drawingAnnotationType = -1;
    protected jiAnnotate annotationProcessor;
    private boolean clipCopy;
    private boolean startedAnnotation;

    @Override
    public final boolean isSelectingAnnotation()
    {
        // Without any annotations the result is false even if the selection flag is still set.
        if (hasSomeAnnotations())
        {
            return selectingAnnotation;
        }
        return false;
    }

    @Override
    public final void endAnnotationSelection()
    {
        // Only ends a selection that is in progress. The private variant also resets the cursor
        // when no selection is active.
        if (selectingAnnotation)
        {
            setSustainAnnotation(false);
            endAnnotationSelection(false);
        }
    }

    /**
     * Clears the selection flag, repaints only when asked, and puts the default cursor back.
     */
    private final void endAnnotationSelection(boolean doRepaint)
    {
        try
        {
            if (selectingAnnotation)
            {
                selectingAnnotation = false;
                if (doRepaint)
                {
                    fireDisplayUpdate(new jiDisplayEvent(this, 24, page));
                }
            }
            if (cursorAnnotPointer != null)
            {
                setCursor(cursorDefault);
                oldCursor = null;
            }
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }

    @Override
    public final void endAnnotation()
    {
        endAnnotation(false);
    }

    @Override
    public final void clearProcessingAnnotation()
    {
        processingTextAnnot = false;
    }

    @Override
    public final void endAnnotation(boolean justDeleteInProcess)
    {
    	// Without an annotation licence, nothing is ended: key mappings, flags and the cursor all
    	// stay as they are.
    	if (!jiUtil2.isAnnotLicAvailable(parentId))
    	{
    		return;
    	}
    	
        // remove the annotation key mappings
        unregisterAnnotationKeys();
        startedAnnotation = false;
        // endingAnnot stops re-entry while the dialog is cancelled or the processor ends the
        // annotation. The finally block clears it even when one of them throws.
        if (!endingAnnot)
        {
            try
            {
                endingAnnot = true;
                cancelDialog(false);
                if (annotationProcessor != null)
                {
                    if (drawingAnnotation && annotationInDraw != null)
                    {
                        annotationInDraw.setDrawing(false);
                        // An annotation still being drawn is kept only when saving is wanted: type
                        // 7 only if it has text, and type 8 always. Any other type is deleted.
                        if (justDeleteInProcess)
                        {
                            deleteAnnotation(annotationInDraw);
                        }
                        else if (annotationInDraw.getType() == 7)
                        {
                            if (jiUtil.isEmpty(annotationInDraw.getText()))
                            {
                                deleteAnnotation(annotationInDraw);
                            }
                            else
                            {
                                saveAnnotation(false);
                            }
                        }
                        else if (annotationInDraw.getType() == 8)
                        {
                            saveAnnotation(false);
                        }

                        else
                        {
                            deleteAnnotation(annotationInDraw);
                        }
                        // The page's annotations are saved after the in-progress one is kept or
                        // deleted.
                        saveAnnotationsForPage(page);
                    }
                    // The drawing state is cleared before the processor is told the annotation has
                    // ended.
                    drawingAnnotationType = -1;
                    annotationInDraw = null;
                    drawingAnnotation = false;
                    annotationProcessor.endAnnotation();
                }
                setCursor(cursorDefault);
                oldCursor = null;
            }
            finally
            {
                endingAnnot = false;
            }
        }
    }

    @Override
    public final void setAnnotationEditor(boolean newSetting)
    {
        editingAnnotations.set(newSetting);
        try
        {
            initAnnotationsObject(null);
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }

    @Override
    public final boolean isAnnotationEditor()
    {
        // The annotations object is set up before the flag is read again. The answer also requires
        // annotation editing to be allowed.
        if (editingAnnotations.get())
        {
            initAnnotationsObject(null);
        }
        return editingAnnotations.get() && isAnnotateEditAllowed();
    }
    
    /**
     * Renders the requested area of the page into an image. When annotations are shown, they are
     * drawn in, going band by band through file-backed int lines if those would be too large for
     * memory.
     */
    private Image createImage(
    		final jiImage image, 
    		final int srcX, 
    		final int srcY, 
    		final int renderW, 
    		final int renderH, 
    		final ColorModel colorModel, 
    		final jiRamLineBytes bytes,
    		final boolean loadAnnotations, 
    		final ColorInfo colorInfo
    		) throws Exception
    {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER))
        {
            jiLogManager.logText(parentId, "createImage a0 x=" + srcX +
                " y=" + srcY +
                " ciW=" + renderW +
                " ciH=" + renderH + 
                " p=" + printing);
        }
        
        Rectangle metaRect = new Rectangle(srcX, srcY, renderW, renderH);
        boolean hasSomeAnnots = canAnnotateThisImage(false) && hasSomeDisplayableAnnotations(printing, false);
        
        int calculatePixelDepth = imageHeader.pixelDepth;
        if (hasSomeAnnots)
        {
        	// Annotations are drawn in colour, so any page with annotations is rendered at 24 bits
        	// whatever its own depth.
        	calculatePixelDepth = 24;
        }
        
        // When printing, a first pass in test mode draws the annotations only to find out whether
        // any are actually drawn. If none are, the plain path below is used and no int buffer is
        // built.
        if (hasSomeAnnots && printing)
        {
            getAnnotations().checkPagesSizes(page, imageHeader, parent, thumbnail);
            try
            {
                image.setTestMode(true);
                if (drawingMag)
                {
                	image.setParameters(colorModel, isInvert(), bytes,
                			-srcX, -srcY, renderW, renderH, this, printing, clipCopy, tempWorker,
                			isUseDithering(), getPrintBitLevel(), calculatePixelDepth);
                }
                else
                {
                    image.setParameters(colorModel, isInvert(), bytes,
                            srcX, srcY, renderW, renderH, this, printing, clipCopy, tempWorker,
                            isUseDithering(), getPrintBitLevel(), calculatePixelDepth);
                }
                drawAnnotations(image, metaRect, colorInfo);
            }
            finally
            {
                image.setTestMode(false);
            }
            if (!image.isDrawDone())
            {
                hasSomeAnnots = false;
            }
        }
        if (hasSomeAnnots)
        {
            getAnnotations().checkPagesSizes(page, imageHeader, parent, thumbnail);
            boolean intsWillUseFile = false;
            // If the source lines already live in a file, the int lines do too. Otherwise the int
            // size trigger decides from renderW and renderH.
            intsWillUseFile = bytes.isUsingFile();
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER))
            {
                jiLogManager.logText(parentId, "hassomeannots rBytes.intsWillUseFile=" + intsWillUseFile);
            }
            if (!intsWillUseFile)
            {
                final int trigger = jiRamLineInts.getTrigger(
                    jiUtil.getLineBytesTrigger(printing, clipCopy, tempWorker, parentId));
                intsWillUseFile = jiRamLineInts.isUseFile(trigger, renderH, renderW, printing, parentId);
                if (intsWillUseFile)
                {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER))
                    {
                        jiLogManager.logText(parentId, "intsWillUseFile override=" + intsWillUseFile);
                    }
                }
            }
            if (intsWillUseFile)
            {
                // These are stored before the band loop changes the rendered rectangles. They are
                // restored after it, including when a band fails with an Exception.
                saveAnnotationRects();  // temp store 
                saveAnnotationPageRects();  // temp store in order to restore
                final jiRamLineInts ints = new jiRamLineInts(renderH, renderW,
                    jiUtil.getLineBytesTrigger(printing, clipCopy, tempWorker, parentId), 
                    parentId,
                    printing,
                    calculatePixelDepth,
                    forceRenderFileCaching);
                // The int lines go to the render wrapper only when it holds this image. Otherwise
                // they go to the temporary wrapper together with the image.
                if (renderImageWrapper.isImageEqual(image))
                {
                    renderImageWrapper.setRamLineInts2(ints);
                }
                else
                {
                    tempImage.setRamLineInts2(ints, image);
                }
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER))
                {
                    jiLogManager.logText(parentId, "created jli file=" + ints.getFilename(false));
                }
                try
                {
                    int[] workingIntBuffer = null;	
                    int bandHeight = 0;
                    if (printing && printVisibleOnly)
                    {
                        bandHeight = renderH;
                    }
                    else
                    {
                        final int bandBytesTrigger = (int) getBandBytesTrigger(printing, clipCopy, tempWorker);
                        // Each band holds as many lines as fit in the band byte trigger at 4 bytes
                        // per pixel, at least 1 and at most renderH. For example, a 4,000,000 byte
                        // trigger with renderW 1000 gives 1000 lines, cut down to renderH if the
                        // image is shorter.
                        bandHeight = Math.min(Math.max(bandBytesTrigger / (renderW * 4), 1), renderH);
                        if (clipCopy)
                        {
                            long maxMemory = jiUtil.getAvailableMemory(parentId);
                            // For the clipboard copy, a line costs 4 bytes in the int buffer plus
                            // 1 byte more, so renderW 2000 needs 10,000 bytes per line.
                            int memoryPerLine = (4 + 1) * renderW;
                            long neededMemory = memoryPerLine * bandHeight;
                            if (neededMemory > maxMemory)
                            {
                                if (maxMemory < memoryPerLine)
                                {
                                    // Can't display the image
                                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER))
                                    {
                                        jiLogManager.logText(parentId, "Not enough memory to render available=" + maxMemory
                                                + ", required per line=" + memoryPerLine);
                                    }
                                    // This is an Error, so the catch (Exception) blocks below do
                                    // not catch it and it leaves createImage without the
                                    // annotation rectangles being restored.
                                    throw new OutOfMemoryError();
                                }
                                // Put half the memory into the int buffer
                                neededMemory = maxMemory / 2;
                                if (neededMemory < memoryPerLine)
                                {
                                    bandHeight = 1;
                                }
                                else
                                {
                                    bandHeight = Math.min(Math.max((int) neededMemory / (renderW * 4), 1), renderH);
                                }
                            }
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER))
                            {
                                jiLogManager.logText(parentId, "Pre allocating int, size=" + bandHeight * renderW);
                            }
                            workingIntBuffer = new int[bandHeight * renderW];
                        }
                        else
                        {
                            workingIntBuffer = allocateIntBuffer(renderW * renderH, renderW, 1);								
                        }
                    }
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER))
                    {
                        jiLogManager.logText(parentId, "Allocating byte, size=" + bandHeight * renderW);
                    }
                    final byte[] chunk = jiFileUtils.allocateByteBuffer(bandHeight * renderW * 4 /* required size (bands) */, renderW, 1, parentId);
                    final int bytesLen = chunk.length;
                    // Lines per pass come from the buffer actually returned, which may differ from
                    // the size requested, not from bandHeight.
                    int linePerPass = bytesLen / (4 * renderW);
                    int totalY = 0;
                    int verticalOffset = 0;
                    // default scale 
                    bytes.setParameters(0, 0, 1.0);
                    final String imageFilename = bytes.getFilename();
                    jiFile f = fileFactory.createInstance(imageFilename, false,  false, 0, false, parentId);
                    // use a negative draw offset when rendering the page image
                    int vertPanOffset = srcY;
                    int horiPanOffset = srcX;
                    try
                    {
                        // The page render is always drawn with a negative offset: a srcY of 0
                        // becomes -1, while -5 stays -5.
                        if (image.equals(tempImage.getPageRender()))
                        {
                            vertPanOffset = Math.min(vertPanOffset, - 1);
                            horiPanOffset = Math.min(horiPanOffset, - 1);
                        }
                    }
                    catch (Exception e)
                    {
                        jiLogManager.handleException(parentId, e);
                    }
                    try
                    {
                        // extra vertical correction, always zero
                        int extraYOffset = 0;
                        tempImage.workingRender4.getImage().setOverlayAnnotsOnly(overlayAnnotsOnly);
                        while (totalY < renderH)
                        {
                            // Correct linePerPass when we are on the last band
                            if (verticalOffset + linePerPass > renderH)
                            {
                                linePerPass = renderH - verticalOffset;
                            }
                            // The file is seeked to the start of the lines not yet read, counted
                            // from totalY.
                            final int seekYOffset = totalY * renderW;
                            // When only the annotation overlay is wanted, the page lines are not
                            // read and the chunk keeps whatever it already held.
                            if (!overlayAnnotsOnly)
                            {
                                f.seek(seekYOffset);
                                f.read(chunk);
                            }
                            totalY +=linePerPass;

                            if (!isPrinting())
                            {
                                // The progress value is a percentage of lines done, e.g. 250 of
                                // 1000 lines gives "25". It is reset to "0" after the loop.
                                setStatus(new jiStatusEvent(this, 4, "" + ((totalY * 100) / renderH)));
                            }
                            if (drawingMag)
                            {
                                tempImage.workingRender4.getImage().setParameters(
                                        colorModel, 
                                        isInvert(), 
                                        chunk,
                                        -horiPanOffset,
                                        -(vertPanOffset - verticalOffset),
                                        renderW, 
                                        linePerPass, 
                                        this,
                                        isUseDithering(),
                                        getPrintBitLevel(),
                                        calculatePixelDepth);
                            }
                            else
                            {
                                tempImage.workingRender4.getImage().setParameters(
                                        colorModel, 
                                        isInvert(), 
                                        chunk,
                                        horiPanOffset,
                                        vertPanOffset - verticalOffset - extraYOffset,
                                        renderW, 
                                        linePerPass, 
                                        this,
                                        isUseDithering(),
                                        getPrintBitLevel(),
                                        calculatePixelDepth);
                            }
                            // update scroll window size for linePerPass 
                            lastRenderedBounds.height = linePerPass;
                            lastRenderedPageBounds.height = linePerPass;
                            lastRenderedPageRectangle.height = linePerPass;
                            lastRenderedRectangle.height = linePerPass;
                            // also update scroll offset
                            if (clipCopy)
                            {
                                setPAScroll(horiPanOffset, vertPanOffset - verticalOffset - extraYOffset);
                            }
                            tempImage.workingRender4.getImage().convertTo24bit(workingIntBuffer);
                            drawAnnotations(tempImage.workingRender4.getImage(), metaRect, colorInfo);
                            //end draw annotations
                            lastRenderedBounds.y += linePerPass;
                            lastRenderedPageBounds.y += linePerPass;
                            lastRenderedRectangle.y += linePerPass;
                            lastRenderedPageRectangle.y += linePerPass;
                            ints.setLinesInts(
                                verticalOffset,tempImage.workingRender4.
                                getImage().getIntData(),
                                renderW,
                                linePerPass);
                            ints.setPixelDepth(calculatePixelDepth);
                            verticalOffset += linePerPass;
                        }
                    }
                    catch (Exception e)
                    {
                        jiLogManager.handleException(parentId, e);
                    }
                    finally
                    {
                        f.close();
                        // The page file is closed first and then deleted if nothing else still
                        // uses it.
                        jiUtil2.deleteFileIfUnused(imageFilename, parentId);
                    }
                    if (!isPrinting())
                    {
                        setStatus(new jiStatusEvent(this, 4, "0"));
                    }
                }
                catch (Exception e)
                {
                    // A failure here only prints the trace. The annotation rectangles are still
                    // restored and the image is still given the int lines.
                    e.printStackTrace();
                }
                // restore the jiRectangle ; see saveAnnotationRects
                restoreAnnotationRects();
                restoreAnnotationPageRects();
                if (drawingMag)
                {
                    image.setParameters(tempImage.workingRender4.getImage().getColorModel(), isInvert(),
                            ints, -srcX, -srcY, renderW, renderH,
                            this, printing, clipCopy, tempWorker,
                            isUseDithering(), getPrintBitLevel(),
                            calculatePixelDepth);
                }
                else
                {
                    image.setParameters(tempImage.workingRender4.getImage().getColorModel(), isInvert(),
                            ints, srcX, srcY, renderW, renderH,
                            this, printing, clipCopy, tempWorker,
                            isUseDithering(), getPrintBitLevel(),
                            calculatePixelDepth);
                }
                image.setOverlayAnnotsOnly(overlayAnnotsOnly);
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER))
                {
                    jiLogManager.logText(parentId, "createImage1 Create image overlayAnnotsOnly=" + overlayAnnotsOnly);
                }
            }
            else // does not intsWillUseFile
            {
                if (drawingMag)
                {
                    image.setParameters(colorModel, isInvert(), bytes,
                            -srcX, -srcY, renderW, renderH,
                            this, printing, clipCopy, tempWorker,
                            isUseDithering(), getPrintBitLevel(),
                            calculatePixelDepth);
                }
                else
                {
                    image.setParameters(colorModel, isInvert(), bytes,
                            srcX, srcY, renderW, renderH,
                            this, printing, clipCopy, tempWorker,
                            isUseDithering(), getPrintBitLevel(),
                            calculatePixelDepth);
                }
                image.setOverlayAnnotsOnly(overlayAnnotsOnly);
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER))
                {
                    jiLogManager.logText(parentId, "createImage1.0 about to annot, overlayAnnotsOnly=" + overlayAnnotsOnly);
                }
                if (loadAnnotations)
                {
                    drawAnnotations(image, metaRect, colorInfo);
                }
            }
        }// test for hasSomeAnnots
        else
        {
            if (drawingMag)
            {
                image.setParameters(colorModel, isInvert(), bytes,
                        -srcX, -srcY, renderW, renderH,
                        this,
                        printing, clipCopy, tempWorker,
                        isUseDithering(), getPrintBitLevel(),
                        calculatePixelDepth);
            }
            else
            {
                image.setParameters(colorModel, isInvert(), bytes,
                        srcX, srcY, renderW, renderH,
                        this,
                        printing, clipCopy, tempWorker,
                        isUseDithering(), getPrintBitLevel(),
                        calculatePixelDepth);
            }
            image.setOverlayAnnotsOnly(overlayAnnotsOnly);
            // convert 8 bit images to 24 bit when CONVERT_8BIT_TO_24BIT is set
            if (parent.
                isSet(jiDocumentConfig.CONVERT_8BIT_TO_24BIT) &&
                imageHeader.pixelDepth == 8)
            {
                image.convertTo24bit();
            }
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER))
            {
                jiLogManager.logText(parentId, "createImage2 about to annot" +
                ", overlayAnnotsOnly=" + overlayAnnotsOnly +
                " hasSomeannots=" + hasSomeAnnots);
            }
        }
        // The trial logo is added only on the server, in trial mode, and not while the document is
        // burning.
        if (CommonUtil.isServer() &&
        		jiUtil.isTrial(parentId) && !getParentDocument().isBurning())
        {
            embedTrialLogo(image, true, renderW, renderH);
        }
        // Annotations, if any, are already drawn into the image data by this point.
        return image.createImage(forceRenderFileCaching);
    }

    private void embedTrialLogo(jiImage image, boolean mono, int renderW, int renderH)
    {
    	jiRamLineBytes rBytes = null;
    	jiRamLineInts rInts = null;
        boolean isAllowedTo24BitMem = image.isAllowConvertToColor();
        try
        {
	        // Mono logos must not turn the image to colour. The original setting is put back in
	        // the finally block.
	        if (mono)
	        {
	            image.setAllowConvertToColor(false);
	        }
	        loadTrialLogo();
	        final int trialPicWidth2 = trialPicWidth;
	        final int trialPicHeight2 = trialPicHeight;
	        // The logo is one eighth of the shorter render side: 800x600 gives 75 pixels.
	        int trialWidth = renderW / 8;
	        if (renderH < renderW)
	        {
	            trialWidth = renderH / 8;
	        }
	
	        // A narrow render that does not match the zoomed page width within 1 pixel is only
	        // part of the page, so the logo gets a fixed width of 32.
	        if (renderW < 256)
	        {
	            int imageWidth = -1;
	            try
	            {
	                imageWidth = (int) (getImageHeader(getPage()).getWidth() * zoom);
	            }
	            catch (Exception e)
	            {
	                jiLogManager.handleException(parentId, e);
	            }
	            if (imageWidth != -1 && (imageWidth > renderW + 1 || imageWidth < renderW - 1))
	            {
	                trialWidth = 32;
	            }
	        }
	        // The height keeps the logo's aspect ratio: a width of 75 for a 300x100 logo gives a
	        // height of 25.
	        final int trialHeight = (int) ((double) trialWidth / trialPicWidth2 * trialPicHeight2);
	        final int trialX = 0;
	        final int trialY = 0;
	        if (mono)
	        {
	        	rBytes = getTrialLogoImageDataMono(trialWidth, trialHeight, trialPicWidth2, trialPicHeight2);
	            image.drawImage(rBytes, trialX, trialY);
	        }
	        else
	        {	        	
	            rInts = getTrialLogoImageDataColor(trialWidth, trialHeight, trialPicWidth2, trialPicHeight2);
	            image.drawImage(rInts, trialX, trialY);
	        }
        }
        finally
        {
            image.setAllowConvertToColor(isAllowedTo24BitMem);
            if (rBytes != null)
            {
            	rBytes.releaseResources(-1);
            }
            if (rInts != null)
            {
            	rInts.releaseResources();
            }
        }
    }

    /**
     * Builds the colour logo as int lines one row at a time, scaled to the requested size. Returns
     * null if grabbing or building fails.
     */
    private jiRamLineInts getTrialLogoImageDataColor(int imageWidth, int imageHeight, int trialPicWidth, int trialPicHeight)
    {
    	loadTrialLogo();
        final int[] bufferRaster;
        jiRamLineInts imageBytes = null;
        try
        {
            bufferRaster = new int[trialPicWidth * trialPicHeight];
            final jiGrabContext context = jiPixelGrabberToDIB.startGrab(trialImage, parentId, false);
            jiPixelGrabberToDIB.grabPixels(parentId, trialImage, context, 0, 0, trialPicWidth, trialPicHeight, trialPicWidth, bufferRaster);
            jiPixelGrabberToDIB.endGrab(trialImage, context);
            int[] lineBytes = new int[trialPicWidth];
            final long bandBytesTrigger = jiUtil.getBandBytesTrigger(false, false, true, parentId);
			final int bytesPerLine = trialPicWidth;
			imageBytes = new jiRamLineInts(trialPicHeight, trialPicWidth, bandBytesTrigger, parentId, printing, 1, false);
            int source;
            int index;
            for (int i = 0; i < trialPicHeight; i++)
            {
                source = i * bytesPerLine;
                index = 0;
                for (int x = source; x < source + bytesPerLine; x++)
                {
                    lineBytes[index] = bufferRaster[x];
                    index++;
                }
                imageBytes.setLineInts(i, lineBytes);
            }
            // Scaling is set only when both target sizes are not negative. With a target width of
            // 75 and a 300 pixel logo, scaleX is 0.25.
            if (imageWidth > -1 && imageHeight > -1)
            {
                final double scaleX = (double) imageWidth / trialPicWidth;
                final double scaleY = (double) imageHeight / trialPicHeight;
                imageBytes.setParameters(0, 0, scaleX, scaleY, imageWidth, imageHeight);
            }
            return imageBytes;
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
            return null;
        }
    }

    /**
     * Mono version of the logo data, one byte per pixel. Only a horizontal scale is set, and null
     * is returned on failure.
     */
    private jiRamLineBytes getTrialLogoImageDataMono(int imageWidth, int imageHeight, int trialPicWidth, int trialPicHeight)
    {
    	loadTrialLogo();
        byte[] bufferRaster = null;
        jiRamLineBytes imageBytes = null;
        try
        {
            bufferRaster = new byte[trialPicWidth * trialPicHeight];
            new jiPixelGrabberToDIB(parentId, null, trialImage, 0, 0, trialPicWidth, trialPicHeight, 0, bufferRaster, 4).grabPixels();
        	
            byte[] lineBytes = new byte[trialPicWidth];
            final long bandBytesTrigger = jiUtil.getBandBytesTrigger(false, false, true, parentId);
			final int bytesPerLine = trialPicWidth;
			imageBytes = new jiRamLineBytes(trialPicHeight, trialPicWidth, bandBytesTrigger, parentId, printing, 1, false);
            int source;
            int index;
            for (int i = 0; i < trialPicHeight; i++)
            {
                source = i * bytesPerLine;
                index = 0;
                for (int x = source; x < source + bytesPerLine; x++)
                {
                    lineBytes[index] = bufferRaster[x];
                    index++;
                }
                imageBytes.setLineBytes(i, lineBytes);
            }
            if (imageWidth > -1 && imageHeight > -1)
            {
                final double scaleX = (double) imageWidth / trialPicWidth;
                imageBytes.setParameters(0, 0, scaleX);
            }
            return imageBytes;
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
            return null;
        }
    }

}
