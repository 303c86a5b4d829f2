package ji.util;

import com.bridalix.image.PngEncoder;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import ji.annotate.api.jiFNCeSecWrapper;
import ji.annotate.jiAnnotationParseHelper;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.jiFilter;
import ji.filter.jiFilterDefaultDelayedPagecountProvider;
import ji.io.jiBOMInputStream;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.res.jiMsg;
import valritor.io.jiClassLoader;
import valritor.io.jiClassLoaderFactory;
import valritor.logging.jiLogManager;
import valritor.util.jvm;

/**
 * Static helper methods for palettes, file names and licence files, MIME types,
 * URL escaping, download time text, small images and annotation security wrappers.
 */
public final class jiUtil extends jiUtilSimple {
    private final static jiFileFactory fileFactory;

    public static boolean trialDodgy = false;
    
    /**
     * 0 means unknown. getTimeToDownload returns an empty string until this is positive.
     */
    public static double bytesPerSecond = 0; //undefined to start with

    public static final boolean isPaletteMono(final int[] palette) {
        boolean isMono = true;

        // Any exception is logged and the value reached so far is returned.
        try {
            final int paletteLen = palette.length;

            //A mono palette holds at most 2 distinct values
            final int[] uniqueVal = new int[paletteLen];
            int uniqueValLen = 0;

            int uniqueColor;
            int red, green, blue;

            for (int i = 0; i < paletteLen; i++) {
                uniqueColor = palette[i];
                //But if transparent then this can mess up test
                if (uniqueColor != 0) {
                    // Alpha bits are masked off for the red/blue test. The uniqueness count
                    // compares whole ints, so entries that differ only in alpha count as different
                    // values.
                    red = (uniqueColor & 0xff0000) >> 16;
                    green = (uniqueColor & 0x00ff00) >> 8;
                    blue = uniqueColor & 0xff;

                    //White is always accepted
                    if (red == 255 && green == 255 && blue == 255) {
                    } //Check red == blue, green can be whatever
                    else if (red != blue) {
                        isMono = false;
                        break;
                    }
                }

                //Count the unique palette values
                boolean found = false;
                for (int j = 0; j < paletteLen; j++) {
                    // Unused slots of uniqueVal still hold 0, so an entry of 0 always matches one
                    // and is never counted as distinct. Only non-zero values use up the two
                    // allowed slots.
                    if (uniqueVal[j] == uniqueColor) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    uniqueVal[uniqueValLen++] = uniqueColor;
                    // A third distinct value ends the scan. An empty palette, or one holding only
                    // 0 entries, stays mono.
                    if (uniqueValLen > 2) {
                        isMono = false;
                        break;
                    }
                }
            }

        } catch (final Exception anException) {
            jiLogManager.handleException("", anException);
        }

        return isMono;
    }
    
    public static final String getTimeToDownload(final long length, final String pool) {
        String timestring = ""; //we know nothing
        // While bytesPerSecond is 0 or negative the result is an empty string.
        if (bytesPerSecond > 0) {
            double seconds = 0;
            try {
                seconds = length
                        / bytesPerSecond;
            } catch (final Exception anException) {
                jiLogManager.handleException(pool, anException);
            }
            // Adding 0.5 before rounding rounds up: 1.2 s gives 2, and an exact 2.0 s gives 3. Any
            // estimate therefore reads at least 1 second.
            final int roundedTime = (int) ((double) Math
                    .round(seconds + 0.5));

            if (roundedTime <= 1) {
                timestring = "1 "
                        + jiMsg.strRes(663, pool);
            } else if (roundedTime < 60) {
                timestring = ""
                        + roundedTime
                        + " "
                        + jiMsg.strRes(664, pool);
            } else if (roundedTime == 60) {
                timestring = "1 "
                        + jiMsg.strRes(776, pool);
            } else {
                // The extra 15 seconds moves to the next minute once 45 seconds past it: 104 s
                // gives 1 minute, 105 s gives 2.
                int roundedMinutes = (int) ((roundedTime + 15) / 60);

                String strPlural = "";
                if (roundedMinutes <= 1) {
                    strPlural = jiMsg.strRes(
                            776, pool);
                } else {
                    strPlural = jiMsg.strRes(
                            777, pool);
                }
                timestring = ""
                        + roundedMinutes + " "
                        + strPlural;
            }
        }
        return timestring;
    }
    

