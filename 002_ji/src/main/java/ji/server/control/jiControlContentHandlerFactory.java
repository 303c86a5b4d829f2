package ji.server.control;

import java.io.IOException;
import java.security.AccessControlException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import ji.net.multipart.Multipart;
import ji.net.multipart.jiAbstractContentHandlerFactory;
import ji.net.multipart.jiContentHandler;
import ji.net.multipart.jiContentHandlerImpl;
import ji.server.repository.jiControlDoc;

public class jiControlContentHandlerFactory extends
    jiAbstractContentHandlerFactory
{
    private HttpServletRequest request;

    public jiControlContentHandlerFactory(String multipartFolderDirectory,
                                          HttpServletRequest request,
                                          String serverPath)
    {
        super(null, multipartFolderDirectory);
        this.request = request;
    }
    
    /**
     * With a docId, the part that carries a file (a filename in its Content-Disposition) must target
     * the control document stored in the session under that id; form fields, and all parts without
     * a docId, get a generic handler under the parent id.
     */
    public jiContentHandler createHandler(Multipart part) throws IOException
    {
        jiContentHandler handler = null;

        if (part != null && part.isAttributePresent("Content-Disposition", "filename"))
          {
            // Retrieve value indicating document id (docId)
            // that needs to be served.
            String docId = request.getParameter("docId");
            
            if (docId != null)
            {
                // Determine ControlDoc from session (by docId)
                HttpSession session = request.getSession();
                
                // Session attribute key is "iviewProControlDoc_" followed by the docId.
                Object doc = session.getAttribute("iviewProControlDoc_"
                    + docId);

                if (doc instanceof jiControlDoc)
                {
                    handler = (jiControlDoc) doc;
                }
                else
                {
                    // A docId with no matching control document in the session is refused rather
                    // than falling back to a generic handler.
                    throw new AccessControlException("Unexpected attempt to put content on the server");
                }
            }
        }

        if (handler == null)
        {
            handler = new jiContentHandlerImpl(parentId);
        }

        return handler;
    }
}
