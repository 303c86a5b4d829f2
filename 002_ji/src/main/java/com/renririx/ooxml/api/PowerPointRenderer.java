/*
 * Opens PowerPoint presentations from a stream and loads their slides into the inherited document
 * for rendering. The zip-based package format goes through PowerPointPackage, and the
 * structured-storage format goes through PowerpointDocument. Each open emits docOpenStart,
 * registers the pagination listener and loads the slides. It then marks pagination ended under the
 * monitor, sends pageUpdate for slides drawn early, and sends docOpenEnd from finally. Size
 * queries go to whichever presentation model was loaded, and render maps visible-slide positions
 * to actual slide numbers when hidden slides are not displayed.
 */
package com.renririx.ooxml.api;

import com.renririx.font.api.InvalidFontException;
import com.renririx.ooxml.RendererStatus;
import com.renririx.ooxml.common.EngineAbortException;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.filters.office2003.ppt.PowerpointDocument;
import com.renririx.ooxml.packages.PowerPointPackage;
import com.renririx.ooxml.pml.DisplayPreferences;
import com.renririx.ooxml.pml.Presentation;
import com.renririx.ooxml.ppt.PptContext;
import com.renririx.ooxml.ppt.PptMasterManager;
import com.renririx.ooxml.ppt.PptPresentation;
import com.renririx.structuredstorage.reader.StructuredStorageReader;
import com.renririx.util.api.MultiFormatImageDecoder;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.InputStream;

public class PowerPointRenderer extends OfficeRenderer {
	
	/**
	 * Set only by openPptx, while pptPresentation is set only by openPpt. Accessors check
	 * pmlPresentation first.
	 */
	private Presentation pmlPresentation;
	private PptPresentation pptPresentation;
	private DisplayPreferences displayPreferences;
	
	public PowerPointRenderer(MultiFormatImageDecoder imageProvider) {
		super(imageProvider);
		renderingContext.setMode(RenderingContext.MODE_PML);
	}
	
	/**
	 * showMode 0 displays hidden slides with slide-show off, and any other value does the reverse.
	 * Returns 0 on success or a RendererStatus flag. An EngineAbortException surfaces as
	 * InterruptedException.
	 */
	public int openPptx(InputStream pptxInput, int showMode) throws java.lang.InterruptedException {
		renderingContext.getStatusManager().docOpenStart();
		
		// With a null stream no pagination listener is registered, so setting openError is what
		// lets blockForPage stop waiting.
		if (pptxInput == null) {
			openError = true;
			renderingContext.getStatusManager().docOpenEnd();
			renderingContext.getLogger().log(1, 
				"PowerPointRenderer openPptx(InputStream,int) :  InputStream is Null");
			return RendererStatus.INPUTSTREAM_ERROR_FLAG;
		}
		
		displayPreferences = new DisplayPreferences();
		displayPreferences.setSlideShow((showMode != 0));
		displayPreferences.setDisplayHiddenSlides((showMode == 0));
		
		// Registered on every open call, and StatusManager keeps duplicates, so opening twice adds
		// it twice.
		renderingContext.getStatusManager().add(this.paginationListener);
		
		try {
			PowerPointPackage pptxPkg = new PowerPointPackage();
			pptxPkg.open(pptxInput, renderingContext);
			
			pmlPresentation = pptxPkg.getPresentation();
			if (pmlPresentation == null) {
				openError = true;
				renderingContext.getStatusManager().docOpenEnd();
				// finally also sends docOpenEnd, so listeners receive it twice on this path.
				renderingContext.getLogger().log(5, "" + RendererStatus.FILE_OPEN_ERROR_FLAG);
				return RendererStatus.FILE_OPEN_ERROR_FLAG; 
			}
			 
			// loadSlides fills document. The paginationEnd set after it tells blockForPage that
			// the page count is final.
			pmlPresentation.loadSlides(document, renderingContext);
			
			// Setting the flag and notifying under the monitor blockForPage waits on wakes every
			// waiter.
			synchronized (paginationEvent) {
				paginationEnd = true;
				paginationEvent.notifyAll();
			}
			
			// Slides that render drew early because of forward references now get a pageUpdate
			// event, in the order they were drawn.
			for (int lcv = 0; lcv < renderUpdateList.size(); lcv++) {
				int slideNo = renderUpdateList.get(lcv);
				renderingContext.getStatusManager().pageUpdate(slideNo);
			}
			return 0;
			
		} catch (EngineAbortException eae) {
			openError = true;
			renderingContext.getLogger().log(2, eae);
			throw(new InterruptedException());
		} catch (InvalidFontException e) {
			paginationEnd = true;
			renderingContext.getLogger().log(1, "" + RendererStatus.INVALID_FONT_FLAG);
			renderingContext.getLogger().log(1, "Invalid font");
			return RendererStatus.INVALID_FONT_FLAG; 
		} catch (Throwable e) {
			renderingContext.getLogger().log(2, e);
			openError = true;
			renderingContext.getLogger().log(5, "" + RendererStatus.FATAL_ERROR_FLAG);
			return RendererStatus.FATAL_ERROR_FLAG; 
		} finally {
			renderingContext.getStatusManager().docOpenEnd();
		}
	}
	
