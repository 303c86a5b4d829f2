package ji.net.multipart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import ji.io.jiDevUtil;
import ji.logging.jiLogger;

import valritor.util.jiBaseUtil;

/**
* <B>Purpose:</B> Multipart receiver or retrieved data
*
*/
public class jiMultipartReceiver extends jiMultipartComms implements ji.net.multipart.MultipartReceiver
{
   
   private jiFormData formData;
   private String op;
   private String opMethod;

   /**
    * User implementing routines to handle files
    */
   public jiMultipartReceiver(String callerID, jiContentHandlerFactory handlerFactory, jiLogger logger)
   {
      super(callerID, handlerFactory, null, logger);
   }
   
   /**
    * Create storage to hold multi-part data and optional serve data
    */
   public jiMultipartReceiver(String callerID, File debugDir, jiLogger logger)
   {
      super(callerID, debugDir, null, logger);
   }
   
   /**
    * Get 'clienttype' from received data
    *
    * @return 'clienttype' term from received data
    */
   public String getClientType() throws IOException
    {
      String clientType = null;
      
      getFormData();
      
      if (formData != null)
      {
         clientType = formData.getParameterValue("clienttype");
      }
      
      return clientType;
    }
   
   /**
    * Get operation from service request data
    *
    * @return 'op' term from received service data
    */
   private String getOp() throws IOException
    {
      getFormData();
      
      if (op == null && formData != null)
      {
         op = formData.getParameterValue("op");
      }
      
      return op;
    }
   
   /**
    * Get module part of operation (eg module of 'user.create' is 'user')
    *
    * @return 'op' term from received service data
    */
   public String getOpModule() throws IOException
   {
      return getOpModule(getOp());
   }
   
   /**
    * Get method part of operation (eg method of 'user.create' is 'create')
    *
    * @return 'op' term from received service data
    */
   public String getOpMethod() throws IOException
   {
      return getOpMethod(getOp());
   }
   
   /**
    * Get module part of operation (eg module of 'user.create' is 'user')
    *
    * @param op operation in format 'module.method'
    * @return 'op' term from received service data
    */
   public static String getOpModule(String op) 
   {
      if (op != null)
      {
         int i = op.indexOf(".");
         if (i > -1)
         {
            op = op.substring(0, i);
         }
      }
      
      if (op != null) op = jiBaseUtil.toLowerCase(op); // Make consistent case
      
      return op;
   }
   
   /**
    * Get method part of operation (eg method of 'user.create' is 'create')
    *
    * @param op operation in format 'module.method'
    * @return 'op' term from received service data
    */
   public static String getOpMethod(String op)
   {
      if (op != null)
      {
         int i = op.indexOf(".");
         if (i > -1)
         {
            op = op.substring(i + 1);
         }
      }

      if (op != null) op = jiBaseUtil.toLowerCase(op); // Make consistent case
      
      return op;
   }
   
   /**
    * Check if we are processing a specific operation
    * 
    * @param anOp operation to compare against
    * @return true if current operation is parameter
    */
   public boolean isOp(String anOp) throws IOException
   {
      boolean theSame = false;
      
      if (op == null)
      {
         getOp(); // Ensure we have opertation
      }
      
      if (op != null)
      {
         // The comparison ignores case; a null anOp gives false.
         theSame = op.equalsIgnoreCase(anOp);
      }
      
      return theSame;
   }

   
   /**
    * Get map of form parameters
    */
   public jiFormData getFormData()
   {
      if (formData == null)
      {
         if (multipart != null)
         {
            formData = new jiFormData(multipart);
         }
      }
      
      return formData;
   }


   @Override
   public void close()
   {
      super.close();
      
      if (formData != null) formData.close();
   }

   
   public void handleMultipartInput(java.io.InputStream inputStream) throws Exception
   {
      if (trace == true) 
      {
         inputStream = echoInputStream(inputStream);
      }
      
      // Replaces any earlier parse; the form data already built from an earlier parse is not
      // rebuilt.
      multipart = new jiMultipartParser(this, logger, parentId).readContent(headers, inputStream, true);
   }
   
   /**
    * Creates the debug folder under the user's home if it is missing before the echoed copy is
    * written.
    */
   protected final InputStream echoInputStream(InputStream inputStream) throws IOException
   {
      
      InputStream echoedStream = inputStream;
      
      File debugDir = new File( System.getProperty("user.home") + "/viewone_debug" );
      if (!debugDir.exists() || !debugDir.isDirectory())
         {
            debugDir.mkdirs();
         }
         
         int i = 0;
         File outputTestFile;
         // Finds the first index i for which parentId_i.dat does not yet exist in that folder.
         do
         {
            outputTestFile = new File( System.getProperty("user.home") + "/viewone_debug/" + parentId + "_" + i + ".dat");
            ++i;
         }
         while (outputTestFile.exists());
      
      echoedStream = jiDevUtil.echoToFile(inputStream, parentId);
      
      return echoedStream;
   }


   @Override
   public jiContentHandlerFactory getContentFactory()
   {
      return contentHandlerFactory;
   }
}
