package ji.wang;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import ji.io.jiFile;

import valritor.logging.jiLogManager;

/**
 * Carries a text annotation: orientation, creation scale, and text whose stored length includes
 * its terminator. One constructor builds it from a string and the other parses it from the stream.
 * write puts integers at offsets 0, 4, 8 and 12 through jiMarkAttributes.unconvertInt, then the
 * text with a carriage return added before each bare newline. getDataLength returns the same size
 * write allocates.
 */
class jiAnText implements AddOn {

  public String text;
  public int nCurrentOrientation;
  public int creationScale;
  public int uAnoTextLength;

  /**
   *  Constructor for the jiAnText object
   */
  public jiAnText(String s, int size, int ori) {
    text = s;
    // Each newline adds one to the length to leave room for the carriage return write inserts;
    // "a\nb" gives 4.
    this.uAnoTextLength = s.length();
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '\n') {
        this.uAnoTextLength++;
      }
    }
    creationScale = size;
    nCurrentOrientation = ori;
  }

  /**
   *  Constructor for the jiAnText object
   */
  public jiAnText(jiFile inputFile, int attribSize, String requestID) throws Exception {
    nCurrentOrientation = jiMarkAttributes.convertInt(inputFile.readByteAsInt(), inputFile.readByteAsInt(), inputFile.readByteAsInt(), inputFile.readByteAsInt(), attribSize);
    // This skips the 4-byte field that write always fills with a constant.
    inputFile.seek(inputFile.getFilePointer() + 4);
    creationScale = jiMarkAttributes.convertInt(inputFile.readByteAsInt(), inputFile.readByteAsInt(), inputFile.readByteAsInt(), inputFile.readByteAsInt(), attribSize);
    uAnoTextLength = jiMarkAttributes.convertInt(inputFile.readByteAsInt(), inputFile.readByteAsInt(), inputFile.readByteAsInt(), inputFile.readByteAsInt(), attribSize);
    if (uAnoTextLength < 0) {
      throw new IOException("WANG: Invalid annotation text length: " + uAnoTextLength);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      for (int i = 0; i < uAnoTextLength; i++) {
        bytes.write(inputFile.readByteAsInt());
      }
    }
    catch (Exception ex) {
      // A short read is only printed, so the buffer may hold fewer bytes than uAnoTextLength.
      ex.printStackTrace();
    }
    byte[] buffer = bytes.toByteArray();
    // When the read fell short, one zero byte is appended so the terminator search below can find
    // an end.
    if (buffer.length < uAnoTextLength) {
      buffer = Arrays.copyOf(buffer, buffer.length + 1);
    }
    // The length becomes the position just past the first zero byte; bytes "Hi\0x" with length 4
    // give 3, so text ends with the zero char.
    for (int i = 0; i < buffer.length; i++) {
      if (buffer[i] == 0) {
        uAnoTextLength = i + 1;
        break;
      }
    }
    text = new String(buffer, 0, uAnoTextLength);
    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
      jiLogManager.logText(requestID, "WANG: Processing annotation Text: " + text);
    }
  }

  /**
   * Release resources.
   */
  @Override
  public void releaseResources() {
    text = null;
  }

  @Override
  public int getDataLength() {
    // There are 20 header bytes plus uAnoTextLength + 1, the same size write allocates.
    return 20 + (uAnoTextLength + 1);
  }

  @Override
  public String getName() {
    return "OiAnText";
  }

  /**
   *  Write out annotation
   */
  @Override
  public int write(jiFile destFile, String requestID) throws Exception {
    byte[] buffer = new byte[20 + (uAnoTextLength + 1)];

    int offset = 0;
    buffer = jiMarkAttributes.unconvertInt(buffer, offset, nCurrentOrientation);
    offset += 4;
    buffer = jiMarkAttributes.unconvertInt(buffer, offset, 1000);
    //  always written as 1000
    offset += 4;
    buffer = jiMarkAttributes.unconvertInt(buffer, offset, creationScale);
    offset += 4;
    // The stored length is written one larger than the field.
    buffer = jiMarkAttributes.unconvertInt(buffer, offset, uAnoTextLength + 1);
    offset += 4;

    // Bytes come from the platform default charset, and each newline not already preceded by 0x0d
    // takes two output bytes.
    byte[] b = text.getBytes();
    for (int i = 0; i < b.length; i++) {
      //  add carriage returns to new line character that lacks one
      if (b[i] == '\n' && (i == 0 || b[i - 1] != 0x0d)) {
        buffer[offset] = 0x0d;
        buffer[offset + 1] = b[i];
        offset += 2;
      }
      else {
        buffer[offset] = b[i];
        offset += 1;
      }
    }

    destFile.write(buffer);
    return buffer.length;
  }
}
