/*
 * Emulates an HttpURLConnection whose URL is served inside this server, with no socket involved. A
 * FakeHttpServletRequest is built from the URL's query parameters and handed to the subclass's
 * processRequest, and the FakeHttpServletResponse it fills is read back as the status, headers and
 * body. Posted data collects in an in-memory buffer, and both closing that buffer and calling a
 * response getter trigger processing. Subclasses supply doConnect and processRequest; connect
 * copies the request properties into the fake request once.
 */
package com.ibm.dv.servlet;

import com.ibm.dv.server.ViewOnePlatformService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import ji.util.ServiceException;
import ji.util.jiURLParameterUtil;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

/** A java.net.URLConnection that emulates the HTTP protocol and sends the request internally at this server. */
public abstract class InternalURLConnection extends HttpURLConnection {

   protected final ViewOnePlatformService viewonePlatformService;

   private boolean disconnected;
   protected final FakeHttpServletRequest myRequest;
   protected final FakeHttpServletResponse myResponse = new FakeHttpServletResponse();
   /**
    * Closing this buffer marks it closed and runs the request, so closing the posted body is what
    * sends it.
    */
   protected final ByteArrayOutputStream requestData = new ByteArrayOutputStream() {
      @Override
      public void close() throws IOException {
         outputStreamClosed = true;
         processRequestWithoutException();
      }
   };
   protected boolean completed;
   protected boolean outputStreamClosed;

   /**
    * Constructor - specifies the viewone platformService (e.g. the servlet) making the request and the URL to use (which could contain
    * query parameters)
    */
   protected InternalURLConnection(URL url, ViewOnePlatformService viewonePlatformService) {
      super(url);
      this.viewonePlatformService = viewonePlatformService;
      // Query parameters are parsed from the full external form of the URL; the header map starts
      // empty and is filled at connect.
      this.myRequest = new FakeHttpServletRequest(this.viewonePlatformService.getServletContext(), null, jiURLParameterUtil
            .getParameterLists(url.toExternalForm()), new HashMap(), null);
   }

   /** Closes the connection. */
   public void disconnect() {
      // Only sets a flag, after which checkUsable rejects getOutputStream and getInputStream.
      this.disconnected = true;
   }

   protected void checkUsable() throws IllegalStateException {
      if (this.disconnected)
         throw new IllegalStateException("Connection object has been closed and cannot be reused.");
   }

   /** Gets the response code. */
   public int getResponseCode() throws IOException {
      this.processRequestWithoutException();
      return this.myResponse.getResponseCode();
   }

   protected abstract void processRequest() throws IOException;

   /**
    * Each call rebuilds the request body and runs processRequest again. This method keeps no
    * record of earlier runs.
    */
   protected void processRequestWithoutException() {
      try {
         // The request body is a fresh snapshot of everything written to requestData so far.
         this.myRequest.setSourceInputStream(new ByteArrayInputStream(this.requestData.toByteArray()));
         this.processRequest();
      } catch (IOException e) {
         String userMessage = e.getMessage();
         // Some exceptions carry no message; toString gives at least the class name.
         if (userMessage == null)
            userMessage = e.toString();
         // A failure becomes status 500 carrying the message, so the response getters report it
         // instead of throwing.
         this.myResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, userMessage);
         jiLogManager.handleException(viewonePlatformService.getParentId(), e);
      }
   }

   /** Gets the response message. */
   public String getResponseMessage() throws IOException {
      this.processRequestWithoutException();
      return myResponse.getResponseMessage();
   }

   /** Always returns false. */
   public boolean usingProxy() {
      return false;
   }

   /** Gets the N'th header field's key. */
   public String getHeaderFieldKey(int n) {
      this.processRequestWithoutException();
      return this.myResponse.getHeaders().getHeaderFieldKey(n);
   }

   /** Returns the N'th header field's value. */
   public String getHeaderField(int n) {
      this.processRequestWithoutException();
      return this.myResponse.getHeaders().getHeader(n);
   }

   /** Gets a header field value. */
   public String getHeaderField(String name) {
      this.processRequestWithoutException();
      return this.myResponse.getHeaders().getHeaderValue(name);
   }

   /** Gets a Map of all the header fields. */
   public Map<String, List<String>> getHeaderFields() {
      this.processRequestWithoutException();
      return this.myResponse.getHeaders().getHeaderFields();
   }

   /** Returns a String representation of this object. */
   public String toString() {
      return this.url.toString();
   }

   /** Gets an OutputStream for posting data to the result page. */
   public OutputStream getOutputStream() throws IOException {
      this.checkUsable();
      // Once closed, the body has already been sent and cannot be reopened.
      if ((this.requestData == null) || this.outputStreamClosed)
         throw new IOException("Output stream has been closed");
      this.connect();
      return this.requestData;
   }

   protected abstract void doConnect() throws IOException;

   /** Connects. */
   public void connect() throws IOException {
      if (this.connected)
         return;
      this.doConnect();
      // connected is set only after this copy, because HttpURLConnection.getRequestProperties
      // throws IllegalStateException once connected. Properties set after the first connect never
      // reach the fake request.
      this.myRequest.setRequestHeaders(this.getRequestProperties());
      this.connected = true;
   }

   protected InputStream getInputStreamInternal() throws IOException {
      // myResponse is built with its default buffer, so getOutputBytes returns the bytes here and
      // not null.
      return new ByteArrayInputStream(this.myResponse.getOutputBytes());
   }

   /** Gets an InputStream for reading data from the result page. */
   public InputStream getInputStream() throws IOException {
      this.checkUsable();
      this.connect();
      this.processRequestWithoutException();
      // Any code other than exactly 200 fails, including other 2xx codes. With a 500 and no
      // X-Error header the message is "Connection failed with response code: 500 ".
      if (this.myResponse.getResponseCode() != HttpServletResponse.SC_OK) {
         String xerror = this.myResponse.getXError();
         if (xerror == null)
            xerror = "";
         throw new IOException(new ServiceException(jiMsgConstants.unableToConnectToRepo, null,
               "Connection failed with response code: " + this.myResponse.getResponseCode()
               + " " + xerror, null));
      }
      return new FilterInputStream(this.getInputStreamInternal()) {
         @Override
         public void close() throws IOException {
            try {
               super.close();
            } finally {
               // Closing the returned stream also disconnects, so the connection cannot hand out
               // further streams.
               disconnect();
            }
         }
      };
   }
}
