/*
 * Image handler set up to show document thumbnails. The constructor turns off scrollbars and
 * network abort, turns on enhancement and thumbnail mode, and uses a single border. The
 * two-argument getRenderedImage forwards to the five-argument overload with null, true and null
 * for the rest.
 */
package ji.image;

import java.awt.Image;

import ji.document.jiDocument;
import ji.graphic.jiBorder;
import ji.v1event.jiStatusListener;

public class DocThumbsImageHandler
   extends jiImageHandler
   implements ThumbnailRenderer
{
   public DocThumbsImageHandler( jiDocument document, jiStatusListener sl, boolean smallIcons, String title, boolean closable, boolean resizable, boolean maximizeable )
   {
      super( document, sl, smallIcons, title, closable, resizable, maximizeable );
      setScrollbars( false );
      setAllowNetAbort( false );
      setEnhance( true );
      setBorderStyle( jiBorder.SINGLE );
      setThumbnail(true);
   }

   public Image getRenderedImage( boolean inBackground, boolean allowBumpToAsync ) throws Exception {
      return getRenderedImage( inBackground, allowBumpToAsync, null, true, null );
   }
}
