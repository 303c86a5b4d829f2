/*
 * Mutable holder that uncrypt fills with the image size or a "nodata" error.
 */
package valritor.util;

public class jiResponse {
  public int cryptW = 0;
  public int cryptH = 0;
  public boolean dataFileCrypted = false;
  public long lastConnectionModDate = 0;

  //optional error code
  public String strDataError;
}
