package ji.util;

/**
 * Holds the pre-built error images, one per error code, which are
 * built once when the class is loaded.
 */
public class ErrorImageImages
{
  /**
   * The array is indexed by id - 1, which relies on the ids being 1..n without gaps.
   */
  static final byte[][] imgDatas = new byte[ErrorImageCodes.values().length][];
  
  static {
    
    for ( ErrorImageCodes eyc : ErrorImageCodes.values() ) {
      
      // No image is built for NOT_AN_ERROR, so its slot stays null and getImage returns null for
      // it.
      if ( eyc != ErrorImageCodes.NOT_AN_ERROR  ) {
        imgDatas[ eyc.imgWidth - 1 ] = jiUtil.getErrorImage( eyc.imgWidth, eyc.color );
      }
      
    }
    
  }
  
  public static byte[] getImage( ErrorImageCodes typeError ) {
    
    return imgDatas[ typeError.imgWidth - 1 ];
    
  }
  
}
