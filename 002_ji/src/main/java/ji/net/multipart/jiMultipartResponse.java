package ji.net.multipart;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;
import ji.parser.xml.tag.jiMessageNode;
import ji.util.jiCaseInsensitivePropertyMap;
import ji.util.jiMessage;

import valritor.logging.jiLogManager;

/**
* <B>Purpose:</B> Multipart data response
*
*/
public class jiMultipartResponse extends jiMultipartSender
{
   
   protected HttpServletResponse response;
   protected String viewFormat;
   protected String view;
   protected String formName;
   
   
  
   /**
    * Coding of data depends on contentType
    *
    * @param callerID
    * @param contentHandlerFactory owner of content
    * @param logger messages to write error messages to
    * @param response response to write output to
    */
   public jiMultipartResponse(String callerID
                            , jiContentHandlerFactory contentHandlerFactory
                            , jiLogger logger
                            , HttpServletResponse response)
   {
      // No address is given here, since the output goes to the servlet response.
      super(callerID, contentHandlerFactory, logger, null);
      
      this.response = response;
      
      viewFormat = null;
      formName = null;
      
   }
   
   /**
    * Coding of data depends on contentType
    *
    * @param callerID
    * @param debugDir
    * @param logger messages to write error messages to
    * @param response response to write output to
    */
   public jiMultipartResponse(String callerID
                            , File debugDir
                            , jiLogger logger
                            , HttpServletResponse response)
   {
      super(callerID, null, debugDir, logger, null);
      
      this.response = response;
   }
   
  /**
    * Indicate service to which request addressed has been handled/serviced
    *
    * @param service service which has been provided.
    */
   public void setServiceProvided(String service)
   {
      addHttpHeader("X-Op-Serviced", service);
   }
    
  /**
    * Assign name used for form if serialising response data
    *
    * @param formName name assigned to form
    */
   public void setFormName(String formName)
   {
      this.formName = formName;
   }

   /**
    * Format (eg wml, xml, jsp, xsl)
    * May be assigned against terminal type so may be allocated from device type
    *
    * @param format such as wml, xml, jsp, xsl
    */
   public void setViewFormat(String format)
   {
      viewFormat = format;
      
      try
      {
         // A null format is stored but not added to the form data.
         if (format != null) addFormData("clienttype", format);
      }
      catch (IOException e)
      {
         jiLogManager.handleException(parentId, e);
      }
   }
   
   /**
    * Create view name from the property for formName + '_' + viewFormat + ".jsp"
    *
    * @param properties properties to get names from
    */
   public void setView(jiCaseInsensitivePropertyMap properties)
   {
      if (viewFormat != null && formName != null)
      {
         // The form name is first mapped through properties; view stays unset unless both format
         // and form name are set. A form named 'login' with viewFormat 'wml' gives the mapped
         // value + '_wml.jsp'.
         view = properties.getProperty(formName) + "_" + viewFormat + ".jsp";
      }
   }
   
   /**
    * Send response to client (headers followed by the multipart form)
    *
    * @return error message from response (allowing response codes to be returned).
    */
   public jiMessage sendResponse()
   {
      jiMessageNode errMsg = null;
      
      try
      {
         /*
          * Sends X-Header headers as HTTP headers in HTTP response
          */
         response.setStatus(HttpServletResponse.SC_OK);
         
         Enumeration names = headers.getHeaderNames();
         
         while (names.hasMoreElements())
         {
            String name = (String)names.nextElement();
            
            response.addHeader(name, headers.getHeader(name));
         }
         
         sendForm(response.getOutputStream());
      }
      catch (IOException e)
      {
         jiLogManager.handleException(parentId, e);
         
         // A failed send returns an empty message node instead of throwing.
         errMsg = new jiMessageNode();

      }

      return errMsg;
    }

   /**
    * Add error so that it can be displayed
    *
    */
   public void addError(jiMessage message, String language)
   {
      try
      {
         addFormData("errormessage", message.getMessageWithLanguage(language));
      }
      catch (IOException e)
      {
         jiLogManager.handleException(parentId, e);
      }
   }

}
