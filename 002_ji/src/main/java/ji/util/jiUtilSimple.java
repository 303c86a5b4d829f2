package ji.util;

import java.awt.Color;
import java.awt.SystemColor;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ji.document.jiDocumentConfig;
import ji.res.jiMsg;
import ji.secure.jiItemPermission;
import ji.secure.jiItemSecurity;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;
import valritor.util.jiFilenetProduct;
import valritor.util.jiStringReplacer;
import valritor.res.jiMsgConstants;

/**
 * Collection of simple static utility methods.
 */
public abstract class jiUtilSimple extends jiBaseUtil{

    /**
     * Transform mode - no mirroring, no flipping.
     */
    public static final int FLIP_NONE = 0;

    /**
     * Transform mode - horizontal mirror/flip
     */
    public static final int FLIP_H = 1;

    /**
     * Transform mode - vertical mirror/flip
     */
    public static final int FLIP_V = 2;

    /**
     * Transform mode - vertical and horizontal mirror/flip
     */
    public static final int FLIP_HV = 3;
    /**
     * Default java encoding
     */
    public static final String defaultEnEncoding = "Cp1252";

    protected static String scaleMessage = null;

    /**
     * The std. write quality constant passed to the imageWriting GET routine
     */
    public static final int DEFAULT_JPEG_WRITE_QUALITY = 80;

    /**
     * The std. write band height in pixels for lines passed to the imageWriting GET routine
     */
    public static final int DEFAULT_TIFF_WRITE_BAND_HEIGHT = 64;

    /**
     * Constant for FileNet view mode parameter indicating no Stickynote
     */
    public static final int FN_STICKYNOTE_VIEW_NONE = -1;

    /**
     * Flag indicating that 24/32-bit BMP files should be compressed if possible (output to IS JPEG)
     */
    public static final int dib24BitCompress = 1;

    // IPage annotation handling modes.

    /**
     * AnnotationStructure operation mode (applies to setAnnotation operations) - store the AnnotationList structure as
     * XML data in the ant binary format, after the main image data.
     */
    public static final int ANNOTATION_ANT_MODE = 0x0;

    /**
     * AnnotationStructure operation mode (applies to setAnnotation operations) - store the AnnotationList structure as
     * a WANG TTA structure inside a WANG TTA file.  Works only when reading/writing files.
     */
    public static final int ANNOTATION_WANG_MODE = 0x1;

    /**
     * AnnotationStructure operation mode (applies to setAnnotation operations) - store the AnnotationList structure as
     * XML data inline within the TIFF header.
     */
    public static final int ANNOTATION_EMBEDDED_MODE = 0x2;

    /**
     * AnnotationStructure operation mode (applies to setAnnotation operations) - store the AnnotationList structure as
     * a WANG TTA structure when reading/writing to files, and as the ant binary format
     * structure when reading/writing to byte arrays (e.g. a stream)
     */
    public static final int ANNOTATION_WANG_AND_ANT_MODE = 0x3;

    /**
     * Additional annotation mode - burnt directly into the image data.
     */
    public static final int ANNOTATION_BURN_MODE = 8;

    /**
     * Constant for the annotation writing mode (For JVM settings, etc)
     */
    public static final String ANNOTATION_ANT_MODE_TEXT = "ant";

    /**
     * Constant for the annotation writing mode (For JVM settings, etc)
     */
    public static final String ANNOTATION_WANG_MODE_TEXT = "wang";

    /**
     * Constant for the annotation writing mode (For JVM settings, etc)
     */
    public static final String ANNOTATION_WANG_AND_ANT_MODE_TEXT = "antnwang";

    /**
     * Constant for the annotation writing mode (For JVM settings, etc)
     */
    public static final String ANNOTATION_EMBEDDED_MODE_TEXT = "embedded";

    /**
     * Constant for the annotation writing mode (For burn in, etc)
     */
    public static final String ANNOTATION_BURN_MODE_TEXT = "burn";

    /** Flag to specify general image type for optional post-enhance work: automatic */
    public static final int ENHANCEMODE_AUTO = 0x0;
    /** Flag to specify general image type for optional post-enhance work: typical image */
    public static final int ENHANCEMODE_TYPICALIMAGES = ENHANCEMODE_AUTO + 0x1;
    /** Flag to specify general image type for optional post-enhance work: drawing */
    public static final int ENHANCEMODE_DRAWINGS = ENHANCEMODE_TYPICALIMAGES + 0x1;
    /** Flag to obtain very high resolution for special use */
    public static final int ENHANCEMODE_VERYHIGH_RES = ENHANCEMODE_DRAWINGS + 0x1;
    /** Flag to indicate max flag value */
    public static final int MAX_ENHANCEMODE = 0x5;

    // Possible view picker locations
    public static final int VIEWPICKERMODE_FULLPAGE = 0x0;
    public static final int VIEWPICKERMODE_THUMBS = VIEWPICKERMODE_FULLPAGE + 0x1;
    public static final int VIEWPICKERMODE_LEFT = VIEWPICKERMODE_THUMBS + 0x1;
    public static final int VIEWPICKERMODE_BOTTOM = VIEWPICKERMODE_LEFT + 0x1;
    public static final int VIEWPICKERMODE_RIGHT = VIEWPICKERMODE_BOTTOM + 0x1;
    public static final int VIEWPICKERMODE_TOP = VIEWPICKERMODE_RIGHT + 0x1;

    // EditPanel picker modes
    public static final int EDITPICKERMODE_ANNOTATE = 0x00;
    public static final int EDITPICKERMODE_REDACT = 0x01;
    public static final int EDITPICKERMODE_DOCBUILDER = 0x02;

    /**
     * Keyed by product name, so each product has its own note id sequence.
     */
    private static java.util.Map<String, Integer> noteCounters = null;

    // Static variables controlling angle display units for jiRuler
    public static final int ANGLE_DEGREES = 0;
    public static final int ANGLE_DEGREES_MINUTES_SECONDS = 1;
    public static final int ANGLE_RADIANS = 2;
    private static int angleUnits = 0;

    // Static variables controlling ruler display units for jiRuler
    public static final int RULER_INCHES = 0;
    public static final int RULER_CM = 1;
    public static final int RULER_MM = 2;
    public static final int RULER_INCHES_AND_CM = 3;
    public static final double CM_PER_INCH = 2.54d;
    public static final double MM_PER_INCH = CM_PER_INCH*10d;
    private static int rulerUnits = RULER_INCHES;

    /**
     * TIFF format compression
     */
    public static final int PackBits = 32773;
    /**
     * TIFF format compression
     */
    public static final int Uncompressed = 1;
    /**
     * TIFF format compression
     */
    public static final int FaxGroup3_RLE = 2;
    /**
     * TIFF format compression
     */
    public static final int FaxGroup3_T4 = 3;
    /**
     * TIFF format compression
     */
    public static final int FaxGroup4_T6 = 4;
    /**
     * TIFF format compression
     */
    public static final int LZW = 5;
    /**
     * TIFF format compression
     */
    public static final int Jpeg = 6;

    /**
     * TIFF format compression
     */
    public static final int Jpeg_TIFF7 = 7;

