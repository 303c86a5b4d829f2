/*
 * Renders one cached source page onto a print Graphics as a Printable. print locks the page's
 * filter data in the cache and reads its image header and DIB. It renders the page background
 * scaled to the page format's imageable size, then draws annotations onto a transparent ARGB layer
 * that is drawn on top. A finally block unlocks the data. getPageData uses the same lock and
 * unlock pairing to report the page's pixel size from its header.
 */
package ji.printer;

import com.ibm.dv.render.FilterData;
import com.ibm.dv.render.Renderer;
import com.ibm.dv.render.RendererImpl;
import com.ibm.dv.render.ServerAnnotationHandler;
import com.ibm.dv.render.SimpleFilterContext;
import com.ibm.dv.server.virtual.FilterCache;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import ji.annotate.jiAnnotateUtils;
import ji.document.jiDocumentConfig;
import ji.image.jiDIBRead;
import ji.image.jiImageHeader;

public class ServerPrintablePage implements Printable
{
    private static final int MAX_BAND_HEIGHT = 300;
    
    private final FilterCache cache;
    private final SimpleFilterContext context;
    private final int sourcePageNumber;
    /**
     * When null, annotations are not drawn and the renderer's last getBufferedImage argument
     * becomes false.
     */
    private final ServerAnnotationHandler annotationHandler;
    /**
     * Passed unchanged to the renderer for each band.
     */
    private final boolean invert;
    
    public ServerPrintablePage(FilterCache cache, SimpleFilterContext context, int sourcePageNumber, ServerAnnotationHandler annotationHandler, boolean invert)
    {
        this.cache = cache;
        this.context = context;
        this.sourcePageNumber = sourcePageNumber;
        this.annotationHandler = annotationHandler;
        this.invert = invert;
    }

    /**
     * pageIndex is not consulted and PAGE_EXISTS is always returned, so how many pages print
     * depends on whatever pages this object is registered for.
     */
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
        throws PrinterException
    {
        FilterData data = null;
        try
        {
            // If this call throws, data stays null and the finally block skips unlock, so only a
            // lock that was obtained gets released.
            data = cache.getLockedFilterData(context, sourcePageNumber);
            jiImageHeader header = data.getImageHeader(sourcePageNumber);
            
            // for now the whole page is rendered as a single band
            jiDIBRead dib = data.getDib(sourcePageNumber, header, data.getDibKey(sourcePageNumber), true);
            // Imageable sizes are truncated to ints, so a 451.7 by 697.9 area gives a 451 by 697
            // target.
            int width = (int) pageFormat.getImageableWidth();
            int height = (int) pageFormat.getImageableHeight();
            final Dimension targetSize = new Dimension(width, height);
            
            // The configured memory limit is passed to the renderer along with the document's
            // temporary file creator.
            int maxMemory = data.getContext().getDocumentConfig().getInt(jiDocumentConfig.MAX_MEMORY_FOR_24BIT_CONVERSION);
            Renderer renderer = new RendererImpl(data.getParentId(), null, maxMemory, data.getContext().getTemporaryFileCreator());
            
            // With one band and both heights equal to the full height, the loop runs once over
            // 0,0,width,height. More bands only tile the page if bandHeight times (bandCount - 1)
            // plus lastBandHeight equals height.
            int bandCount = 1;
            int bandHeight = height;
            int lastBandHeight = height;
            
            for(int i = 0; i < bandCount; i++)
            {
                Rectangle bandArea = new Rectangle(0, i * bandHeight, width, (i == bandCount - 1 ? lastBandHeight : bandHeight));
                
                // render band
                BufferedImage bandBackground = renderer.getBufferedImage(dib, bandArea, targetSize, header, 0 /* rotation */, invert, annotationHandler != null);
                
                // insert band into page
                graphics.drawImage(bandBackground, bandArea.x, bandArea.y, null);
                
                // A new ARGB image starts fully transparent, so only pixels the annotation handler
                // paints cover the background. It is composited even when there is no handler.
                BufferedImage bandForground = new BufferedImage(bandArea.width, bandArea.height, BufferedImage.TYPE_INT_ARGB);

                //draw annots
                if(annotationHandler != null)
                {
                    Graphics g = bandForground.getGraphics();
                    
                    // The scale comes from the header's pixel size and the target size, and is
                    // applied to g so that annotation drawing lands on the scaled page.
                    double scale = jiAnnotateUtils.getAnnotScale(header, 0, new Dimension(width, height), new Dimension(header.width, header.height));
                    ((java.awt.Graphics2D) g).scale(scale, scale);
                    // A copy of bandArea is passed, so the handler cannot alter the rectangle used
                    // to place the layer.
                    annotationHandler.drawAnnotations(g, header, sourcePageNumber, new Rectangle(bandArea), 0 /* angle */, null);
                    g.dispose();
                }
                
                graphics.drawImage(bandForground, bandArea.x, bandArea.y, null);
                
                // free band sized image
                renderer.releaseImage(bandForground);
            }
        }
        catch(Exception e)
        {
            // print may only throw PrinterException, so any failure is wrapped with the original
            // exception kept as its cause.
            PrinterException ex = new PrinterException();
            ex.initCause(e);
            throw ex;
        }
        finally
        {
            if(data != null)
            {
                data.unlock();
            }
        }
        
        return Printable.PAGE_EXISTS;
    }

    /**
     * Locks the page only long enough to read its header. The lock call is outside the try, so
     * unlock runs only after a successful lock.
     */
    public PageData getPageData() throws Exception
    {
        FilterData data = cache.getLockedFilterData(context, sourcePageNumber);
        try
        {
            jiImageHeader header = data.getImageHeader(sourcePageNumber);
            return new PageData(header.width, header.height, header);
        }
        finally
        {
            data.unlock();
        }
    }
}
