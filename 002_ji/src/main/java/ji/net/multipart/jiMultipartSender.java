package ji.net.multipart;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import ji.http.jiHttpHeaders;
import ji.logging.jiLogger;
import ji.util.jiLabelledData;

/**
* <B>Purpose:</B> Multipart data sender
*
*/
public class jiMultipartSender extends jiMultipartComms
{
   
   public static final String ERR_MSG = "errorMessage";
   
   protected URL address;
   
   private byte[] boundaryBytes;
   protected java.util.List<jiMultipart> formParts;
   protected jiMultipartReceiver receiver;
   protected int timeout;
   /**
    * -1 means no timeout has been set; the connect timeout is also set to -1 in init.
    */
   protected int readTimeout = -1;
   
   /**
    * Coding of data depends on contentType
    *
    * @param callerID
    * @param contentHandlerFactory owner of content
    * @param logger messages to write error messages to
    * @param receiver user of received data
    */
   public jiMultipartSender(String callerID
                          , jiContentHandlerFactory contentHandlerFactory
                          , jiLogger logger
                          , jiMultipartReceiver receiver)
   {
      super(callerID, contentHandlerFactory, new jiHttpHeaders(), logger);
      init(null, receiver);
   }
   
   /**
    * Coding of data depends on contentType
    *
    * @param callerID
    * @param address URL address to reqpond to
    * @param debugDir
    * @param logger messages to write error messages to
    * @param receiver user of received data
    */
   public jiMultipartSender(String callerID
                          , URL address
                          , File debugDir
                          , jiLogger logger
                          , jiMultipartReceiver receiver)
   {
      super(callerID, debugDir, new jiHttpHeaders(), logger);
      init(address, receiver);
   }
   
  
   private void init(URL address, jiMultipartReceiver receiver)
   {
      this.address = address;
      
      formParts = new ArrayList<jiMultipart>();
      
      this.receiver = receiver;
      
      // The Content-Type header and its boundary are created once per sender, and this also sets
      // boundaryBytes for sendForm.
      setContentTypeHeaders();
      
      timeout = -1;
   };
   
   protected void setContentTypeHeaders()
   {
      String[][] attributes = new String[1][];      
      attributes[0] = new String[] { "boundary", createBoundary() };
      headers.addRequestHeader("Content-Type", "multipart/form-data", attributes);
   }
   
   

   /**
    * Set call to do front end or maintenance operation
    *
    * @param op 'module.method' type string (eg 'user.create')
    */
   public void setOp(String op) throws IOException
   {
      addFormData("op", op);
   }
   
   /**
    * Set timeout for request in ms (if no flags set to -1)
    *
    * @param timeout timeout in ms
    */
   public void setTimeout(int timeout)
   {
      this.timeout = timeout;
   }
   
   /**
    * Set read timeout for request in ms (if no flags set to -1)
    *
    * @param timeout timeout in ms
    */
   public void setReadTimeout(int timeout)
   {
      this.readTimeout = timeout;
   }
   
   /**
    * Set operation for a given service
    */
   public void setService(String service, String method) throws IOException
   {
      // Builds 'service.method', the same format that getOpModule and getOpMethod split on.
      addFormData("op", service + "." + method);
   }

   /**
    * Add custom HTTP header
    *
    * @param name name of header to set
    * @param headerValue value for header
    */
   public void addHttpHeader(String name, String headerValue)
   {
      headers.addRequestHeader(name, headerValue);
   }
   

   /**
    * Send out form data
    *
    */
   protected void sendForm(java.io.OutputStream addresseeStream)  throws IOException
   {
      // Each part is preceded by the boundary and a line end; a final boundary plus end mark
      // closes the body, even when there are no parts.
      Multipart currentPart = null;
      
      for (Multipart part : formParts)
      {
         currentPart = part;
         
         addresseeStream.write(boundaryBytes);
         addresseeStream.write(Multipart.END_OF_LINE);
         
         currentPart.stream(addresseeStream, parentId);
      }
      
      addresseeStream.write(boundaryBytes);
      addresseeStream.write(Multipart.END_BOUNDARY_MARK);
      addresseeStream.write(Multipart.END_OF_LINE);
      addresseeStream.flush();
      // The stream is closed here, so no further data can be written to it by the caller.
      addresseeStream.close();
   }
   
   /* Set custom headers (eg logging headers) before writing content headers */
   
   protected void setCustomHeaders(final URLConnection connection)
   {
      
   }
   
   protected String createBoundary()
   {     
      // The boundary comes from the current time in hex, so two senders created in the same
      // millisecond get the same boundary.
      String boundary = "--_NextPart_001_" + Long.toHexString((new java.util.Date()).getTime());
      
      try
      {
         boundaryBytes = ("--" + boundary).getBytes("UTF-8");
      }
      catch (java.io.UnsupportedEncodingException e)
      {
         // Falls back to the platform charset; the boundary is ASCII, so the bytes come out the
         // same.
         boundaryBytes = ("--" + boundary).getBytes();
      }
      
      return boundary;
   }
   
   /**
   * Add form data with a boolean value to the sent data.
   * 
   * @param name name of parameter
   * @param value parameter value (as boolean)
   */ 
   public void addFormData(String name, boolean value, int fileType, boolean encodeAsTranslated) throws IOException
   {
      if (encodeAsTranslated)
      {
         // 1453 and 1454 are passed as the translation code for true and false.
         addFormData(name, value, fileType, value ? 1453 : 1454);
      }
      else
      {
         addFormData(name, value, fileType, -1);
      }
   }
   
