/*
 * Base for renderers that lay a document out into pages and draw a page onto a Graphics2D or into
 * a PNG file. Subclasses fill document while opening and then set paginationEnd or openError.
 * blockForPage polls the page count and waits on paginationEvent, which the subclasses and the
 * inner PaginationListener notify, so another thread can wait for a page while pagination runs.
 * render clears the document's RendererStatus, draws the page and reports start, end and any error
 * flags through the StatusManager of the shared RenderingContext.
 */
package com.renririx.ooxml.api;

import com.renririx.font.api.FontFinder;
import com.renririx.ooxml.RendererStatus;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.fixedmodel.Document;
import com.renririx.ooxml.fixedmodel.Page;
import com.renririx.ooxml.textsearch.WordFinderEngine;
import com.renririx.util.api.LoggerListener;
import com.renririx.util.api.MultiFormatImageDecoder;
import com.renririx.util.api.OfficeRendererInterface;
import com.renririx.util.api.StatusListener;
import com.renririx.util.api.ViewONEObjectFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

public abstract class OfficeRenderer implements OfficeRendererInterface {
	
	/**
	 * Return codes of blockForPage. INVALID covers both an index below 1 and a wait that timed
	 * out.
	 */
	public static final int PAGE_STATUS_INVALID = 1;
	public static final int PAGE_STATUS_NOT_EXIST = 2;
	public static final int PAGE_STATUS_READY = 3;
	public static final int PAGE_STATUS_REQUIRES_UPDATE = 4;
	
	protected Document document = new Document();
	protected RenderingContext renderingContext = new RenderingContext();
	protected boolean openError = false;
	
	/**
	 * Monitor for paginationEnd. blockForPage waits on it in 100 ms slices, and notifyAll wakes it
	 * when opening or pagination ends.
	 */
	protected Object paginationEvent = new Object();
	protected PaginationListener paginationListener = new PaginationListener();
	protected boolean paginationEnd = false;
	/**
	 * Numbers of pages drawn before pagination ended whose page had a forward reference. Each
	 * number is stored once, and subclasses send pageUpdate for each after loading.
	 */
	protected ArrayList<Integer> renderUpdateList = new ArrayList<Integer>();
	
	/**
	 * A null decoder is logged at level 1 and rejected before anything is stored in the context.
	 */
	public OfficeRenderer(MultiFormatImageDecoder imageProvider) {
		if (imageProvider == null) {
			renderingContext.getLogger().log(1, 
				"OfficeRender constructor : MultiFormatImageDecoder is Null");
			throw (new NullPointerException(
				"OfficeRender constructor(StreamUtilities,MultiFormatImageDecoder): MultiFormatImageDecoder is Null"));
		}
		renderingContext.setImageDecoder(imageProvider);
	}
	
	public OfficeRenderer(ViewONEObjectFactory oFactory) {
		if (oFactory == null) {
			renderingContext.getLogger().log(1, "OfficeRender constructor : ViewONEObjectFactory is Null");
			throw (new NullPointerException(
			"OfficeRender constructor(objectFactory): ViewONEObjectFactory is Null"));
		}
		renderingContext.setObjectFactory(oFactory);
	}
	
	@Override
	public int getPageCount() {
		if (document == null) {
			return 0;
		}
		return document.getPagesCount();
	}
	
	/**
	 * Page indexes are 1-based: an index equal to the count passes the check. The result is -1
	 * when there are no pages, the index exceeds the count, or getPage returns null.
	 */
	@Override
	public float getPageWidth(int index) {
		if (document == null) {
			return -1.0f;
		}
		if (document.getPagesCount() == 0) {
			return -1.0f;
		}
		if (index > document.getPagesCount()) {
			return -1.0f; 
		}
		
		Page page = document.getPage(index);
		if (page == null) {
			return -1.0f;
		}
		return (float) page.getDrawingSurface().getOuterRect().getWidth();
	}
	
	@Override
	public float getPageHeight(int index) {
		if (document == null) {
			return -1.0f;
		}
		if (document.getPagesCount() == 0) {
			return -1.0f;
		}
		if (index > document.getPagesCount()) {
			return -1.0f; 
		}
		
		Page page = document.getPage(index);
		if (page == null) {
			return -1.0f;
		}
		return (float) page.getDrawingSurface().getOuterRect().getHeight();
	}
	
