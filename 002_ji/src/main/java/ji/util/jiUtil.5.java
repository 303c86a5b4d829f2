package ji.util;

import java.applet.Applet;
import java.awt.Component;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import ji.awt.jiThread;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiInputStreamWrapper;
import ji.io.jiOutputStreamWrapper;
import ji.logging.jiLogger;
import ji.net.jiURLEncoder;
import ji.res.jiMsg;
import ji.res.jiRepository;
import ji.res.jiVersionText;
import ji.res.jiVersionUtils;
import ji.v1event.jiKeyManager;
import ji.v1event.jiStatusListener;
import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import valritor.net.jiRemoteConnectionUtil;
import valritor.res.LocalsList;
import valritor.util.jiCryptUtils;
import valritor.util.jiStringReplacer;

public final class jiUtil extends jiUtilSimple {
    private static jiKeyManager keyManager;

    public static boolean userAbortedDownload;

    public static String strDataError;

    private static final jiFileFactory fileFactory;

    private static final Object traceLock;

    /**
     * Returns a URL when one can be built and the trimmed string otherwise, so callers must check
     * the type. Returns null only for null input, or when the space-encoded retry below fails. The
     * original URL is passed to jiURLUtils.attemptedURL as context for strURL.
     */
    public static final Object getURL(URL originalURL, String strRawURL, boolean isFileAllowed, final String stackOwner) {
        if (strRawURL == null) {
            return null;
        }

        final boolean trace = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET);

        String strURL = strTrim(strRawURL);
        boolean supressURLEncoding = false;
        boolean correctedUNC = false;

        if (toLowerCaseInCode(strURL, 8, stackOwner).startsWith("file:")) {
            supressURLEncoding = true;

            final char[] data = strURL.toCharArray();

            int pos = strURL.indexOf(":") + 1;

            boolean slashFound = false;

            // Walks the run of slashes after "file:". A backslash that comes after a forward slash
            // marks a UNC path, e.g. "file:/\\server\share", and stops the walk with pos on that
            // backslash.
            while ((pos < data.length)
                    && ((data[pos] == '\\') || (data[pos] == '/'))) {

                if ((data[pos] == '\\') && (slashFound)) {
                    if (trace) {
                        jiLogManager.logText(stackOwner, "Found file is a UNC Path: " + strRawURL);
                    }
                    correctedUNC = true;
                    break;
                }

                if (data[pos] == '/') {
                    slashFound = true;
                }

                pos++;
            }

            final String tStx = toLowerCaseInCode(strURL.substring(0, pos), 8, stackOwner);

            // Distance from the end of the slashes to the next colon. A value of 1 means a single
            // character before a colon, i.e. a drive letter as in "file:/C:/x". With no colon this
            // is negative.
            final int posx = strURL.indexOf(':', pos) - pos;

            // A drive letter follows the slashes
            if (posx == 1) {
                if (!tStx.startsWith("file:///")) {
                    if (trace) {
                        jiLogManager.logText(stackOwner, "Correcting " + strURL
                                + " to make sure it has at least 3 slashes.");
                    }
                    strURL = "file:///" + strURL.substring(pos);
                }
            } else if (!tStx.equals("file://")) {
                if (trace) {
                    jiLogManager.logText(stackOwner, "Correcting " + strURL
                            + " to make sure it has 2 slashes.");
                }
                strURL = "file://" + strURL.substring(pos);
            }
        } else if ((strURL != null)
                && (strURL.startsWith("\\\\") || strURL.startsWith("//"))
                && (strURL.length() > 2)
                && (strURL.charAt(2) != '\\')
                && (strURL.charAt(2) != '/')) {
            correctedUNC = true;
            supressURLEncoding = true;

            strURL = "file://" + strURL;
        }

        // The logger exists only while net tracing is on. Otherwise attemptedURL receives null.
        final jiLogger logger = !trace ? null: new jiLogger() {
            public void log(String text) {
                jiLogManager.logText(stackOwner, text);
            }

            public void log(String message, Throwable t) {
                jiLogManager.handleException(stackOwner, t);
            }
        };

