package com.renririx.util.api;

import com.renririx.font.api.FontFinder;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.InputStream;

/**
 * Interface representing functionality required by an Office 
 * Document Renderer. This is a interface around the com.renririx.olerenderer.OfficeRenderer
 * class.
 * 
 *
 */

public interface OfficeRendererInterface {

	/**
	 * Adds an {@link com.renririx.util.api.LoggerListener} to the renderer
	 * @param ll
	 */
	public void addLoggerListener(LoggerListener ll);
	
	/**
	 * Adds a {@link com.renririx.util.api.StatusListener} to the renderer
	 * @param sl
	 */
	public void addStatusListener(StatusListener sl);
	
	/**
	 * Installs the {@link com.renririx.font.api.FontFinder} to this renderer.
	 * @param fontFinder
	 */
	public void setFontFinder(FontFinder fontFinder);
	
	/**
	 * Opens the Office Document given as an InputStream in (an)other thread(s).
	 * @param inputStream An input stream containing the Office Document file.
	 * @param async true = document parsing will be done in a separate thread. <br>
	 * 				false = two separate threads will be created: one to parse the document
	 * and another to render the document.
	 * @return 0 if successful<br>
	 * 		   errorcode if unsuccessful. 
	 * @throws InterruptedException 
	 */
	public int openDocument( InputStream inputStream, boolean async) throws InterruptedException;
	
	/**
	 * Renders a single page on a Graphics2D context
	 * @param g
	 * @param pageIndex
	 * @param renderAtScale
	 * @param cliprect Rectangle object representing the clip area of the display monitor.
	 * @return 0 if successful<br>
	 * 		   errorcode if unsuccessful. 
	 */
	public int render( Graphics2D g, int pageIndex, float renderAtScale, Rectangle cliprect);
	
	/**
	 * Blocks for page with the given index.
	 * @param pageIndex
	 * @return int indicating if the page is available.
	 */
    public int blockForPage( int pageIndex);
    
    /**
     * Gets the page count, or the number of pages as calculated by the renderer 
     * up to the current time.
     * @return the page count
     */
	public int getPageCount();
		
	/** 
	 * Gets the page width (in pixels) of the page with index pageIndex. The 
	 * page is rendered at 72dpi.
	 * @param pageIndex
	 * @return the pageWidth
	 */
    public float getPageWidth( int pageIndex);
    
	/** 
	 * Gets the page height (in pixels) of the page with index pageIndex. The 
	 * page is rendered at 72dpi.
	 * @param pageIndex
	 * @return the pageHeight
	 */
    public float getPageHeight( int pageIndex);
    
    /**
     * Adds a setting to the renderer.
     * @param key
     * @param value
     */
    public void addSetting(String key, Object value);
}
