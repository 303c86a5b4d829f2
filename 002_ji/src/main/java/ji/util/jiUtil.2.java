package ji.util;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyListener;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.res.jiMsg;
import ji.v1base.jiCanvas;
import ji.v1base.jiPanel;
import ji.v1event.jiJava2KeyHandler;
import ji.v1event.jiJava2KeyInterface;
import ji.v1event.jiKeyManager;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;
import valritor.util.jiExtensionUtil;

/**
 * Handy utility methods.
 */
public final class jiUtil extends jiUtilSimple
{
    /**
     * All state is static, so it is shared by every document in the JVM.
     */
    private static jiKeyManager keyManager;
    private static boolean messagesEnabled;
    public static byte[] cachedMessageInfo;
    public static String cachedMessageInfoLang;
    private static boolean alreadySetFocusManager;
    private static long cacheLimit;
    private static boolean serverLogging;
    public static boolean imageResMess;
    private static int numInstances;
    private static jiJava2KeyInterface java2KeyInterceptor;
    public static String focusParentId;
    public static Map<Integer, String> componentParents;

    public static final boolean isServerLogging()
    {
        return (serverLogging);
    }

    public static final boolean isTrial(String sDocId)
    {
        return jiViewerEnvironment.getEnvironment(sDocId).isTrial();
    }

    public static final void initSystemFlags(String sDocId)
    {
    }

    public static final long getMemoryCacheLimit()
    {
        return cacheLimit;
    }

    public static final void removeAll(Container cC, String sDocId)
    {
        try
        {
            if (cC != null)
            {
                // Index 0 is removed until none are left. If a removal throws, the remaining
                // children stay and the exception is logged.
                while (cC.getComponentCount() > 0)
                {
                    cC.remove(cC.getComponent(0));
                }
            }
        }
        catch (Exception ex)
        {
            jiLogManager.handleException(sDocId, ex);
        }
    }

    public static final void setMessagesEnabled(boolean b)
    {
        messagesEnabled = b;
    }

    public static final boolean isMessagesEnabled()
    {
        return (messagesEnabled);
    }

    public static final Object loadExternalClass(String sClassName, String sDocId) throws Exception
    {
        Object o = null;
        Class<?> c = null;

        // An empty name returns null. newInstance needs an accessible no-arg constructor and
        // passes its exceptions on.
        if (sClassName.length() > 0)
        {
            c = jiUtil.forName(sClassName, sDocId);
            if (c != null)
                o = c.newInstance();
        }
        return o;
    }

    public static final Class forNameExternal(String sName, String sDocId) throws ClassNotFoundException
    {
        return Class.forName(sName);
    }

    public static final Class forName(String sName, String sDocId) throws ClassNotFoundException
    {
        return Class.forName(sName);
    }

    public static final String getFlipText(int nFlip, String nsDocId)
    {
        try
        {
            // 1, 2 and 3 map to resources 305 to 307. Any other value, or a failure, gives 308.
            switch (nFlip)
            {
                case 1:
                    return (jiMsg.strRes(305, nsDocId));
                case 2:
                    return (jiMsg.strRes(306, nsDocId));
                case 3:
                    return (jiMsg.strRes(307, nsDocId));
                default:
                    return (jiMsg.strRes(308, nsDocId));
            }

        }
        catch (Exception e)
        {
            return (jiMsg.strRes(308, nsDocId));
        }
    }

    public static final int getPriority()
    {
        return Thread.currentThread().getPriority();
    }

    public static final void setPriority(int nPriority)
    {
        Thread.currentThread().setPriority(nPriority);
    }

    public static final void yield()
    {
        try
        {
            Thread.yield();
        }
        catch (Exception e)
        {
            jiLogManager.handleException(null, e);
        }
    }

