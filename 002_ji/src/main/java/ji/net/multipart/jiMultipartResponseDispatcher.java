package ji.net.multipart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;
import ji.util.jiMessage;
import ji.util.jiMessageImpl;

import valritor.logging.jiLogManager;

/**
* <B>Purpose:</B> Multipart data response, only used for DISPATCHING to JSPs
*
*/
public class jiMultipartResponseDispatcher extends jiMultipartResponse
{

   private HttpServletRequest request;
   private ji.server.util.jiFormData formData;
   private List errorMessages;

  

   /**
    * Coding of data depends on contentType
    *
    * @param callerID
    * @param logger messages to write error messages to
    * @param request request to dispatch
    * @param response response to write output to
    */
   public jiMultipartResponseDispatcher(String callerID
                            , jiLogger logger
                            , HttpServletRequest request
                            , HttpServletResponse response)
   {
      // The cast selects the content-handler-factory constructor; no factory is needed because
      // form data is kept in memory.
      super(callerID, (jiContentHandlerFactory)null, logger, response);

      this.request = request;

      formData = new ji.server.util.jiFormData();

   }


   /**
    * Fields are only collected for the JSP; file name, type and label are dropped.
    */
   @Override
   protected void addFormData(String name, String data,
                       String fileName, int fileType,
                       int varType, String type) throws IOException
    {
      formData.add(name, data);
    }


   /**
    * Dispatch the response to the view
    *
    * @return error message from response (allowing response codes to be returned).
    */
   @Override
   public jiMessage sendResponse()
   {
      ji.util.jiMessageImpl errMsg = null;

       try
      {
         response.setContentType("text/xml");

         // The JSP finds the collected form data under the attribute named by formName.
         request.setAttribute(formName, formData);

         request.getRequestDispatcher(view).forward(request, response);
      }
      catch (Exception e)
      {
         jiLogManager.handleException(parentId, e);

         errMsg = new jiMessageImpl(parentId, 1755, new String [] { e.getMessage() } );

      }

      return errMsg;
    }

   /**
    * Add error so that it can be displayed
    *
    * @param message to be displayed in error list
    * @param language user's language
    */
   @Override
   public void addError(jiMessage message, String language)
   {
     if (errorMessages == null)
     {
         errorMessages = new ArrayList();
         request.setAttribute("errorMessages", errorMessages);
      }

      errorMessages.add(message);
   }

}
