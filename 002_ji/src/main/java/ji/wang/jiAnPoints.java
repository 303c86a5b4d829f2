/*
 * Holds a point-list annotation laid out as a maximum count, an actual count, then one x,y pair
 * per point. The reading constructor decodes the two counts through jiMarkAttributes.convertInt
 * with attribSize, and write emits the same layout through unconvertInt. getDataLength returns the
 * exact size write allocates. The no-argument constructor leaves points null, so points must be
 * set before getDataLength or write.
 */
package ji.wang;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ji.awt.jiPoint;
import ji.io.jiFile;

import valritor.logging.jiLogManager;

class jiAnPoints implements AddOn {

  public int maxPoints;
  public jiPoint points[];

  public jiAnPoints() {
  }

  /**
   *  Constructor for the jiAnPoints object
   */
  public jiAnPoints(jiFile inputFile, int attribSize, String requestID) throws Exception {

    // maxPoints is kept only to be written back; the loop bound is numPoints.
    maxPoints = jiMarkAttributes.convertInt(inputFile.readByteAsInt(), inputFile.readByteAsInt(), inputFile.readByteAsInt(), inputFile.readByteAsInt(), attribSize);
    int numPoints = jiMarkAttributes.convertInt(inputFile.readByteAsInt(), inputFile.readByteAsInt(), inputFile.readByteAsInt(), inputFile.readByteAsInt(), attribSize);
    // A negative count ends parsing with an IOException before any points are read.
    if (numPoints < 0) {
      throw new IOException("WANG: Invalid annotation point count: " + numPoints);
    }
    List<jiPoint> readPoints = new ArrayList<jiPoint>();
    for (int n = 0; n < numPoints; n++) {
      // Coordinates are assembled low byte first without convertInt, so attribSize does not affect
      // them; bytes 0x10,0x02,0,0 give 528.
      int x = (inputFile.readByteAsInt() + (inputFile.readByteAsInt() << 8) + (inputFile.readByteAsInt() << 16) + (inputFile.readByteAsInt() << 24));
      int y = (inputFile.readByteAsInt() + (inputFile.readByteAsInt() << 8) + (inputFile.readByteAsInt() << 16) + (inputFile.readByteAsInt() << 24));
      jiPoint point = new jiPoint(x, y);
      readPoints.add(point);
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
        jiLogManager.logText(requestID, "WANG: Processing annotation point: " + point);
      }
    }
    // The array length equals the number of points read, and write uses it as the count.
    points = readPoints.toArray(new jiPoint[readPoints.size()]);
  }

  /**
   * Release resources.
   */
  @Override
  public void releaseResources() {
    try {
      // The null check makes a second call do nothing.
      if (points != null) {
        for (int i = 0; i < points.length; i++) {
          points[i] = null;
        }
        points = null;
      }
    }
    catch (Exception ex) {
      // Failures are passed on with an empty request ID.
      jiLogManager.handleException("", ex);
    }
  }

  @Override
  public int getDataLength() {
    // There are 4 bytes for maxPoints and 4 for the count, then 8 per point; 3 points give 32.
    return 8 + points.length * 8;
  }

  @Override
  public String getName() {
    return "OiAnoDat";
  }

  /**
   *  Write out annotation
   */
  @Override
  public int write(jiFile destFile, String requestID) throws Exception {
    int num = points.length;
    byte[] buffer = new byte[8 + num * 8];
    int offset = 0;
    buffer = jiMarkAttributes.unconvertInt(buffer, offset, maxPoints);
    offset += 4;
    buffer = jiMarkAttributes.unconvertInt(buffer, offset, num);
    offset += 4;
    for (int n = 0; n < num; n++) {
      // Coordinates are cast to int to fit the 4-byte slots.
      buffer = jiMarkAttributes.unconvertInt(buffer, offset, (int) points[n].x);
      offset += 4;
      buffer = jiMarkAttributes.unconvertInt(buffer, offset, (int) points[n].y);
      offset += 4;
    }
    destFile.write(buffer);

    return buffer.length;
  }

}