    // Sends the client codebase URL in a request header of an HTTP(s) connection.
    public static final void initConnectionLicenseCodebase(URLConnection conn, String sDocId)
    {
        // Only HTTP and HTTPS connections get the header, since HttpsURLConnection extends
        // HttpURLConnection. setRequestProperty throws once the connection is open, so this must
        // run before connecting; that failure is logged by the catch below.
        if (conn != null && conn instanceof HttpURLConnection)
        {
            URL cb = null;
            try
            {
                cb = jiUtil2.getCodeBase(sDocId);
            }
            catch (Throwable t)
            {
                // A codebase that cannot be read is only traced, and no header is sent.
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                    jiLogManager.logText(sDocId, System.currentTimeMillis() + "> Net: Unable to retrieve client codebase");
            }
            try
            {
                if (cb != null)
                {
                    String cbEF = cb.toExternalForm();
                    if (!jiBaseUtil.isEmpty(cbEF))
                    {
                        // Put the codebase URL into an HTTP header (we use "q-p" so it
                        // is ASCII encoded).
                        ((HttpURLConnection) conn).setRequestProperty("X-Client-Codebase", jiQuotedPrintable.encodeString(cbEF));
                    }
                }
            }
            catch (Throwable t)
            {
                jiLogManager.handleException(sDocId, t);
            }
        }
    }

    public static final boolean isUsingStreamer(String sDocId)
    {
        jiDocumentConfig dc = jiDocumentConfig.getDocumentConfig(sDocId);

        // Streaming needs a streamer URL, the streamed-documents license and the DOCUMENT_STREAM
        // flag. A missing config gives false.
        if (dc != null && !isEmpty(dc.getStr(jiDocumentConfig.STREAMER_URL)) && jiUtil2.isStreamedDocumentsLicAvailable(sDocId))
        {
            if (!dc.isSet(jiDocumentConfig.DOCUMENT_STREAM))
            {
                return false;
            }
            return true;
        }
        return false;
    }

    public static final boolean isUsingBurner(String sDocId)
    {
        jiDocumentConfig dc = jiDocumentConfig.getDocumentConfig(sDocId);

        if (dc != null && !isEmpty(dc.getStr(jiDocumentConfig.BURNER_URL)) && jiUtil2.isBurnLicAvailable(sDocId))
        {
            return true;
        }
        return false;
    }

    public static final String getPlatform(String sDocId)
    {
        try
        {
            // macOS is tested first, and any exception gives "win".
            if (jiSystemInfoUtil.isMacOS(sDocId))
            {
                return "mac";
            }
            else if (jiSystemInfoUtil.isMacOS(sDocId) || jiSystemInfoUtil.isWindows())
            {
                return "win";
            }
            else
            {
                return "uni";
            }
        }
        catch (Exception ex)
        {
            jiLogManager.handleException(sDocId, ex);
            return "win";
        }
    }

    public static final void setCachedMessageInfo(byte[] bInfo, String sLang)
    {
        cachedMessageInfo = bInfo;
        cachedMessageInfoLang = sLang;
    }

    public static final String getValueAsText(long Xnval, String nsDocId)
    {
        long whole, dec;
        String formattedVal = null;

        // Below 1024 the value is shown whole with resource 312. Below 1048576 it is divided by
        // 1024 and uses 313, and larger values are divided by 1048576 and use 314. Negative values
        // take the first branch.
        if (Xnval < 1024)
        {
            formattedVal = "" + Xnval + " " + jiMsg.strRes(312, nsDocId);
        }
        else if (Xnval < 1048576)
        {
            whole = Xnval / 1024;
            // dec is the remainder in hundredths, truncated rather than rounded. Example: 1536
            // gives "1.50", 1100 gives dec 7 padded to "1.07", and 1034 gives dec 0, printed as
            // just "1".
            dec = (100 * (Xnval - (whole * 1024))) / 1024;
            if (dec < 10)
            {
                if (dec != 0)
                    formattedVal = whole + ".0" + dec + " " + jiMsg.strRes(313, nsDocId);
                else
                    formattedVal = whole + " " + jiMsg.strRes(313, nsDocId);
            }
            else
                formattedVal = whole + "." + dec + " " + jiMsg.strRes(313, nsDocId);

        }
        else
        {
            whole = Xnval / 1048576;
            dec = (100 * (Xnval - (whole * 1024 * 1024))) / 1048576;
            if (dec < 10)
            {
                if (dec != 0)
                    formattedVal = whole + ".0" + dec + " " + jiMsg.strRes(314, nsDocId);
                else
                    formattedVal = whole + " " + jiMsg.strRes(314, nsDocId);
            }
            else
                formattedVal = whole + "." + dec + " " + jiMsg.strRes(314, nsDocId);
        }

        return formattedVal;
    }