    /**
     * Returns the fixed JPEG 2000 cache size of 3 MB.
     */
    public static final int getJP2CacheSize() {
        return 1024 * 3 * 1024;
    }

    public static final void showPalette(final int[] palette,
            final String pool,
            final boolean outputFile) {
        try {
            final int ilimit = palette.length;
            String message = "";
            for (int i = 0; i < ilimit; i++) {
                final int entry = palette[i];

                // Zero entries are skipped, and each line keeps its palette index, so gaps show
                // which entries were empty.
                if (entry != 0) {
                    final int red = (entry & 0xff0000) >> 16;
                    final int gre = (entry & 0x00ff00) >> 8;
                    final int blu = entry & 0xff;

                    if (message.length() > 0) {
                        message += "\n";
                    }
                    message += i + ": " + red + ", " + gre
                            + ", " + blu;
                }
            }

            jiLogManager.logText(pool, message);
        } catch (final Exception anException) {
            jiLogManager.handleException(pool, anException);
        }
    }

    /**
     * Parses lines of the form key=value into a case-insensitive map.
     * Returns null when no pair is found.
     * @param data
     * @param pool
     * @param isUtf8 check for and skip a leading BOM
     * @return 
     */
    public static final jiCaseInsensitivePropertyMap parseParamsData(byte[] data, String pool, boolean isUtf8) {

        jiCaseInsensitivePropertyMap keyprops = null;

        try {
            String keystr = "";
            String valstr = "";

            int myloop = 0;

            boolean inkey = true;

            String encoding = null;
            
            // A BOM, if used, only appears in the initial byte sequence
            if (isUtf8) {
                //See if we have a BOM,
                //this will conditionally skip the BOM char if present
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                jiBOMInputStream boms = new jiBOMInputStream(bais);
                try {
                    //We want to omit the BOM
                    if (boms.getBOM() != jiBOMInputStream.BOM.NONE) {
                        encoding = boms.getBOM().encoding();
                        boms.skipBOM();
                        data = new byte[boms.available()];
                        boms.read(data);
                    }
                } catch (Exception anException) {
                    jiLogManager.handleException(pool, anException);
                } finally {
                    if (boms != null) {
                        try {
                            boms.close(); 
                        } catch(IOException anException) {
                            //never occurs
                        }        
                    }
                }
            }
            
            StringBuffer buffer = null;
                                       
            if(encoding == null) {
                buffer = new StringBuffer(new String(data));
            } else {
                buffer = new StringBuffer(new String(data, encoding));
            }
            
            int completelen = buffer.length();

            while (myloop < completelen) {
                int code = (int) buffer.charAt(myloop);
                myloop++;


                // Any character below a space, including tab and carriage return, ends the current
                // pair. CR LF just yields an extra empty pair, which is dropped.
                if (code < ' ') {
                    // check
                    inkey = true;

                    // Trimming happens before quotes are removed, so a quoted key or value keeps
                    // the spaces inside its quotes.
                    String key = removeQuotes(strTrim(keystr.toLowerCase()));
                    String value = removeQuotes(strTrim(valstr));

                    // Pairs whose key or value is empty after trimming and unquoting are dropped.
                    // A line without '=' is dropped too, because its value stays empty.
                    if (value.equals("") || key.equals("")) {
                    } else {

                        // Created lazily so that data without any pair returns null rather than an
                        // empty map.
                        if (keyprops == null) {
                            keyprops = new jiCaseInsensitivePropertyMap();
                        }

                        keyprops.put(key, value);
                    }

                    keystr = "";
                    valstr = "";
                }

                else
                    if (code == 61 && inkey == true) // = and inkey
                    {
                        inkey = false;
                    }
                else {
                    if (inkey) {
                        keystr += (char) code;
                    } else {
                        valstr += (char) code;
                    }
                }

            }

            // Picks up a final pair that is not followed by a control character.
            if (!valstr.equals("") && !keystr.equals("")) {
                String key = removeQuotes(strTrim(keystr.toLowerCase()));
                String value = removeQuotes(strTrim(valstr));

                if (value.equals("") || key.equals("")) {
                } else {

                    if (keyprops == null) {
                        keyprops = new jiCaseInsensitivePropertyMap();
                    }

                    keyprops.put(key, value);
                }
            }

        } catch (Exception ex) {
            //Malformed data: return what was parsed so far
        }

        return keyprops;
    }