	/**
	 * Follows the same sequence as openPptx for the binary format. showMode only sets slide-show
	 * mode, and hidden-slide display is not set here.
	 */
	public int openPpt(InputStream pptInput, int showMode)  throws java.lang.InterruptedException {
		renderingContext.getStatusManager().docOpenStart();
		
		if (pptInput == null) {
			openError = true;
			renderingContext.getStatusManager().docOpenEnd();
			renderingContext.getLogger().log(1, 
				"PowerPointRenderer openPpt(InputStream,int) :  InputStream is Null");
			return RendererStatus.INPUTSTREAM_ERROR_FLAG;
		}
				
		displayPreferences = new DisplayPreferences();
		displayPreferences.setSlideShow((showMode != 0));
		
		renderingContext.getStatusManager().add(this.paginationListener);
		
		try {
			StructuredStorageReader sRdr = new StructuredStorageReader(pptInput);			
			PowerpointDocument pptDoc = new PowerpointDocument(sRdr);
			
			if (pptDoc == null) {
				openError = true;
				renderingContext.getStatusManager().docOpenEnd();
				renderingContext.getLogger().log(5, "" + RendererStatus.FILE_OPEN_ERROR_FLAG);
				return RendererStatus.FILE_OPEN_ERROR_FLAG; 
			}
			 
			// The context carries the parsed document and a new master manager into
			// PptPresentation, which loads the slides into document.
			PptContext pptContext = new PptContext(renderingContext);
			pptContext.setPowerpointDocument(pptDoc);
			pptContext.setMasterManager(new PptMasterManager());
			
			pptPresentation = new PptPresentation(pptContext);
			pptPresentation.loadSlides(document, renderingContext);
			
			synchronized (paginationEvent) {
				paginationEnd = true;
				paginationEvent.notifyAll();
			}
												
			for (int lcv = 0; lcv < renderUpdateList.size(); lcv++) {
				int slideNo = renderUpdateList.get(lcv);
				renderingContext.getStatusManager().pageUpdate(slideNo);
			}
			
			return 0;
			
		} catch (EngineAbortException eae) {
			openError = true;
			renderingContext.getLogger().log(2, eae);
			throw(new InterruptedException());
		} catch (InvalidFontException e) {
			paginationEnd = true;
			renderingContext.getLogger().log(1, "" + RendererStatus.INVALID_FONT_FLAG);
			renderingContext.getLogger().log(1, "Invalid font");
			return RendererStatus.INVALID_FONT_FLAG; 
		} catch (Throwable e) {
			renderingContext.getLogger().log(2, e);
			openError = true;
			renderingContext.getLogger().log(5, "" + RendererStatus.FATAL_ERROR_FLAG);
			return RendererStatus.FATAL_ERROR_FLAG; 
		} finally {
			renderingContext.getStatusManager().docOpenEnd();
		}
	}
	
	/**
	 * For a pptx with hidden slides not displayed, only visible slides are counted. Otherwise
	 * every page in document is counted.
	 */
	public int getSlideCount() {
		if (document == null) {
			return 0;
		}
		
		if (pmlPresentation != null) {
			if (displayPreferences.isDisplayHiddenSlides()) {
				return document.getPagesCount();
			} else {
				return pmlPresentation.getVisibleSlidesCount();
			}	
		}
		
		return document.getPagesCount();
	}
	
	public String[] getCustomShowList() {
		return null;
	}
	
	/**
	 * A non-blank name gives an empty order array. A null or blank name is logged and gives null.
	 */
	public int[] getCustomShowOder(String customShowName) {
		if ((customShowName != null) && (! customShowName.trim().equals("")))
		{			
			return new int[0];
		}
		else
		{
			renderingContext.getLogger().log(1, 
					"PowerPointRenderer getCustomShowOder(String) : Custome Show Name is null or empty");
		}
		return null;
	}
	
	/**
	 * Uses the pptx model first, then the binary one, and returns 0 when neither has loaded.
	 */
	public int getSlideWidth() {
		if (pmlPresentation != null) {
			return pmlPresentation.getSlideWidth();
		} else if (pptPresentation != null) {
			return pptPresentation.getSlideWidth();
		}

		return 0;
	}
	
	public int getSlideHeight() {
		if (pmlPresentation != null) {
			return pmlPresentation.getSlideHeight();
		} else if (pptPresentation != null) {
			return pptPresentation.getSlideHeight();
		}

		return 0;
	}
	
	public int getNotesWidth() {
		if (pmlPresentation != null) {
			return pmlPresentation.getNotesWidth();
		} else if (pptPresentation != null) {
			return pptPresentation.getNotesWidth();
		}

		return 0;
	}
	
	public int getNotesHeight() {
		if (pmlPresentation != null) {
			return pmlPresentation.getNotesHeight();
		} else if (pptPresentation != null) {
			return pptPresentation.getNotesHeight();
		}

		return 0;
	}
	
	public String getNotesText(int slideNo) {
		return "";
	}
	
	public int renderNotes(Graphics2D g, int slideNo, float resolutionFactor) {
		return 0;
	}
	
	public DisplayPreferences getDisplayPreferences() {
		return displayPreferences;
	}
	
	public void setDisplayPreferences(DisplayPreferences dPrefs) {
		displayPreferences = dPrefs;
	}
	
	@Override
    public int render(Graphics2D g, int pageNo, float resFactor, Rectangle clipBounds) {
		int slideNo = pageNo;
		
		if (pmlPresentation != null) {
			if (! displayPreferences.isDisplayHiddenSlides()) {
				slideNo = pmlPresentation.getActualSlideNumber(pageNo - 1);
			}
		}
		
        if ((document == null) || (slideNo <= 0) || (slideNo > document.getPagesCount())) {
			return RendererStatus.FATAL_ERROR_FLAG;
		}
		return super.render(g, slideNo, resFactor, clipBounds);
	}
	
	@Override
	public int openDocument(InputStream docInput, boolean isMSO2007Plus) throws java.lang.InterruptedException {
		if (isMSO2007Plus) {
			return openPptx(docInput, 0);
		} else {
			return openPpt(docInput, 0);
		}
	}	
}