    public static final String strIntBytesString(long val, String sDocId)
    {
        long whole, dec;
        String valStr = null;

        if (val < 1024)
        {
            // Only this branch puts a space before the unit. The 1024 branch drops the fraction,
            // so 1536 gives "1" followed by resource 313.
            valStr = "" + val + " " + jiMsg.strRes(312, sDocId);
        }
        else if (val < (1024 * 1024))
        {
            whole = val / 1024;
            valStr = "" + whole + jiMsg.strRes(313, sDocId);
        }
        else
        {
            whole = val / (1024 * 1024);
            // Example: 1572864 gives whole 1 and dec 50, so "1.50" followed by resource 314.
            dec = (100 * (val - whole * 1024 * 1024)) / (1024 * 1024);
            if (dec < 10)
            {
                if (dec != 0)
                    valStr = whole + ".0" + dec + jiMsg.strRes(314, sDocId);
                else
                    valStr = whole + jiMsg.strRes(314, sDocId);
            }
            else
                valStr = whole + "." + dec + jiMsg.strRes(314, sDocId);
        }

        return (valStr);
    }

    /**
     * Match filename against pattern
     * @param pattern
     * <p>
     * '*' - match 0 or more of any char
     * <p>
     * '?' - match 1 of any char
     */
    public static final boolean isWildcardMatch(String test, String pattern)
    {
        int pPos = 0;
        char pChar, tChar;
        // Each non-'*' pattern char uses up exactly one test char. "abc" matches "a*" and "a?c"
        // but not "ab", and an empty test matches only an empty or all-'*' pattern.
        for (int i = 0; i < test.length(); i++, pPos++)
        {
            if (pPos >= pattern.length())
                return false;

            pChar = pattern.charAt(pPos);
            tChar = test.charAt(i);

            switch (pChar)
            {
                case '*':
                    // A '*' that ends the pattern matches the rest of test at once.
                    if (pPos >= pattern.length() - 1)
                        return true;

                    // Otherwise each suffix from i on is tried against the pattern after the '*',
                    // so '*' can match zero or more chars.
                    for (int i2 = i; i2 < test.length(); i2++)
                    {
                        if (isWildcardMatch(test.substring(i2), pattern.substring(pPos + 1)))
                            return true;
                    }
                    return false;

                case '?':
                    break;

                default:
                    if (tChar != pChar)
                        return false;
                    break;
            }
        }

        int i2;
        // Leftover pattern is accepted only if it is all '*', so "ab" matches "ab**".
        for (i2 = pPos; i2 < pattern.length() && pattern.charAt(i2) == '*'; i2++);
        if (i2 == pattern.length())
            return true;
        else
            return false;
    }

    public static final boolean stringsMatch(String fname, String mask)
    {
        char fnameC[], maskC[];

        // A mask with no '#', '@' or '*' is compared exactly.
        if (mask.indexOf("#") < 0 && mask.indexOf("@") < 0 && mask.indexOf("*") < 0)
        {
            return (fname.equals(mask));
        }
        else
        {
            // With wildcards each mask char stands for exactly one char, so lengths must be equal.
            // '#' needs a digit, '@' a non-digit and '*' any char. "img01" matches "img##" but
            // "img1" does not.
            if (fname.length() != mask.length())
                return (false);

            fnameC = fname.toCharArray();
            maskC = mask.toCharArray();
            for (int i = 0; i < fname.length(); i++)
            {
                // Identical chars pass before the wildcard tests, so a literal '#' in fname
                // matches a '#' in mask.
                if (fnameC[i] != maskC[i])
                {
                    if (maskC[i] == '#')
                    {
                        if (!Character.isDigit(fnameC[i]))
                            return (false);
                    }
                    else if (maskC[i] == '@')
                    {
                        if (Character.isDigit(fnameC[i]))
                            return (false);
                    }
                    else if (maskC[i] != '*')
                    {
                        return (false);
                    }
                }
            }
        }
        return (true);
    }