	/**
	 * Returns this page's RendererStatus bit mask, or FATAL_ERROR_FLAG when the page can't be
	 * found.
	 */
	@Override
	public int render(Graphics2D g, int pageNo, float resFactor, Rectangle clipBounds) {
		if (document == null) {
			return RendererStatus.FATAL_ERROR_FLAG;
		}
		if (document.getPagesCount() == 0) {
			return RendererStatus.FATAL_ERROR_FLAG;
		}
		if (pageNo > document.getPagesCount()) {
			return RendererStatus.FATAL_ERROR_FLAG; 
		}
		
		Page page = document.getPage(pageNo);
		if (page == null) {
			return RendererStatus.FATAL_ERROR_FLAG;
		}
		
		// While pagination runs, a page with a forward reference is recorded once so it can be
		// announced with pageUpdate after loading ends.
		if (page.hasForwardReference() && ! paginationEnd) {
			if (! renderUpdateList.contains(pageNo)) {
				renderUpdateList.add(Integer.valueOf(pageNo));
			}
		}
		
		renderingContext.getStatusManager().renderingStart(pageNo);
		
		Graphics2D g2 = null;
		try
		{
			// Draws on a copy of g so the transform, clip and hints set below don't reach the
			// caller. The copy is disposed in finally.
			g2 = (Graphics2D) g.create();
			GraphicsConfiguration gCfg = g2.getDeviceConfiguration();
			// The normalizing transform maps user space to 72 units per inch on the device. After
			// it, resFactor scales uniformly, so resFactor 2 doubles every coordinate.
			AffineTransform defaultAF = gCfg.getDefaultTransform();
			defaultAF.concatenate(gCfg.getNormalizingTransform());
			g2.transform(defaultAF);
			g2.scale(resFactor, resFactor);
			
			// The clip is applied after scaling, so clipBounds is given in unscaled page units.
			if (clipBounds != null) {
				g2.clipRect(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);
			}
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			
			// The status object belongs to the document, so it is cleared before each page. The
			// value returned afterwards holds only this page's flags.
			document.getRendererStatus().resetStatus();
			page.render(g2, renderingContext);
			// Listeners get renderingEnd first and then any error flags. If page.render throws,
			// neither event fires and the exception propagates after g2 is disposed.
			renderingContext.getStatusManager().renderingEnd(pageNo);
			
			if (document.getRendererStatus().getStatus() > 0) {
				renderingContext.getStatusManager().renderingError(pageNo, document.getRendererStatus().getStatus());
			}
			
		}
		finally {
			if (g2 != null) {
				g2.dispose();
			}
		}
		return document.getRendererStatus().getStatus();
	}
	
	public int render2PNG(String pngFileName, int pageNo, int dpi, Rectangle clipBounds) {
		Page page = document.getPage(pageNo);
		if (page == null) {
			return RendererStatus.FATAL_ERROR_FLAG;
		}
		
		// dpi is turned into a scale against 72 units per inch. For example, dpi 144 gives
		// resFactor 2, so a 720 by 540 page becomes a 1440 by 1080 image.
		float resFactor = (float) dpi / 72;
		int width = 0;
		int height = 0;
		
		if (clipBounds == null) {
			width = (int) (page.getDrawingSurface().getOuterRect().getWidth() * resFactor);
			height = (int) (page.getDrawingSurface().getOuterRect().getHeight() * resFactor);
		} else {
			width = (int) (clipBounds.getWidth() * resFactor);
			height = (int) (clipBounds.getHeight() * resFactor);
		}
		
		// A page or clip that scales to under one pixel, or is negative, yields FATAL_ERROR_FLAG
		// instead of an image.
		if (width <= 0 || height <= 0) {
			return RendererStatus.FATAL_ERROR_FLAG;
		}
		
		BufferedImage bImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = null;
		try {
			g2 = bImg.createGraphics();
			
			// TYPE_INT_RGB pixels start at zero (black), so the whole image is filled before the
			// page is drawn.
			g2.setBackground(Color.white);
			g2.fillRect(0, 0, bImg.getWidth(), bImg.getHeight());
			if (clipBounds != null) {
				// Moves the scaled clip origin to the image's top-left corner. For example, clip x
				// 100 at resFactor 2 shifts drawing left by 200 pixels.
				g2.translate(-clipBounds.getX() * resFactor, -clipBounds.getY() * resFactor);
			}

			// The page status is returned after a successful write. An IOException while writing
			// replaces it with OUTPUT_PATH_ERROR_FLAG.
			int retStatus = render(g2, pageNo, resFactor, clipBounds);
			
			String fileName = pngFileName.replace('\\', '/');
			File outputFile = new File(fileName);
			ImageIO.write(bImg, "png", outputFile);
			
			return retStatus;
		} catch (IOException ioEx) {
			return RendererStatus.OUTPUT_PATH_ERROR_FLAG;
		}
		finally {
			if (g2 != null) {
				g2.dispose();
			}
		}
	}
	
