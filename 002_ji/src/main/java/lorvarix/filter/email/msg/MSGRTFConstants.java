/*
 * Classifies a byte array as plain RTF, RTF-wrapped HTML or neither by matching its leading
 * control words, in order, against a fixed list of ASCII signatures.
 */
package lorvarix.filter.email.msg;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import ji.util.ByteUtil;

public class MSGRTFConstants {

  static final byte CONTROL=(byte) '\\';

  public static final int RTF_WRAPPED_HTML = 99;
  public static final int RTF_VANILLA = 101;
  public static final int RTF_INVALID = 103;

  static final byte[][] signatureBytesWrappedHTML = {
    getBytes("rtf1"),
    getBytes("ansi"),
    getBytes("ansicpg"),
    getBytes("fromhtml")
  };

  private static final byte[] getBytes(String s) {
    try {
     return s.getBytes("ASCII");
    } catch (UnsupportedEncodingException e) {
      System.err.println("Invalid charset specified in jiRTFConstants");
      return s.getBytes();
    }
  }

  /**
   * Bytes between backslashes are collected and checked with ByteUtil.isContainBytes against the
   * next expected signature at each later backslash; a miss ends the scan. For
   * \rtf1\ansi\ansicpg1252\fromhtml1\ all four match and idx reaches 4. A word is checked only
   * once another backslash follows it.
   */
  public static int getRTFType(byte[] bs) {
    int ret = RTF_INVALID;
    ByteArrayOutputStream bos = null;
    int idx = 0;
    for (int i=0; i<bs.length && idx<signatureBytesWrappedHTML.length; i++) {
      switch (bs[i]) {
        case CONTROL:
          if (bos==null) {
            bos=new ByteArrayOutputStream();
          } else {
            byte[] bytes= bos.toByteArray();
            if (ByteUtil.isContainBytes(bytes, signatureBytesWrappedHTML[idx],
                false)) {
              idx++;
              bos=new ByteArrayOutputStream();
            } else {
              i=bs.length; // break!
            }
          }
          break;
        default:
          if (bos!=null) {
            bos.write(bs[i]);
          }
        }
      }

    // Three matched signatures give RTF_VANILLA, four give RTF_WRAPPED_HTML, and any other count
    // stays RTF_INVALID.
    switch (idx) {
      case 3: ret=RTF_VANILLA;
        break;
      case 4: ret=RTF_WRAPPED_HTML;
    }

    return ret;
  }

}