    /**
    * Add form data with a boolean value to the sent data.
    * The logic only adds text parts, it does not support files
    * @param name name of parameter
    * @param value parameter value (as boolean)
    * @param varType data is of type defined by these flags
    */ 
   public void addFormData(String name, boolean value, int fileType, int varType) throws IOException
   {
      addFormData(name, value ? "true" : "false", null, fileType, varType, null);
   }

   
   /**
    * Add a form data part to the sent data.
    *
    * @param name name of parameter
    * @param data parameter value
    */
   public void addFormData(String name, String data) throws IOException
   {
      addFormData(name, data, null, -1, -1, null);
   }
   
   /**
    * Add a form data part with a translation code to the sent data.
    *
    * @param name name of parameter
    * @param data parameter value
    * @param varType data is of type defined by these flags
    */
   public void addFormData(String name, String data, int varType) throws IOException
   {
      addFormData(name, data, null, varType, -1, null);
   }

   public void addFormData(String name, String data,
                       String label) throws IOException
   {
      addFormData(name, data, null, -1, -1, label);
   }

   
   public void addFormData(jiLabelledData labelledData) throws IOException
   {
      addFormData(labelledData.getDataName(), labelledData.getData(),
                  labelledData.getTranslationKey(), labelledData.getTranslationCode(),
                  labelledData.getDataTranslationCode(), labelledData.getLabel());
   }

   
   /**
    * Each call adds a new part, even for a name already present; here fileName is sent as
    * X-Trans-Key and fileType as X-Trans-Code, and -1 or null leaves a header out.
    */
   protected void addFormData(String name, String data,
                       String fileName, int fileType,
                       int varType, String label) throws IOException
   {
      MultipartHeaders headers = new jiContentHeadersImpl(logger);
      jiMultipart part = new jiMultipart(headers, parentId);
      
      MultipartHeader contentDispositionHeader = new jiContentHeaderImpl("Content-Disposition", "form-data");
      contentDispositionHeader.addAttribute("name", name);
      headers.addHeader(contentDispositionHeader);

      if (fileName != null)
      {
         headers.addHeader(new jiContentHeaderImpl("X-Trans-Key", fileName));
      }

      if (fileType != -1) // fileName implies fileType... can be non-translated file
      {
         headers.addHeader(new jiContentHeaderImpl("X-Trans-Code", Integer.toString(fileType)));
      }

      if (varType != -1)
      {
         headers.addHeader(new jiContentHeaderImpl("X-Trans-Code-Val", Integer.toString(varType)));
      }

      if (label != null)
      {
         headers.addHeader(new jiContentHeaderImpl("X-Data-Label", label));
      }

      // Needs a non-null contentHandlerFactory; subclasses created without one override this
      // method.
      jiContentHandler contentHandler =  contentHandlerFactory.addHandler(part, null);
      part.setContent(contentHandler);

      // A null value still adds the part, but with an empty body.
      if (data != null)
      {
         // The value is encoded as UTF-8 whatever the platform charset is.
         byte[] bytes = data.getBytes("UTF-8");
         contentHandler.addContent(bytes, 0, bytes.length);
      }
      
      formParts.add(part);
   }
   
   public void addFile(String name, String fileName, jiContentHandler contentHandler, String contentType, long size)
   {
      MultipartHeaders headers = new jiContentHeadersImpl(logger);
      jiMultipart part; 
    
      MultipartHeader contentDispositionHeader = new jiContentHeaderImpl("Content-Disposition", "form-data");
      contentDispositionHeader.addAttribute("name", name);
      headers.addHeader(contentDispositionHeader);

      MultipartHeader contentTypeHeader = new jiContentHeaderImpl("Content-Type", contentType);
      
      // The file name and size go on Content-Type as attributes, not on Content-Disposition.
      contentTypeHeader.addAttribute("filename", fileName);
      contentTypeHeader.addAttribute("size", "" + size);
      
      headers.addHeader(contentTypeHeader);

      part = new jiMultipart(headers, parentId);
      part.setContent(contentHandler);
      
      formParts.add(part);
   }

   /**
    * Only the file name and Content-Type are taken from the source part; the content object is
    * shared with that part and not copied.
    */
   public void addFile(String name, Multipart file)
   {
      MultipartHeaders headers = new jiContentHeadersImpl(logger);
      jiMultipart part; 
    
      MultipartHeader contentDispositionHeader = new jiContentHeaderImpl("Content-Disposition", "form-data");
      contentDispositionHeader.addAttribute("name", name);
      headers.addHeader(contentDispositionHeader);

   
      MultipartHeaders sourceHeaders = file.getHeaders();
      MultipartHeader sourceContentDispositionHeader = sourceHeaders.getHeader("Content-Disposition");
      
      if (sourceContentDispositionHeader != null)
      {
         String fileName = sourceContentDispositionHeader.getAttribute("filename");
         
         if (fileName != null)
         {
            contentDispositionHeader.addAttribute("filename", fileName);
         }
      }
      
      MultipartHeader contentTypeHeader = sourceHeaders.getHeader("Content-Type");
      
      if (contentTypeHeader != null) headers.addHeader(contentTypeHeader);

      part = new jiMultipart(headers, parentId);
      
      part.setContent(file.getContent());
      
      formParts.add(part);
   }
   
   /**
    * Close multipart handler and free resources
    */
   @Override
   public void close()
   {
      super.close();
      
      // Closing the sender also closes its receiver and every part it added.
      if (receiver != null) receiver.close();
      
      for (jiMultipart part : formParts)
      {
         part.close();
      }
   }
   
}
