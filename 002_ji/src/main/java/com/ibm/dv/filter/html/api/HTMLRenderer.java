package com.ibm.dv.filter.html.api;

import com.ibm.dv.filter.html.core.Parser;
import com.renririx.icu.api.ICUDataLoader;
import com.renririx.ooxml.api.OfficeRenderer;
import com.renririx.ooxml.common.BlockContentPipe;
import com.renririx.ooxml.common.EngineAbortException;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.layoutengine.DocumentProcessor;
import com.renririx.util.api.ViewONEObjectFactory;

import java.io.InputStream;

/** This class is a Renderer Class for HTML Document.
 * It parses the HTML document into the Flow Model and lays it out.
 */
public class HTMLRenderer extends OfficeRenderer
{
    float pageWidth = 595f;
    float pageHeight = 842f;
    ICUDataLoader icuDataLoader = null;

    public HTMLRenderer(ViewONEObjectFactory vof)
    {
        super(vof);
    }

    /**
     * <p>Opens the HTML document, converts it into the Flow Model
     * and paginates it.</p>
     *
     * @param is The Inputstream
     * @return the renderer status, 512 if the stream is null, 256 on a fatal error
     */
    public int openHTML(InputStream is)
		throws InterruptedException
    {
        renderingContext.getStatusManager().docOpenStart();

        if (is == null)
        {
        	openError = true;
            renderingContext.getStatusManager().docOpenEnd();
            // 512 is INPUTSTREAM_ERROR_FLAG; docOpenEnd is still called so the start/end status
            // events stay paired.
            return 512;
        }

        if (renderingContext.getObjectFactory() == null)
        {
        	openError = true;
            renderingContext.getStatusManager().docOpenEnd();
            // 256 is FATAL_ERROR_FLAG; returned before the pagination listener is added.
            return 256;
        }

        // Initialize the pagination listener.

        renderingContext.getStatusManager().add(paginationListener);

        try {
		    // Create the Flow Model pipe - the Producer (HTML Parser) will
		    // pass the Flow Model blocks (Figures,Table,Heading, Paragraphs)
		    // to the Consumer (layout engine) through this pipe	
		    final BlockContentPipe pipe = new BlockContentPipe();
			// The page size is read here, before parsing; run() may later overwrite it with the
			// parser's own page size.
			HTMLParserThread hParserT = new HTMLParserThread(is,pipe,renderingContext,pageWidth,pageHeight);

			
			// A null loader is never set, so the parser thread keeps its default of null.
			if(icuDataLoader!=null)
			{
				hParserT.setICUDataLoader(icuDataLoader);
			}
			// Invoke the HTML parser to fill the pipe.
			//This is the single-threaded version, which is currently used 
			hParserT.run();
			
		    // The parser has already run to completion and closed the pipe, so the layout engine
		    // reads a finished pipe in this same thread.
		    int status = paginate(pipe);
		    renderingContext.getStatusManager().docOpenEnd();
		    return status;
		    }
					
		catch (EngineAbortException e)
		{
		    renderingContext.getLogger().log(2, e);
		    // An engine abort is turned into an interruption, without setting openError or calling
		    // docOpenEnd.
		    throw new InterruptedException();
		}
		catch (Exception e)
		{
			openError = true;
		    renderingContext.getStatusManager().docOpenEnd();
		    
		    renderingContext.getLogger().log(5,
						String.valueOf(256));
		    renderingContext.getLogger().log(2, e);
		    // Any other failure is reported as a fatal error (256), after docOpenEnd so the status
		    // events stay paired.
		    return 256;
		}
    }
    
    public void setPageSize(float width, float height) {
    	this.pageWidth = width;
    	this.pageHeight = height;
    	
    }
    
    /**
    * <p>This method is invoked by the openDocument to
    * <ol>
    * <li>Instantiate the layout engine
    * <li>Traverse the Flow Model
    * <li>Update the RenderingStatus with progress information
    * </ol>
    * 
    * @param pipe The Flow Model pipe
    */
   private int paginate(BlockContentPipe pipe)
   {
		// Invoke the layout engine to apply the various layout algorithms
		// and transform the Flow Model to the Layout Model
   		DocumentProcessor docProcessor = new DocumentProcessor(pipe, document, renderingContext);		
   		// Must finish before paginationEnd is set, since waiters on paginationEvent take that flag
   		// to mean the layout is complete.
   		docProcessor.process();
		
		// Indicate that the document pagination has finished.
		synchronized(paginationEvent)
		{
		    paginationEnd = true;
		    paginationEvent.notifyAll();
		}
		
		// Send the collected page update events to the UI layer
		for (int i=0; i < renderUpdateList.size(); i++) {
			// Page updates are sent only after pagination ends, in the order they were collected.
			int pageNo = (renderUpdateList.get(i).intValue());
			renderingContext.getStatusManager().pageUpdate(pageNo);
		}
		
		// Returns the flags gathered in the document's RendererStatus while laying out, 0 when
		// nothing was reported.
		return document.getRendererStatus().getStatus();
	}

   public void setICUDataLoader(ICUDataLoader loader) {
	   if(loader != null) {
		   this.icuDataLoader = loader;
	   }
   }
   
   /**
    * Extends Thread, but openHTML calls run() directly, so it runs in the caller's thread.
    */
   public class HTMLParserThread extends Thread {
		protected InputStream is;
		protected BlockContentPipe pipe;
		protected RenderingContext renderingContext;
		ICUDataLoader icuDataLoader;
		float pageWidth;
		float pageHeight;
		

		HTMLParserThread(InputStream is, BlockContentPipe pipe, RenderingContext renderingContext,float pageWidth, float pageHeight) {
			this.is = is;
			this.pipe = pipe;
			this.renderingContext = renderingContext;
			this.pageWidth = pageWidth;
			this.pageHeight = pageHeight;
		}

		public void run() {
			try {
				Parser htmlParser=new Parser(is, pipe, renderingContext, pageWidth, pageHeight);
				htmlParser.setICUDataLoader(icuDataLoader);
				htmlParser.parse();
				float renderedPageWidth = htmlParser.getParserContext().getPageWidth();
				float renderedPageHeight = htmlParser.getParserContext().getPageHeight();
				// Writes the parser's final page size back to the enclosing renderer, so
				// getPageWidth and getPageHeight reflect the parsed document.
				setPageSize(renderedPageWidth,renderedPageHeight);
			} catch (Exception e) {
				// Parse errors are only logged; the pipe is still closed, so layout goes ahead on
				// whatever blocks were produced.
				renderingContext.getLogger().log(2, e);
			} finally {
				// Close the Flow Model pipe (triggers Flow Model processing to end !)
				pipe.close();
			}
		}
				
		public void setICUDataLoader(ICUDataLoader icuDataLoader){
		    this.icuDataLoader = icuDataLoader;
		  }
	}

   
   /**
    * The repaginate flag is ignored; every open does a full parse and layout.
    */
   public int openDocument(InputStream is, boolean repaginate) throws InterruptedException {
		return openHTML(is);
	}
   
   /**
	 * Get global page width in points 
	 * 
	 * @return page width
	 */
	public float getPageWidth() {
		return pageWidth;
	}

	/**
	 * Get global page height in points
	 * 
	 * @return page height
	 */
	public float getPageHeight() {
		return pageHeight;
	}
}
