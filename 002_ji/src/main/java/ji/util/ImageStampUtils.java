/*
 * Recognises stamp values that begin with the image: marker, extracts the text after it, and
 * builds a context URL for a stamp by running macro substitution over the configured
 * IMAGE_STAMP_RES_CONTEXT string.
 */
package ji.util;

import ji.document.jiDocumentConfig;

import valritor.util.BaseViewerEnvironment;
import valritor.util.jiBaseUtil;

public class ImageStampUtils {

  private final static String annotationImageMarker = "image:";

  /**
   * Return true if the value is a stamp annotation image resource address.
   */
  public final static boolean isImageStampResource(String str)
  { 
      if ( str != null && str.length() > 0 ) {
          str = jiBaseUtil.toLowerCase(str);
          // Only the local copy passed through jiBaseUtil.toLowerCase is compared; the caller's
          // reference is not changed.
          return str.startsWith( getAnnotationImageMarker() );
      }
      
      return false;
  }

  /**
   * For a string that is an image stamp resource, extract and return the URL part.
   */
  public final static String getImageStampURLFromResource(String str)
  {
      String value = null;
      if ( isImageStampResource(str) ) {
          // Cuts the marker's length from the string as passed, so "image: stamps/a.png" becomes
          // "stamps/a.png" after trimming; input without the marker yields null.
          value = str.substring( getAnnotationImageMarker().length() );
          value = value.trim();
      }
      return value;
  }

  public final static String getAnnotationImageMarker() {
      return annotationImageMarker;
  }

  public static String getContextImageStampUrl(String imageStampUrl, jiDocumentConfig docConfig, BaseViewerEnvironment env,
                                               boolean ldExtraParam)
  {
    String newImageStampUrl = null;
    // Without this setting the method returns null and env is left unchanged.
    String ldImgContext = docConfig.getStr(jiDocumentConfig.IMAGE_STAMP_RES_CONTEXT);

    if ( ldImgContext != null )
    {
      MacroSubstitutionIOSafe macroSubst = new MacroSubstitutionIOSafe();
      macroSubst.addSubstitutionHandler(
              new URLMacroProvider(imageStampUrl, "originalStampURL"));

      // Try to merge ld extra params
      if (ldExtraParam)
      {
        // Pull out loadDocument params and merge them into appParams

        String[] extraParams = docConfig.getStrArray(jiDocumentConfig.CUSTOM_APPLICATION_PARAMETER);

        if ( extraParams != null )
        {
          for ( int k = 0; k < extraParams.length; k++)
          {
            String[] param = jiUtilSimple.handleV1ParamFormat( extraParams[ k ] );

            // Entries that handleV1ParamFormat returns as null are skipped; parsed ones are
            // written into env, so this changes the caller's environment.
            if ( param != null ) env.setCustomAppParameter(param[0], param[1]);
          }
        }
      }

      // Added after the merge, so env.getAppParams() is read with the merged parameters included.
      macroSubst.addSubstitutionHandler(
              new ViewerEnvironmentMacroProvider(env.getAppParams(), "customAppParameter"));
      newImageStampUrl = macroSubst.parseInput(ldImgContext);
    }

    return newImageStampUrl;
  }

}
