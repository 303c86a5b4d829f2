/*
 * Captures what a servlet writes into an in-process response, so the caller can read the status,
 * headers and body afterwards without a network. Body bytes go to a single OutputStream chosen at
 * construction, which is a ByteArrayOutputStream unless another stream is passed in. getWriter and
 * getOutputStream both wrap that stream but cannot both be used, and handing out either one marks
 * the response committed. Headers are kept in a jiHttpHeaders object. The getOutput readers return
 * content only when the target is a ByteArrayOutputStream.
 */
package com.ibm.dv.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import ji.http.jiHttpHeaders;

import valritor.util.jiBaseUtil;

/**
 * A skeleton implementation of HttpServletResponse.
 * There are several ways to specify how the output of a servlet is propagated. By default this is an internal buffer.
 */
public class FakeHttpServletResponse implements HttpServletResponse {

   private OutputStream outStream;
   private PrintWriter pWriter;
   private ServletOutputStream sOutputStream;
   private jiHttpHeaders headers;
   /**
    * Stays -1 until a status is set; the body stream getters turn -1 into 200, and
    * getResponseMessage reports -1 as 200.
    */
   private int status;
   private String statusMessage;
   private List<Cookie> cookieList;
   private int bufferSize;
   private String charEncoding;

   /**
    * Constructor - stores output into this object's internal buffer.
    */
   public FakeHttpServletResponse() {
      this(new ByteArrayOutputStream());
   }

   /**
    * Constructor - stores output into a specified stream (NOTE: if this is a ByteArrayOutputStream it uses that stream's internal
    * byte buffer
    */
   public FakeHttpServletResponse(OutputStream outStream) {
      this.outStream = outStream;
      this.pWriter = null;
      this.sOutputStream = null;
      headers = new jiHttpHeaders();
      cookieList = new ArrayList<Cookie>();
      this.status = -1;

   }

   /**
    * Get the current result of this request
    */
   public String getOutput() {
      if (this.outStream instanceof ByteArrayOutputStream) {
         // Decodes with the platform default charset; charEncoding is not consulted.
         return this.outStream.toString();
      } else {
         // Null means the body went to a caller-supplied stream that this object cannot read back.
         return null;
      }
   }

   /**
    * @return The output as a byte array
    */
   public byte[] getOutputBytes() {
      if (this.outStream instanceof ByteArrayOutputStream) {
         return ((ByteArrayOutputStream) this.outStream).toByteArray();
      } else {
         return null;
      }
   }

   /**
    * @return The number of bytes in the output written so far
    */
   public int getOutputBytesSize() {
      if (this.outStream instanceof ByteArrayOutputStream) {
         return ((ByteArrayOutputStream) this.outStream).size();
      } else {
         // -1 rather than 0, so callers can tell an unreadable target from an empty buffer.
         return -1;
      }
   }

   public void flushBuffer() throws IOException {
      this.outStream.flush();
   }

   public int getBufferSize() {
      return this.bufferSize;
   }

   public String getCharacterEncoding() {
      return this.charEncoding;
   }

   public String getContentType() {
      return this.headers.getContentType();
   }

   public Locale getLocale() {
      return this.headers.getLocale();
   }

   public ServletOutputStream getOutputStream() throws IOException {
      // Asking for a body stream with no status set implies success, so a servlet that only writes
      // output ends with 200.
      if (this.status == -1) {
         this.status = 200;
      }

      // the writer and the output stream cannot both be used
      if (this.pWriter != null) {
         throw new IOException();
      }

      // Created once and reused, so repeated calls return the same stream.
      if (this.sOutputStream == null) {
         this.sOutputStream = new ServletOutputStreamImpl(this.outStream);
      }

      return this.sOutputStream;
   }

   public PrintWriter getWriter() throws IOException {
      if (this.status == -1) {
         this.status = 200;
      }

      // the writer and the output stream cannot both be used
      if (this.sOutputStream != null) {
         throw new IOException();
      }

      if (this.pWriter == null) {
         // The PrintWriter does not autoflush, so text reaches outStream only after the writer is
         // flushed or closed.
         this.pWriter = new PrintWriter(this.outStream);
      }
      return this.pWriter;
   }

   public boolean isCommitted() {
      // Committed as soon as a writer or stream has been handed out, even if nothing was written
      // to it.
      return ((this.pWriter != null) || (this.sOutputStream != null));
   }

