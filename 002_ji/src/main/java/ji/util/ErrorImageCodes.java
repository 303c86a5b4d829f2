/*
 * Lists the error image kinds, each with a numeric id (stored in imgWidth, returned by getId) and
 * a colour. ErrorImageImages indexes its images by id minus 1, so ids must stay 1 through the
 * constant count without gaps.
 */
package ji.util;

import java.awt.Color;

public enum ErrorImageCodes
{
  NOT_AN_ERROR(1, Color.GRAY),
  ERROR_REGISTRATION_REQUIRED(2, Color.PINK),
  ERROR_CONFIGURATION_REQUIRED(3, Color.MAGENTA),
  ERROR_DATASOURCE_REQUIRED(4, Color.ORANGE),
  ERROR_UNRECOGNISED_CLIENT(5, Color.CYAN),
  ERROR_UPLOADED_IMAGE_EXPIRED(6, Color.BLUE),
  ERROR_AUTO_REDACTION_FAILED(7, Color.GREEN),
  ERROR_IO_FAILURE(8, Color.RED );
  
  final int imgWidth;
  final Color color;
  
  ErrorImageCodes(int w, Color c)
  {
    this.imgWidth = w;
    this.color = c;
  }

  public int getId() {
    return imgWidth;
  }
  

  /**
   * Linear search by id; an unmatched id returns NOT_AN_ERROR rather than null.
   */
  public static ErrorImageCodes getErrorCode(int imgWidth)
  {
    for ( ErrorImageCodes ec : ErrorImageCodes.values() )
    {
      if ( ec != null &&  ec.imgWidth == imgWidth )
        return ec;
    }
    return ErrorImageCodes.NOT_AN_ERROR;
  }
  
}