    public final static int invertRGB(int co)
    {
        int ttr, ttg, ttb;

        ttb = (co) & 0x000000ff;
        ttg = ((co) & 0x0000ff00) >> 8;
        ttr = ((co) & 0x00ff0000) >> 16;

        ttr = 255 - ttr;
        ttg = 255 - ttg;
        ttb = 255 - ttb;

        // The alpha byte is kept and only red, green and blue are flipped. Example: 0xFF102030
        // becomes 0xFFEFDFCF.
        co = (co & 0xff000000) | (ttr << 16) | (ttg << 8) | ttb;
        return (co);
    }

    public final static Color invertColor(Color co)
    {
        // Color(int) ignores the alpha bits, so the result is always opaque.
        Color coTemp = new Color(invertRGB(co.getRGB()));
        return (coTemp);
    }

    public final static int parseInt(String nsStr, int nDefault, boolean nbRoundUp)
    {
        int dP;

        if (nsStr == null)
            return (nDefault);

        if (nsStr.length() == 0)
            return (nDefault);

        // Everything from the first '.' on is dropped, so "12.7" is passed on as "12". A leading
        // '.' (dP 0) leaves the string as it is.
        if (nbRoundUp)
        {
            dP = nsStr.indexOf(".");
            if (dP > 0)
            {
                nsStr = nsStr.substring(0, dP);
            }
        }

        return (jiUtil.parseInt(nsStr, nDefault));
    }

    // Reads the annotation reading mode from the local or the web annotation flag.
    public static final int getAnnotationReadingMode(boolean isLocalAnnotationSet, String sDocId)
    {

        int nReadingFrom;

        if (!isLocalAnnotationSet)
        {

            nReadingFrom = jiDocumentConfig.getInt(sDocId, jiDocumentConfig.WEB_ANNOTATION_READ_MODE);

        }
        else
        { // local annotation set.

            nReadingFrom = jiDocumentConfig.getInt(sDocId, jiDocumentConfig.LOCAL_ANNOTATION_READ_MODE);

        }

        return nReadingFrom;

    }

    // 0 = background, 1 = foreground, 2 = both
    public static final boolean isBackgroundAdjustmentAllowed()
    {
        return (adjustmentPermissions == 0 || adjustmentPermissions == 2);
    }

    public static final boolean isForegroundAdjustmentAllowed()
    {
        return (adjustmentPermissions == 1 || adjustmentPermissions == 2);
    }

    private static int adjustmentPermissions;

    public static final void setAdjustmentPermissions(int nAdjPerms)
    {
        // Values other than 0, 1 or 2 are ignored and the previous setting stays. Before any call
        // the value is 0, so only background adjustment is allowed.
        if (nAdjPerms == 0 || nAdjPerms == 1 || nAdjPerms == 2)
        {
            adjustmentPermissions = nAdjPerms;
        }
    }

    public static final void processResFileError(String fname, String pname, String imageName, String sDocId) throws Exception
    {
        // Always throws. The first call appends the note and sets imageResMess; later calls throw
        // imageName as given, or "not found" when it is null. When fname is given, pname inside
        // imageName is replaced by it.
        String toUse;

        toUse = (fname != null) ? fname : pname;

        if (!imageResMess)
        {
            if (imageName == null)
            {
                imageName = toUse + " not found";
            }
            else if (fname != null)
            {
                imageName = strReplace(imageName, pname, fname);
            }
            imageName += "\n\nPlease ensure the above file exists before using this version of viewONE";
            imageResMess = true;
        }

        if (imageName == null)
        {
            throw new Exception(toUse + " not found");
        }
        else
        {
            throw new Exception(imageName);
        }
    }

    public final static String strCase(String s)
    {
        String sTemp = s;

        try
        {
            // Only the first char ends up upper-cased, using the default locale. An empty string
            // throws inside, is logged and comes back unchanged.
            if (sTemp != null)
                sTemp = s.toUpperCase().substring(0, 1) + s.substring(1);
        }
        catch (Exception e)
        {
            jiLogManager.handleException(null, e);
        }

        return (sTemp);
    }

