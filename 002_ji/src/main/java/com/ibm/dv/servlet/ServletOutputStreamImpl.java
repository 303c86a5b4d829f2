package com.ibm.dv.servlet;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * A ServletOutputStream that writes straight through to another stream (blocking only).
 */
public class ServletOutputStreamImpl extends ServletOutputStream {

   private final OutputStream out;

   public ServletOutputStreamImpl(OutputStream out) {
      this.out = out;
   }

   @Override
   public void write(int b) throws IOException {
      this.out.write(b);
   }

   @Override
   public void write(byte[] b, int off, int len) throws IOException {
      this.out.write(b, off, len);
   }

   @Override
   public void flush() throws IOException {
      this.out.flush();
   }

   @Override
   public void close() throws IOException {
      // Closing this stream also closes the wrapped stream.
      this.out.close();
   }

   /** Writes always go through at once. */
   @Override
   public boolean isReady() {
      return true;
   }

   @Override
   public void setWriteListener(WriteListener writeListener) {
      // Nothing here would ever call a listener, so registering one fails at once instead of being
      // kept and ignored.
      throw new IllegalStateException("Non-blocking writes are not supported");
   }
}
