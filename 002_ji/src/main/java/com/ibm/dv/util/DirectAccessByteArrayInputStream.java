package com.ibm.dv.util;

import java.io.ByteArrayInputStream;

/**
 * A thin subclass of java.io.ByteArrayInputStream with no additional state
 * that just provides access to the underlying byte[].
 */
public class DirectAccessByteArrayInputStream extends ByteArrayInputStream {

  /**
   * See {@link ByteArrayInputStream#ByteArrayInputStream(byte[])}
   */
  public DirectAccessByteArrayInputStream(byte[] buf) {
    // Wraps the array as given, so later changes to it are visible to readers.
    super(buf);
  }

  /**
   * Provide access to the internal buffer.
   * 
   * @return The internal buffer
   */
  public byte[] getInternalBuffer() {
    return buf;
  }
}