        URL url = jiURLUtils.attemptedURL(originalURL, strURL, correctedUNC, isFileAllowed, trace, logger);

        if (url == null) {
            if (trace) {
                jiLogManager.logText(stackOwner, "Could not construct URL so must be a file: " + strURL);
            }

            return strURL;
        } else if (!correctedUNC) {

            final String smode = jiDocumentConfig.getStr(stackOwner,
                    jiDocumentConfig.RESOURCE_TO_URLENCODING);

            // Outside "loose" mode only spaces are escaped, and only when present. The retry
            // result replaces the first URL even when it is null.
            if (!"loose".equals(smode)) {
                if (strURL.indexOf(" ") >= 0) {
                    // Try 2
                    url = jiURLUtils.attemptedURL(originalURL, strReplace(strURL, " ", "%20"), correctedUNC,
                            isFileAllowed, trace, logger);
                }
            } else {
                // In "loose" mode, file URLs are not encoded either. If encoding fails, the
                // exception is logged and the unencoded URL is kept.
                if (!supressURLEncoding) {
                    final String fileName = url.toExternalForm();

                    try {
                        final String urlEncoded = jiURLEncoder.getHtmlEncoded(fileName, "UTF8", true);

                        if (trace) {
                            jiLogManager.logText(stackOwner, "URL Encoding " + fileName + " to " + urlEncoded);
                        }

                        url = new URL(urlEncoded);
                    } catch (Exception exception) {
                        jiLogManager.handleException(stackOwner, exception);
                    }
                }
            }
        }