    public final static void convertColor(int pixels[], int w, int h, Color cColor, Color cSubstitute)
    {
        try
        {
            if (pixels != null && w > 0 && h > 0)
            {
                // Matching uses only the low 24 RGB bits, so pixels of any alpha match, and
                // replacements get the opaque value from getRGB. w and h only gate the call; the
                // whole array is scanned.
                int from = getRGB(cColor) & 0x00ffffff;
                int to = getRGB(cSubstitute);
                int mask = 0x00ffffff;
                for (int i = 0; i < pixels.length; i++)
                {
                    if ((pixels[i] & mask) == from)
                    {
                        pixels[i] = to;
                    }
                }
            }
        }
        catch (Exception e)
        {
            jiLogManager.handleException(null, e);
        }
    }

    public final static boolean convertBackColor(int pixels[], int w, int h, Color backColor, Color cSubstitute, int alphaChannel)
    {
        // Pixels whose RGB equals backColor, and pixels with a zero alpha byte, become
        // cSubstitute's RGB ORed with alphaChannel as given. Returns true when at least one pixel
        // changed.
        boolean result = false;

        try
        {
            if (pixels != null && w > 0 && h > 0)
            {
                int from = backColor.getRGB() & 0x00ffffff;
                int to = cSubstitute.getRGB() & 0x00ffffff;
                int mask1 = 0x00ffffff, mask2 = 0xff000000;

                for (int i = 0; i < pixels.length; i++)
                {
                    if ((pixels[i] & mask1) == from)
                    {
                        pixels[i] = alphaChannel | to;
                        result = true;
                    }
                    else if ((pixels[i] & mask2) == 0)
                    {
                        // Alpha channel already zero (0x00000000)
                        pixels[i] = alphaChannel | to;
                        result = true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return (result);
    }

    public final static boolean convertBackColor(int pixels[], Color backColor, Color cSubstitute, int alphaChannel)
    {
        // Same rule as the overload above, without the w and h check.
        boolean result = false;

        try
        {
            if (pixels != null)
            {
                int from = backColor.getRGB() & 0x00ffffff;
                int to = cSubstitute.getRGB() & 0x00ffffff;
                int mask1 = 0x00ffffff, mask2 = 0xff000000;

                for (int i = 0; i < pixels.length; i++)
                {
                    if ((pixels[i] & mask1) == from)
                    {
                        pixels[i] = alphaChannel | to;
                        result = true;
                    }
                    else if ((pixels[i] & mask2) == 0)
                    {
                        // Alpha channel already zero (0x00000000)
                        pixels[i] = alphaChannel | to;
                        result = true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return (result);

    }

    public final static boolean convertBackColor(int pixels[], int w, int h, Color backColor, Color fromC, Color toC, int alphaChannel, int step)
    {
        // Only pixels whose RGB equals backColor are recoloured, with one gradient colour per row
        // and alphaChannel ORed in. pixels must hold at least endY * w entries, since row n starts
        // at n * w.
        boolean result = false;

        try
        {
            if (pixels != null && w > 0 && h > 0)
            {
                int fStartR = fromC.getRed();
                int fStartG = fromC.getGreen();
                int fStartB = fromC.getBlue();

                int fEndR = toC.getRed();
                int fEndG = toC.getGreen();
                int fEndB = toC.getBlue();

                int fDiffR = fEndR - fStartR;
                int fDiffG = fEndG - fStartG;
                int fDiffB = fEndB - fStartB;

                int startX = 0, startY = 0, endX = w, endY = h, yDiff, inc, max, n, m;

                // With a non-zero alphaChannel only the top h / 2 rows are painted.
                if (alphaChannel != 0)
                {
                    endY = h / 2;
                }

                yDiff = endY - startY;

                inc = 0;

                int from = backColor.getRGB() & 0x00ffffff;

                int mulOnce = 0;

                // step picks the cycle end max and the first index: above 13 it cycles 2..31, 13
                // cycles 1..23, 11 cycles 1..16, and any other value cycles 0..step. Example: step
                // 11 with red going from 0 to 160 gives 10 on the first row and the full 160 at
                // index 16, then wraps back to 10.
                if (step > 13)
                {
                    max = 31;
                    mulOnce = 2;
                }
                else if (step == 13)
                {
                    max = 23;
                    mulOnce = 1;
                }
                else if (step == 11)
                {
                    max = 16;
                    mulOnce = 1;
                }
                else
                    max = step;

                inc = mulOnce;

                for (n = startY; n < endY; n++)
                {
                    m = n * w;

                    // Gradient colour for this row
                    int fr = fStartR + ((inc * fDiffR) / max);
                    int fg = fStartG + ((inc * fDiffG) / max);
                    int fb = fStartB + ((inc * fDiffB) / max);

                    int fNewGradCol = ((fr << 16) | (fg << 8) | fb);
                    fNewGradCol = alphaChannel | fNewGradCol;

                    for (int j = startX; j < endX; j++)
                    {
                        if ((pixels[j + m] & 0x00ffffff) == from)
                        {
                            pixels[j + m] = fNewGradCol;
                        }
                    }

                    // *********************************
                    // Next colour
                    // *********************************

                    inc++;

                    if (inc > max)
                        inc = mulOnce;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return (result);

    }

    public static final String getRAMFilename()
    {
        return ("V!RF");
    }

    // Returns the file name unchanged.
    public static final String limitFilenameLength(String fileName, String sDocId)
    {
        String path, extension, fileBody;

        path = jiResourceLocationUtils.getFilePath(fileName, sDocId);
        fileBody = jiResourceLocationUtils.getFileNameBodyOnly(fileName);
        fileBody = strReplace(fileBody, ".", "");
        extension = jiExtensionUtil.getExtension(fileName);
        return (fileName);

    }

    public static final int getRGB(Color c)
    {
        // -16777216 is 0xFF000000, so the value is always fully opaque whatever the alpha of c.
        return (-16777216 + (c.getRed() << 16) + (c.getGreen() << 8) + c.getBlue());
    }

    public static final String friendlyTime(long millisec)
    {
        // Example: 1500 gives "1500 milliseconds (1.5 seconds)".
        return (millisec + " milliseconds (" + (double) millisec / 1000d + " seconds)");
    }

    public static final boolean isURL(String sURL)
    {
        // A second char of ':' is rejected before parsing, so a path like "C:/docs/a.tif" never
        // counts as a URL.
        if (sURL == null || sURL.length() < 2 || sURL.charAt(1) == ':')
            return false;
        try
        {
            new URL(sURL);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public final static void initialiseKeyManager(String docId, Component c)
    {
        if (jiCommonUtil.isServer()) // Only required by client
            return;

        boolean aVer14 = false;

        try
        {
            // keystroke interception
            if (java2KeyInterceptor == null)
            {
                java2KeyInterceptor = new jiJava2KeyHandler(docId);
                java2KeyInterceptor.setKeyManager(keyManager);
                java2KeyInterceptor.addJavaKeyManager(c);
            }
            aVer14 = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // If creating the interceptor throws, c gets keyManager as a plain key listener instead.
        if (!aVer14)
            c.addKeyListener(keyManager);

        // The focus manager is taken from the first docId only.
        if (!alreadySetFocusManager)
        {
            keyManager.setFocusManager(jiUtil2.getFocusManager(docId));
            alreadySetFocusManager = true;
        }
    }

    public final static void removeKeyManager(String docId, Component c)
    {
        // The interceptor is unhooked only when numInstances is 0.
        if (java2KeyInterceptor != null && numInstances == 0)
        {
            java2KeyInterceptor.removeJavaKeyManager();
        }
        if (keyManager != null && true == false && c != null)
        {
            c.removeKeyListener(keyManager);
        }
    }

    public static final void registerKeyLister(KeyListener listener, Component keyComponent)
    {
        // The component's default listener is disabled even when keyManager is null.
        if (keyComponent instanceof jiPanel)
        {
            ((jiPanel) keyComponent).disableDefaultKeyListener();
        }
        else if (keyComponent instanceof jiCanvas)
        {
            ((jiCanvas) keyComponent).disableDefaultKeyListener();
        }
        if (keyManager != null)
            keyManager.addKeyListener(listener, keyComponent);
    }

    public static final void unregisterKeyLister(KeyListener listener)
    {
        if (keyManager != null)
            keyManager.removeKeyListener(listener);
    }

    public static final void registerInterest(int nAction, Component c)
    {
        if (keyManager != null)
            keyManager.registerInterest(nAction, c);
    }

    public static final void unregisterInterest(int nAction, Component c)
    {
        if (keyManager != null)
            keyManager.unregisterInterest(nAction, c);
    }

    public static final void unregisterAllInterest(jiDocument doc)
    {
        if (keyManager != null)
            keyManager.unregisterAllInterest(doc);
    }

    public static final void enableKeyManager(boolean nb)
    {
        if (keyManager != null)
            keyManager.setEnable(nb);
    }

    public static final void setFocusParentId(String sId)
    {
        focusParentId = sId;
    }

    public static final String getFocusParentId()
    {
        return focusParentId;
    }

    public static final String getParentId(Component c)
    {
        String sId = "";
        try
        {
            if (c == null)
            {
                return sId;
            }
            // Results are cached by hashCode alone and never removed. The component itself is
            // checked before its ancestors. With no jiDocument ancestor, "" is returned and
            // nothing is cached, so the walk repeats next time. A null componentParents ends in
            // the catch and also returns "".
            String sCached = componentParents.get(c.hashCode());
            if (sCached == null)
            {
                Component p = c;
                if (p instanceof jiDocument)
                {
                    sId = ((jiDocument) p).getParentId();
                    componentParents.put(c.hashCode(), sId);
                }
                else
                {
                    while ((p = p.getParent()) != null)
                    {
                        if (p instanceof jiDocument)
                        {
                            sId = ((jiDocument) p).getParentId();
                            componentParents.put(c.hashCode(), sId);
                            break;
                        }
                    }
                }
            }
            else
            {
                sId = sCached;
            }
        }
        catch (Exception ex)
        {
            jiLogManager.handleException(null, ex);
        }
        return sId;
    }

    // Run-length encodes the bits from sp to ep; the first run counts zero bits.
    public final static int compressMonoLine(int sp, int ep, byte data[], int pos, short runHolder[])
    {
        int lastBit = 0, bit;
        int bp = 7;
        short numZeros = 0;
        int blen = data.length, bytePos = 0;
        // Reading always starts at bit 7 of data[pos]. sp and ep only set how many bits are taken,
        // so runHolder needs room for ep - sp + 1 runs. Example: one byte 0x38 (bits 00111000)
        // with sp 0 and ep 8 gives runs 2, 3, 3 and returns 3.
        byte thebyte = data[pos++];

        try
        {
            for (int i = sp; i < ep; i++)
            {
                bit = 1 & (thebyte >>> bp--);
                if (bp < 0)
                {
                    bp = 7;
                    if (pos == blen)
                        break;
                    thebyte = data[pos++];
                }

                // lastBit starts at 0, so a line whose first bit is 1 stores a zero-length run
                // first, and stored runs always alternate zeros, ones, zeros.
                if (bit != lastBit)
                {
                    runHolder[bytePos++] = numZeros;
                    lastBit = bit;
                    numZeros = 1;
                }
                else
                {
                    numZeros++;
                }
            } // for

            if (numZeros > 0)
                runHolder[bytePos++] = numZeros;
        }
        catch (Exception e)
        {
            // On an exception the runs already stored stay in runHolder and their count is
            // returned.
            jiLogManager.handleException("", e);
        }

        return (bytePos);

    }

    // Run-length encodes the first sp bytes; a line starting with 0 begins with an empty run.
    public final static int compressMonoLineBytes(int sp, byte data[], short runHolder[])
    {
        int numRuns = 0;
        byte theByte, prevByte;
        short runLength;

        try
        {
            // data[0] is read even when sp is 0, so data must not be empty. With sp 0 one run of
            // length 1 is still reported.
            if (data[0] == 0)
            {
                runHolder[numRuns++] = 0;
            }
            prevByte = data[0];
            runLength = 1;

            for (int bytePos = 1; bytePos < sp; bytePos++)
            {
                theByte = data[bytePos];
                // A run ends on any change of byte value, not only between zero and non-zero.
                // Example: {0, 0, 5, 5, 5} with sp 5 gives runs 0, 2, 3 and returns 3.
                if (theByte != prevByte)
                {
                    runHolder[numRuns++] = runLength;
                    prevByte = theByte;
                    runLength = 1;
                }
                else
                {
                    runLength++;
                }
            } // for

            if (runLength > 0)
                runHolder[numRuns++] = runLength;
        }
        catch (Exception e)
        {
            jiLogManager.handleException("", e);
        }

        return (numRuns);

    }



}