    public static final String removeQuotes(String src) {
        String str = src;

        // One leading and one trailing quote are removed independently, so an unbalanced quote is
        // stripped as well. A two-quote string becomes empty, a single quote is kept, and null
        // throws.
        if (str.length() > 1) {
            char[] strary = src.toCharArray();

            if (strary[0] == '"') {
                str = str.substring(1);
            }

            if (strary[strary.length - 1] == '"') {
                str = str.substring(0, str.length() - 1);
            }
        }

        return str;
    }

    /**
     * Returns the given display mode if it is valid for the document,
     * otherwise the first valid mode, or 0 if none is valid.
     * 
     * @param displayMode
     * @param aDoc
     * @return 
     */
    public static final int getValidDisplayMode(final int displayMode, final jiDocument aDoc) {
       int count = 0;

        final boolean vm[] = validModes(aDoc);
        // displayMode must lie in 0..5. Unlike isValidThumbDisplayMode, there is no range guard
        // here.
        if (vm[displayMode]) {
            return displayMode;
        } //else find the first displayable mode

        for (count = 0; count < vm.length; count++) {
            if (vm[count]) {
                return count;
            }
        }
        // 0 is returned when no mode is enabled, even though mode 0 is then disabled too.
        return 0;
    }

    public static final int getValidThumbDisplayCount(final jiDocument aDoc) {
        int count = 0;

        final boolean vm[] = validModes(aDoc);
        for (int i = 0; i < vm.length; i++) {
            if (vm[i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * All supported modes are defined in validModes; out of range modes are invalid.
     * 
     * @param mode
     * @param aDoc
     * @return 
     */
    public static final boolean isValidThumbDisplayMode(
            final int mode,
            final jiDocument aDoc) {
        boolean valid = false;
        final boolean vm[] = validModes(aDoc);
        try {
            // Negative or too-large modes fail the array access and report false.
            valid = vm[mode];
        } catch (Exception anException) {
        }
        return valid;
    }

    /**
     * Enabled flags for each thumbnail display mode of the document.
     *
     * @param aDoc
     * @return
     */
    private static final boolean[] validModes(jiDocument aDoc) {
        String pool = aDoc.getParentId();
        // The array position is the mode number, so reordering entries changes what every mode
        // number means. 0 is image thumbnails, 1 text thumbnails, 2 and 3 document thumbnails as
        // image and as text, 4 find, 5 file attachments.
        return new boolean[]{
                    (boolean) jiConfig.isSet(
                    jiConfig.THUMBS_IMAGE_ENABLED, pool)
                    && true,
                    (boolean) (jiConfig.isSet(
                    jiConfig.THUMBS_TEXT_ENABLED, pool) && true),
                    (boolean) (jiConfig.isSet(
                    jiConfig.DOC_THUMBS_ENABLED, pool)
                    && jiConfig.isSet(
                    jiConfig.DOC_THUMBS_IMAGE_ENABLED, pool) && true),
                    (boolean) (jiConfig.isSet(
                    jiConfig.DOC_THUMBS_ENABLED, pool)
                    && jiConfig.isSet(
                    jiConfig.DOC_THUMBS_TEXT_ENABLED, pool) && true),
                    (boolean) aDoc.isAllowFind(),
                    (boolean) (jiConfig.isSet(
                    jiConfig.FILE_ATTACHMENT_VIEWING_ENABLED,
                    pool) && true)
                };
    }

    /**
     * Returns a file path in baseDir that does not exist yet, or null
     * if none was found.
     *
     * @param aLogId
     * @param aName
     * @param baseDir
     * @return
     */
    public static final String getUniqueFilename(
            int aLogId,
            final String aName,
            final File baseDir) {
        return getUniqueFilename(aLogId, 0, aName, baseDir);
    }

    private static int tempFileCount = 0;

    /**
     * Synchronized so that concurrent callers get different counts within the same millisecond.
     */
    synchronized private static final int getTempFileCount() {
        return tempFileCount++;
    }

    private static final String getUniqueFilename(
            int aLogId,
            int aAttempt,
            final String aName,
            final File baseDir) {
        // Gives up with null after 101 attempts, numbered 0 to 100.
        if (aAttempt > 100) {
            return null;
        }

        String count = Integer.toHexString(getTempFileCount());
        // Only the low 32 bits of the clock are used, and a negative int prints as eight hex
        // digits.
        String msts = Integer.toHexString((int) System.currentTimeMillis());

        // Pads to at least three hex digits. Longer values are kept whole, so names have no fixed
        // width.
        if (count.length() < 3) {
            count = ("0000".substring(0, 3 - count.length())) + count;
        }
        if (msts.length() < 3) {
            msts = ("0000".substring(0, 3 - msts.length())) + msts;
        }

        // Names look like "<logId>_<time><count>.<aName>", so aName acts as the extension. For
        // example, log id 7, time hex 5f3e1c20 and counter 10 give "7_5f3e1c2000a.pdf" for aName
        // "pdf".
        String fname = String.valueOf(aLogId) + "_" + msts + count + "."
                + aName;

        File aFile = new File(baseDir, fname);

        if (aFile.exists()) {
            return getUniqueFilename(aLogId, aAttempt + 1,
                    aName, baseDir);
        }

        return aFile.getAbsolutePath();
    }

    public static final String getPageOfText(
            int infoPage,
            int aPageCount,
            String aPool,
            String aTotalPagesString) {
        return getDocPageOfText(infoPage, aPageCount, false, jiMsg.strRes(271, aPool),
                aPool, null);
    }

    /**
     * Text shown while a delayed page count is still being determined,
     * or when finding the last page failed.
     *
     * @param aDoc
     * @param aPageCount
     * @param aPageCountText inserted into the searching message
     * @return
     */
    public static final String getPageCountUpdateText(jiDocument aDoc,
            int aPageCount,
            String aPageCountText) {
        String pageCountText = "";

        jiFilter filter = aDoc.getDocHandler().getFullPageFileFilter();

        // Without a delayed page count provider the result is empty.
        if (filter != null && filter.getDelayedPageCountProvider() != null) {
            if (!filter.getDelayedPageCountProvider()
                    .lastPageFound()) {

                pageCountText = jiMsg.strRes(
                        1728,
                        aDoc.getParentId(),
                        new Object[]{aPageCountText});

            } else {
                // The error text is produced only for jiFilterDefaultDelayedPagecountProvider
                // filters. For any other filter, a found last page yields an empty string.
                if (filter instanceof jiFilterDefaultDelayedPagecountProvider) {
                    if (filter.getDelayedPageCountProvider()
                            .isLastPageError()) {
                        pageCountText = jiMsg.strRes(
                                1856,
                                aDoc.getParentId());
                    }
                }
                //Last page end
            }
            //Delayed filter end
        }
        return pageCountText;
    }

    /**
     * Returns the filter's page name in brackets, or an empty string.
     *
     * @param aDoc
     * @param aPage
     * @return
     */
    public static final String getPageName(jiDocument aDoc, int aPage) {
        String end = "";

        jiFilter filter = aDoc.getDocHandler()
                .getFullPageFileFilter();

        if (filter != null) {
            // aPage is 1-based here; the filter takes a 0-based index.
            String pageName = filter.getFilterPageName(aPage - 1);
            if (pageName != null) {
                end = " (" + pageName + ")";
            }
        }
        return end;
    }

    /**
     * Whether the external FileNet COLD library is used; always false.
     *
     * @return
     */
    public static final boolean isUsingExternalFilenetCOLDLibrary(String aFileSysPath) {
        return false;
    }

    public final static long getKeyOnString(final String src) {
        try {
            // null and "" both give 0.
            if (src == null) {
                return 0;
            }

            long dig = 55665;
            long fulval = 0;

            byte[] barray = src.getBytes("UTF8");

            int tindex = 0;
            int total = barray.length;

            int param1 = 8;
            int param2 = 52845;
            int param3 = 22719;

            // Only each byte's low 4 bits are mixed with the running state, and the key is the sum
            // of the mixed values. Changing any constant or the UTF-8 charset changes every key
            // produced.
            while (tindex < total) {
                // The byte is sign-extended here, but the mask below keeps only its low 4 bits.
                long digdiv = barray[tindex];

                digdiv = digdiv & 0xf;
                // Shift binds tighter than xor, so this is nibble ^ (dig >> 8).
                digdiv = digdiv ^ dig >> param1;

                dig += digdiv;
                // Overflow of dig wraps silently, as long arithmetic does.
                dig *= param2;
                dig += param3;

                fulval += digdiv;
                tindex += 1;
            }

            return Math.abs(fulval);
        } catch (Exception anException) {
            anException.printStackTrace();
            return 0;
        }
    }

    public static final void showFile(final String fileName, final Object addon,
            final String pool) {
        try {
            jiFile inFile1 = null;
            try {
                inFile1 = fileFactory.createInstance(fileName, false, false, 0, pool);
                // The array is sized by casting the length to int, and the bytes are decoded with
                // the platform default charset.
                byte[] bytes = new byte[(int) inFile1.length()];

                inFile1.read(bytes);

                System.out.println("file=" + new String(bytes));

            } finally {
                if (inFile1 != null) {
                    inFile1.close();
                }
            }
        } catch (Exception anException) {
            anException.printStackTrace();
        }
    }
    
    public static final String getLicFilename(String pool) {
        String licBase = "lic";
        
        if(CommonUtil.isServer()) {
            licBase += "-server";
        }
        
        return licBase;
    }

    public static final boolean isLicenseFile(final String fname,
            final boolean isJar, String pool) {
        boolean is = false;
        is = fname.startsWith(getLicFilename(pool).toLowerCase());
        if (is) {
            is = fname.endsWith(".v1".toLowerCase());
            if (!is) {
                if (isJar) {
                    is = fname.toLowerCase().endsWith(
                            ".txt");
                }
            }
        }
        return is;
    }

    public static final String getV1LicenseFile(String pool) {
        return getLicFilename(pool) + "." + "v1";
    }

    public static final String getTxtLicenseFile(String pool) {
        return getLicFilename(pool) + ".txt";
    }

    public static final boolean matchingFiles(String one, String two) {
        boolean matching = false;

        if (one != null && two != null) {
            try {
                // File.equals compares abstract pathnames, not canonical paths, so "a/../b" and
                // "b" differ. Whether letter case counts depends on the platform.
                matching = new File(one)
                        .equals(new File(two));
            } catch (Exception anException) {
                jiLogManager.handleException("", anException);
            }
        }
        return matching;
    }


    /**
     * Whether annotations are rotated according to the TIFF tags.
     * 
     * @param aPage
     * @param poolId the log pool name (server id) 
     * @return 
     */
    public static final boolean isAnnotationRotatedOnTIFFTags(int aPage, 
            String poolId) {
        if (!isFileNET(poolId)) {
            return (boolean) jiConfig.isSet(
                    jiConfig.ALLOW_ANNOTATION_ROTATION_ON_TAGS, poolId);
        }

        // For FileNet pools, rotating annotations with the view wins and turns tag rotation off.
        // Otherwise the same setting applies as for other pools.
        if (isFileNetRotateAnnotationsWithView(aPage, poolId)) {
            return false;
        }

        return (boolean) jiConfig.isSet(
                jiConfig.ALLOW_ANNOTATION_ROTATION_ON_TAGS, poolId);
    }

    public static final boolean isSuppliedMimeType(final String mtype, final String[] aMimeTypeList) {
        boolean isSuppliedMimeType = false;

        if (mtype != null) {
            // A null mtype, or one without '/', never matches. aMimeTypeList itself must not be
            // null.
            int findex = mtype.indexOf('/');

            // look.
            if (findex > -1) {
                String lowerType = mtype.toLowerCase();

                String bit1 = lowerType.substring(0, findex);
                String bit2 = lowerType.substring(findex + 1);

                for (String entry : aMimeTypeList) {
                    if (entry != null) {
                        entry = entry.toLowerCase();

                        int efindex = entry.indexOf('/');

                        //Skip entries without a type/subtype separator
                        if (efindex > -1 && efindex < entry.length() - 1) {
                            String ebit1 = entry.substring(0, efindex);
                            String ebit2 = entry.substring(efindex + 1);

                            //Allow wildcards for entries
                            if (ebit2.equals("*")) {
                                if (ebit1.equals(bit1)) {
                                    isSuppliedMimeType = true;
                                    break;
                                }
                            } else if (entry.equals(lowerType)) {
                                isSuppliedMimeType = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return isSuppliedMimeType;
    }

    /**
     * True when the value contains a '/', i.e. is a MIME type rather than an extension.
     *
     * @param mtype
     * @return
     */
    public static final boolean isMimetypeDefinedNotExtension(final String mtype) {
        if (isEmpty(mtype)) {
            return false;
        }

        if (mtype.indexOf('/') == -1) {
            return false;
        }

        return true;
    }

    public static final String[] reverseArray(final String[] orig) {
        final int arrayLen = orig.length;
        int headIndex = 0;
        final String[] dest = new String[arrayLen];

        for (int i = arrayLen - 1; i >= 0; i--) {
            dest[headIndex++] = orig[i];
        }
        return dest;
    }

    public static final String getJVMInstanceId(String id) {
        return jvm.getId();
    }
    
    public static final String decodeURLEscape(String URL) {
        return jiURLUtils.decodeURLEscape(URL);
    }

    public static final String encodeURLEscape(String URL) {
        return jiURLUtils.encodeURLEscape(URL);
    }
    
    

    /**
     * Lower-cases using the English locale so the result does not depend
     * on the default locale.
     *
     * @param aName
     * @return
     */
    public static final String toLowerCaseInCode(String aName, int aType, String aInstanceKey) {
        if (isEmpty(aName)) {
            return aName;
        }

        return aName.toLowerCase(java.util.Locale.ENGLISH);
    }
    

    public static final boolean isDodgyInstallation(boolean isServer, String aInstanceKey) {
        if (trialDodgy) {
            return true;
        }

        return false;
    }

    public static final String getDodgyInstallationFile(
            String aInstanceKey) {
        if (trialDodgy) {
            return "trial.v1";
        }

        return "";
    }



    /**
     *
     * @return whether the class loader is a jiClassLoader that supports JAR files
     */
    public static final boolean supportsJar(ClassLoader classloader) {

        boolean result = false;

        if (classloader != null && classloader instanceof jiClassLoader) {
            jiClassLoader loader = (jiClassLoader) classloader;
            result = loader.supportsJAR();
        }


        return result;
    }

    /**
     *
     * @return whether the factory supports JAR files
     */
    public static final boolean supportsJar(jiClassLoaderFactory classloader) {

        boolean result = false;

        if (classloader != null) {
            result = classloader.supportsJAR();
        }


        return result;
    }


    public static final boolean isDoubleEqual(double aValue, double aOther) {
        // Comparing bit patterns makes NaN equal to NaN and 0.0 unequal to -0.0, unlike ==.
        return (Double.doubleToLongBits(aValue)
                == Double.doubleToLongBits(aOther));
    }

    /*
     * Convert digits to japanese mode
     */
    public static final String convertNumbers(String aName) {
        String res = aName;

        // Only under a Japanese default locale; otherwise aName is returned unchanged, even when
        // null.
        if (Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
            char[] numb = {
                '\uFF10'
            };

            // U+FF10 is the fullwidth digit zero, so digit d becomes U+FF10 + d. Character.isDigit
            // also accepts other Unicode digits, and those map by their numeric value too.
            int code = Character.codePointAt(numb, 0);

            String stringJapNumber = new String(numb);
            char[] charNAME = aName.toCharArray();

            for (int i = 0; i < charNAME.length; i++) {

                if (Character.isDigit(charNAME[i])) {
                    charNAME[i] = (char) Character.toChars(Character.getNumericValue(charNAME[i]) + code)[0];
                }
            }

            res = new String(charNAME);
        }

        return res;
    }

    public static long getKey(Object anObject) {
        // Local sources are keyed on their original source rather than on toString(). anObject
        // must not be null.
        if (anObject instanceof LocalDocumentSource) {
            return getKeyOnString(((LocalDocumentSource) anObject).getOriginalSource());
        }
        return getKeyOnString(anObject.toString());
    }

    public static byte[] getErrorImage(final int aCode, final Color aTransparency) {
        // The code becomes the image width; the height is always 1.
        return getSmallImage(aCode, 1, aTransparency);
    }
    
    public static byte[] getSmallImage(final int aPng8Number, final int aHeight, final Color aTransparency) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            writeSmallImage(aPng8Number, aHeight, aTransparency, bout);
            return bout.toByteArray();
        } catch (IOException ioe) {
            jiLogManager.handleException(null, ioe);
        }
        // null only when encoding failed with an IOException.
        return null;
    }

    public static void writeSmallImage(final int aPng8Number, final int aHeight, final Color aTransparency,
            OutputStream aOutputStream) throws IOException {
        int bandCount = 3;
        // Only a translucent colour changes the band count; an opaque one or null keeps 3.
        if (aTransparency != null && aTransparency.getAlpha() != 0xFF) {
            bandCount = 5;
        }

        PngEncoder enc = new PngEncoder(bandCount, (aHeight == 1 ? 9 : 4));

        // Width and height must be positive, or BufferedImage throws.
        BufferedImage img = null;
        if (aTransparency != null) {
            byte[] r = new byte[1];
            byte[] g = new byte[1];
            byte[] b = new byte[1];
            byte[] a = new byte[1];
            r[0] = (byte) aTransparency.getRed();
            g[0] = (byte) aTransparency.getGreen();
            b[0] = (byte) aTransparency.getBlue();
            a[0] = (byte) aTransparency.getAlpha();

            // With a one-entry palette and a new indexed image that is all index 0, every pixel
            // takes the given colour.
            IndexColorModel cmodel = new IndexColorModel(1, 1, r, g, b, a);
            img = new BufferedImage(aPng8Number, aHeight, BufferedImage.TYPE_BYTE_INDEXED, cmodel);
        } else {
            // A new grey image is all zero, which is black.
            img = new BufferedImage(aPng8Number, aHeight, BufferedImage.TYPE_BYTE_GRAY);
        }

        enc.encode(img, aOutputStream);
    }

    /**
     * Return the red green blue and if there alpha band masks respectively in that order.
     */
    public static int[] getBandMasks(String aInstanceKey, ColorModel cm) {
        int amask = 0;
        int rmask = 0x00FF0000;
        int gmask = 0x0000FF00;
        int bmask = 0x000000FF;

        // Other colour models get the default 8-bit RGB masks and an alpha mask of 0. That 0 is
        // still returned when the model has alpha.
        if (cm instanceof DirectColorModel) {
            DirectColorModel acm = (DirectColorModel) cm;

            amask = acm.getAlphaMask();
            rmask = acm.getRedMask();
            gmask = acm.getGreenMask();
            bmask = acm.getBlueMask();
        } else {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)) {
                jiLogManager.logText(aInstanceKey, "ColorModel is not a DirectColorModel, RGBA.");
            }
        }

        // Three masks without alpha and four with it, so callers must check the length. cm must
        // not be null.
        if (cm.hasAlpha()) {
            return new int[]{rmask, gmask, bmask, amask};
        }

        return new int[]{rmask, gmask, bmask};
    }

    public static final jiFNCeSecWrapper getCeSecurityWrapper(String aInstanceKey, jiAnnotationParseHelper aHelper) {
        Class FNLibrary = null;
        jiFNCeSecWrapper FnWrapper = null;

        String FNLibraryName = aHelper.getDocumentConfig().getStr(jiDocumentConfig.SECURITY_DIALOG_CLASS);

        // An empty configured class falls back to the FileNet CE security interface name.
        if (isEmpty(FNLibraryName)) {
            FNLibraryName = "com.filenet.wcm.apps.client.securityDlg.WcmSecurityInterface";
        }
        // A missing class or a failing constructor leaves the result null with nothing logged.
        // Only a SecurityException is logged, and only under annotation trace.
        try {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                jiLogManager.logText(aInstanceKey, "Loading " + FNLibraryName + "...");
            }

            FNLibrary = Class.forName(FNLibraryName);

            FnWrapper = new ji.annotate.jiFNCeSecWrapper(FNLibrary, aInstanceKey);
        } catch (SecurityException anExc) {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                jiLogManager.logText(aInstanceKey, "Failed to load Filenet CE Security library: " + FNLibraryName + " - " + anExc.toString());
                jiLogManager.logTraceStackTrace(aInstanceKey, anExc);
            }
        } catch (Exception anExc) {
            //Library not available, no wrapper
        }

        return FnWrapper;
    }

    public static void sysout(String a) {
        System.out.println(a);
    }

    /**
     * Splits the data into lines. The fatal error text is only thrown
     * when conversion fails with an exception after it was built.
     * @param aData
     * @param aFilename
     * @param aInstanceKey
     * @param isRemote
     * @param isEBCDIC
     * @return
     * @throws Exception
     */
    public static final String[] convertToLines(
            final String aData,
            final String aFilename,
            final String aInstanceKey,
            final boolean isRemote,
            final boolean isEBCDIC)
            throws Exception {
        String fatalError = "";

        try {

            String[] stringArray = convertToLines(aData);

            // This branch only builds the message; the null result is still returned normally.
            if (stringArray == null) {
                if (!isEBCDIC) {
                    if (isRemote) {
                        if (aFilename != null) {
                            fatalError += aFilename
                                    + "\n";
                        }
                        fatalError += " ----- "
                                + jiMsg
                                .strRes(286,
                                aInstanceKey)
                                + " -----";
                    }
                }
            }

            return stringArray;
        } catch (final Exception anException) {
            jiLogManager.logText(aInstanceKey, "Error processing file: "
                    + anException);
            jiLogManager.logText(aInstanceKey, "Aborting");
            jiLogManager.handleException(aInstanceKey, anException);

            if (!fatalError.isEmpty()) {
                throw new Exception(fatalError);
            }

            return null;
        }
    }
}
