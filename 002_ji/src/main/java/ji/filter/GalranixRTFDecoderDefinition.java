/*
 * Describes the RTF decoder to the filter framework: the jar and class names to load, the accepted
 * extension, licensing, and the resolution and memory settings. These settings are read from and
 * written to the parent context's preferences and fall back to built-in defaults when that context
 * has no preferences.
 */
package ji.filter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ji.document.jiDocumentConfig;
import ji.filter.external.jiDecoderDefinition;
import ji.io.jiFileRead;
import ji.io.jiPrefs;
import ji.util.jiUtil;
import ji.util.jiViewerEnvironment;

public class GalranixRTFDecoderDefinition implements jiDecoderDefinition
{
   private final String parentId;
   private String[] jarNames = null;
   private jiFilterContext parent;

   public GalranixRTFDecoderDefinition(jiFilterContext parent, String parentId)
   {
      this.parentId = parentId;
      this.parent = parent;
   }

   public String getVersionClass()
   {
      return "com.ibm.dv.extension.daejartf.jiv2";
   }

   public String[] getJarNames()
   {
      // The jar list is built on the first call and cached; releaseResources clears it, so the
      // next call builds it again.
      if (jarNames == null) {
         jarNames = new String[] {"galranix8.jar", "galranix7.jar", "galranix-ext6.jar", "jalnelin.jar"};
      }
      return jarNames;
   }

   public String getFilterName()
   {
      return "RTF";
   }

   public String getDecoderClass()
   {
      return "com.ibm.dv.extension.daejartf.GalranixRTFDecoder";
   }

   public boolean loadsExtension(String extension)
   {
      // Lowercases in Locale.ENGLISH so that "RTF" or "Rtf" match whatever the default locale is;
      // null gives false.
      if (extension != null && extension.toLowerCase(Locale.ENGLISH).equals("rtf")) {
         return true;
      } else {
         return false;
      }
   }

   public boolean isEnabled()
   {
      return true;
   }

   public boolean isLicensed(String environmentName)
   {
      return jiViewerEnvironment.getEnvironment(environmentName).isPro();
   }

   public Map<String, String> getDecoderProperties()
   {
      return new HashMap<String, String>();
   }

   public boolean supportResolutionChange()
   {
      return true;
   }

   public int getResolution()
   {
      // Preferences are fetched on every call rather than cached, so a later change to the
      // parent's prefs is picked up; null prefs yield jiUtil.defaultResolution.
      jiPrefs prefs = parent.getPrefs();
      return prefs != null ? prefs.getOfficeResolution(jiUtil.defaultResolution) : jiUtil.defaultResolution;
   }

   public void setResolution(int resolution)
   {
      jiPrefs prefs = parent.getPrefs();
      // Without preferences the new resolution is dropped, and getResolution keeps returning the
      // default.
      if (prefs != null) {
         prefs.setOfficeResolution(resolution);
      }
   }

   public boolean getAutoLimitResolution()
   {
      jiPrefs prefs = parent.getPrefs();
      if (prefs != null) {
         // The PDF memory default serves both as the fallback inside prefs and as the value when
         // there are no prefs.
         return prefs.getAutoLimitOfficeMemory(jiUtil.defaultAutoLimitPDFMemory);
      } else {
         return jiUtil.defaultAutoLimitPDFMemory;
      }
   }

   public void setAutoLimitResolution(boolean autoLimitResolution)
   {
      jiPrefs prefs = parent.getPrefs();
      if (prefs != null) {
         prefs.setAutoLimitOfficeMemory(autoLimitResolution);
      }
   }

   public int getMaxDIBBandSize()
   {
      return jiDocumentConfig.getInt(parentId, jiDocumentConfig.JAVA_PDF_MAX_DIB_BAND_MEMORY);
   }

   public boolean requiresFontFinder()
   {
      return true;
   }

   public void releaseResources()
   {
      jarNames = null;
   }

   public int isValidFiletype(jiFileRead file)
   {
      // Always reports -1 without reading the file.
      return -1;
   }

}