    /**
     * TIFF format compression
     */
    public static final int DEFLATE = 8;

    /**
     * TIFF OEM format compression
     */
    public static final int DEFLATE_OEM = 32946;

    /**
     * TIFF FaxGroup3 compression option.  Documented for OEM purposes.
     */
    public static final int FaxGroup3_T4_opt2D = 1;
    /**
     * TIFF FaxGroup3 compression option.  Documented for OEM purposes.
     */
    public static final int FaxGroup3_T4_optU = 2;
    /**
     * TIFF FaxGroup3 compression option.  Documented for OEM purposes.
     */
    public static final int FaxGroup3_T4_optF = 4;
    /**
     * TIFF FaxGroup4 compression option.  Documented for OEM purposes.
     */
    public static final int FaxGroup4_T6_optU = 2;

    /**
     * TIFF lower case language setting.  Documented for OEM purposes.
     */
    public static final int LOWERCASE_ALWAYS = 0x00;
    /**
     * TIFF lower case language setting.  Documented for OEM purposes.
     */
    public static final int LOWERCASE_SYSTEMCHECK = 0x01;
    /**
     * TIFF lower case language setting.  Documented for OEM purposes.
     */
    public static final int LOWERCASE_ANNOTPASSWORD = 0x02;
    /**
     * TIFF lower case language setting.  Documented for OEM purposes.
     */
    public static final int LOWERCASE_ANNOTDATA = 0x04;
    /**
     * TIFF lower case language setting.  Documented for OEM purposes.
     */
    public static final int LOWERCASE_MISC = 0x08;

    private static jiItemPermission[] fnCsPermissionDefaults = null;

    protected static int noteWidth = 75;
    protected static int noteHeight = 105;

    private static final String START_PARAM_LESS_THAN = "<";
    private static final String END_PARAM_GREATER_THEN = ">";

    // Defines for use in angle transform methods
    public static final String ROTATION_DEG = "deg";
    public static final String ROTATION_RAD = "rad";

    // Supported BASE64/PEM Block identifiers
    public static final String BASE64 = "base64";

    //MIME TYPES:
    public static final String FULL_MIMETYPE_TIFF = "image/tiff";
    public static final String FULL_MIMETYPE_JPEG = "image/jpeg";
    public static final String FULL_MIMETYPE_PNG = "image/png";

    /**
     * Characters which are escaped in an xml-document, mapped to their plain form.
     */
    private static final Map<String, String> REPLACEMENTS;

    static {
        Map<String, String> tmp = new HashMap<String, String>();
        tmp.put("&lt;","<");
        tmp.put("&gt;",">");
        tmp.put("&amp;","&");
        tmp.put("&quot;","\"");
        REPLACEMENTS = Collections.unmodifiableMap(tmp);
    }

    /**
     * Converts string to uppercase without the dependence on a Locale.
     */
    public static final String toUpperCase(String strIn) {
        StringBuffer strOut = new StringBuffer();
        if (strIn != null) {
            for (int i = 0; i < strIn.length(); i++) {
                char ch = strIn.charAt(i);
                // Only ASCII a-z is shifted, so the result does not depend on the default Locale;
                // a null input gives "".
                if (ch > 96 && ch < 123) {
                    ch -= 32;
                }
                strOut.append(ch);
            }
        }
        return strOut.toString();
    }

    /**
     * Get current default locale - note: use jimsg.getLanguage() to limit to one of the available languages
     */
    public static final Locale getCurrentLocale(String productName) {
        Locale locale = Locale.getDefault();
        String language = jiMsg.getLanguage(productName);
        if ("fake".equals(language)) {
            return new Locale("en", "GB", "");
        }
        
        String country = "";
        int pos = language.indexOf("_");
        if (pos != -1) {
        	country = language.substring(pos+1);
        	language = language.substring(0, pos);
        }
        
        // The default locale is kept unless both its language and its country differ from the
        // configured language; "fake" maps to en_GB before this check.
        if (!locale.getLanguage().equals(language) && !locale.getCountry().toLowerCase().equals(country)) {
            locale = new Locale(language, country, "");
        }
        return locale;
    }

    /**
     * extract locale from string, e.g. "en_US" -> en & US
     */
    public static final Locale getLocale(String strLocale, boolean retDefaultOnFail) {
        if (!isEmpty(strLocale)) {
            String language = "";
            String iso = "";
            String country = "";
            int mark = strLocale.indexOf('_');
            if (mark == -1) {
                language = strLocale;
                iso = "";
            } else {
                language = strLocale.substring(0, mark);
                if (strLocale.length() > mark) {
                    iso = strLocale.substring(mark + 1);
                } else {
                    iso = "";
                }
            }
	          if (iso.length() > 0) {
		            mark = iso.indexOf('_');
		            if (mark == -1) {
		                country = iso;
		            } else {
		               country = iso.substring(0,mark);
		            }
			   }
	           Locale availableLocales [] = Locale.getAvailableLocales();
	           for (int i=0; i < availableLocales.length; i++ ) {
	        	   String curC = availableLocales[i].getCountry();
	        	   if (availableLocales[i].getLanguage().equals(language))
	            	   if(curC.equals(country)) {
	            	       return availableLocales[i];
	            	   }
	           }
        }

        if (retDefaultOnFail) {
            return Locale.getDefault();
        } else {
            return null;
        }
    }

    /**
     * Formats a date in a fixed format, with locale support
     * @param date a date instance
     * @param locale the locale to use
     * @return the formatted date
     */
	public static final String getFixedFormatDateTime(Date date, Locale locale) {
        return jiTimeUtil.getFixedFormatDateTime(date, locale);
    }


	// Array helper functions
    public static final int[] cloneIntArray(int[] src) {
        int[] dst = null;
        if (src != null) {
            dst = new int[src.length];
            for(int i = 0; i < src.length; i++) {
                dst[i] = src[i];
            }
        }
        return dst;
    }

    public static final String strTrimAllSpaces(String str) {
        String strOut = str;
        try {
            if (strOut != null) {
                while (strOut.startsWith(" ")) {
                    strOut = strOut.substring(1);
                }
                while (strOut.endsWith(" ")) {
                    strOut = strOut.substring(0, strOut.length() - 1);
                }
                if (strOut != null) {
                    char[] ca = strOut.toCharArray();
                    strOut = "";
                    for (int i = 0; i < ca.length; i++) {
                        if ((ca[i] & 0xff) != (char) 32) {
                            strOut = strOut + ca[i];
                        }
                    }
                }
            }
        } catch (Exception e) {
        	jiLogManager.handleException("", e);
        }
        return strOut;
    }


    // Parsing helper functions


