package com.ibm.dv.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Re-encodes bytes read in inputCharset into outputCharset, converting at most bufferSize input
 * bytes per refill and carrying an incomplete trailing sequence into the next refill.
 */
public class CharsetConverterStream extends InputStream {
  /** Code point produced by the decoder for bytes it cannot (yet) decode. */
  private static final int UNKNOWN_CODEPOINT = 0xFFFD;

  private InputStream is;

  private int bufferSize;
  private Charset inputCharset;
  private Charset outputCharset;

  /**
   * Two input buffers alternate so that undecoded tail bytes of one can be copied to the start of
   * the other before refilling.
   */
  private byte[][] inputBuffer = new byte[2][];
  private int currentInputBufferIndex = 0;
  private int posInputBuffer = 0;
  private int numBytesInInputBuffer = 0;

  private byte[] outputBuffer;
  private int posOutputBuffer = 0;
  private int numBytesInOutputBuffer = 0;

  public CharsetConverterStream(InputStream is, Charset inputCharset, Charset outputCharset) {
    this(is, inputCharset, outputCharset, 10 * 1024);
  }

  public CharsetConverterStream(InputStream is, Charset inputCharset, Charset outputCharset, int bufferSize) {
    this.is = is;
    this.inputCharset = inputCharset;
    this.outputCharset = outputCharset;
    this.bufferSize = bufferSize;
  }

  private void fillOutputBuffer() throws IOException {
    // Cleared first so that read() reports end of stream if the source is exhausted below.
    outputBuffer = null;
    // Switch input buffers
    byte[] oldBuffer = inputBuffer[currentInputBufferIndex];
    currentInputBufferIndex = currentInputBufferIndex == 0 ? 1 : 0;
    if (inputBuffer[currentInputBufferIndex] == null) {
      inputBuffer[currentInputBufferIndex] = new byte[bufferSize];
    }
    byte[] newBuffer = inputBuffer[currentInputBufferIndex];
    // Copy unconverted bytes from old buffer to new buffer
    int bytesCopied = numBytesInInputBuffer - posInputBuffer;
    if (bytesCopied > 0) {
      System.arraycopy(oldBuffer, posInputBuffer, newBuffer, 0, bytesCopied);
    }
    // Read from input stream, to refill the input buffer
    int bytesRead = is.read(newBuffer, bytesCopied, bufferSize - bytesCopied);
    // On end of source, any carried-over partial bytes are dropped and no output is produced.
    if (bytesRead == -1) {
      return;
    } else {
      numBytesInInputBuffer = bytesRead + bytesCopied;
      posInputBuffer = 0;
    }
    if (numBytesInInputBuffer <= -1) {
      return;
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    int code;
    int charsConverted;
    int pos = 0;
    do {
      charsConverted = 0;
      code = UNKNOWN_CODEPOINT;
      String converted = null;
      boolean replacement = false;
      // Grows the window one byte at a time until it decodes to a real code point or to a complete
      // replacement followed by more data, giving up after 8 bytes or at the end of the data.
      do {
        charsConverted++;
        converted = new String(newBuffer, pos, charsConverted, inputCharset);
        if (converted.length() == 0) {
          code = UNKNOWN_CODEPOINT;
        } else {
          code = converted.codePointAt(0);
        }
        if (code == UNKNOWN_CODEPOINT && converted.length() > 1) {
          // The replacement is complete without the last byte of the window.
          charsConverted--;
          converted = new String(newBuffer, pos, charsConverted, inputCharset);
          replacement = true;
          break;
        }
      } while (code == UNKNOWN_CODEPOINT && charsConverted < 8 && (charsConverted + pos) < numBytesInInputBuffer);
      // pos always advances, but posInputBuffer only advances on success, so undecoded bytes stay
      // pending for the next refill.
      pos += charsConverted;
      if (code != UNKNOWN_CODEPOINT || replacement) {
        // Write to outputBuffer
        byte[] b = converted.getBytes(outputCharset);
        baos.write(b);
        posInputBuffer += charsConverted;
      }
    } while (pos < numBytesInInputBuffer || (code == UNKNOWN_CODEPOINT && charsConverted == 4));
    posOutputBuffer = 0;
    outputBuffer = baos.toByteArray();
  }

  public int read() throws IOException {
    // Refills only once every converted byte has been handed out.
    if (outputBuffer == null || posOutputBuffer >= outputBuffer.length) {
      fillOutputBuffer();
    }
    if (outputBuffer != null && posOutputBuffer < outputBuffer.length) {
      // Masked so bytes 0x80 to 0xFF come back as 128 to 255 rather than negative values.
      return outputBuffer[posOutputBuffer++] & 0xff;
    } else {
      return -1;
    }
  }

  public int available() throws IOException {
    if (outputBuffer == null) {
      return 0;
    } else {
      // Counts only already converted bytes, never bytes still held in the source.
      return outputBuffer.length - posOutputBuffer;
    }
  }

  public void close() throws IOException {
    super.close();
    if (is != null) {
      is.close();
    }
    inputBuffer = null;
    numBytesInInputBuffer = 0;
  }

  public synchronized void mark(int readlimit) {
    // not supported
  }

  public boolean markSupported() {
    return false;
  }

  public synchronized void reset() throws IOException {
    throw new IOException("mark/reset not supported");
  }

}
