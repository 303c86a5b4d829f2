package ji.net.multipart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import ji.awt.jiThread;
import ji.awt.jiThreadFactory;
import ji.http.HTTPHeaders;
import ji.http.jiHttpHeaders;
import ji.io.jiDevUtil;
import ji.logging.jiLogger;
import ji.net.jiURLConnectionUtil;
import ji.parser.xml.tag.jiMessageNode;
import ji.util.jiConnectionUtil;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

/**
* <B>Purpose:</B> Multipart data transmission action
*
*/
public class jiMultipartPost extends jiMultipartSender
{
   
   /**
    * Post to multi-part server
    *
    * @param callerID
    * @param address URL address to reqpond to
    * @param debugDir
    * @param logger messages to write error messages to
    * @param receiver user of received data
    */
   public jiMultipartPost(String callerID
                       , URL address
                       , File debugDir
                       , jiLogger logger
                       , jiMultipartReceiver receiver
                        )
   {
      super(callerID, address, debugDir, logger, receiver);
   }
   
  
   /**
    * Execute actions to validate and or request data
    *
    * @return error message from request or null if no errors
    * @exception MalformedURLException
    * @exception Exception if some other error that should be displayed
    */
   public jiMessageNode postRequest() throws MalformedURLException, Exception
   {
      jiMessageNode errMsg = null;
      
      // The connection is opened with reading allowed; parentId ties log output to the caller and
      // readTimeout is -1 unless setReadTimeout was called.
      URLConnection connection = jiConnectionUtil.connectURLSendDataAllowed(address, false, parentId, readTimeout);
      
      // Custom headers go on before the client and content-type headers so that the later calls
      // can add to or replace them.
      setCustomHeaders(connection);
      
      jiURLConnectionUtil.setClientConnectionHeaders(connection
                                                   , false // doOutput
                                                   , null  // resumeID
                                                   , parentId);
      
      headers.setConnectionHeaders(connection);
      
      // If the timeout could be set on the connection itself, a plain connect is enough; otherwise
      // a watcher thread enforces the timeout.
      if (!setTimeout(connection))
      {
         monitorConnect(connection);
      }
      else
      {
         connection.connect();
      }

      // Send 
      sendForm(connection.getOutputStream());
      
      // Reading the response headers here is the first point at which the server reply is waited
      // for.
      HTTPHeaders httpHeaders = new jiHttpHeaders(connection);
      
      if (httpHeaders.isOK())
      {
         InputStream serverStream = connection.getInputStream();
         
         try
         {
            if (trace == true)
            {
               // With tracing on, the reply is copied to a debug file while the receiver still
               // reads the same bytes.
               serverStream = jiDevUtil.echoToFile(serverStream, parentId);
            }

            if (receiver != null) // Giving data back to user?
            {
               receiver.setHeaders(httpHeaders);
               receiver.handleMultipartInput(serverStream);
            }
         }
         catch (IllegalArgumentException e)
         {
             logger.log(e.getMessage());
         }
         finally 
         {
            try 
            {
               if (serverStream != null)
                  serverStream.close();
            }
            catch (Exception e) 
            {
               // Just closing stream
               jiLogManager.handleException(parentId, e);
            }
         }
      }
      else
      {
         // The result is discarded; only the message text below is used.
         httpHeaders.getErrorCode();
         String message = httpHeaders.getErrorMessage();
         
         if (httpHeaders.isNotAvailable())
         {
            logger.log(httpHeaders.getHttpErrorMessage() + ":  " + address);
         }
         
         if (message != null)
         {
            errMsg = new jiMessageNode(jiMsgConstants.serverResponseMessage, new String[] { message });
         }
         
         // A non-OK reply always gives a message node, using the server message when there is no
         // error-message header.
         if (errMsg == null)
         {
            // No error message header - fall back to the server message
            errMsg = new jiMessageNode(jiMsgConstants.serverResponseMessage, new String[] { httpHeaders.getServerMessage() });
         }
      }
      return errMsg;
   }
   
   /**
    * Set timeout for connection (if available)
    *
    * @param connection connection to set timeout for
    * @return true if found method to set timeout otherwise false
    */   
   protected boolean setTimeout(URLConnection connection)
   {
      boolean successful = false;
      
      // A timeout of zero or below means none is wanted, so nothing is attempted and false is
      // returned.
      if (connection instanceof HttpURLConnection 
          && timeout > 0
        )
      {
         try
         {
            // Look up the timeout setter reflectively as it may not be available
            Method connectionTimeoutMethod = connection.getClass().getDeclaredMethod("setConnectionTimout"
                                                                                   , new Class[] { int.class } );
         
            connectionTimeoutMethod.invoke(connection
                                         , new Object[] { new Integer(timeout) } );
            successful = true;
         }
         catch (SecurityException e)
         {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
            {
               jiLogManager.logText(parentId, "Security exception for setConnectionTimeout on HttpUrlConnection");
            }
         }
         catch (NoSuchMethodException  e)
         {
            // Connection without the method for connection timeout
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
            {
               jiLogManager.logText(parentId, "Connection timeout setting not available");
            }
         }
         catch (Exception e)
         {
            jiLogManager.handleException(parentId, e);
         }
      }
      return successful;
   }
   
   /**
    * Connect and handle timeout problems on threads if required
    * 
    * @param connection connection to set timeout for
    */
   private void monitorConnect(final URLConnection connection) throws Exception
   {
      if (timeout > 0) // Only need to create timeout thread if valid timeout value
      {
         // A one-element array is used so that the anonymous Runnable can set the flag.
         final boolean[] connected = new boolean[] { false };
         
         jiThread connectThread = jiThreadFactory.createAndStart(parentId, new Runnable()
         {
            @Override
            public void run()
            {
               try 
               {
                  connection.connect();
                  connected[0] = true;
               }
               catch (IOException e1) 
               {
                  jiLogManager.handleException(parentId, e1);
               }
            }
         }, true);

         try 
         {
            // An interrupt ends the wait early and is ignored; the connected check below still
            // decides the outcome.
            connectThread.join(timeout);
         }
         catch (InterruptedException e)
         {

         }

         // If the thread has not finished in time it keeps running, but this call fails with an
         // exception naming the timeout in ms.
         if (!connected[0]) {
            throw new Exception("Failed to connect to server within " + timeout + "ms");
         }
      }
      else {
         connection.connect();
      }

   }

}