   public void reset() {
      // Only the body is cleared; headers, status, status message and cookies are kept.
      this.resetBuffer();

   }

   public void resetBuffer() {
      // The buffer is cleared only before commit and only for a ByteArrayOutputStream; any other
      // stream is left untouched.
      if (!this.isCommitted() && (this.outStream instanceof ByteArrayOutputStream)) {
         ((ByteArrayOutputStream) this.outStream).reset();
      }
   }

   public void setBufferSize(int sz) {
      this.bufferSize = sz;

   }

   public void setCharacterEncoding(String str) {
      this.charEncoding = str;

   }

   public void setContentLength(int len) {
      this.headers.setRequestHeader("Content-Length", len);

   }

   public void setContentLengthLong(long len) {
      this.headers.setRequestHeader("Content-Length", Long.toString(len));

   }

   public void setContentType(String strContType) {
      this.headers.setRequestHeader("Content-Type", strContType);

   }

   public void setLocale(Locale loc) {
      // Only the language code is stored, under Accept-Language; for example a Canadian French
      // locale is stored as "fr".
      this.headers.setRequestHeader("Accept-Language", loc.getLanguage());

   }

   public void addCookie(Cookie c) {
      cookieList.add(c);
   }

   public void addDateHeader(String name, long date) {
      this.headers.addRequestDateHeader(name, date);

   }

   public void addHeader(String name, String value) {
      String nameLC = jiBaseUtil.toLowerCase(name);
      // The name is lower-cased only for this comparison and is stored as given. Content-Length
      // and Content-Type go through setRequestHeader, while other names go through
      // addRequestHeader.
      if ("content-length".equals(nameLC) || "content-type".equals(nameLC)) {
         this.headers.setRequestHeader(name, value);
      } else {
         this.headers.addRequestHeader(name, value);
      }
   }

   public void addIntHeader(String name, int value) {
      String nameLC = jiBaseUtil.toLowerCase(name);
      if ("content-length".equals(nameLC) || "content-type".equals(nameLC)) {
         this.headers.setRequestHeader(name, value);
      } else {
         this.headers.addRequestHeader(name, value);
      }

   }

   public boolean containsHeader(String name) {
      return this.headers.isHeaderPresent(name);
   }

   public String encodeRedirectURL(String url) {
      return null;
   }

   public String encodeRedirectUrl(String url) {
      return null;
   }

   public String encodeURL(String url) {
      return null;
   }

   public String encodeUrl(String url) {
      return null;
   }

   public void sendError(int sc) throws IOException {
      // Only the status is recorded; no body is written and the response is not committed.
      this.setStatus(sc);
   }

   public void sendError(int sc, String msg) throws IOException {
      this.setStatus(sc, msg);
   }

   /**
    * Nothing is recorded: no status and no Location header.
    */
   public void sendRedirect(String location) throws IOException {
   }

   public void setDateHeader(String name, long date) {
      this.headers.setRequestDateHeader(name, date);
   }

   public void setHeader(String name, String value) {
      this.headers.setRequestHeader(name, value);
   }

   public void setIntHeader(String name, int value) {
      this.headers.setRequestHeader(name, value);
   }

   public void setStatus(int sc) {
      this.status = sc;

   }

   public void setStatus(int sc, String msg) {
      this.status = sc;
      this.statusMessage = msg;

   }

   public int getResponseCode() {
      return this.status;
   }

   /**
    * Get the HTTP response message
    */
   public String getResponseMessage() {
      // With status -1 and no message this gives "HTTP/1.1 200 OK"; after setStatus(404) it gives
      // "HTTP/1.1 404 OK", because the message defaults independently of the code.
      return "HTTP/1.1" + " " + (status == -1 ? 200 : status) + " " + (statusMessage == null ? "OK" : statusMessage);
   }

   public jiHttpHeaders getHeaders() {
      return this.headers;
   }

   public String getXError() {
      // InternalURLConnection reads this to add detail to its failure message when the status is
      // not 200.
      return headers.getHeaderValue("X-Error");
   }

   @Override
   public String getHeader(String name) {
      return null;
   }

   @Override
   public Collection<String> getHeaderNames() {
      return null;
   }

   @Override
   public Collection<String> getHeaders(String name) {
      return null;
   }

   /**
    * Returns 0 whatever was set; the recorded status is available from getResponseCode.
    */
   @Override
   public int getStatus() {
      return 0;
   }
}
