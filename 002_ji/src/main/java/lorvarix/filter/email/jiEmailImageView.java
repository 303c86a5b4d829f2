/*
 * An image view for HTML email content that decides which URL an image element loads from.
 * getImageURL takes the element's SRC attribute, or failing that the text after "src=" in another
 * attribute value. It asks the message to map that source to a local path. A local path becomes a
 * URL with the jifile handler. With no local path, external images allowed and an http source, the
 * source is resolved against the document base, and internal hosts are refused.
 */
package lorvarix.filter.email;

import lorvarix.filter.email.pageable.CustomImageView;

import java.net.URL;
import java.util.Enumeration;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import ji.filter.jiFilterContext;
import ji.filter.external.DecoderEnv;
import ji.net.jifile.Handler;

import valritor.logging.jiLogManager;

/**
 * Creates and handles images for an HTML document.
 */
public class jiEmailImageView extends CustomImageView {

    private static final boolean DEBUG = false;

    private jiEmailMessage message;
    /** Whether or not to enable the loading of external images */
    private boolean showExtImg;
    String parentId;

    public jiEmailImageView(Element elem, jiEmailMessage message, boolean showExtImg, String parentId, jiFilterContext context) {
        super(elem, parentId, context);
        this.message = message;
        this.showExtImg = showExtImg;
        this.parentId=parentId;
        setLoadsSynchronously(true);
    }


    /**
     * Override to include support for embedded images and
     * external images.
     */
    @Override
    public URL getImageURL() {

        URL ret = null;


        String src = (String)(getElement().getAttributes())
            .getAttribute(HTML.Attribute.SRC);

        String aId = (String)(getElement().getAttributes())
            .getAttribute(HTML.Attribute.ID);

        // When there is no SRC attribute, attribute values are scanned, and everything after the
        // first "src=" is taken whole. An attribute value "x src=cid:img1" gives "cid:img1". At
        // least one character must follow "src=", and the scan stops at the first match.
        if(src == null)
            {

                String attrStr;
                AttributeSet attrs =  getElement().getAttributes();
                int index;

                boolean done = false;
                for(Enumeration e = attrs.getAttributeNames();
                    ! done && e.hasMoreElements();)
                    {
                        attrStr = attrs.getAttribute(e.nextElement()).toString();

                        index = attrStr.indexOf("src=");
                        if( index != -1 &&
                            index+4 < attrStr.length() )
                            {
                                src = attrStr.substring(index + 4);
                                done = true;
                            }
                    }
            }

        if( src == null ) {
            return null;
        }

        String path = null;
        try
            {
                // Without a message, the raw source is used as the path.
                path = (null == message ? src : message.getImagePath(src));
            }
        catch(Exception e)
            {
                jiLogManager.handleException(parentId, e);
            }
        // The external branch runs only when the message supplied no local path. A non-http source
        // with no path ends with a null URL.
        if(path == null &&
           showExtImg &&
           src.startsWith("http"))
            {
                URL baseURL = ((HTMLDocument) getDocument()).getBase();
                try {
                    ret = jiImageURLFactory.createURL(baseURL, src, parentId);
                    // An internal host yields null, so no image is fetched from it.
                    if (DecoderEnv.isInternalHost(ret.getHost())) {
                        return null;
                    }
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                        jiLogManager.logText(parentId, "External image:  " + ret.toExternalForm());
                    }

                } catch (Exception e) {
                    jiLogManager.handleException(parentId, e);
                    ret = null;
                }
            }
        else
            {
                try
                    {
                        // The local path is parsed with the jifile handler bound to this session.
                        // A parse failure is logged and gives null.
                        ret = path == null ? null:
                            new URL(null, path, new Handler(parentId));
                    }
                catch(Exception e)
                    {
                        // Also reached when message is null, because a null message leaves
                        // path equal to src.
                        jiLogManager.handleException(message == null ? parentId : message.getParentId(), e);
                        ret = null;
                    }
            }

        return ret;
    }
}