    /**
     * Converts a string to a double - it filters out whitespace and control
     * characters before parsing
     */
    public static final double parseDouble(String srcStr, double defValue) {

        if (srcStr == null) {
            return defValue;
        }
        if (srcStr.equals("")) {
            return defValue;
        }

        // Leading, trailing and inner spaces are all removed before parsing.
        String str = strTrimAllSpaces(srcStr);

        // Condition numeric string - convert comma decimal separators to dots
        str = strReplace(str, ",", ".");

        // Change 1E-5 to floating decimal format
        str = str.toUpperCase();
        try {
            // Negative exponents are expanded by hand, e.g. "1,5E-3" becomes "1.5E-3", mantissa
            // 1.5 and exponent 3, giving 0.0015; other input falls through to Double.valueOf.
            if (str.indexOf("E-") >= 0) {
                StringBuffer mant = new StringBuffer();
                StringBuffer exp = new StringBuffer();
                boolean isneg = false;
                boolean getexp = false;
                char[] chars = str.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    if (chars[i] == 'E') {
                        getexp = true;
                    } else if (getexp == true) {
                        if (chars[i] == '-') {
                            isneg = true;
                        } else if (chars[i] == '+') {
                        } else {
                            exp.append(chars[i]);
                        }
                    } else {
                        mant.append(chars[i]);
                    }
                }
                int exp_i = 0;
                double mant_d = 0;
                try {
                    // The mantissa is parsed with a dot-decimal (US) DecimalFormat.
                    mant_d = ((DecimalFormat) DecimalFormat.getInstance(Locale.US)).parse(mant.toString()).doubleValue();
                    exp_i = Integer.parseInt(exp.toString());
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
                double val = 0;
                if (isneg) {
                    val = mant_d * Math.pow(10, -exp_i);
                } else {
                    val = mant_d * Math.pow(10, exp_i);
                }
                return val;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String outStr = "";
        char[] chars = str.toCharArray();
        for (int i = 0; i < str.length(); i++) {
            // Drops control characters and anything at or below space.
            if (chars[i] > 32 || chars[i] == '.') {
                outStr += chars[i];
            }
        }
        if (isNumber(outStr)) {
            return Double.valueOf(outStr).doubleValue();
        } else {
            return defValue;
        }
    }

    /** Variant of the JDK standard Boolean.parseBoolean method
     *  which returns the given default for unknown values */
    public static final boolean parseBoolean(String s, boolean defaultValue) {
    	if (s == null) {
    		return defaultValue;
    	}
    	
    	s = s.trim();
    	
        if (s.equals("")){
        	return defaultValue;
        }

        s = toLowerCase(s);
    	
        if (s.equals("true")) {
        	return true;
        }
        if (s.equals("false")) {
        	return false;
        }
      
        return defaultValue;
    }

    /**
     * Take a XML escaped string, and unescape it.
     *
     */
    public static final String unescape(String src) {
        return jiXMLUtil.unescape(src);
    }

    /**
     * Take a string, and escape it for XML.
     *
     */
    public static final String escape(String src) {
        return jiXMLUtil.escape(src);
    }


  public static final boolean isFileNET(String bundleName) {
      return jiDocumentConfig.isSet(bundleName, jiDocumentConfig.FILENET);
  }

  /**
   * String replacement
   *
   * @param str - String which needs processing
   * @param strReplace - String to replace
   * @param strWith - String which replaces
   * @return the processed string
   */
  public static final String strReplace(String str, String strReplace, String strWith) {
      return jiStringReplacer.replace(str, strReplace, strWith);
  }

  /**
   * Gets the current note ID in the sequence.
   *
   * @param productName - unique product name of the caller. Used to partition
   * all the product's note IDs such that they do not interfere with annotations
   * from other products which may exist on the same JVM connected to the same (Filenet)
   * DB
   * @return the current note ID in the sequence
   */
  public static final int getCurrentNoteId (String productName) {
    // All counters share one map, and every access locks on it.
    java.util.Map<String, Integer> nc = getNoteCounter();
    synchronized (nc) {
      Integer noteCnt = nc.get(productName);
      if (noteCnt == null) {
        return 1;
      } else {
        return noteCnt.intValue();
      }
    }
  }

  /**
   * Sets the current note ID in the sequence
   *
   * @param productName - unique product name of the caller. Used to partition all
   * the product's note IDs such that they do no interfere with annotations from
   * other products which may exist on the same JVM connected to the same (filenet)
   * DB
   * @param noteId the desired note ID
   */
  public static final void setCurrentNoteId(String productName, int noteId) {
    java.util.Map nc = getNoteCounter();
    synchronized (nc) {
      nc.put(productName, noteId);
    }
  }

    /**
     * Created lazily under the class lock, so every caller gets the same map.
     */
    protected static final synchronized java.util.Map<String, Integer> getNoteCounter() {
        if(noteCounters == null) {
            noteCounters = new HashMap<String, Integer>();
        }

        return noteCounters;
    }

  /**
   * Steps the current note ID in the sequence back by one.
   *
   * @param productName - unique product name of the caller. Used to partition
   * all the product's note IDs such that they do not interfere with annotations
   * from other products which may exist on the same JVM connected to the same (Filenet)
   * DB
   */
  public static void revertNoteCounter(String productName) {
    // For a product with no counter this reads 1 and stores 0.
    int nc = getCurrentNoteId(productName);
    nc--;
    setCurrentNoteId(productName, nc);
  }

  /**
   * Removes the note counter which is set when getNewNoteId(productName) is called.
   *
   * @param productName - unique product name of the caller. Used to partition  all
   * the product's note IDs such that they do no interfere with annotations from
   * other products which may exist on the same JVM connected to the same (filenet)
   * DB
   */
  public static final void resetNoteCounter(String productName) {
    java.util.Map nc = getNoteCounter();
    synchronized (nc) {
      nc.remove(productName);
    }

  }

  /**
   * Gets the next note ID in the sequence. If a note Id exists for this note ID will
   * be greater by one
   *
   * @param productName - unique product name of the caller. Used to partition all
   * the product's note IDs such that they do no interfere with annotations from
   * other products which may exist on the same JVM connected to the same (filenet)
   * DB
   * @return the next note ID in the sequence
   */
  public static final int getNewNoteId (String productName) {
    java.util.Map nc = getNoteCounter();
    synchronized (nc) {
      Integer noteCnt = (Integer) nc.get(productName);
      // The first id for a product is 1; each later call returns the previous id plus one.
      if (noteCnt == null) {
        nc.put(productName, 1);
        return 1;
      } else {
        int retVal = noteCnt.intValue();
        retVal++;
        nc.put(productName, retVal);
        return retVal;
      }
    }
  }


    /**
     * Converts a string to a long - it filters out whitespace and control
     * characters before parsing
     */
    public static final long parseLong(String srcStr, long defValue) {
        if (srcStr == null) {
            return defValue;
        }
        if (srcStr.equals("")) {
            return defValue;
        }
        String str = "";
        char[] chars = srcStr.toCharArray();
        for (int i = 0; i < srcStr.length(); i++) {
            // Keeps printable characters and '-', and drops control characters.
            if (chars[i] > 32 || chars[i] == '-') {
                str += chars[i];
            }
        }
        if (isNumber(str)) {
            return Long.parseLong(str);
        } else {
            return defValue;
        }
    }



    /**
     * Determines if the filenet extended annotation model can be used:
     * a filenet datasource is configured and either it is a CE system or
     * the extended annotations are enabled.
     *
     * @param productType - the productId
     * @return true/false indicating if the filenet extended model can be used
     */
    public static final boolean useFilenetExtendedAnnotations(int productType, String bundleName) {
        return (isFileNET(bundleName)) && (isFilenetCESystem(productType, bundleName) ||
           jiDocumentConfig.isSet(bundleName, jiDocumentConfig.FILENET_EXTENDED_ANNOT));
    }

    public static final boolean isFilenetCESystem(int productType, String bundleName) {
        return jiFilenetProduct.isFilenetCESystem(isFileNET(bundleName), productType);
    }

    /**
     * Trims off any line breaks at str start and end.
     *
     * @return the trimmed string.
     */
    public static final String strTrimCRLF(String text) {
        try {
            if (text != null) {
            		// CRLF pairs are removed before single CR or LF.
            		while (text.startsWith("\r\n")) {
            			text = text.substring(2);
            		}
            		while(text.startsWith("\n")) {
            			text = text.substring(1);
            		}
            		while(text.startsWith("\r")) {
            			text = text.substring(1);
            		}
            		while (text.endsWith("\r\n")) {
            			text = text.substring(0, text.length() - 2);
            		}
            		while (text.endsWith("\r")) {
            			text = text.substring(0, text.length() - 1);
            		}
            		while (text.endsWith("\n")) {
            			text = text.substring(0, text.length() - 1);
            		}
            }
        } catch (Exception e) {
            jiLogManager.handleException("", e);
        }
        return text;
    }

    public static final String strRemoveEscapeCodes(String s) {
  	  StringBuilder sb = null;
  	  for(int i=0; i<s.length(); i++) {
  		  char c = s.charAt(i);
  		  if (c == '&') {
  			  // The builder is only created at the first '&', so input without one is returned as
  			  // the same instance.
  			  if (sb == null) {
  				  sb = new StringBuilder(s.substring(0, i));
  			  }
  			  // Seven characters cover the longest key, "&quot;" (6), and lower-casing makes
  			  // entity matching case-insensitive, so "&LT;" also becomes "<".
  			  String s2 = s.substring(i, Math.min(i + 7, s.length())).toLowerCase(Locale.ENGLISH);
  			  boolean replaced = false;
  			  for(Map.Entry<String, String> entry: REPLACEMENTS.entrySet()) {
  				  if (s2.startsWith(entry.getKey())) {
  					// Skips the rest of the matched entity; the loop's own i++ steps past its last
  					// character.
  					i += entry.getKey().length() - 1;
  					sb.append(entry.getValue());
  					replaced = true;
  					break;
  				  }
  			  }
  			  // An '&' that starts no known entity is kept as it is.
  			  if (!replaced) {
  				  sb.append(c);
  			  }
  		  } else if (sb != null) {
  			  sb.append(c);
  		  }
  	  }
  	  if (sb == null) {
  		  return s;
  	  }
      return sb.toString();
    }


    /**
     * Adjusts a color so that it stays distinguishable: light grays are
     * darkened and weakly saturated colors get a wider channel spread.
     */
    public static final java.awt.Color getLimitedColor(java.awt.Color saturated) {
        if(saturated == null) {
            return null;
        }
        int arr[] = new int[3];
        int argb = saturated.getRGB();
        int alpha = (argb & 0x00FF0000) >> 24;
        arr[0] = (argb & 0x00FF0000) >> 16;
        arr[1] = (argb & 0x0000FF00) >> 8;
        arr[2] = argb & 0x000000FF;
        int max = Math.max(Math.max(arr[0],arr[1]),arr[2]);
        int min = Math.min(Math.min(arr[0],arr[1]),arr[2]);
        // Grays darker than 192 stay as they are; lighter grays are darkened by 25 per channel,
        // e.g. 200 becomes 175.
        if(max==min && min<192) {
            // do nothing result is ok
        }  else if(max==min && min>191) {
            // adjust so we get color
            arr[0] = Math.max(0,arr[0] - 25);
            arr[1] = Math.max(0,arr[1] - 25);
            arr[2] = Math.max(0,arr[2] - 25);
        } else if(max-min<64) {
            // adjust colors
            int up = Math.min(255,max + 32);
            // Pushes the extremes apart by up to 64, e.g. (100,120,110): up=152, down=100-44=56,
            // giving (56,152,110); the middle channel is unchanged.
            int down = Math.max(0, min - (64 - (max-min)));
            for(int i = 0; i< 3;i++) {
                if(arr[i] == max) {
                    arr[i] = up;
                } else if(arr[i] == min) {
                    arr[i] = down;
                }
            }
        }
        return new java.awt.Color(alpha << 24 | arr[0] << 16 | arr[1] << 8 | arr[2]);
    }

    public static final void setFnCsPermssionDelaults(jiItemPermission[] defaults) {
        fnCsPermissionDefaults = defaults;
    }

    public static final jiItemPermission[] getFnCsPermssionDelaults() {
        return fnCsPermissionDefaults;
    }

    /** Used for a sticky layer - assert delimiters for annotation text */
    public static final String assertLineDelimiters(String text) {
        if (text != null) {
            return strReplace(text, "<N>", "\n");
        } else {
            return null;
        }
    }

    public static final String getColorName (java.awt.Color color) {
        if (color == null) {
            return "-";
        }
        String prefix = color.toString();
        int colorRGB = color.getRGB();
        if (colorRGB == java.awt.Color.black.getRGB()) {
            return prefix + " (BLACK)";
        }

        if (colorRGB == java.awt.Color.blue.getRGB()) {
            return prefix + " (BLUE)";
        }

        if (colorRGB == java.awt.Color.cyan.getRGB()) {
            return prefix + " (CYAN)";
        }

        if (colorRGB == java.awt.Color.darkGray.getRGB()) {
            return prefix + " (DARK GRAY)";
        }

        if (colorRGB == java.awt.Color.gray.getRGB()) {
            return prefix + " (GRAY)";
        }

        if (colorRGB == java.awt.Color.green.getRGB()) {
            return prefix + " (GREEN)";
        }

        if (colorRGB == java.awt.Color.lightGray.getRGB()) {
            return prefix + " (LIGHT GRAY)";
        }

        if (colorRGB == java.awt.Color.magenta.getRGB()) {
            return prefix + " (MAGENTA)";
        }

        if (colorRGB == java.awt.Color.orange.getRGB()) {
            return prefix + "(ORANGE)";
        }

        if (colorRGB == java.awt.Color.pink.getRGB()) {
            return prefix + "(PINK)";
        }

        if (colorRGB == java.awt.Color.red.getRGB()) {
            return prefix + " (RED)";
        }

        if (colorRGB == java.awt.Color.white.getRGB()) {
            return prefix + " (WHITE)";
        }

        if (colorRGB == java.awt.Color.yellow.getRGB()) {
            return prefix + " (YELLOW)";
        }
        return prefix;
    }

    public static final int getAllLowerCaseLocaleValues() {
        // The flags are distinct bits, so this sum equals their OR: 0x0F.
        return LOWERCASE_ALWAYS + LOWERCASE_SYSTEMCHECK + LOWERCASE_ANNOTPASSWORD + LOWERCASE_ANNOTDATA + LOWERCASE_MISC;
    }

    /**
    * Wraps text at spaces and line breaks to about the given line length.
    * @param in the text to wrap
    * @param length the line length (at most) without the CR
    * @return the wrapped text
    */
   public static final String wrapToLength(String in, int length) {
       try {
       	if (in != null && length > 0) {
	   		int oldIdx = 0;
	   		int idx = length;
	   		String out = "";
	   		int oldStringNewLine = 0;
	   		int lastBreakIdx = 0;
	   		for (; idx < in.length(); idx += length) {
	   			int newStringNewLine;
	   			// there are already CRs in the string
	   			while ((newStringNewLine = in.lastIndexOf("\n", idx)) > -1 && newStringNewLine != oldStringNewLine) {
	   				out += in.substring(oldIdx, newStringNewLine+1);
	   				int shift = newStringNewLine+1 - oldIdx;
	   				oldIdx += shift;
	   				idx += shift;
	   				oldStringNewLine = newStringNewLine;
	   			}

	   			// Breaks at the last space or newline at or before idx.
	   			idx = Math.max(in.lastIndexOf(" ",idx), in.lastIndexOf("\n",idx));
	   			// If there is no separator before idx, or it is the previous break again, the next
	   			// separator after it is used instead, so a word longer than length stays whole on
	   			// an over-long line.
	   			if ((idx == -1) || (lastBreakIdx == idx)) {
	   				// find first separator
	   				int idxS = in.indexOf(" ",idx+1);
	   				if (idxS == -1) {
	   					idxS = idx;
	   				}
	   				int idxC = in.indexOf("\n",idx+1);
	   				if (idxC == -1) {
	   					idxC = idx;
	   				}
	   			      idx = Math.min(idxS,idxC);
	   			}
	   			// No forward progress is possible, so the rest is appended unbroken and the loop
	   			// ends.
	   			if (idx <= oldIdx) {
	   				out += in.substring(oldIdx, in.length());
	   				break;
	   			}
	   			out += (in.substring(oldIdx, idx)) + "\n";
	   			lastBreakIdx = idx;
	   			oldIdx = idx+1;
	   		}
	   		// Appends the tail that is left after the last break.
	   		if (idx > oldIdx) {
	   			if (idx > in.length()) {
	   				idx = in.length();
	   			}
	   			out += in.substring(oldIdx, idx);
	   		}
	   		return out;
       	}
       	return in;
       } catch (Exception e) {
           return in;
       }
   }

  /**
   * This method extracts the values enclosed by startTag and endTag from
   * lowerTag and returns them in one string array. Doubled start tags are
   * collapsed first.
   *
   * @param stringToTag - leading value used when lowerTag starts with startTag
   * @param lowerTag		- the string incl. the tags
   * @param startTag		- the starting string for the commented string
   * @param endTag			- the ending string for the commented string
   * @return a string array containing the leading text at [0] and the
   * 		enclosed values starting at 1, or null if lowerTag is null
   */
  public static final String[] getDelimitedTags(String stringToTag,
  		String lowerTag,
  		String startTag,
  		String endTag) {
  	String[] vals = null;
  	if (lowerTag != null) {
  		String startTagDelim = startTag + startTag;
  		String endTagDelim = endTag + endTag;
  		lowerTag = strReplace(strReplace(lowerTag, startTagDelim, startTag), startTagDelim, endTag);

    	String remaining = lowerTag;
    	java.util.List<String> vecVals = new java.util.ArrayList<String>();
    	// Values are cut one character after the start tag and end at the end tag, so
    	// single-character tags are expected.
    	int idx = remaining.indexOf(startTag);

    	if (idx < 0) {
    		stringToTag = remaining;
    	}
    	if (idx > 0) {
    		stringToTag = remaining.substring(0, idx);
    	}
    	while (idx >= 0) {
    		int lowIdx = remaining.indexOf(endTag);
    		if (lowIdx < 0) {
    			break;
    		}
    		vecVals.add(remaining.substring(idx+1, lowIdx));
    		remaining = remaining.substring(lowIdx+1);
    		idx = remaining.indexOf(startTag);
    	}

    	// Slot 0 holds the leading text, then one slot per enclosed value.
    	vals = new String[vecVals.size()+1];
    	vals[0] = stringToTag;

    	for (int i=0; i<vecVals.size(); i++) {
    		vals[i+1] = vecVals.get(i);
    	}
  	}
    return vals;
  }

    protected static final String getRegionalDateTime(Date dt, int style, String locale) {
        if (dt != null) {
            try {
                return DateFormat.getDateTimeInstance(style, style, getCurrentLocale(locale)).format(dt);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } else {
            return "";
        }
    }

    protected static final String getRegionalDateOnly(Date dt, int style, String locale) {
        if (dt != null) {
            try {
                return DateFormat.getDateInstance(style, getCurrentLocale(locale)).format(dt);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } else {
            return "";
        }
    }

    public static final int getNoteWidth(){
    		return noteWidth;
    }
    public static final int getNoteHeight(){
    	return noteHeight;
    }

    public static final String createFilenetStampURL(String bundleName,
            String docInfoUrl, String imageStampURL) {
        String imageEngineURL = null;
      	if (jiDocumentConfig.getStr(bundleName, jiDocumentConfig.IMAGE_STAMP_RES_CONTEXT) != null) { // use DocMarker handling
      		imageEngineURL = imageStampURL;
      	} else {
      		String secondPart;
      		String firstPart;

      		// The stamp URL is split at its first '<'; the part before it replaces the id value of
      		// the document URL.
      		if (imageStampURL.indexOf('<') > -1) {
      			firstPart = imageStampURL.substring(0, imageStampURL.indexOf('<'));
      			secondPart = imageStampURL.substring(imageStampURL.indexOf('<'));
      		} else {
      			firstPart = imageStampURL;
      			secondPart = "";
      		}
      		// Matched case-insensitively; e.g. docInfoUrl "a?id=5&x=1" with stamp "S<t>" gives
      		// marker + "a?id=S&x=1<t>". Without "id=" the result stays null.
      		int idx = docInfoUrl.toLowerCase().indexOf("id=");
      		if (idx > -1) { // replace the id value of the document url
    			int idx2 = docInfoUrl.indexOf("&", idx+3);
            	imageEngineURL = ImageStampUtils.getAnnotationImageMarker() + docInfoUrl.substring(0, idx+3) + // 3 because of id=...
            		firstPart + (idx2 > -1 ? docInfoUrl.substring(idx2) : "") + secondPart;
      		}
      	}
        return imageEngineURL;
    }

    /**
     * When retrieving stamped annotations as a TIFF, we need to ensure that the rotation
     * of the annotation matches that of the view it is burnt to.
     *
     * @return boolean
     */
    public static final boolean isFileNetRotateAnnotationsWithView(int productType, String bundleName) {
      if (jiConfig.isSet(jiConfig.ROTATE_ANNOTATIONS_WITH_VIEW, bundleName)) {
        if (isFilenetCESystem(productType, bundleName)) {
          return true;
        }
        return jiConfig.isSet(jiConfig.OVERRIDE_ROTATE_ANNOTATIONS_WITH_VIEW_P8TEST, bundleName);
      }
      return false;
    }

	public static final String[] getParameterPair(String strValue, String parameterDelimter) {
		String[] vals = new String[2];
	    vals[0] = "";
	    vals[1] = "";
	    try {
	        if (!isEmpty(strValue))    {
	            // The delimiter is lower-cased before the search; without a delimiter both slots
	            // hold the whole trimmed value.
	            int iEqual = strValue.indexOf(parameterDelimter.toLowerCase());
	            if (iEqual >= 0)  {
	                vals[0] = strTrim(strValue.substring(0, iEqual));
	                vals[1] = strTrim(strValue.substring(iEqual+1));
	            } else {
	                vals[0] = strTrim(strValue);
	                vals[1] = strTrim(strValue);
	            }
	        }
	    } catch (Exception e) {
	    	jiLogManager.handleException("", e);
	    }
	    return vals;
	}

    public static final String strInsertEscapeCodes(String str, boolean insertWhiteSpace) {
        String res = strInsertEscapeCodes(str);
        if (insertWhiteSpace) {
            res = strReplace(res, "'", "&apos;");
            res = strReplace(res, "\t", "&#9;");
            res = strReplace(res, "\n", "&#10;");
            res = strReplace(res, "\r", "&#13;");
        }
        return res;
    }

    public static final String strInsertEscapeCodes(String src) {
        String dst = src;
        // '&' must be replaced first, or the '&' of the entities added next would be escaped
        // again.
        dst = strReplace(dst, "&", "&amp;");
        dst = strReplace(dst, "<", "&lt;");
        dst = strReplace(dst, ">", "&gt;");
        dst = strReplace(dst, "\"", "&quot;");

        return dst;
    }

  /**
   * Produce a hex character representation of a String.  Each character is written
   * as 4 upper case hex digits.  This is not a byte hash and should not be used for
   * hashing purposes.  See decodeHex
   *
   * @param str - the String to represent as a Unicode stream
   * @return the character code as a hex String
  */
  public static final String strUnicodeStream (String str) {
    String retVal = "";
    if (!isEmpty(str)) {
      char[] charEls = str.toCharArray ();
      for (int i = 0; i < charEls.length; i++) {
        char charEl = charEls [i];
        // Left-pads to 4 digits, e.g. 'A' (0x41) becomes "0041".
        String unStr = "0000" + Integer.toHexString ((int) charEl & 0xFFFF);
        unStr = unStr.substring (unStr.length () - 4, unStr.length ());
        unStr = unStr.toUpperCase ();
        retVal += unStr;
      }
    }
    return retVal;
  }

    public static final String decodeHex (String hex, int charLeng) throws IllegalArgumentException {
        String ch = null;
        if (hex != null && hex.length() > 0) {
            // A charLeng of 0 gives cnt 0, so any non-empty hex throws; the length must be an
            // exact multiple of charLeng, e.g. "00410042" with 4 gives "AB".
            int cnt = charLeng == 0 ? 0 : hex.length () / charLeng;
            if (cnt * charLeng != hex.length () ) {
                throw new IllegalArgumentException ("invalid input:  " + hex);
            }
            int i = 0;
            StringBuffer buf = null;
            char[] cArr = new char[cnt];
            for (int c = 0; c < cnt; c++) {
                String tmp = hex.substring(i, i + charLeng);
                i += charLeng;
                int chVal = Integer.parseInt(tmp, 16);
                cArr[c] = (char) chVal;
            }
            ch = new String(cArr);
        }
        return ch;
    }


    public static final String getAnnotationNewLineDelimitedText(String text) {
		// CRLF is collapsed first, so one line break becomes a single <N>, not two.
		text = strTrim(strReplace(strReplace(strReplace(text, "\r\n", "\n"), "\r", "<N>"), "\n", "<N>"));
		return text;
	}

	public static final String getTextColor(Color color) {
		if (color != null) {
			return color.getRed() + ", " + color.getGreen() + ", " +
					color.getBlue();
		} else {
			return "";
		}
	}

    public static final String getCodesForLogging(String str) {
        String res = "";
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (res.length() > 0) {
                res += "/";
            }
            res += "" + (int) chars[i] + "(" + chars[i] + ")";
        }
        return res;
    }

    public static final int getAnnotationWritingMode(boolean useLocalWriteMode, String bundleName) {
        int annotationWriteMode;
        if(!useLocalWriteMode) {
            annotationWriteMode=jiDocumentConfig.getInt(bundleName, jiDocumentConfig.WEB_ANNOTATION_WRITE_MODE);
        } else {
            annotationWriteMode=jiDocumentConfig.getInt(bundleName, jiDocumentConfig.LOCAL_ANNOTATION_WRITE_MODE);
        }
        return annotationWriteMode;
    }

  /**
   * Helper method to convert textual representation of annotation save mode
   * into the corresponding integer constant.
   * @param annoMode textual annotation save mode
   * @return the corresponding integer annotation mode constant, otherwise the parsed integer value
   */
  public static final int getAnnotationMode(String annoMode) {
    int result;
    // Names match case-insensitively; any other text is parsed as an integer, and a null annoMode
    // throws NullPointerException.
    if (annoMode.toLowerCase().equals(ANNOTATION_ANT_MODE_TEXT)) result = ANNOTATION_ANT_MODE;
    else if (annoMode.toLowerCase().equals(ANNOTATION_WANG_MODE_TEXT)) result = ANNOTATION_WANG_MODE;
    else if (annoMode.toLowerCase().equals(ANNOTATION_WANG_AND_ANT_MODE_TEXT)) result = ANNOTATION_WANG_AND_ANT_MODE;
    else if (annoMode.toLowerCase().equals(ANNOTATION_EMBEDDED_MODE_TEXT)) result = ANNOTATION_EMBEDDED_MODE;
    else if (annoMode.toLowerCase().equals(ANNOTATION_BURN_MODE_TEXT)) result = ANNOTATION_BURN_MODE;
    else result = getInteger(annoMode);
    return result;
  }



    /**
     * Convenience method to force a rotation into the valid rotation range and
     * to return a default value for a range value which is not allowed
     */
    public static final int getValidRotation(int value) {
        // Wraps into 0..359, e.g. -90 becomes 270 and 450 becomes 90; anything not a right angle
        // then becomes 0.
        while(value >= 360) {
            value -= 360;
        }
        while(value < 0) {
            value += 360;
        }

        switch(value) {
            case 0:
            case 90:
            case 180:
            case 270:
            return value;

            default:
            return 0;
        }
    }

    public static final Color getColor(String colorString) {
        return getColor(colorString, SystemColor.control);
    }


    /**
     * Finds the correct virtual fill color for an annotation if it's fill
     * color is white.  It aviods using a <code>null</code> fill color (no fill)
     * so that resaving the bundle outside of Java again supports translucent
     * annotations
     */
    public static final Color getDitherInFillColor() {
        return getDitherInFillColor(null, null);
    }

    /**
     * Finds the correct virtual fill color for an annotation if it's fill
     * color is white.  It aviods using a <code>null</code> fill color (no fill)
     * so that resaving the bundle outside of Java again supports translucent
     * annotations
     */
    public static final Color getDitherInFillColor (Color fill, Color background) {
        // Near-black (0,0,1) is the default; plain black is used only for a white fill over a
        // background that is neither white nor this color.
        Color ditherInColor = new Color (0,0,1);
        if (fill != null && background != null) {
            if (fill.getRGB()== Color.white.getRGB()) {
              if (background.getRGB() != Color.white.getRGB() && background.getRGB() != ditherInColor.getRGB()) {
                  ditherInColor = Color.black;
              }
            }
        }
        return ditherInColor;
    }

    /** Remove too many decimal places from the given string */
    public static final String strDecimalPlaces(String originalString, String bundleName) {
        // The number of decimal places comes from the bundle configuration.
        return strDecimalPlaces(originalString, jiDocumentConfig.getInt(bundleName, jiDocumentConfig.UNIT_DECIMAL_PLACES));
    }

    public static final String strDecimalPlaces(String originalString, int decimalPlaces) {
        String result = originalString;
        try {
            if (!isEmpty (originalString)) {
                int idx = originalString.indexOf (".");
                if (idx >= 0) {
                    if (decimalPlaces > 0) {
                        // Keeps decimalPlaces digits after the dot, e.g. ("3.14159", 2) gives
                        // "3.14"; 0 or less cuts at the dot, giving "3".
                        idx = Math.min(idx + Math.max (decimalPlaces + 1, 0), originalString.length());
                        result = result.substring (0, idx);
                    } else {
                        idx = Math.min(idx, originalString.length());
                        result = result.substring (0, idx);
                    }
                }
            }

        } catch (Exception e) {
        	jiLogManager.handleException("", e);
        }
        return result;
    }

    /**
     * Accessor for jiRuler when working out the angle display format.
     */
    public static final int getAngleUnits() {
        return angleUnits;
    }

    /**
     * Setter to change the jiRuler angle display format.
     */
    public static final void setAngleUnits(int angleUnits) {
        jiUtilSimple.angleUnits = angleUnits;
    }

    /**
     * Accessor for jiRuler when working out the length display format.
     */
    public static final int getRulerUnits() {
        return rulerUnits;
    }

    /**
     * Setter to change the jiRuler length display format.
     */
    public static final void setRulerUnits(int rulerUnits) {
        jiUtilSimple.rulerUnits = rulerUnits;
    }



    /**
     * Convenience method for generating the "Page X of Y" text
     * @param currentPage the current page number
     * @param pageCount the total page count
     * @param japanese if the page word should be appended after the count
     * @param withPage the leading text
     * @param gfxTitle the product name used for the language lookup
     * @param ofPage the page word appended in the Japanese form
     * @return the text "Page X of Y"
     */
    public static final String getDocPageOfText(int currentPage, int pageCount, boolean japanese, String withPage, String gfxTitle, String ofPage) {
        StringBuffer defaultText = new StringBuffer(withPage);
        // Turkish uses a colon in place of the space.
        if(jiMsg.isTurkish(gfxTitle)) {
            defaultText.append(":");
        } else {
            defaultText.append(" ");
        }
        defaultText.append(getRawPageOfText(currentPage, pageCount, japanese, gfxTitle, ofPage));
        return defaultText.toString();
    }

    /**
     * Convenience method for generating the string notation of the page counts
     * which would appear in the toolbar and ruler.
     * @param currentPage the current page number
     * @param pageCount the total page count
     * @return the text "x of y"
     */
    public static final String getRawPageOfText(int currentPage, int pageCount, String gfxTitle, String ofPage) {
        return getRawPageOfText(currentPage, pageCount, false, gfxTitle, ofPage);
    }

    /**
     * Convenience method for generating the string notation of the page counts
     * which would appear in the toolbar and ruler.
     * @param currentPage the current page number
     * @param pageCount the total page count
     * @param japanese if the page word should be appended after the count
     * @return the text "x of y"
     */
    public static final String getRawPageOfText(int currentPage, int pageCount, boolean japanese, String gfxTitle, String ofPage) {
        StringBuffer defaultText = new StringBuffer();
        defaultText.append("");
        defaultText.append(currentPage);
        defaultText.append(getRawPageCountOfText(pageCount, japanese, gfxTitle, ofPage));
        return defaultText.toString();
    }

    /**
     * Convenience method for generating the string notation of the page count
     * which would appear in the toolbar and ruler.
     * @param pageCount the total page count
     * @param japanese if the page word should be appended after the count
     * @return the " of y" part of the combined text "x of y"
     */
    public static final String getRawPageCountOfText(int pageCount, boolean japanese, String gfxTitle, String ofPage) {
        StringBuffer defaultText = new StringBuffer();
        // A count of 0 or less omits the " of y" part entirely.
        if(pageCount > 0) {
            if(jiMsg.isTurkish(gfxTitle)) {
                defaultText.append("/");
            } else {
                defaultText.append(" ");
                defaultText.append(jiMsg.strRes(jiMsgConstants.docOf, gfxTitle));
                defaultText.append(" ");
            }
            defaultText.append(pageCount);
        }
        if (japanese) {
            defaultText.append(" ");
            defaultText.append(ofPage);
        }
        return defaultText.toString();
    }

  /**
   * Converting a string with "\n" to a string with the NewLine character in it
   * Test: convertLiteralCR("1\n2\n3") must become "1-CR-2-CR-3" with no CRs in between
   * with "-CR-" being a NewLine character
   * @param toConvert the string containing literal "\n" sequences
   * @return converted string
   */
  public static final String convertLiteralCR(String toConvert) {
    if (toConvert !=null) {
      String outcome = "";
      int idx = 0;
      int found = -1;
      int oldFound = -1;
      // Matches the two characters backslash and 'n', not a newline; idx then moves just past
      // them.
      while ((found = toConvert.indexOf("\\n", idx)) > -1  && (found != oldFound)) {
        if (found >-1) {
          outcome += toConvert.substring(idx, found);
          outcome += "\n";
          idx += (found + 2 - idx);
        }
        oldFound = found;
      }
      // Appends whatever follows the last literal "\n".
      if (idx < toConvert.length()) {
        outcome += toConvert.substring(idx, toConvert.length());
      }
      return outcome;
    } else {
        return null;
    }
  }

    public static boolean isAnnotationTextAlignmentSupport(jiDocumentConfig config) {
        // When this flag is set, alignment support is reported as off.
        if(config.isSet(jiDocumentConfig.ANNOTATION_ALIGNMENT_SUPPORT)) {
            return false;
        }
        if(config.isSet(jiDocumentConfig.FILENET)) {
            int fsys = config.getInt(jiDocumentConfig.FILENET_SYSTEM);
            // FileNet systems 0 and 1 never get text alignment.
            if(fsys==jiFilenetProduct.FILENET_IS || fsys==jiFilenetProduct.FILENET_CS) {
                return false;
            }
            return config.isSet(jiDocumentConfig.FILENET_ANNOTATION_TEXT_ALIGNMENT);
        }
        return config.isSet(jiDocumentConfig.ANNOTATION_TEXT_ALIGNMENT);
    }
    public static int getAnnotationSecurityModel(jiDocumentConfig config) {
        // A FileNet configuration always uses model 2, whatever the configured model is.
        if(config.isSet(jiDocumentConfig.FILENET)){
            // filenet security model
            return jiItemSecurity.ANNOTATION_SECURITY_EXTENDED;
        }
        return config.getInt(jiDocumentConfig.ANNOTATION_SECURITY_MODEL);
    }

    /**
     * @return The URL name as a java.net.URL implementation or as &quot;just&quot; a string if URL is malformed
     * @see java.net.URL
     * @see java.lang.String
     */
    public static Object getFNSecurityURL(jiDocumentConfig config) {
        final String secUrl = config.getStr(jiDocumentConfig.FILENETUG_SECURITY_URL);
        try {
            // A malformed URL is returned as the plain String.
            return (new URL(secUrl));
        } catch(Exception e) {
            return secUrl;
        }
    }
    public static String[] handleV1ParamFormat(String line) {
        if(line != null && line.startsWith(START_PARAM_LESS_THAN) && line.endsWith(END_PARAM_GREATER_THEN)) {
            String subString =
                line.substring(1, line.length() -1);
            // "<a=b>" gives ["a","b"]; without the angle brackets the result is null.
            return subString.split("=");
        }
        return null;
    }

    /**
     * Extract rotation value from rotation string.<br>
     * @param rotString Rotation string in the form "90deg"<br>
     */
    public static final int extractRotation(String rotString) throws java.lang.NumberFormatException {
        // Case-insensitive: "90DEG" gives 90; text before "deg" that is not an integer throws
        // NumberFormatException.
        String lcRotString = toLowerCase(rotString);

        int deg = 0;
        if(lcRotString.indexOf(ROTATION_DEG)>-1) {
            String segs[] = lcRotString.split("deg");
            deg = Integer.parseInt(segs[0]);
        } else {
            throw new java.lang.NumberFormatException ("Rotation unit keyword not found, please provide angle in degrees in a format analogous to \"90deg\". Provided value : " + rotString);
        }

        return deg;
    }

    public static final int normalizeRotation(int rotation) {
        int resultRotation = 0;
        while(rotation<0) {
            rotation += 360;
        }
        // 360 itself survives this loop, and the %360 below maps it to 0.
        while(rotation>360) {
            rotation -= 360;
        }
        switch(rotation%360) {
            case 90:
                resultRotation = 90;
                break;
            case 180:
                resultRotation = 180;
                break;
            case 270:
                resultRotation = 270;
                break;
            case 0:
            default:
                resultRotation = 0;
                break;
        }
        return resultRotation;
    }

    public static final String[] getValuePairs(String strValue) {
        String[] vals = null;
        if (!isEmpty(strValue)) {
            int iEqual = strValue.indexOf("=");
            if (iEqual >= 0)  {
                vals = new String[2];
                vals[0] = strTrim(strValue.substring(0, iEqual));
                vals[1] = strTrim(strValue.substring(iEqual+1));
                if (isEmpty(vals[0])) {
                    vals[0] = "";
                }
                if (isEmpty(vals[1])) {
                    vals[1] = "";
                }
            }
        }
        return vals;
    }

    public static final String[] convertToLines(String input) {
        // Comment ("//") and tag ("<") lines are kept as empty entries; blank lines are dropped,
        // and null is returned if none remain.
        String[] inputLines=input.split("\r\n|\r|\n");
        List<String> result=new ArrayList<String>();


        for (int i=0;i<inputLines.length;i++) {
            String line=inputLines[i];
            line = strTrim(line);
            line = strTrimCRLF(line);
            if(!isEmpty(line)) {
                if(line.startsWith("//")) {
                    //Comment
                    line="";
                } else if(line.startsWith("<")) {
                    //tag, e.g. <highresview>
                    line="";
                }
                result.add(line);
            }
        }

        if(result.isEmpty()) {
            return null;
        }

        return result.toArray(new String[result.size()]);
    }

    /* Extracts the ExpressPDF v1 tag value from a tag string.
     * @param tagname Name of the tag for which we are trying to extract the value (e.g. WIDTH will extract 0.3 from &lt;WIDTH=0.3&gt;)
     * @return The String version of the value of the V1 tage given. Empty string if not the V1 tag was not found.
     */
    public static final String parseParameter(String tagname, String param_starter, String input) {
        String result = "";

        if(input != null) {
            String lc_param = param_starter + jiStringUtil.trim(input);
            String lc_input = lc_param.toLowerCase();
            param_starter = param_starter.toLowerCase();
            int i_offs = param_starter.length();

            // Find occurrence of  the parameter.
            int i = lc_input.indexOf(param_starter);
            while(i >= 0) {
                // Remove parameters before it.
                lc_input = lc_input.substring(i+i_offs);
                // The original-case copy is cut at the same offsets as the lower-case one, so the
                // returned value keeps its original case.
                lc_param = lc_param.substring(i+i_offs);

                // Might find same parameter later.
                i = lc_input.indexOf(param_starter);
                // A definition runs up to the next occurrence of the starter, or to the end.
                String def = i >= 0 ? lc_param.substring(0, i) : lc_param;
                String trim_def = jiStringUtil.trim(def);
                String lc_def = trim_def.toLowerCase();

                // Is this intact def?
                if( !jiStringUtil.isEmpty(trim_def) && lc_def.startsWith(tagname.toLowerCase()) ) {

                    // Skip to "=".
                    String trim_tmp = trim_def.substring(tagname.length());
                    trim_tmp = jiStringUtil.trim(trim_tmp);

                    if(trim_tmp.startsWith("=")) {
                        // Return after "=".
                        trim_tmp = jiStringUtil.trim(trim_tmp.substring(1));

                        // An empty value is skipped; i was already set above, so the search
                        // continues with the next occurrence.
                        if(jiStringUtil.isEmpty(trim_tmp))
                            continue;

                        return trim_tmp;
                    }
                }

                i = lc_input.indexOf(param_starter);
            }
        }

        return result;
    }

  /**
   * Creates an RGB colour representation.
   *
   * @param c the colour
   *
   * @return Css representation in the form "rgb(x,y,z)"
   */
  public static final String getRGBColor(Color c) {
      return "rgb(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + ")";
  }

  public static final String getAnnotationDateTime(Date dt, String localeString) {
      int style = jiDocumentConfig.getInt(localeString, jiDocumentConfig.ANNOTATION_DATE_STYLE);
  	return getRegionalDateTime(dt, style, localeString);
  }


  public static final String getAnnotationDateOnly(Date dt, String localeString) {
      int style = jiDocumentConfig.getInt(localeString, jiDocumentConfig.ANNOTATION_DATE_STYLE);
      return getRegionalDateOnly(dt, style, localeString);
  }

  public static final void setTPercent(jiStatusListener aListener, int percent, boolean aIsCancled, String logPrefix) {
		try {
			if (aListener != null && !aIsCancled) {
				// percentage event followed by an end event
				aListener.statusChanged(new jiStatusEvent(aListener,
				    jiStatusEvent.PROGRESS, "" + percent));
				aListener.statusChanged(new jiStatusEvent(aListener,
				    jiStatusEvent.STATUS_TEXT, ""));
			}
		} catch (Exception ex) {
			jiLogManager.handleException(logPrefix, ex);
		}
	}

  /**
   * @return All the locales available in this JVM
   */
  public static final Locale[] getAvailableLocales(String bundleName, boolean onlySupportedLanguages) {
      return Locale.getAvailableLocales();
  }
}