	@Override
	public int blockForPage(int index) {
		if (index < 1) {
			return PAGE_STATUS_INVALID;
		}
		
		long endTime = System.currentTimeMillis() + 120000; // after 2 min time out
		long pageCount = -1;
		
		if (document != null) {
			pageCount = document.getPagesCount();
		}
		
		while (System.currentTimeMillis() < endTime) {
			if (openError)
			{
				return PAGE_STATUS_NOT_EXIST;
			}
			
			long prevCount = pageCount;
			pageCount = document.getPagesCount();
			// Progress extends the deadline, so slow but advancing pagination doesn't time out.
			// For example, a count going from 3 to 4 restarts the 120000 ms window.
			if (pageCount > prevCount) {
				endTime = System.currentTimeMillis() + 120000; // after 2 min time out
			}
			
			if (paginationEnd) {
				if (index <= document.getPagesCount()) {
					return PAGE_STATUS_READY;
				} else {
					return PAGE_STATUS_NOT_EXIST;
				}
			}
			
			if (index <= document.getPagesCount()) {
				// A page that exists but refers forward to later content is reported as needing an
				// update while pagination is still running.
				if (document.getPage(index).hasForwardReference()) {
					return PAGE_STATUS_REQUIRES_UPDATE;
				} else {
					return PAGE_STATUS_READY;
				}
			}
			// paginationEnd is checked again under the monitor before waiting, so a notifyAll sent
			// under that monitor after the earlier check is not missed. wait(100) also limits each
			// sleep so page-count growth is seen without a notification.
			synchronized (paginationEvent) {
				if (paginationEnd) {
					if (index <= document.getPagesCount()) {
						return PAGE_STATUS_READY;
					} else {
						return PAGE_STATUS_NOT_EXIST;
					}
				} else {
					try {
						paginationEvent.wait(100);
					} catch (InterruptedException ex) {
						return PAGE_STATUS_NOT_EXIST;
					}
				}
			}
		}
		return PAGE_STATUS_INVALID;
		
	}
	
	@Override
	public void addStatusListener(StatusListener l) {
		if (l == null) {
			renderingContext.getLogger().log(1, 
					"OfficeRenderer addStatusListener() : StatusListener is Null");
			return;
		}
		renderingContext.getStatusManager().add(l);
	}
	
	@Override
	public void addLoggerListener(LoggerListener l) {
		if (l == null) {
			renderingContext.getLogger().log(1, 
					"OfficeRenderer addLoggerListener() : StatusListener is Null");
			return;
		}
		renderingContext.getLogger().add(l);
	}
	
	/**
	 * A null finder is ignored and the current one is kept.
	 */
	@Override
	public void setFontFinder(FontFinder fontFinder) {
		if (fontFinder == null) {
			return;
		}
		renderingContext.setFontFinder(fontFinder);
	}
	
	public FontFinder getFontFinder() {
		return renderingContext.getFontFinder();
	}

	public void findWords(int slideNo, WordFinder finder) {
		// Each call builds a new search engine over the current document. slideNo is passed
		// through unchanged.
		WordFinderEngine fEngine = new WordFinderEngine(document, finder);
		fEngine.findWords(slideNo);
	}

	public void setShadeHeader(boolean bVal) {
		renderingContext.setShadeHeader(bVal);
	}
	
	public RenderingContext getRenderingContext() {
		return renderingContext;
	}
	
	@Override
	public void addSetting(String key, Object val) {
		renderingContext.addSetting(key, val);
	}
	
	/**
	 * Registered by the subclass open methods. It only wakes blockForPage waiters, at docOpenEnd
	 * and paginationEnd, and ignores all other events.
	 */
	private class PaginationListener implements StatusListener 	{
		
		@Override
		public void docOpenStart() {	}
		@Override
		public void docOpenEnd() {			
			synchronized	(paginationEvent)	{
				paginationEvent.notifyAll();
			}	
		}
		@Override
		public void paginationStart(int pageNo) 	{	}
		@Override
		public void paginationEnd(int slides) 	{			
			synchronized	(paginationEvent)	{
				paginationEvent.notifyAll();
			}			
		}		
		@Override
		public void paginationError(int slideNo,int errorStatus) 
		{	}		
		@Override
		public void renderingStart(int slideNo) 
		{	}		
		@Override
		public void renderingEnd(int slideNo) 		{	}		
		@Override
		public void renderingError(int slideNo,int errorStatus) 	{	}
		@Override
		public void pageUpdate(int slideNo) 	
		{	}		
	}	
}