        return url;
    }

    /**
     * A null status clears the status line instead of being passed through.
     */
    public static final void showAppletStatus(Applet applet, String strStatus) {
        try {
            if (applet != null) {
                if (strStatus != null) {
                    applet.showStatus(strStatus);
                } else {
                    applet.showStatus("");
                }
            }
        } catch (Exception exception) {
            jiLogManager.handleException(null, exception);
        }
    }

    private static final String getCgibase(Applet applet) {
        String strCapturedCgiBase = null;
        try {
            final URL urlCodeBase = applet.getCodeBase();

            final String strCodeBase = urlCodeBase.toString();

            int iIdx = strCodeBase.toLowerCase().indexOf(".com");

            if (iIdx >= 0) {
                strCapturedCgiBase = strCodeBase.substring(0, iIdx + 4);
            } else {
                iIdx = strCodeBase.toLowerCase().indexOf(".house");

                if (iIdx >= 0) {
                    strCapturedCgiBase = strCodeBase.substring(0, iIdx + 12);
                }
            }
        } catch (Exception exception) {
            jiLogManager.handleException(null, exception);
        }

        return strCapturedCgiBase;
    }

    /**
     * Only spaces become '+'. A null input throws inside the try, is logged, and is returned as
     * null.
     */
    public static final String cgiString(String strIn, final String stackOwner) {
        String strOut = strIn;

        try {
            final char[] data = strOut.toCharArray();

            for (int i = 0; i < data.length; i++) {
                if (data[i] == ' ') {
                    data[i] = '+';
                }
            }

            strOut = new String(data);
        } catch (Exception exception) {
            jiLogManager.handleException(stackOwner, exception);
        }

        return strOut;
    }

    private static final String httpString(String strIn, final String stackOwner) {
        String strOut = strIn;

        try {
            final char[] data = strOut.toCharArray();

            for (int i = 0; i < data.length; i++) {
                if (data[i] == ' ') {
                    data[i] = '+';
                }
            }

            strOut = new String(data);
        } catch (Exception exception) {
            jiLogManager.handleException(stackOwner, exception);
        }

        return strOut;
    }

    /**
     * Does nothing unless server logging is on and an applet is given. All failures are logged and
     * swallowed, so logging never disturbs the caller.
     */
    public static final void log(String id,
                                 String desc,
                                 String util,
                                 Applet applet,
                                 int item,
                                 final String stackOwner) {
        if (isServerLogging()) {
            if (applet != null) {
                try {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                        jiLogManager.logText(stackOwner, "Log: " + id);
                    }

                    final String strCgiBase = getCgibase(applet);
                    final String strLogging = jiUtil2.getCodeBase(stackOwner).toString();

                    if (strCgiBase != null) {
                        final String strLogger = strCgiBase + "/scripts/log.pl"
                                + "?tx=" + cgiString("" + System.currentTimeMillis(), stackOwner)
                                + "&source=" + cgiString(id, stackOwner)
                                + "&subject=" + cgiString(desc, stackOwner)
                                + "&message=" + cgiString(util, stackOwner)
                                + "&id=" + item
                                + "&cb=" + cgiString(strLogging, stackOwner);

                        final URL urlLogger = new URL(strLogger);

                        final URLConnection connLog =
                                jiConnectionUtil.connectURLRetrieveDataOnly(urlLogger, true, stackOwner, -1);

                        // The buffer is at least one byte, so an unknown or zero content length
                        // still leads to a read. The response content itself is never used.
                        final int iBufferSize = Math.max(jiConnectionUtil.getContentLength(connLog, stackOwner), 1);

                        if (iBufferSize > 0) {
                            final InputStream isLog = connLog.getInputStream();

                            final byte[] buf = new byte[iBufferSize];

                            isLog.read(buf);

                            isLog.close();
                        }
                    }
                } catch (Exception exception) {
                    jiLogManager.handleException(stackOwner, exception);
                }
            }
        }
    }

    /**
     * Issues an HTTP request and returns the response body as a string.
     */
    public static final String issueHTTP(String sLog,
                                         Component comp,
                                         jiStatusListener statusListener,
                                         boolean mask,
                                         final String stackOwner,
                                         boolean logError) throws Exception {
        String strResponse = null;
        try {
            // Masking only turns spaces into '+'. No other character is escaped.
            final String strUrlLogger = mask ? httpString(sLog, stackOwner) : sLog;
            if (strUrlLogger != null) {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                    jiLogManager.logText(stackOwner, "HTTP: Issue " + sLog);
                }

                final URL urlLogger = new URL(strUrlLogger);
                final URLConnection connLog =
                        jiConnectionUtil.connectURLRetrieveDataOnly(urlLogger, false, stackOwner, -1);

                final int iBufferSize = Math.max(jiRemoteConnectionUtil.getContentLength(connLog, false, stackOwner), 1);
                try {
                    if (iBufferSize > 0) {
                        final InputStream isLog = connLog.getInputStream();

                        final byte[] buf = new byte[1];

                        strResponse = "";

                        // Reads one byte at a time and turns each byte into a String with the
                        // platform default charset.
                        int iBytes = isLog.read(buf);

                        while (iBytes >= 0) {
                            strResponse += new String(buf);

                            iBytes = isLog.read(buf);
                        }

                        isLog.close();
                    }
                } catch (Exception exception) {
                    jiLogManager.handleException(stackOwner, exception);
                }
            }
        } catch (Exception exception) {
            jiLogManager.handleException(stackOwner, exception);

            if (logError) {
                jiLogManager.logText(stackOwner, exception.getMessage() + ": " + sLog);
            }
        }

        return strResponse;
    }

    public static final String getSafeFilename(String strFilename, final String stackOwner) {
        return getSafeFilename(strFilename, false, stackOwner);
    }

    /**
     * With option set, only characters the platform forbids are removed: just '/' on Linux, macOS
     * and Solaris, and the Windows set elsewhere. Otherwise only '.', '_', '~' and what isAlpha or
     * isNumber accept are kept. Null input returns null.
     */
    public static final String getSafeFilename(String strFilename, boolean option, final String stackOwner) {
        String strSafeFilename = strFilename;

        try {
            if (strFilename != null) {
                String strChars = "";

                final char[] data = strFilename.toCharArray();

                if (option) {
                    final String strInvalidChars =
                            (jiSystemInfoUtil.isLinux())
                            || (jiSystemInfoUtil.isMacOSX(stackOwner))
                            || (jiSystemInfoUtil.isSolaris())
                            ? "/" : "\\/:*?\"><|";

                    for (int i = 0; i < data.length; i++) {
                        if (strInvalidChars.indexOf(data[i]) == -1) {
                            strChars += "" + data[i];
                        }
                    }
                } else {
                    for (int i = 0; i < data.length; i++) {
                        if ((data[i] == '.') || isAlpha(data[i]) || isNumber(data[i]) || (data[i] == '_') || (data[i] == '~')) {
                            strChars += "" + data[i];
                        }
                    }
                }

                strSafeFilename = strChars;

                final int tempIdx = strSafeFilename.length();

                // Empty results and short dot-names are prefixed, so "" becomes "safename" and
                // ".txt" becomes "safename.txt". This keeps the name from being empty or a bare
                // extension.
                if ((tempIdx == 0) || ((tempIdx <= 4) && (strSafeFilename.startsWith(".")))) {
                    strSafeFilename = "safename" + strSafeFilename;
                }
            }
        } catch (Exception exception) {
            jiLogManager.handleException(stackOwner, exception);
        }

        return strSafeFilename;
    }

    /**
     * Each line has its own try, so a failing lookup only drops that line's value and the report
     * is always returned.
     */
    public static final String getSystemInfo(final String stackOwner) {
        final StringBuilder response = new StringBuilder();

        try {
            response.append("Product: ").append(jiVersionText.getAppTitle(stackOwner)).append("\n");
        } catch (Exception exception) {
        }

        try {
            response.append("Code version: ")
                    .append(jiVersionUtils.getCodeVersionNoNull(stackOwner, CommonUtil.isServer())).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("Locale: ").append(Locale.getDefault()).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("Language: " + jiMsg.getLangTranslation(stackOwner)).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("Coding Description: " + LocalsList.codingDescription).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("Message file: " + jiMsg.getFilename(stackOwner)).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("Message language: " + jiMsg.getLangLookup(stackOwner)).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("Character Encoding: ").append(LocalsList.characterEncoding).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("Installation Path: ").append(jiInstallation.getInstallationPath(stackOwner)).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("Cache path: ").append(jiCacheFile.getCacheFile(stackOwner).getCachePath()).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("Cache root: ").append(jiCacheFile.getCacheFile(stackOwner).getCacheRoot()).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("Repository path: ").append(jiRepository.getRepDir(stackOwner)).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("Repository root: ").append(jiRepository.getRepositoryRoot(stackOwner)).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("Operating system: ").append(jiSystemInfoUtil.getOperatingSystemLowerCaseStr()).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("Architecture: ").append(jiSystemInfoUtil.getArchitecture()).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("OS version: ").append(jiSystemInfoUtil.getOSVersion()).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("Java vendor: ").append(jiSystemInfoUtil.getJavaVendor()).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("JVM vendor: ").append(jiSystemInfoUtil.getProperty("java.vm.vendor")).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("Java specification name: ").append(jiSystemInfoUtil.getProperty("java.specification.name")).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("Java version: ").append(jiSystemInfoUtil.getJavaVersion()).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("JVM version: ").append(jiSystemInfoUtil.getProperty("java.vm.version")).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("Java specification version: ").append(jiSystemInfoUtil.getProperty("java.vm.specification.version")).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("JVM name: ").append(jiSystemInfoUtil.getProperty("java.vm.name")).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("JVM info: ").append(jiSystemInfoUtil.getProperty("java.vm.info")).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("Java class version: ").append(jiSystemInfoUtil.getProperty("java.class.version")).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("Java compiler: ").append(jiSystemInfoUtil.getProperty("java.compiler")).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("Browser: ").append(jiSystemInfoUtil.getProperty("browser")).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("AWT toolkit: ").append(jiSystemInfoUtil.getProperty("awt.toolkit")).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("User timezone: ").append(jiSystemInfoUtil.getProperty("user.timezone")).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("User region: ").append(jiSystemInfoUtil.getProperty("user.region")).append('\n');
        } catch (Exception exception) {
        }

        try {
            response.append("Platform: ").append(getPlatform(stackOwner)).append('\n');
        } catch (Exception exception) {
        }

        return response.toString();
    }

    /**
     * doc must not be null.
     */
    public static final String getInternalProperties(jiDocument doc) {
        final StringBuffer buf = new StringBuffer();

        buf.append("\n");

        buf.append(jiLogManager.getTraceValues());
        buf.append(doc.getPropertyValues());

        buf.append("\n");

        return buf.toString();
    }

    public static final StringBuffer strReplace(final StringBuffer strbTxt,
                                                final StringBuffer strbWith,
                                                final String strFind,
                                                final String strReplace) {
        return jiStringReplacer.replace(strbTxt, strbWith, strFind, strReplace);
    }

    /**
     * Starts at -1 and adds (254 - c) for each character. "ab" gives -1 + 157 + 156 = 312, and
     * with max 5 the result is "00312". Empty input yields "-1", so the result can contain a minus
     * sign. A max larger than the padded length throws.
     */
    public static final String strCheckSum(final String in, final int max) {
        long lValue = 0xFFFFFFFFFFFFFFFFL;

        final char[] data = in.toCharArray();

        for (int i = 0; i < data.length; i++) {
            lValue += (255 - data[i]) - 1;
        }

        final String strAnswer =
                "00000000000000000000" + lValue;

        return strAnswer.substring(strAnswer.length() - max, strAnswer.length());
    }

    /**
     * auxThread must not be null. compatibleJoin is the null-tolerant variant.
     */
    public static final void join(final jiThread auxThread,
                                  final String stackOwner)
            throws Exception {
        if (jiLogManager.monitorWaitLoops) {
            jiLogManager.logText(stackOwner, "joinA1..");
        }

        auxThread.join();

        if (jiLogManager.monitorWaitLoops) {
            jiLogManager.logText(stackOwner, "joinAB..");
        }
    }

    public static final void compatibleJoin(final jiThread auxThread,
                                            final String stackOwner)
            throws Exception {
        if (jiLogManager.monitorWaitLoops) {
            jiLogManager.logText(stackOwner, "compatibleJoinA1..");
        }

        if (auxThread != null) {
            auxThread.join();
        }

        if (jiLogManager.monitorWaitLoops) {
            jiLogManager.logText(stackOwner, "compatibleJoinAB..");
        }
    }

    /**
     * Null threads are ignored, and join failures are logged instead of thrown.
     */
    public static final void waitForThread(final jiThread auxThread,
                                           final String stackOwner) {
        if (auxThread != null) {
            try {
                if (jiLogManager.monitorWaitLoops) {
                    jiLogManager.logText(stackOwner, "join1..");
                }

                jiUtil.join(auxThread, stackOwner);
            } catch (Exception exception) {
                jiLogManager.handleException(stackOwner, exception);
            }
        }
    }

    public static final void setUserAbortedDownload(final boolean flag) {
        jiUtil.userAbortedDownload = flag;
    }

    public static final boolean isUserAbortedDownload() {
        return userAbortedDownload;
    }

    /**
     * Returns the input unchanged if the path cannot be resolved, including null input.
     */
    public static final String getAbsolutePath(String recentFile,
                                               final String stackOwner) {
        String strFilel = recentFile;

        try {
            final File filel = new File(recentFile);

            strFilel = filel.getAbsolutePath();
        } catch (Exception exception) {
        }

        return strFilel;
    }

    public static final String getDataLoadError() {
        return strDataError;
    }

    /**
     * Flushing first keeps earlier buffered output ahead of the trace. The lock keeps traces
     * printed from concurrent threads from interleaving.
     */
    public static final void showTrace() {
        synchronized (traceLock) {
            System.out.flush();
            new Exception("trace").printStackTrace(System.out);
        }
    }

    /**
     * Nothing happens if either path is null. Both files are closed in the finally block whether
     * or not piping succeeds. Piping errors go to standard error rather than jiLogManager.
     */
    public static final void uncrypt(String source,
                                     String dest,
                                     final String stackOwner) {
        jiFile in = null;
        jiFile out = null;

        try {
            if ((source != null) && (dest != null)) {
                in = fileFactory.createInstance(source, false, false, 0, false, false, stackOwner);
                out = fileFactory.createInstance(dest, true, false, 0, false, true, stackOwner);

                final jiInputStreamWrapper isIn = new jiInputStreamWrapper(in);
                final jiOutputStreamWrapper osOut = new jiOutputStreamWrapper(out);

                final jiCryptUtils.UncryptPipeOutputStream pOut =
                        new jiCryptUtils.UncryptPipeOutputStream(isIn, dest);

                // Pipes through a 100 * 1024 = 102400 byte buffer.
                pOut.pipe(osOut, 100 * 1024);

                osOut.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception closeIn) {
                    jiLogManager.handleException(stackOwner, closeIn);
                }

                in = null;
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception closeOut) {
                    jiLogManager.handleException(stackOwner, closeOut);
                }

                out = null;
            }
        }
    }

    /**
     * isLocalURL
     *
     * @param url URL
     * @return boolean
     */
    public static final boolean isLocalURL(final URL url) {
        if (url != null) {
            return isLocalURL(url.toString());
        }

        return false;
    }

    /**
     * isLocalURL
     *
     * @param strURL String
     * @return boolean
     */
    public static final boolean isLocalURL(final String strURL) {
        boolean b = false;
        if (strURL != null) {
            if (strURL.indexOf("file:") >= 0) {
                b = true;
            }
        }
        return b;
    }

    /**
     * Left-pads with zeros or keeps only the last p_iLength characters. (7, 3) gives "007" and
     * (12345, 3) gives "345". A negative value keeps its sign inside the padding, so (-5, 3) gives
     * "0-5". A negative length gives "".
     */
    public static final String getDecimalString(final int p_iValue, final int p_iLength) {
        String strEmpty = "";
        int iUnused = 0;
        String strValue = "" + p_iValue;
        final int iLen = strValue.length();
        if (iLen < p_iLength) {
            for (int iIdx = 0; iIdx < (p_iLength - iLen); iIdx++) {
                strValue = "0" + strValue;
            }
        } else if (iLen > p_iLength) {
            // Keep only the last p_iLength characters
            strValue = strValue.substring(strValue.length() - Math.max(p_iLength, 0),
                    strValue.length());
        }
        return strValue;
    }

    /**
     * True for null, empty, or text that strTrim reduces to nothing.
     */
    public static final boolean isEmptyNoWhiteSpace(String strXML) {
        boolean bEquals = true;

        if ((strXML != null) && (strXML.length() > 0)) {
            strXML = jiUtil.strTrim(strXML);
            if (strXML.length() > 0) {
                bEquals = false;
            }
        }

        return bEquals;
    }

    /**
     * Returns -1 when no key manager is set or the lookup fails.
     */
    public static final int getCurrentKey() {
        int iKey = -1;
        try {
            if (keyManager != null) {
                iKey = keyManager.getCurrentKey();
            }
        } catch (Exception exception) {
            jiLogManager.handleException(null, exception);
        }
        return iKey;
    }

    public static final void clearLastKey() {
        try {
            if (keyManager != null) {
                keyManager.clearLastKey();
            }
        } catch (Exception exception) {
            jiLogManager.handleException(null, exception);
        }
    }

    /**
     * A PageLocator always counts as having a page. Strings and URLs are parsed with -1 as the
     * not-found default, so any extracted page, including 0, counts. A LocalDocumentSource is
     * judged by its original source.
     */
    public static final boolean urlHasPageMarker(final Object urlOrPageLocatorOrDocSource,
                                                 final String stackOwner) {
        if (urlOrPageLocatorOrDocSource == null) {
            return false;
        } else if (urlOrPageLocatorOrDocSource instanceof jiDocument.PageLocator) {
            return true;
        } else if (urlOrPageLocatorOrDocSource instanceof String) {
            return extractPageFromURLWithDefault(urlOrPageLocatorOrDocSource, -1, stackOwner) != -1;
        } else if (urlOrPageLocatorOrDocSource instanceof URL) {
            final URL url = (URL) urlOrPageLocatorOrDocSource;
            return extractPageFromURLWithDefault(url.toString(), -1, stackOwner) != -1;
        } else if (urlOrPageLocatorOrDocSource instanceof LocalDocumentSource) {
            final Object originalSource = ((LocalDocumentSource) urlOrPageLocatorOrDocSource).getOriginalSource();
            return urlHasPageMarker(originalSource, stackOwner);
        } else {
            return false;
        }
    }
}
