/*
 * Holds the fixed page, position, size, zoom and rendering options of one streamed image tile,
 * plus a settable transparent colour and a timestamp. Every field except the timestamp feeds
 * getFilename, equals and hashCode. So two tiles built with the same settings get the same name
 * and act as the same hash key. The timestamp is set at construction and changes only through
 * updateLastModified.
 */
package ji.streamer.servlet;

import java.awt.Color;

import ji.util.jiUtil;

/**
 * Class holding information about a streamed image tile.
 */
public class jiTileInfo {

  public static final String TILE_NAME_SEPARATOR = "_";
  
  private final int startX;
  private final int startY;
  private final int tileWidth;
  private final int tileHeight;
  private final double zoomLevel;
  private final int pageNumber;
  private final int enhance;
  private final boolean invert;
  private final String filterConfigHash;
  
  /**
   * This is the only mutable field in equals and hashCode. Set it before the tile is stored in a
   * hash-based collection, or the stored entry may no longer be found.
   */
  private Color transparentColor;

  
  /**
   * Left out of equals and hashCode, so the age of a tile never affects which cached entry it
   * matches.
   */
  private long lastModified;
  
  
  public jiTileInfo(int startX, int startY, int tileWidth, int tileHeight, double zoomLevel, int pageNumber, int dpi, int enhance, boolean invert, String filterConfigHash) {
    this.startX = startX;
    this.startY = startY;
    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;
    this.zoomLevel = zoomLevel;
    this.pageNumber = pageNumber;
    this.enhance    = enhance;
    this.invert     = invert;
    this.filterConfigHash = filterConfigHash;
    
    this.lastModified = System.currentTimeMillis();
  }

  public String getFilename() {
    StringBuffer sb = new StringBuffer();
    // Take page 1, x 0, y 256, a 256x256 tile, zoom 1.0, enhance -1, no invert, and no hash or
    // colour. That gives "1_0_256_256_256_1.0_N_N" before the name is passed to getSafeFilename.
    sb.append(pageNumber).append(TILE_NAME_SEPARATOR).
    append(startX).append(TILE_NAME_SEPARATOR).
    append(startY).append(TILE_NAME_SEPARATOR).
    append(tileWidth).append(TILE_NAME_SEPARATOR).
    append(tileHeight).append(TILE_NAME_SEPARATOR).
    append(zoomLevel).append(TILE_NAME_SEPARATOR);
    // An enhance of -1 is written as "N" rather than "-1".
    if (enhance == -1) {
      sb.append("N");
    } else {
      sb.append(enhance);
    }
    sb.append(TILE_NAME_SEPARATOR).append(invert ? 'I' : 'N');
    if (filterConfigHash != null) {
      sb.append(TILE_NAME_SEPARATOR).append(filterConfigHash);
    }
    if (transparentColor != null) {
      sb.append(TILE_NAME_SEPARATOR).append(transparentColor);
    }
    String filename = jiUtil.getSafeFilename(sb.toString(), null);
    
    // The returned name always ends with a dot after the part from getSafeFilename.
    return filename + ".";
  }

  public void setTransparentColor(Color transparentColor) {
    this.transparentColor = transparentColor;
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + enhance;
    result = prime * result + ((filterConfigHash == null) ? 0 : filterConfigHash.hashCode());
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    result = prime * result + (invert ? 1231 : 1237);
    result = prime * result + pageNumber;
    result = prime * result + startX;
    result = prime * result + startY;
    result = prime * result + tileHeight;
    result = prime * result + tileWidth;
    result = prime * result + ((transparentColor == null) ? 0 : transparentColor.hashCode());
    long temp;
    // Hashing the raw bits keeps hashCode consistent with the bit comparison in equals. As a
    // result, 0.0 and -0.0 count as different zooms, and NaN counts as equal to itself.
    temp = Double.doubleToLongBits(zoomLevel);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    jiTileInfo other = (jiTileInfo) obj;
    if (enhance != other.enhance)
      return false;
    if (filterConfigHash == null) {
      if (other.filterConfigHash != null)
        return false;
    } else if (!filterConfigHash.equals(other.filterConfigHash))
      return false;
    if (invert != other.invert)
      return false;
    if (pageNumber != other.pageNumber)
      return false;
    if (startX != other.startX)
      return false;
    if (startY != other.startY)
      return false;
    if (tileHeight != other.tileHeight)
      return false;
    if (tileWidth != other.tileWidth)
      return false;
    if (transparentColor == null) {
      if (other.transparentColor != null)
        return false;
    } else if (!transparentColor.equals(other.transparentColor))
      return false;
    if (Double.doubleToLongBits(zoomLevel) != Double.doubleToLongBits(other.zoomLevel))
      return false;
    return true;
  }

  public void updateLastModified() {
    this.lastModified = System.currentTimeMillis();
  }
  
  public long getLastModifed() {
    return lastModified;
  }
}
