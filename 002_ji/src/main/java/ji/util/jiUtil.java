/*
 * Holds process-wide viewer state and a large set of static helpers. The helpers cover memory
 * budgets for rendering, a registry of documents keyed by context id, a shared password list,
 * key-manager wiring for AWT components, pixel and palette conversions, run-length coding of mono
 * lines, URL normalisation, raw-socket HTTP probes and reading text into trimmed lines. No
 * instances are made; callers pass a context or document id, which selects settings through
 * jiDocumentConfig and jiConfig and routes logging through jiLogManager. Most static fields are
 * shared by every document in the JVM and are read and written without locking. Each document is
 * expected to call inUse when it starts and releaseResources when it ends, and the counter they
 * keep decides when shared resources are torn down.
 */
package ji.util;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import ji.annotate.jiTextKeyMappings;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.jiFilterContext;
import ji.font.jiFontUtils;
import ji.io.Entitlement;
import ji.io.jiFileFactory;
import ji.io.jiFileUtils;
import ji.net.cookie.jiCookieHandler;
import ji.net.jiNetCache;
import ji.res.jiMsg;
import ji.res.jiRepository;
import ji.secure.jiEncrypt;
import ji.v1event.jiJava2KeyInterface;
import ji.v1event.jiKeyManager;
import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyListener;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import ji.v1base.jiCanvas;
import ji.v1base.jiPanel;
import ji.v1event.jiJava2KeyHandler;
import valritor.util.jiBaseUtil;
import valritor.util.jiExtensionUtil;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import ji.res.jiVersionUtils;
import ji.v1event.jiClipListener;
import ji.v1event.jiStatusListener;
import valritor.res.LocalsList;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import ji.awt.jiDimension;
import ji.awt.jiDoubleDimension;
import ji.filter.jiFilter;
import ji.filter.jiFilterTransformedFile;
import ji.filter.jiFontUsageRecorder;
import ji.filter.jiWorksheetFilter;
import ji.image.jiImageHeader;
import ji.res.jiVersionText;
import java.applet.Applet;
import java.io.File;
import java.io.InputStream;
import ji.awt.jiThread;
import ji.document.datasource.LocalDocumentSource;
import ji.io.jiFile;
import ji.io.jiInputStreamWrapper;
import ji.io.jiOutputStreamWrapper;
import ji.logging.jiLogger;
import ji.net.jiURLEncoder;
import valritor.net.jiRemoteConnectionUtil;
import valritor.util.jiCryptUtils;
import valritor.util.jiStringReplacer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import ji.io.jiBOMInputStream;
import ji.io.jiFileRead;
import ji.io.jiIOUtil;
import valritor.io.jiBaseIOUtil;
import valritor.zip.jiZip;
import java.awt.event.KeyEvent;
import java.net.URLEncoder;
import com.bridalix.image.PngEncoder;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import ji.annotate.api.jiFNCeSecWrapper;
import ji.annotate.jiAnnotationParseHelper;
import ji.filter.jiFilterDefaultDelayedPagecountProvider;
import valritor.io.jiClassLoader;
import valritor.io.jiClassLoaderFactory;
import valritor.util.jvm;
import valritor.res.jiMsgConstants;

/**
 * Every member is static and the constructor is private. Helpers called here without a qualifier,
 * such as isEmpty, strTrim, strReplace, parseInt(String, int), convertToLines(String) and the
 * FLIP_ constants, are not declared in this class, so they come from jiUtilSimple or its
 * supertypes.
 */
final public class jiUtil extends jiUtilSimple
{
    public static final boolean highResPrintVisible = true;
    public static final boolean STOP_SYSTEM_EXIT = false;
    public static boolean proMemUnload = false;
    public static final int LARGE_DOC_PAGE_COUNT = 10000;
    public static final int LARGE_DOC_ANNOT_COUNT = 2000;
    public static java.util.Set<String> dataFileErrors = new HashSet<String>();
    
    /**
     * Raw OPTIONS responses cached by getHTTPVersion. The key is the host name followed directly
     * by the port, so host "srv" on port 80 gives "srv80". An empty response is cached as well.
     */
    private static Map<String, String> httpOptions = new HashMap<>();

    // FIXME. Create jiKeyManager in given context, not globally
    private static jiKeyManager keyManager = jiCommonUtil.isServer() ? null : new jiKeyManager("jiUtil");
    public static final int MIN_SCROLLBAR_WIDTH = 4 + 14;
    public static final char PASSCHAR = '*';
    public static final String RAMFile = "V!RF";
    public static final boolean allowLocks = true;
    public static boolean clipLoading = false;
    public static boolean userAbortedDownload = false;
    public static boolean trialDodgy = false;
    public static boolean licenseProblem = false;

    /**
     * Default band size of 2 MiB, used by getLineBytesTrigger when the configured
     * LINE_BYTES_TRIGGER is zero or negative.
     */
    private static final int lineBytesTriggerDefault = 1024 * 1024 * 2;
    private static final long checkSumC1 = 52845;
    private static final long checkSumC2 = 22719;
    
    /**
     * Measured download rate; while it stays 0, getTimeToDownload returns an empty string.
     */
    public static double bytesPerSecond = 0; //undefined to start with
    public static long totalNetworkBytes;

    // paging model
    public static final int	FULLPAGE = 0;
    public static final int	THUMBS_WEST = 1;
    public static final int	THUMBS_NORTH = 2;
    public static final int	THUMBS_EAST = 3;
    public static final int	THUMBS_SOUTH = 4;
    public static final int THUMBS_ONLY = 5;
    public static final int TWO_PAGE = 6;
    // what to display in thumbs Strings etc
    public static final int	THUMBS_DISPLAY_IMAGE = 0;
    /**
     * Values 0 to 5 of these constants are also the positions in the boolean array built by
     * validModes, so the two must stay in the same order.
     */
    public static final int	THUMBS_DISPLAY_TEXT = 1;
    public static final int	THUMBS_DISPLAY_DOC_IMAGE = 2;
    public static final int	THUMBS_DISPLAY_DOC_TEXT = 3;
    public static final int	THUMBS_DISPLAY_SEARCH = 4;
    public static final int	THUMBS_DISPLAY_ATTACHMENTS = 5;

    final static String hexFiller = "0000";
    /**
     * Counter behind getUniqueFilename, starting at 1. It is advanced through the synchronized
     * getTempFileCount, so two callers of that method get different values.
     */
    private static int tempFileCount = 1;
    public static final int MaxFilterMemory = 1024 * 1024 * 2;
    public final static String strAnnotExtension = "ant";
    public static final int minimumMessagesFileSize = 100;
    public static final String strTTFfile = "ttf";
    public static final String strOTFfile = "otf";
    private static final String licFilename = "lic";
    public static final String certMessageFile = "vc";
    public static final String localsFilenameBase = "locals";
    public static final String localsFilename = localsFilenameBase+".txt";
    public static final double defaultZoomRateIn = 25;
    public static final double defaultZoomRateOut = 25;
    public static final double defaultZoomRate = 25;
    public static final boolean printAutoRes = true;
    private static final boolean logEnabled = true;
    private static final boolean counterEnabled = true;
    final private static String cgiLogScript = "/scripts/log.pl";		// default logging script
    private static final String strDemo = "Demo";
    private static boolean messagesEnabled = true;
    public static long lastMouseEvent;
    public static long lastKeyEvent;
    public static long lastOperation;
    public static byte[] cachedMessageInfo;
    public static String cachedMessageInfoLang;
    public static final int cgiPreLoaderSuccess = 1;
    public static final int cgiPreLoaderFailure = 2;
    public static final int cgiPreLoaderWarning = 3;
    public static final int cgiDemoAuthFailure  = 4;
    public static final int cgiDemoInformation  = 5;
    public static final int rightMouseClickTimer = 7;
    public static final int autoScrollAmount = 4;
    public static boolean browserIETested = false;
    /**
     * When true, getDefaultEncoding returns null, which convertToLines treats as "decode with the
     * platform charset".
     */
    private static boolean useSystemEncoding = false;		// whether to use default encoding for convert String to byte[]

    public static final int INIT_DEFAULT_ROTATION = 0;
    public static final boolean INIT_DEFAULT_INVERT = false;
    public static final int INIT_DEFAULT_FLIP = 0;
    /**
     * The defaults sit at half of the matching MAX_ value, 256 of 512.
     */
    public static final int INIT_DEFAULT_BRIGHTNESS = 256;
    public static final int INIT_DEFAULT_CONTRAST = 256;
    public static final int INIT_DEFAULT_LUMINANCE = 256;
    public static final int MAX_BRIGHTNESS = 512;
    public static final int MAX_CONTRAST = 512;
    public static final int MAX_LUMINANCE = 512;
    private static boolean alreadySetFocusManager = false;
    /**
     * Value returned by getMemoryCacheLimit: 2 MiB.
     */
    private static long cacheLimit = 1024 * 1024 * 2;
    public static int ieBuildIncrement;
    public static int ieVersion;

    private static boolean serverLogging;

    public static int contentErrors2;
    public static boolean imageResMess;

    public static final int ibutSelArea = 0;
    public static final int ibutZoomIn = 1;
    public static final int ibutZoomOut = 2;
    public static final int ibutFtoW = 3;
    public static final int ibutFtoH = 4;
    public static final int ibutBest = 5;
    public static final int ibutRotR = 6;
    public static final int ibutRotL = 7;
    public static final int ibutRotV = 8;
    public static final int ibutGrey = 9;
    public static final int ibutProg = 10;
    public static String strDataError;
    public static boolean notFound = false;
    public static String htmlParamArchive;
    public static String htmlParamCabbase;
    private static double noteWidthInches = 0.5;		// size of note in inches
    private static double noteHeightInches = 0.5;		// size of note in inches

    // counts number of instances in use
    private static int numInstances = 0;

    private static String defEncoding = "ISO-8859-1";
    /**
     * Set once getDefaultEncoding has asked getFileEncoding, so the platform charset is looked up
     * only once; until then defEncoding holds ISO-8859-1.
     */
    private static boolean gotDefaultEncoding;
    private static int printCopies = 1;

    public static boolean versionError;
    private static String newCertName = null;
    private static jiJava2KeyInterface java2KeyInterceptor;
    
    
    private static boolean displayTextCodes = false;

    private static long dblClickTime = 330;

    private static boolean startUpProps;
    private static boolean allowMessageInThread = true;
    private static boolean checkWangAnnotations = true;

    /**
     * Created on the first addPassword. Entries are stored lower-cased with the English locale, so
     * isPasswordOK compares case-insensitively.
     */
    private static List<String> passwordList;
    /**
     * Created lazily by encryptPassword or decryptPassword and shared by both; releaseResources
     * drops it when the last instance goes.
     */
    private static jiEncrypt encrypter;
    
    /**
     * Kept apart from clipText so that setClipText(null) still reads as set, while clearClipText
     * reads as not set.
     */
    private static boolean clipTextSet;
    private static String clipText;
    public static String installPath;
    public static String focusParentId;
    /**
     * Cache for getParentId, keyed by the component's hashCode; releaseResources clears it when
     * the instance count reaches zero.
     */
    public static Map<Integer, String> componentParents = new HashMap<>();

    final public static int defaultLineChangeAmount = 4; // line changes vertical
    public static int colorToMonoTriggerLevel = 0x40;
    public static int filterBufferJava2 = 1024 * 1024;
    public static final int jp2BufferJava2 = 1024 * 1024 * 3;
    public static final int JP2_IN_MEMORY_LIMIT = 2000000;
    public static int defaultResolution = 200;
    public static final int defaultThumbnailResolution = 36;
    public static final int defaultThumbnailResolutionOffice = 32;
    public static int minThumbnailResolution = 10;
    public static int defaultPixelDepth = 24;
    public static boolean defaultAutoLimitPDFMemory = true;
    public static int defaultAutoLimitPDFMemoryValue =1024 * 1024 * 10;
    public static boolean emptyStickyNotesEnabled = true;
    public static String dotNetSecurityErrorURL;
    public static String dotNetSecurityErrorText;
    public static String dotNetSecurityErrorFile;
    public static final int SAVE_IMAGE_GET = 0;
    public static final int SAVE_IMAGE_POST = 1;
    public static final int SAVE_IMAGE_SERVLET = 2;
    private static String pageLabelLF = "<N>";
    private static jiTextKeyMappings annotationKeyMappings;
    private static final int BACKGROUND_ADJUSTMENT_ONLY = 0;
    private static final int FOREGROUND_ADJUSTMENT_ONLY = 1;
    private static final int FORE_AND_BACK_ADJUSTMENT = 2;
    private static int adjustmentPermissions = FORE_AND_BACK_ADJUSTMENT; // shall we permit, i.e. which ones are permitted
    public static boolean ext1Loaded = false;
    /**
     * Maps a context id to the document that owns it. setParent adds and removes entries and
     * getParent reads them; the concurrent map lets documents on different threads do this without
     * extra locking.
     */
    public static ConcurrentMap<String, jiDocument> parents = new ConcurrentHashMap<>();
    public static long lastSetBoundsTime;

    private static String strLicCompany;
    /**
     * Headroom of 16 MiB that getAvailableMemory holds back from the free heap.
     */
    private static final long memorySafeZone = 1024 * 1024 * 16; // 16 MB
    private static long defaultMaxColorMemory = 1024 * 1024 * 8;
    public static boolean allowNetCacheClear = true;
    public static jiPerformanceLog perfLog = new jiPerformanceLog();
    public static Thread gcThread;
    public static long lastGCTime;
    // Frequency of garbage collection wants to be limited
    public static final long MIN_GC_TIME = 3000;
    public static final String docIndexPageMarker = "<#v1page36#>";
    public static final String docIndexIdMarker = "<#v1id24#>";
    private static final jiFileFactory fileFactory = jiFileFactory.get();


    public static final boolean defaultShowGridlines = true;
    public static final boolean defaultSheetViewMode = true;
    public static final boolean defaultShowHiddenCells = false;
    public static final boolean defaultForcedPageMode = false;
    public static final boolean defaultForceRecalc = false;


    public static final boolean PRINT_ALL_EXCEPTIONS = true;
    /**
     * Plain monitor object used only by showTrace; an empty array serves as a lock like any other
     * object.
     */
    private static final Object traceLock = new Object[0];
    public static final String FN_CE_SECURITY_CLASS = "com.filenet.wcm.apps.client.securityDlg.WcmSecurityInterface";



    /**
     * constructor (private to force use of static methods)
     */
    private jiUtil() {
    }

    /**
     * Hands the performance log to its own output routine under the given name; nothing is kept
     * here.
     */
    public static final void outputPerformanceLog(String name) {
        perfLog.outputLog(name);
    }

    public static final boolean isNetCacheClearText() {
        return allowNetCacheClear;
    }
    public static final void seNetCacheClearText(boolean state) {
        allowNetCacheClear = state;
    }

    /**
     * Returns bytes. A positive MAX_COLOR_MEMORY_LIMIT is read as megabytes, so 20 gives 20 * 1024
     * * 1024 = 20971520. Otherwise the result is the smaller of the JVM's maximum heap and 50 MiB,
     * so a 32 MiB heap yields 32 MiB. If the runtime query throws, the stack trace is printed and
     * 0 is returned.
     */
    public static final long getMaximumColorMemory(String contextId) {
        long maxMem = 0;
        if (jiDocumentConfig.getLong(contextId, jiDocumentConfig.MAX_COLOR_MEMORY_LIMIT) > 0) {
            maxMem = jiDocumentConfig.getLong(contextId, jiDocumentConfig.MAX_COLOR_MEMORY_LIMIT) * 1024 * 1024;
        } else {
            try {
                maxMem = Math.min(Runtime.getRuntime().maxMemory(), 50L * 1024 * 1024);
            } catch (Exception e) {
                // Catch SecurityException
                e.printStackTrace();
            }
        }
        return maxMem;
    }

    /**
     * Free heap from getFreeMemory minus the memorySafeZone, floored at 0. With 40 MiB free this
     * returns 24 MiB; with 10 MiB free it returns 0.
     */
    public static final long getAvailableMemory(String docContextId) {
        long availableMemory = 0;
        long memLeft = getFreeMemory(docContextId);

        // If we have at least the memorySafeZone of memory available, then make sure we don't get down to the memorySafeZone.
        // If we have less than the memorySafeZone of memory left, then (availableMem - memLeft) is 0 and we unload everything.
        if (memLeft > memorySafeZone) {
            availableMemory = memLeft - memorySafeZone;
        }

        return availableMemory;
    }

    /**
     * Memory the JVM can still use: the heap ceiling minus what is already committed, plus what is
     * free within the committed part. With maxMemory 512 MiB, totalMemory 256 MiB and freeMemory
     * 100 MiB, the result is 512 - 256 + 100 = 356 MiB.
     */
    public static final long getFreeMemory(String docContextId) {
        long availableMem = Runtime.getRuntime().maxMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        long memLeft = 0;
        memLeft = availableMem - Runtime.getRuntime().totalMemory() + freeMemory;

        return memLeft;
    }

    public static final String getLicensedCompany() {
        return strLicCompany;
    }

    public static final void setLicensedCompany(String newLicCompany) {
        strLicCompany = newLicCompany;
    }

    public static final String getTimeString() {
        return jiTimeUtil.getTimeString();
    }

    /**
     * Sets the linefeed character sequence for markup document types
     * @param newPageLabelLF
     */
    public static final void setPageLabelLF(String newPageLabelLF) {
        pageLabelLF = newPageLabelLF;
    }
    public static final String getPageLabelLF() {
        return pageLabelLF;
    }
    /**
     * Converts an array of ints to byte array using high byte first order;
     * note destination array must be 4 times size of source array
     *
     * @param srcData	the integer array which forms source data
     * @param srcStart	the starting offset in the array to start reading source words
     * @param numSrc	number of source words
     * @param result	the result of the conversion as a byte array
     * @param resStart	the starting position in the result array to start writing data
     * @param numResult	the result of the conversion as the number of elements output
     */
    public static final void getBytes(final int srcData[], final int srcStart, final int numSrc, final byte result[], final int resStart, final int numResult)
    {
        // Writes four bytes per int, most significant first, so 0x01020304 becomes 1, 2, 3, 4. The
        // loop runs over byte positions in steps of 4, and i / 4 picks the source word after
        // srcStart. numResult is therefore a byte count and should be four times the number of
        // words wanted.
        for(int i = 0; i < numResult; i += 4)
        {
            int data = srcData[srcStart + i / 4];
            // The arithmetic shift leaves copies of the sign bit above bit 7, but the byte cast
            // drops them, so the top byte needs no mask.
            result[i] = (byte)(data >> 24);
            result[i + 1] = (byte)(data >> 16 & 0xff);
            result[i + 2] = (byte)(data >> 8  & 0xff);
            result[i + 3] = (byte)(data & 0xff);
        }
    }

    public static final void addtoTotalNetworkBytes(long size) {
        totalNetworkBytes += size;
    }

    public static final void resetTotalNetworkBytes() {
        totalNetworkBytes = 0;
    }

    public static final long getTotalNetworkBytes() {
        return totalNetworkBytes;
    }


    public static final void setBytesPerSecond (double value) {
        bytesPerSecond = value;
        // The performance log mirrors the rate only while performance tracing is on;
        // bytesPerSecond itself is always updated.
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PERFORMANCE)) {
            perfLog.bytesPerSecond = bytesPerSecond;
        }
    }

    public static final double getBytesPerSecond() {
        return bytesPerSecond;
    }


    public static final boolean isLicPng(String envId) {
        return jiViewerEnvironment.getEnvironment(envId).getLicense()
                .getLicensedModuleInfo(Entitlement.Module.PNG).isLicensed();
    }

    public static final void setInstallPath(String path) {
        installPath = path;
    }

    public static final String getInstallPath() {
        return installPath;
    }

    public static final boolean isAllowPrintCache() {
        return true;
    }


    /**
     * Adds a password to the shared list. Empty input is ignored, a password that isPasswordOK
     * already accepts is not added twice, and the stored form is lower-cased. Any failure is
     * passed to jiLogManager rather than thrown.
     */
    public static final void addPassword(String password, String contextId) {

        try {

            if (isEmpty(password)) {
                return;
            }
            if (isPasswordOK(password, contextId)) {
                // nothing to do
            } else {
                if (passwordList == null) {
                    passwordList = new ArrayList<>();
                }
                // toLowerCaseInCode lower-cases with Locale.ENGLISH, so "Abc" and "ABC" are stored
                // as the same entry.
                passwordList.add(jiUtil.toLowerCaseInCode(password, 2, contextId));
            }
        } catch (Exception e) {
            jiLogManager.handleException(contextId, e);
        }
    }

    /**
     * Returns false until addPassword has created the list, and false for an empty candidate.
     * Otherwise the candidate is lower-cased the same way as the stored entries and compared with
     * each non-empty entry, so stored "abc" accepts "ABC".
     */
    public static final boolean isPasswordOK(String password, String contextId) {
        boolean result = false;
        try {
            if (passwordList == null || isEmpty(password)) {
                return result;
            }
            String comparePass = jiUtil.toLowerCaseInCode(password, 2, contextId);
            for (int i = 0; i < passwordList.size(); i++) {
                String nextPassword = passwordList.get(i);
                if (isEmpty(nextPassword)) {
                    continue;
                }
                if (nextPassword.equals(comparePass)) {
                    return true;
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(contextId, e);
        }
        return result;
    }
    /**
     * Retrieves the value indicating whether to check with the server if
     * the Filter Dispatch Handler should be used before processing the file.
     *
     * @param fc the filter context
     * @return boolean true if the Server Filter Dispatch Handler is set.
     */
    public static final boolean isDispatchHandlerEnabled(jiFilterContext fc) {
        return false;
    }


    /**
     * Retrieves the value indicating whether we should start message retrieval
     * in separate threads or not
     *
     * @return boolean	True if the message is to be retrieved in a new thread
     */
    public static final boolean isAllowMessageInThread() {
        return allowMessageInThread;
    }

    /**
     * Sets the value indicating whether we should start message retrieval
     * in separate threads or not
     *
     * @param allowThread	True if the message is to be retrieved in a new thread
     */
    public static final void setAllowMessageInThread(boolean allowThread) {
        allowMessageInThread = allowThread;
    }

    /**
     * Retrieves the value indicating whether we should check the Wang
     * Annotation Server or not.
     *
     * @param contextId
     * @return boolean	True if check is to be performed
     */
    public static final boolean isCheckWangAnnotationsEnabled(String contextId) {
        return checkWangAnnotations;
    }


    /**
     * Gets the value indicating whether a WEBZ/DCX file is to be kept in the
     * ACM area.
     *
     * @param id
     * @return boolean	True if the file should be kept in the ACM area
     */
    public static final boolean isKeepArchiveInACM(String id) {
        return false;
    }


    public static final long getDoubleClickTime() {
        return dblClickTime;
    }


    /**
     * @return Whether a focus rectangle is drawn around annotations
     */
    public static final boolean isAllowAnnotationFocusRect() {
        return true;
    }

    /**
     * @return Whether text annotations can be rotated
     */
    public static final boolean isAllowRotatedText() {
        return true;
    }

    /**
     * Whether JPG images are decoded with the fast JPEG option; never when the
     * new color option is set
     * @param contextId
     */
    public static final boolean isDecodeJPGFast(String contextId) {
        if (jiConfig.isSet(jiConfig.NEW_COLOR, contextId)) {
            return false;
        }

        return jiDocumentConfig.isSet(contextId, jiDocumentConfig.FAST_JPEG);
    }

    public static final void setPrintCopies(int copies) {
        printCopies = copies;
    }

    public static final int getPrintCopies() {
        return printCopies;
    }

    /**
     * Call this to initialise a new instance
     */
    public static final void inUse() {

        // Must be paired with a later releaseResources call; the counter it raises decides when
        // shared resources are freed.
        numInstances++;
    }

    /**
     * Gets the number of instances active.
     *
     */
    public static final int getNumInstance() {
        return numInstances;
    }

    /**
     * Release all resources tied up to the current object
     *
     * @param parentid	the unique context of the current task
     */
    public static final void releaseResources(String parentid)
    {
        // Per-context cleanup runs on every call: cookies, the context's log writer and its cache
        // files. Shared teardown runs only once the instance count falls to zero or below, so
        // release calls must match inUse calls one for one.
        if (jiLogManager.showClose) {
            jiLogManager.logText(parentid, "Release util resources");
        }

        try {
            jiCookieHandler.releaseResources(parentid);
            jiLogManager.setLogWriter(parentid, null);

            // The count drops before removeKeyManager runs, because that method detaches the
            // interceptor only when the count is exactly zero.
            numInstances--;

            if (numInstances <= 0) {
                removeKeyManager(parentid, null);
                if (java2KeyInterceptor != null) {
                    java2KeyInterceptor.releaseResources();
                    java2KeyInterceptor = null;
                }
                jiRepository.releaseResources(parentid);
                jiMsg.releaseResources(parentid);
                jiMsg.clearTextReplacements();
                jiFontUtils.releaseTempMemory(parentid, true);
                if (encrypter != null) {
                    encrypter.releaseResources();
                    encrypter = null;
                }
                componentParents.clear();
                jiNetCache.releaseStaticResources(parentid);
            }

            // The context's cache files are released between the two shared blocks, so jiConfig's
            // static resources are dropped only after them.
            jiCacheFile.releaseResources(parentid);

            if (numInstances <= 0) {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_CACHE)) {
                    jiLogManager.logText(parentid, "Clear all cache files");
                }

                jiConfig.releaseStaticResources();
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentid, e);
        }
    }

    /**
     * Look up the parents hashtable to find the parent of an image handler
     * processing a document.
     *
     * @param parentId
     * @return the jiDocument object associated with the document
     */
    public static final jiDocument getParent(final String parentId) {
        // ConcurrentHashMap.get throws NullPointerException for a null id and returns null for an
        // unknown one.
        final jiDocument returnValue;
        returnValue = parents.get(parentId);
        return returnValue;
    }

    public static final jiDocument getParentDocument(final String uniqueId) {
        final jiDocument parent = getParent(uniqueId);
        // The instanceof test also rejects null, so a missing entry gives null.
        return (parent instanceof jiDocument) ? parent : null;
    }


    /**
     * Add to the parents Hashtable the parent of an image handler processing
     * a document, or remove the entry when the parent is null.
     *
     * @param nextParent	the document object processing the current document
     * @param contextId
     */
    public static final void setParent(jiDocument nextParent, final String contextId) {
        // A null document removes the entry for the id. A non-null document is stored only under a
        // non-null id; a document with a null id does nothing.
        if (nextParent == null)
        {
            parents.remove(contextId);
        } else if (contextId != null) {
            parents.put(contextId, nextParent);
        }
    }

    /**
     * Returns false when the feature is off or the text is empty. With no
     * CLEAR_ANNOTATION_TEXT_LIST configured, any text gives true. Otherwise the result is true
     * only if some list entry equals the text after both are trimmed and lower-cased, so entry "
     * Note " matches text "NOTE".
     */
    public static final boolean isAnnotationClearTextOnSelection(final String annotationText, String contextId) {

        if (!jiDocumentConfig.isSet(contextId, jiDocumentConfig.ANNOTATION_CLEAR_TEXT_ON_SELECTION) || isEmpty(annotationText)) {
            return false;
        }

        if (jiDocumentConfig.getStrArray(contextId, jiDocumentConfig.CLEAR_ANNOTATION_TEXT_LIST)!=null) {
            boolean found = false;
            final String lowerAnnotText = strTrim(annotationText.toLowerCase());
            // The loop keeps scanning after a hit; found simply stays true.
            for (int i = 0, n = jiDocumentConfig.getStrArray(contextId, jiDocumentConfig.CLEAR_ANNOTATION_TEXT_LIST).length; i < n; i++) {
                if (strTrim(jiConfig.getStrArrayValue(contextId, jiConfig.CLEAR_ANNOTATION_TEXT_LIST, i)).toLowerCase().equals(lowerAnnotText)) {
                    found = true;
                }
            }
            return found;
        } else {
            return true;
        }
    }

    /**
     * Sets the value indicating whether to use the system default encoding
     * @param option
     */
    public static final void setUseSystemEncoding(boolean option) {
        useSystemEncoding = option;
    }
    /**
     * Gets the value indicating whether to use the system default encoding
     * @return boolean True if the system encoding should be used to convert
     * 			Strings into byte[]
     */
    public static final boolean isUseSystemEncoding() {
        return useSystemEncoding;
    }
    /**
     * Retrieves the value controlling RAM rendering
     */
    public static final boolean getRamRendering(boolean previousSetting, String contextId) {
        return jiDocumentConfig.isSet(contextId, jiDocumentConfig.RAM_RENDERING);
    }

    /**
     * Retrieves the value of the number of bytes of memory allocated used for
     * rendering depending on whether a line or a page is being rendered.
     * @param contextId the context whose configuration is read
     */
    public static final long getLineBytesTrigger(boolean isMono, boolean isLine, boolean isIndexed, String contextId) {
        // Indexed images get the smaller line budget, the same as a line render.
        return getLineBytesTrigger(isMono, isLine || isIndexed, contextId);
    }

    /**
     * Retrieves the value of the number of bytes of memory allocated used for
     * rendering depending on whether a line or a page is being rendered.
     * @param contextId the context whose configuration is read
     */
    public static final long getLineBytesTrigger(boolean isMono, boolean isLine, String contextId) {
        // Starts from LINE_BYTES_TRIGGER, or the 2 MiB default when that is not positive. RAM
        // rendering multiplies it by 500 for any render; otherwise a page render multiplies it by
        // 10 and a line render uses it as is. With the default this gives 2097152 for a line,
        // 20971520 for a page and 1048576000 with RAM rendering.
        boolean ramRendering;

        int lineBytesTrigger = jiDocumentConfig.getInt(contextId, jiDocumentConfig.LINE_BYTES_TRIGGER);
        ramRendering = jiDocumentConfig.isSet(contextId, jiDocumentConfig.RAM_RENDERING);
        lineBytesTrigger = lineBytesTrigger > 0 ? lineBytesTrigger : lineBytesTriggerDefault;
        if (ramRendering) {
            lineBytesTrigger = lineBytesTrigger * 500;
        } else if (!isLine) {
            lineBytesTrigger = lineBytesTrigger * 10;
        }
        return lineBytesTrigger;
    }

    /**
     * Band and line triggers share one rule, so a change to getLineBytesTrigger changes both.
     */
    public static final long getBandBytesTrigger(boolean isMono, boolean isLine, boolean isIndexed, String contextId) {
        return getLineBytesTrigger(isMono, isLine, isIndexed, contextId);
    }

    /**
     * sets the size of the image to use to represent a note
     *
     * @param imageSize	the dimension of the image to use to represent a note
     */
    public static final void setNoteSize(Dimension imageSize)
    {
        // Writes the inherited pixel fields noteWidth and noteHeight. The inch sizes set by the
        // other overload are separate and stay untouched. A null size is ignored.
        if(imageSize != null)
        {
            noteWidth = imageSize.width;
            noteHeight = imageSize.height;
        }
    }
    /**
     * sets the size of the image to use to represent a note
     *
     * @param width	the width of the image to use to represent a note
     * @param height	the height of the image to use to represent a note
     */
    public static final void setNoteSize(final double width, final double height)
    {
        // Sets the inch sizes only; the pixel size from the Dimension overload is unchanged.
        noteWidthInches = width;
        noteHeightInches = height;
    }

    /**
     * gets the width of the image to use to represent a note
     */
    public static final double getNoteWidthInches()
    {
        return noteWidthInches;
    }

    /**
     * gets the height of the image to use to represent a note
     */
    public static final double getNoteHeightInches()
    {
        return noteHeightInches;
    }


    /**
     * Builds the cache index from the source up to its first comma; on the
     * server the suffix is returned.
     *
     * @param source
     * @param suffix
     */
    private static final String getCachePathIndex(String source, String suffix) {
        // On the server the suffix alone is returned. On a client the result is the source up to
        // its first comma, so "a.tif,2" gives "a.tif"; a source without a comma, or a null source,
        // is returned as is.
        if (CommonUtil.isServer()) {
            return suffix;
        }
        String result = source;
        if (result != null) {
            int comma = result.indexOf(",");
            if (comma >= 0) {
                result = result.substring(0, comma);
            }
        }
        if (CommonUtil.isServer() && suffix != null) {
            result = result + "-" + suffix;
        }
        return result;
    }

    /**
     * gets the path to the cache files
     *
     * @param id	the object holding the filter
     */
    public static final String getCachePath(String id) {
        // Unlike most helpers here, this one throws. With no cache file registered for the id it
        // logs and raises a RuntimeException, so callers must run after the cache file has been
        // set up.
        jiCacheFile cacheFile = jiCacheFile.getCacheFile(id);
        if (cacheFile != null) {
            return cacheFile.getCachePath();
        }
        jiLogManager.logText(id, "******* No cache path found");
        throw new RuntimeException("No cache path found for " + id);
    }

    /**
    * tells the component that a new document is being loaded and the users previous strings can be deleted
    */
    public static final void setLoaded(boolean ok, final String contextId)
    {
        // Only a failed load (ok false) drops the context's message strings; a successful load
        // keeps them.
        if(!ok)
        {
            jiMsg.releaseResources(contextId);
        }
    }

    public static final String locateFileInPath(String name, String defaultPath, String currentPath) {
        return jiFileUtils.locateFileInPath(name, defaultPath, currentPath);
    }

    public static final void setServerLogging(boolean on) {
        serverLogging = on;
    }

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

    /**
     * Removes child index 0 until none are left, which relies on each remove shrinking the count.
     * A null container is ignored and any failure is logged.
     */
    public static final void removeAll(Container cC, String sDocId)
    {
        try
        {
            if (cC != null)
            {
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

    /**
     * An empty name gives null without loading anything. Otherwise the class is loaded by name and
     * built with its no-argument constructor, and loading or construction errors propagate to the
     * caller. A null name throws NullPointerException.
     */
    public static final Object loadExternalClass(String sClassName, String sDocId) throws Exception
    {
        Object o = null;
        Class<?> c = null;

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

    /**
     * FLIP_H, FLIP_V and FLIP_HV are inherited constants. Any other value, and any failure while
     * looking up a text, gives the "no flip" text.
     */
    public static final String getFlipText(int nFlip, String nsDocId)
    {
        try
        {
            switch (nFlip)
            {
                case FLIP_H:
                    return (jiMsg.strRes(jiMsgConstants.docFlipH, nsDocId));
                case FLIP_V:
                    return (jiMsg.strRes(jiMsgConstants.docFlipV, nsDocId));
                case FLIP_HV:
                    return (jiMsg.strRes(jiMsgConstants.docFlipHV, nsDocId));
                default:
                    return (jiMsg.strRes(jiMsgConstants.docFlipNone, nsDocId));
            }

        }
        catch (Exception e)
        {
            return (jiMsg.strRes(jiMsgConstants.docFlipNone, nsDocId));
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
        // Only HTTP connections get the header. If the codebase lookup fails, only a net trace
        // line is written and no header is set. The header must be added before the connection is
        // opened, because URLConnection rejects new request properties once it is connected.
        if (conn != null && conn instanceof HttpURLConnection)
        {
            URL cb = null;
            try
            {
                cb = jiUtil2.getCodeBase(sDocId);
            }
            catch (Throwable t)
            {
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

    /**
     * All of these must hold: a document config exists, STREAMER_URL is not empty, the
     * streamed-documents licence is available, and DOCUMENT_STREAM is set.
     */
    public static final boolean isUsingStreamer(String sDocId)
    {
        jiDocumentConfig dc = jiDocumentConfig.getDocumentConfig(sDocId);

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

    /**
     * True when a document config exists, BURNER_URL is not empty and the burn licence is
     * available.
     */
    public static final boolean isUsingBurner(String sDocId)
    {
        jiDocumentConfig dc = jiDocumentConfig.getDocumentConfig(sDocId);

        if (dc != null && !isEmpty(dc.getStr(jiDocumentConfig.BURNER_URL)) && jiUtil2.isBurnLicAvailable(sDocId))
        {
            return true;
        }
        return false;
    }

    /**
     * Gives "mac" for macOS, "win" for Windows and "uni" for everything else. If the platform
     * checks throw, the exception is logged and "win" is returned.
     */
    public static final String getPlatform(String sDocId)
    {
        try
        {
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

    /**
     * Formats a byte count with units from the message resources: below 1024 as bytes, below
     * 1048576 as KB, else as MB. The two decimals are truncated, not rounded, and zero-padded
     * below ten. 1536 gives whole 1 and dec 100 * 512 / 1024 = 50, so "1.50"; 1126 gives dec 9, so
     * "1.09"; 1034 gives dec 0, so plain "1".
     */
    public static final String getValueAsText(long Xnval, String nsDocId)
    {
        long whole, dec;
        String formattedVal = null;

        if (Xnval < 1024)
        {
            formattedVal = "" + Xnval + " " + jiMsg.strRes(jiMsgConstants.genBytes, nsDocId);
        }
        else if (Xnval < 1048576)
        {
            whole = Xnval / 1024;
            dec = (100 * (Xnval - (whole * 1024))) / 1024;
            if (dec < 10)
            {
                if (dec != 0)
                    formattedVal = whole + ".0" + dec + " " + jiMsg.strRes(jiMsgConstants.genKBytes, nsDocId);
                else
                    formattedVal = whole + " " + jiMsg.strRes(jiMsgConstants.genKBytes, nsDocId);
            }
            else
                formattedVal = whole + "." + dec + " " + jiMsg.strRes(jiMsgConstants.genKBytes, nsDocId);

        }
        else
        {
            whole = Xnval / 1048576;
            // Same arithmetic in MiB: 5767168 bytes gives whole 5 and dec 100 * 524288 / 1048576 =
            // 50, so "5.50".
            dec = (100 * (Xnval - (whole * 1024 * 1024))) / 1048576;
            if (dec < 10)
            {
                if (dec != 0)
                    formattedVal = whole + ".0" + dec + " " + jiMsg.strRes(jiMsgConstants.genMBytes, nsDocId);
                else
                    formattedVal = whole + " " + jiMsg.strRes(jiMsgConstants.genMBytes, nsDocId);
            }
            else
                formattedVal = whole + "." + dec + " " + jiMsg.strRes(jiMsgConstants.genMBytes, nsDocId);
        }

        return formattedVal;
    }

    /**
     * Like getValueAsText, but with no space before the unit and no decimals for KB: 1536 gives
     * "1" followed by the KB text. MB keeps the two truncated decimals.
     */
    public static final String strIntBytesString(long val, String sDocId)
    {
        long whole, dec;
        String valStr = null;

        if (val < 1024)
        {
            valStr = "" + val + " " + jiMsg.strRes(jiMsgConstants.genBytes, sDocId);
        }
        else if (val < (1024 * 1024))
        {
            whole = val / 1024;
            valStr = "" + whole + jiMsg.strRes(jiMsgConstants.genKBytes, sDocId);
        }
        else
        {
            whole = val / (1024 * 1024);
            dec = (100 * (val - whole * 1024 * 1024)) / (1024 * 1024);
            if (dec < 10)
            {
                if (dec != 0)
                    valStr = whole + ".0" + dec + jiMsg.strRes(jiMsgConstants.genMBytes, sDocId);
                else
                    valStr = whole + jiMsg.strRes(jiMsgConstants.genMBytes, sDocId);
            }
            else
                valStr = whole + "." + dec + jiMsg.strRes(jiMsgConstants.genMBytes, sDocId);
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
        // Case-sensitive match where '*' matches any run of characters and '?' matches exactly
        // one. A '*' that ends the pattern accepts the rest at once. Any other '*' tries each
        // remaining suffix of the test string, longest first, against the rest of the pattern: for
        // "abc.tif" and "*.tif", the suffixes "abc.tif", "bc.tif" and "c.tif" fail and ".tif"
        // matches.
        int pPos = 0;
        char pChar, tChar;
        for (int i = 0; i < test.length(); i++, pPos++)
        {
            // Test text left over after the pattern is used up means no match.
            if (pPos >= pattern.length())
                return false;

            pChar = pattern.charAt(pPos);
            tChar = test.charAt(i);

            switch (pChar)
            {
                case '*':
                    if (pPos >= pattern.length() - 1)
                        return true;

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
        // Once the test string is used up, the match holds only if everything left in the pattern
        // is '*', so "ab" matches "ab**" but not "ab*c".
        for (i2 = pPos; i2 < pattern.length() && pattern.charAt(i2) == '*'; i2++);
        if (i2 == pattern.length())
            return true;
        else
            return false;
    }

    /**
     * Fixed-length mask match. With no '#', '@' or '*' in the mask, the strings must be equal.
     * Otherwise the lengths must agree and each mask position constrains one character: '#' a
     * digit, '@' a non-digit, '*' anything, and other characters only themselves. "doc12" matches
     * "doc##" but "docA2" does not.
     */
    public static final boolean stringsMatch(String fname, String mask)
    {
        char fnameC[], maskC[];

        if (mask.indexOf("#") < 0 && mask.indexOf("@") < 0 && mask.indexOf("*") < 0)
        {
            return (fname.equals(mask));
        }
        else
        {
            if (fname.length() != mask.length())
                return (false);

            fnameC = fname.toCharArray();
            maskC = mask.toCharArray();
            for (int i = 0; i < fname.length(); i++)
            {
                // Identical characters pass before any mask rule is looked at, so a literal '#' in
                // the name also matches '#' in the mask.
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

    /**
     * Inverts each colour channel and keeps alpha: 0xFF102030 becomes 0xFFEFDFCF.
     */
    public final static int invertRGB(int co)
    {
        int ttr, ttg, ttb;

        ttb = (co) & 0x000000ff;
        // Masking before the shift keeps the alpha byte out of the green and red values.
        ttg = ((co) & 0x0000ff00) >> 8;
        ttr = ((co) & 0x00ff0000) >> 16;

        ttr = 255 - ttr;
        ttg = 255 - ttg;
        ttb = 255 - ttb;

        co = (co & 0xff000000) | (ttr << 16) | (ttg << 8) | ttb;
        return (co);
    }

    public final static Color invertColor(Color co)
    {
        // Color(int) reads its argument as opaque RGB, so any alpha in the input colour is lost in
        // the result.
        Color coTemp = new Color(invertRGB(co.getRGB()));
        return (coTemp);
    }

    /**
     * Null or empty text gives the default. With nbRoundUp the fraction is cut off before parsing,
     * so "12.9" gives 12, not 13. A dot at index 0 is not cut, so ".5" goes to the parser
     * unchanged.
     */
    public final static int parseInt(String nsStr, int nDefault, boolean nbRoundUp)
    {
        int dP;

        if (nsStr == null)
            return (nDefault);

        if (nsStr.length() == 0)
            return (nDefault);

        if (nbRoundUp)
        {
            dP = nsStr.indexOf(".");
            if (dP > 0)
            {
                nsStr = nsStr.substring(0, dP);
            }
        }

        // This calls the inherited two-argument parseInt.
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
        return (adjustmentPermissions == BACKGROUND_ADJUSTMENT_ONLY || adjustmentPermissions == FORE_AND_BACK_ADJUSTMENT);
    }

    public static final boolean isForegroundAdjustmentAllowed()
    {
        return (adjustmentPermissions == FOREGROUND_ADJUSTMENT_ONLY || adjustmentPermissions == FORE_AND_BACK_ADJUSTMENT);
    }

    public static final void setAdjustmentPermissions(int nAdjPerms)
    {
        // Values other than 0, 1 or 2 are ignored and the previous setting stays. Before any call
        // the value is FORE_AND_BACK_ADJUSTMENT, so both adjustments are allowed.
        if (nAdjPerms == BACKGROUND_ADJUSTMENT_ONLY || nAdjPerms == FOREGROUND_ADJUSTMENT_ONLY || nAdjPerms == FORE_AND_BACK_ADJUSTMENT)
        {
            adjustmentPermissions = nAdjPerms;
        }
    }

    /**
     * Always ends by throwing. The first call in the process builds a detailed message: it uses
     * fname, or pname when fname is null, swaps pname for fname in a supplied imageName, appends
     * an advice line and sets imageResMess. Later calls throw with imageName as given, or with
     * "<name> not found" when it is null.
     */
    public static final void processResFileError(String fname, String pname, String imageName, String sDocId) throws Exception
    {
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

    /**
     * Upper-cases only the first character, so "document" gives "Document". Null comes back as
     * null. An empty string makes substring throw; that is logged and the empty string is
     * returned.
     */
    public final static String strCase(String s)
    {
        String sTemp = s;

        try
        {
            if (sTemp != null)
                sTemp = s.toUpperCase().substring(0, 1) + s.substring(1);
        }
        catch (Exception e)
        {
            jiLogManager.handleException(null, e);
        }

        return (sTemp);
    }

    /**
     * Replaces every pixel whose RGB, ignoring alpha, equals cColor's with cSubstitute, made fully
     * opaque by getRGB. w and h only guard against empty input; the whole array is scanned.
     */
    public final static void convertColor(int pixels[], int w, int h, Color cColor, Color cSubstitute)
    {
        try
        {
            if (pixels != null && w > 0 && h > 0)
            {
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

    /**
     * Pixels whose RGB matches backColor, and pixels whose alpha is exactly zero, both become
     * cSubstitute's RGB combined with the alphaChannel bits. Those bits belong in the top byte,
     * for example 0x80000000. Returns true when at least one pixel changed; errors are printed and
     * the result so far is returned.
     */
    public final static boolean convertBackColor(int pixels[], int w, int h, Color backColor, Color cSubstitute, int alphaChannel)
    {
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

    /**
     * Same rule as the overload above, but without the width and height guard; only a null array
     * is skipped.
     */
    public final static boolean convertBackColor(int pixels[], Color backColor, Color cSubstitute, int alphaChannel)
    {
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

    /**
     * Paints a vertical gradient over pixels that match backColor. Each row's colour lies inc /
     * max of the way from fromC to toC; inc steps by one per row and wraps back to its start after
     * passing max, so the gradient repeats. With a non-zero alphaChannel only the top half of the
     * rows is painted.
     */
    public final static boolean convertBackColor(int pixels[], int w, int h, Color backColor, Color fromC, Color toC, int alphaChannel, int step)
    {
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

                if (alphaChannel != 0)
                {
                    endY = h / 2;
                }

                yDiff = endY - startY;

                inc = 0;

                int from = backColor.getRGB() & 0x00ffffff;

                int mulOnce = 0;

                // step picks the cycle. Above 13 gives max 31 starting at 2; 13 gives 23 starting
                // at 1; 11 gives 16 starting at 1; any other step is its own max, starting at 0.
                // With step 8, rows 0 to 8 run from fromC to toC and row 9 starts again at fromC.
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
                    // Each channel is interpolated in integers: from red 0 to red 200 with inc 4
                    // and max 8, the row gets 0 + 4 * 200 / 8 = 100.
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

    /**
     * Returns the same text as the RAMFile constant.
     */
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

    /**
     * -16777216 is 0xFF000000, so the colour's own alpha is replaced by full opacity; red 255
     * gives 0xFFFF0000. Addition works like OR here because the shifted channels never overlap.
     */
    public static final int getRGB(Color c)
    {
        return (-16777216 + (c.getRed() << 16) + (c.getGreen() << 8) + c.getBlue());
    }

    /**
     * 1500 gives "1500 milliseconds (1.5 seconds)".
     */
    public static final String friendlyTime(long millisec)
    {
        return (millisec + " milliseconds (" + (double) millisec / 1000d + " seconds)");
    }

    /**
     * A string whose second character is ':' is rejected at once, so a drive path such as "C:\x"
     * never counts as a URL. Otherwise the answer is whether java.net.URL accepts the string,
     * which needs a protocol with a registered handler.
     */
    public static final boolean isURL(String sURL)
    {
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

    /**
     * Client only. The first call builds the interceptor around the shared keyManager and attaches
     * it to component c; later calls find the interceptor already there and attach nothing new. If
     * building it throws, aVer14 stays false and c gets keyManager as a plain KeyListener instead.
     */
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

        if (!aVer14)
            c.addKeyListener(keyManager);

        // The focus manager is set once per JVM, from whichever document id arrives first.
        if (!alreadySetFocusManager)
        {
            keyManager.setFocusManager(jiUtil2.getFocusManager(docId));
            alreadySetFocusManager = true;
        }
    }

    /**
     * The interceptor is detached only when the instance count is exactly zero, which is why
     * releaseResources decrements before calling this.
     */
    public final static void removeKeyManager(String docId, Component c)
    {
        if (java2KeyInterceptor != null && numInstances == 0)
        {
            java2KeyInterceptor.removeJavaKeyManager();
        }
        if (keyManager != null && true == false && c != null)
        {
            c.removeKeyListener(keyManager);
        }
    }

    /**
     * The default key listener of a jiPanel or jiCanvas is switched off before the listener and
     * its component are handed to the key manager. On the server, where there is no manager,
     * nothing is registered.
     */
    public static final void registerKeyLister(KeyListener listener, Component keyComponent)
    {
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

    /**
     * Returns the parent id of the nearest jiDocument at or above c in the AWT hierarchy and
     * caches hits by c.hashCode(). A component with no jiDocument above it returns "" and is not
     * cached, so the walk repeats on the next call. Null returns "" at once.
     */
    public static final String getParentId(Component c)
    {
        String sId = "";
        try
        {
            if (c == null)
            {
                return sId;
            }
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
        // Reads bits most significant first, starting at byte pos. The output lists run lengths
        // that alternate between 0-bits and 1-bits, beginning with 0-bits, and the method returns
        // the number of runs. Bits 0,0,1,1,1,0 give 2,3,1. runHolder must hold one entry per run.
        int lastBit = 0, bit;
        int bp = 7;
        short numZeros = 0;
        int blen = data.length, bytePos = 0;
        byte thebyte = data[pos++];

        try
        {
            for (int i = sp; i < ep; i++)
            {
                // The unsigned shift and the mask pick bit bp of the current byte, with bp running
                // from 7 down to 0.
                bit = 1 & (thebyte >>> bp--);
                if (bp < 0)
                {
                    bp = 7;
                    // Reading stops when the data ends, even if ep has not been reached.
                    if (pos == blen)
                        break;
                    thebyte = data[pos++];
                }

                if (bit != lastBit)
                {
                    // A change of bit value closes the current run; numZeros then counts the run
                    // of the new value.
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
            jiLogManager.handleException("", e);
        }

        return (bytePos);

    }

    // Run-length encodes the first sp bytes; a line starting with 0 begins with an empty run.
    public final static int compressMonoLineBytes(int sp, byte data[], short runHolder[])
    {
        // Each byte is one pixel, and a run ends wherever the byte value changes, not only between
        // zero and non-zero. Bytes 0,0,5,5,5 with sp 5 give 0,2,3; bytes 5,5,0 give 2,1. At least
        // one run is written even when sp is 0 or 1. Empty data throws inside, and 0 is returned
        // after logging.
        int numRuns = 0;
        byte theByte, prevByte;
        short runLength;

        try
        {
            if (data[0] == 0)
            {
                runHolder[numRuns++] = 0;
            }
            prevByte = data[0];
            runLength = 1;

            for (int bytePos = 1; bytePos < sp; bytePos++)
            {
                theByte = data[bytePos];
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

	/**
	 * Set archive and cabbase HTML parameters.
	 * @param htmlParamArchive Archive HTML parameter value
	 * @param htmlParamCabbase Cabbase HTML parameter value
	 */
	public static final void setHtmlParams(String htmlParamArchive, String htmlParamCabbase) {
		// Both values are stored first. The stripping below matches case-insensitively and
		// anywhere in the text, so "nullabc.jar" gives "abc.jar" and "annulled.jar" gives
		// "ed.jar".
		jiUtil.htmlParamArchive = htmlParamArchive;
		jiUtil.htmlParamCabbase = htmlParamCabbase;
		// Strip everything up to and including a stray "null" from the archive value
		try {
			if (jiUtil.htmlParamArchive != null) {
				int index = jiUtil.htmlParamArchive.toLowerCase(Locale.ENGLISH).indexOf("null");
				if (index >= 0) {
					jiUtil.htmlParamArchive = jiUtil.htmlParamArchive.substring(index + 4);
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(null, e);
		}
	}

	/**
	 * Get original HTML Archive parameter value
	 * @return Archive parameter
	 */
	public final static String getActualArchiveValue() {
		// Returns the stored archive value, which setHtmlParams has already stripped, so it equals
		// getArchiveValue.
		return htmlParamArchive;
	}

	/**
	 * Get original HTML Cabbase parameter value
	 * @return Cabbase parameter
	 */
	public final static String getActualCabbaseValue() {
		return htmlParamCabbase;
	}

	/**
	 * Get ARCHIVE value.
	 * @return ARCHIVE parameter value
	 */
	public final static String getArchiveValue() {
		return htmlParamArchive;
	}

	/**
	 * Bit compress.
	 * Compress a byte array into bit values in a smaller array. <br>
	 * Each source element greater than 0 sets the corresponding bit in the target array.
	 * @param source Source array
	 * @param target Target array
	 * @param offset Index in target array (may not be 0 to start).
	 * @param bitIndex Target bit index (0-7). If 1 starts in 2nd bit.
	 * @return Size of source array
	 */
	public static final int bitCompress(byte[] source, byte[] target, int offset, int bitIndex) {
		// offset should be 0 normally, but could start in any position.
		int size = source.length;
		// Packs one bit per source byte, most significant bit first, starting at bit bitIndex of
		// target[offset]. A byte sets its bit only when it is positive as a signed value, so 0x80
		// to 0xFF count as 0. Source 1,0,1 with offset 0 and bitIndex 0 gives target[0] = 0xA0.
		// Each target byte is cleared before its first bit is written.
		int max = target.length;
		int index = offset;
		int bit = 7 - bitIndex;
		int j = 0;
		int i = 128 >> bitIndex;
		target[index] = 0;
		for (j = 0; j < size; j++) {
			if (source[j] > 0) {
				target[index] |= i;
			}
			i = i >> 1;
			// After the last bit of a byte, the mask returns to 128 and the next target byte, if
			// there is one, is cleared.
			if (bit-- == 0) {
				i = 128;
				bit = 7;
				index++;
				if (index < max) {
					target[index] = 0;
				}
			}
		}
		return size;
	}

	/**
	 * The first call in the JVM logs every trace flag and the full property dump, then sets
	 * startUpProps; later calls log only the version line.
	 */
	public static final void showPropsAtStartup(Component client, jiStatusListener statusListener, jiClipListener clip, String source) {
		if (!startUpProps) {
			jiLogManager.logText(source, "");
			jiLogManager.logText(source, "Options...");
			jiLogManager.logText(source, "Annot = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT));
			jiLogManager.logText(source, "Annotation Management = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOTATION_MANAGEMENT));
			jiLogManager.logText(source, "Applet = " + jiLogManager.showAppletMethods);
			jiLogManager.logText(source, "Applet Lifecycle = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_APPLET_LIFECYCLE));
			jiLogManager.logText(source, "Burn = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN));
			jiLogManager.logText(source, "Cache = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_CACHE));
			jiLogManager.logText(source, "Decomp = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DECOMP));
			jiLogManager.logText(source, "Dir = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DIR));
			jiLogManager.logText(source, "Exception = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_EXCEPTION));
			jiLogManager.logText(source, "Extended Cache = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_EXTENDED_CACHE));
			jiLogManager.logText(source, "File = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILE));
			jiLogManager.logText(source, "Filter = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER));
			jiLogManager.logText(source, "Focus = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FOCUS));
			jiLogManager.logText(source, "Image Adjustment = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_IMAGE_ADJUSTMENT));
			jiLogManager.logText(source, "Javacript = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_JAVASCRIPT));
			jiLogManager.logText(source, "Keys = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_KEYS));
			jiLogManager.logText(source, "Net = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET));
			jiLogManager.logText(source, "Paint = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT));
			jiLogManager.logText(source, "Prefetch = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PREFETCH));
			jiLogManager.logText(source, "Print = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PRINT));
			jiLogManager.logText(source, "Pro = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PRO));
			jiLogManager.logText(source, "Quick = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_QUICK));
			jiLogManager.logText(source, "Scrollbar = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SCROLLBAR));
			jiLogManager.logText(source, "Sec1 = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FN_SECURITY));
			jiLogManager.logText(source, "Source = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SOURCE));
			jiLogManager.logText(source, "Sync = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED));
			jiLogManager.logText(source, "Trace = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE));
			jiLogManager.logText(source, "Time = " + jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME));

			showProps(client, statusListener, clip, source, false);
			startUpProps = true;
		} else {
			jiLogManager.logText(source, "V1 Version: " + jiVersionUtils.getCodeVersionNoNull(source, CommonUtil.isServer()) + " " + jiMsg.getLangTranslation(source));
		}
	}
	
	/**
	 * Show general properties of the JI Software for debugging purposes.
	 */
	public static final void showProps(Component client, jiStatusListener statusListener, jiClipListener clip, String source, boolean isJI) {
		// Logs the version, platform, installation path and character encoding, then every system
		// property; with len 1, each property ends its own line. With isJI, the font properties
		// are appended to the collected text. Failures are logged as text, not thrown.
		try {
			String stringList = "";
			jiLogManager.logText(source, "");
			jiLogManager.logText(source, "V1 Version: " + jiVersionUtils.getCodeVersionNoNull(source, CommonUtil.isServer()) + " " + jiMsg.getLangTranslation(source));
			jiLogManager.logText(source, "Platform: " + getPlatform(source));
			if (getInstallPath() != null) {
				jiLogManager.logText(source, "Installation Path: " + getInstallPath());
			}
			jiLogManager.logText(source, "Character encoding: " + LocalsList.characterEncoding);
			
			Properties prop = System.getProperties();
			Enumeration propertyNames = prop.propertyNames();
			String output = "";
			int len = 1;
			int last = len;
			while (propertyNames.hasMoreElements()) {
				String name = propertyNames.nextElement().toString();
				output += name + " = " + prop.getProperty(name);
				if (--last == 0) {
					output += "\n";
					last = len;
				} else {
					output += ",   ";
				}
			}
			jiLogManager.logText(source, output);
			stringList += output;
			try {
				if (isJI) {
					stringList += "\n";
				}
				if (isJI) {
					stringList += jiFontUtils.showAllFontProps(statusListener, source);
				}
			} catch (Exception e) {
				jiLogManager.handleException(source, e);
			}
			String propString = stringList + "\n\nPlatform: " + getPlatform(source) + ", default encoding: " + getDefaultEncoding(source)
			+ ", using: " + LocalsList.characterEncoding;
		} catch (Exception e) {
			jiLogManager.logText(source, e.toString());
		}
	}

	/**
	 * Query default Encoding.
	 * @param source String to display in Error Handling
	 * @return Default Encoding
	 */
	public static final String getDefaultEncoding(String source) {
		// Returns null while useSystemEncoding is on. Otherwise the platform encoding is fetched
		// once and cached; if getFileEncoding cannot tell, it returns "Unknown", and that text is
		// what gets cached.
		try {
			if (useSystemEncoding) {
				return null;
			} else {
				if (!gotDefaultEncoding) {
					defEncoding = getFileEncoding();
					gotDefaultEncoding = true;
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(source, e);
		}
		return defEncoding;
	}

	/**
	 * Get the default encoding as reported by an InputStreamReader.
	 */
	public static final String getFileEncoding() {
		// Builds a reader over a few bytes only to ask which charset it uses.
		// InputStreamReader.getEncoding reports the historical name, such as "UTF8" or "Cp1252",
		// rather than the canonical one.
		InputStreamReader isr;
		ByteArrayInputStream byteArrayInputStream;
		String encoding = "Unknown";
		try {
			byte[] bytes = "Test String".getBytes();
			byteArrayInputStream = new ByteArrayInputStream(bytes);
			isr = new InputStreamReader(byteArrayInputStream);
			encoding = isr.getEncoding();
			isr.close();
			byteArrayInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encoding;
	}

	/**
	 * Get value of property.
	 * Returned value has the character '=' substituted for "<equals>"
	 * @param prop Object
	 * @return String value of property.
	 */
	public static final String getPropertyValue(Object prop) {
		// Replaces every "<equals>" in the value with "="; a null property gives an empty string.
		if (prop != null) {
			return (strReplace(prop.toString(), "<equals>", "="));
		} else {
			return ("");
		}
	}

    /**
     * Builds the multi-line "label = value" text for the document properties view. It covers
     * version and server lines, file and format data, page count, image size and resolution,
     * resource and timing figures, font usage and header properties. A null header gives "". Any
     * exception stops the build, is logged, and the text built so far is returned.
     */
    public static final String getImageHeaderProps(jiDocument document, jiImageHeader header,
            jiStatusListener statusListener, String currentPage, String id, int displayedPage,
            int numPages, jiFilter currentFilter) {
        String props0Text = "";
        String props1Text;
        if (header != null) {
            try {
                String productTitle = jiVersionText.getAppTitle(id);
                props0Text = productTitle + "  = " + jiVersionUtils.getFullUserDisplayVersion(id, false) + " " + jiVersionUtils.getCodeVersionNoNull(id, CommonUtil.isServer()) + "\n";

                // A server user version, when present, goes in front of the server version on the
                // same line.
                if (isEmpty(header.serverVersion) == false) {
                    props1Text = jiMsg.strRes(jiMsgConstants.msgStreamer, id) + " = ";
                    if (isEmpty(header.serverUserVersion) == false) {
                        props1Text += header.serverUserVersion + " ";
                    }
                    props1Text += header.serverVersion;
                    props0Text += props1Text + "\n";
                }
                if (isEmpty(header.serverError) == false) {
                    props0Text += jiMsg.strRes(jiMsgConstants.errorMessage, id) + " = " + header.serverError + "\n";
                }
                props0Text += "\n";

                if (isEmpty(currentPage) == false) {
                    props0Text += strCase(jiMsg.strRes(jiMsgConstants.ioDocument, id)) + " = " + currentPage + "\n";
                }
                if (header.currentObject != null) {
                    props0Text += jiMsg.strRes(jiMsgConstants.infoFilename, id) + " = " + removeEquals(getDisplayableFilename(header.currentObject)) + "\n";

                } else if (header.filename != null) {
                    props0Text += jiMsg.strRes(jiMsgConstants.infoFilename, id) + " = " + removeEquals(getDisplayableFilename(header.filename)) + "\n";
                }
                if (header.sourceLength > 0) {
                    props0Text += jiMsg.strRes(jiMsgConstants.msgSourceLength, id) + " = " + getValueAsText(header.sourceLength, id) + "\n";
                }
                props0Text += jiMsg.strRes(jiMsgConstants.infoFilelength, id) + " = " + getValueAsText(header.fileLength, id) + "\n";
                String mimetype = null;
                // Mime type, format and filter each show the original value when the header has
                // one, otherwise the current value.
                if (header.originalMimetype != null) {
                    mimetype = header.originalMimetype;
                } else {
                    mimetype = header.fullMimeType;
                }
                props0Text += jiMsg.strRes(jiMsgConstants.infoMimeType, id) + " = " + mimetype + "\n";
                String originalFormat = null;
                if (header.originalFormat != null) {
                    originalFormat = header.originalFormat;
                } else {
                    originalFormat = header.format;
                }
                props0Text += jiMsg.strRes(jiMsgConstants.infoFormat, id) + " = " + originalFormat + "\n";
                String filterName = null;
                if (header.originalFilter != null) {
                    filterName = header.originalFilter;
                } else {
                    filterName = header.filterName;
                }
                props0Text += "  = " + filterName + "\n";
                if (numPages > 1) {
                    props0Text += jiMsg.strRes(jiMsgConstants.docPage, id) + " = " + displayedPage + "\n";
                }
                String delayedPageCountText = " ";
                // With a delayed page count provider, the note from getPageCountUpdateText is
                // appended after the page count.
                if (currentFilter.getDelayedPageCountProvider() != null) {
                    currentFilter.getDelayedPageCountProvider();
                    delayedPageCountText += jiUtil.getPageCountUpdateText(document, displayedPage, document.getPageEntity(1, null));
                }

                // A positive numPages argument takes precedence over the header's own count.
                if (numPages > 0) {
                    props0Text += jiMsg.strRes(jiMsgConstants.infoNumPages, id) + " = " + numPages + delayedPageCountText + "\n";
                } else {
                    props0Text += jiMsg.strRes(jiMsgConstants.infoNumPages, id) + " = " + header.getNumPages() + delayedPageCountText + "\n";
                }
                if (currentFilter instanceof jiWorksheetFilter) {
                    String forcedPagesText = null;
                    jiWorksheetFilter worksheetFilter = (jiWorksheetFilter) currentFilter;
                    if (worksheetFilter.isForcedPageMode()) {
                        forcedPagesText = jiMsg.strRes(jiMsgConstants.infoViewModeForcedPage, id);
                    } else if (worksheetFilter.isSheetViewMode()) {
                        forcedPagesText = jiMsg.strRes(jiMsgConstants.infoViewModeSheet, id);
                    } else {
                        forcedPagesText = jiMsg.strRes(jiMsgConstants.infoViewModePage, id);
                    }
                    props0Text += jiMsg.strRes(jiMsgConstants.infoViewMode, id) + " = " + forcedPagesText + "\n";
                }
                String bitDepthText = "" + header.pixelDepth;
                // When the source depth differs from the render depth, both are shown, as in "1
                // (<render text> 24)".
                if ((header.orignalPixelDepth != -1) && (header.orignalPixelDepth != header.pixelDepth)) {
                    int orig = header.orignalPixelDepth;
                    bitDepthText = "" + orig + " (" + jiMsg.strRes(jiMsgConstants.infoRender, id) + " " + header.pixelDepth + ")\n";
                }
                props0Text += "\n" + jiMsg.strRes(jiMsgConstants.infoPixelDepth, id) + " = " + bitDepthText + "\n";
                jiDoubleDimension dbuff = header.getDisplayImageResolution();
                jiDimension dbuff2 = header.getDisplayImageDimensions();
                jiDoubleDimension dbuff3 = header.getDisplayImageDimensionsInInches();
                String imageSizeInfoText1 = jiMsg.strRes(jiMsgConstants.infoWidth, id) + " = " + dbuff2.width + " " + jiMsg.strRes(jiMsgConstants.infoPixels, id);
                String imageSizeInfoText2 = jiMsg.strRes(jiMsgConstants.infoHeight, id) + " = " + dbuff2.height + " " + jiMsg.strRes(jiMsgConstants.infoPixels, id);
                // Physical sizes are added only when both the size-units option and resolution
                // tags are on and the resolution is positive. Centimetres are inches times 2.54,
                // so 8.5 in gives 21.59 cm.
                if (jiConfig.isSet(jiConfig.INFO_DIALIG_SHOW_SIZE_UNITS, id)
                        && jiDocumentConfig.isSet(id, jiDocumentConfig.ALLOW_RESOLUTION_TAGS)) {
                    if (dbuff.getWidth() > 0.0) {
                        if (jiConfig.isSet(jiConfig.INFO_DIALOG_UNITS_CM, id) == false) {
                            imageSizeInfoText1 = imageSizeInfoText1 + " (" + strDecimalPlaces(dbuff3.getWidth() + "", 2) + " " + jiMsg.strRes(jiMsgConstants.unitInches1, id).toLowerCase() + ")";
                        } else {
                            imageSizeInfoText1 = imageSizeInfoText1 + " (" + strDecimalPlaces((2.54 * dbuff3.getWidth()) + "", 2) + " " + jiMsg.strRes(jiMsgConstants.unitCentimeters2, id).toLowerCase() + ")";
                        }
                    }
                    if (dbuff.getHeight() > 0.0) {
                        if (jiConfig.isSet(jiConfig.INFO_DIALOG_UNITS_CM, id) == false) {
                            imageSizeInfoText2 = imageSizeInfoText2 + " (" + strDecimalPlaces(dbuff3.getHeight() + "", 2) + " " + jiMsg.strRes(jiMsgConstants.unitInches1, id).toLowerCase() + ")";
                        } else {
                            imageSizeInfoText2 = imageSizeInfoText2 + " (" + strDecimalPlaces((2.54 * dbuff3.getHeight()) + "", 2) + " " + jiMsg.strRes(jiMsgConstants.unitCentimeters2, id).toLowerCase() + ")";
                        }
                    }
                }
                props0Text += imageSizeInfoText1 + "\n";
                props0Text += imageSizeInfoText2 + "\n";
                String resolutionXText;
                if (jiDocumentConfig.isSet(id, jiDocumentConfig.ALLOW_RESOLUTION_TAGS)) {
                    // A user-chosen resolution that differs from the display resolution is shown
                    // next to the actual X and Y values through message templates; otherwise the
                    // actual values are shown in dpi.
                    if ((header.userSelectedResolution != -1) && (header.userSelectedResolution != dbuff.getWidth())) {
                        double orig = header.userSelectedResolution;
                        resolutionXText = strDecimalPlaces(orig + "", id);
                        imageSizeInfoText1 = jiMsg.strRes(jiMsgConstants.infoXResolution, id, new Object[]{resolutionXText, strDecimalPlaces(dbuff.getWidth() + "", 2)});
                        imageSizeInfoText2 = jiMsg.strRes(jiMsgConstants.infoYResolution, id, new Object[]{resolutionXText, strDecimalPlaces(dbuff.getHeight() + "", 2)});
                        props0Text += imageSizeInfoText1 + "\n";
                        props0Text += imageSizeInfoText2 + "\n";
                    } else {
                        imageSizeInfoText1 = "X " + jiMsg.strRes(jiMsgConstants.infoResolution, id) + " = " + strDecimalPlaces(dbuff.getWidth() + "", 2) + " dpi";
                        imageSizeInfoText2 = "Y " + jiMsg.strRes(jiMsgConstants.infoResolution, id) + " = " + strDecimalPlaces(dbuff.getHeight() + "", 2) + " dpi";
                        props0Text += imageSizeInfoText1 + "\n";
                        props0Text += imageSizeInfoText2 + "\n";
                    }
                }
                // The resource totals and the per-kind counts both appear only when the header
                // records fonts or images.
                if ((header.fonts > 0) || (header.images > 0)) {
                    props0Text += "\n";
                    String totalResourcesText = jiMsg.strRes(jiMsgConstants.hdrTotalResources, id);
                    totalResourcesText += " = " + document.getResourcesCount() + "\n";
                    String resourcesRetrievedText = jiMsg.strRes(jiMsgConstants.hdrTotalResourcesRetrieved, id);
                    resourcesRetrievedText += " = " + document.getResourcesRetrieved() + "\n";
                    props0Text += totalResourcesText + resourcesRetrievedText;
                }
                if ((header.fonts > 0) || (header.images > 0)) {
                    props0Text += "\n";
                    String fontsRetrievedText = jiMsg.strRes(jiMsgConstants.hdrFontsRetrieved, id);
                    fontsRetrievedText += " = " + header.fontsRetrieved + "\n";
                    String imagesRetrievedText = jiMsg.strRes(jiMsgConstants.hdrImagesRetrieved, id);
                    imagesRetrievedText += " = " + header.imagesRetrieved + "\n";
                    props0Text += fontsRetrievedText + imagesRetrievedText;
                    String fontsInCache = jiMsg.strRes(jiMsgConstants.hdrFontsPrecached, id);
                    props0Text += "\n";
                    fontsInCache += " = " + header.fontsPreCached + "\n";
                    String imagesInCache = jiMsg.strRes(jiMsgConstants.hdrImagesPrecached, id);
                    imagesInCache += " = " + header.imagesPreCached + "\n";
                    props0Text += fontsInCache + imagesInCache;
                }
                boolean switched = false;
                if (isEmpty(header.timeType) == false) {
                    try {
                        // timeType holds colon-separated entries, each printed trimmed on its own
                        // line; switched records that a blank separator line has already been
                        // written.
                        StringTokenizer tok = new StringTokenizer(header.timeType, ":");
                        if (tok.countTokens() > 0) {
                            props0Text += "\n";
                            switched = true;
                        }
                        while (tok.hasMoreTokens()) {
                            props0Text += strTrim(tok.nextToken()) + "\n";
                        }
                    } catch (Exception e) {
                        jiLogManager.handleException(id, e);
                    }
                }

                String serverSendTime = jiMsg.strRes(jiMsgConstants.infoGenDownloadRate, id) + " = ";
                if (header.generalBytesPerSecond > 0.0) {
                    // The rate is shown through getValueAsText, per second, so 1536 bytes per
                    // second gives 1.50 in KB units; a rate of 0 shows "-".
                    serverSendTime += getValueAsText((int) header.generalBytesPerSecond, id) + "/" + jiMsg.strRes(jiMsgConstants.infoSecond, id) + "\n";
                } else {
                    serverSendTime += "-\n";
                }
                props0Text += serverSendTime;

                try {
                    if ((header.decompressionTime > 0)) {

                        // Milliseconds become seconds cut to at most three decimals, so 1234 gives
                        // "1.234"; exactly 1.0 takes the singular unit.
                        double renderTimeValue = ((double) header.decompressionTime) / 1000;
                        String renderTime = "" + renderTimeValue + "";
                        int dotKomma = renderTime.indexOf(".");
                        if (dotKomma > 0) {
                            renderTime = renderTime.substring(0, Math.min(dotKomma + 4, renderTime.length()));
                        }
                        if (renderTimeValue == 1.0) {
                            renderTime += " " + jiMsg.strRes(jiMsgConstants.infoSecond, id);
                        } else {
                            renderTime += " " + jiMsg.strRes(jiMsgConstants.infoSeconds, id);
                        }

                        if (switched == false) {
                            props0Text += "\n";
                        }

                        props0Text += jiMsg.strRes(jiMsgConstants.infoDecompression, id) + " = " + renderTime + "\n";
                        switched = true;
                    }

                    if ((header.renderTime > 0)) {
                        double renderTimeValue = ((double) header.renderTime) / 1000;
                        String renderTime = "" + renderTimeValue + "";
                        int dotKomma = renderTime.indexOf(".");
                        if (dotKomma > 0) {
                            renderTime = renderTime.substring(0, Math.min(dotKomma + 4, renderTime.length()));
                        }
                        if (renderTimeValue == 1.0) {
                            renderTime += " " + jiMsg.strRes(jiMsgConstants.infoSecond, id);
                        } else {
                            renderTime += " " + jiMsg.strRes(jiMsgConstants.infoSeconds, id);
                        }

                        if (switched == false) {
                            props0Text += "\n";
                        }

                        props0Text += jiMsg.strRes(jiMsgConstants.infoRender, id) + " = " + renderTime + "\n";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (isEmpty(header.timeType) == false) {
                    props0Text += jiMsg.strRes(jiMsgConstants.monitorInfo3, id) + " = " + getValueAsText(getTotalNetworkBytes(), id) + "\n";
                }

                props0Text += "\n";

                // The header-to-display time is shown only when no network-to-display total was
                // recorded.
                if ((perfLog.loadImageHeaderToDisplayTime > 0) && (perfLog.totalTimeNetToDisplay == 0)) {
                    props0Text += jiMsg.strRes(jiMsgConstants.monitorInfo4, id) + " = " + getTimeString(perfLog.loadImageHeaderToDisplayTime, id) + "\n";
                }

                if (perfLog.totalTimeNetToDisplay > 0) {
                    props0Text += jiMsg.strRes(jiMsgConstants.monitorInfo5, id) + " = " + getTimeString(perfLog.totalTimeNetToDisplay, id) + "\n";
                }
                if (document.isSet(jiDocumentConfig.DISPLAY_TIMESINCELASTKEYPRESS)
                        && ((perfLog.timeSincelastMouseDownTime > 0) || (perfLog.timeSincelastMouseUpTime > 0))) {
                    // Equal mouse-down and mouse-up times are shown once; otherwise both lines
                    // appear.
                    if (perfLog.timeSincelastMouseDownTime == perfLog.timeSincelastMouseUpTime) {
                        props0Text += jiMsg.strRes(jiMsgConstants.monitorInfo6, id) + " = " + getTimeString(perfLog.timeSincelastMouseDownTime, id) + "\n";
                    } else {
                        props0Text += jiMsg.strRes(jiMsgConstants.monitorInfo7, id) + " = " + getTimeString(perfLog.timeSincelastMouseDownTime, id) + "\n";
                        props0Text += jiMsg.strRes(jiMsgConstants.monitorInfo8, id) + " = " + getTimeString(perfLog.timeSincelastMouseUpTime, id) + "\n";
                    }
                    props0Text += "\n";
                } else {
                    props0Text += "\n";
                }
                jiFilter preFilter = document.getDocHandler().getFullPageFileFilter();
                if ((preFilter != null) && (preFilter instanceof jiFontUsageRecorder)) {
                    jiFontUsageRecorder fontRecoder = (jiFontUsageRecorder) preFilter;
                    Map fontsUnsupported = fontRecoder.getUnsupportedFonts();
                    if (fontsUnsupported != null) {
                        // The keys of each font map are copied into a TreeSet so the list comes
                        // out in sorted order.
                        SortedSet fontsUnsupportedSet = new TreeSet(fontsUnsupported.keySet());
                        if ((fontsUnsupportedSet != null) && (fontsUnsupportedSet.isEmpty() == false)) {
                            String fonts = jiMsg.strRes(jiMsgConstants.unsupportedFonts, id);
                            props0Text += fonts + "\n";
                            props0Text += jiMsg.strRes(jiMsgConstants.requestedFont, id) + " = " + jiMsg.strRes(jiMsgConstants.substituteFont, id) + "\n";
                            Iterator iter = fontsUnsupportedSet.iterator();
                            while (iter.hasNext()) {
                                String key = (String) iter.next();
                                String alt = (String) fontsUnsupported.get(key);
                                props0Text += key + " = " + alt + "\n";
                            }
                            props0Text += "\n";
                        }
                    }
                    Map fontsSubstituted = fontRecoder.getFontSubstitutes();
                    if (fontsSubstituted != null) {
                        SortedSet fontsSubstitutedSet = new TreeSet(fontsSubstituted.keySet());
                        if ((fontsSubstitutedSet != null) && (fontsSubstitutedSet.isEmpty() == false)) {
                            String fonts = jiMsg.strRes(jiMsgConstants.fontSubstitutions, id);
                            props0Text += fonts + "\n";
                            props0Text += jiMsg.strRes(jiMsgConstants.requestedFont, id) + " = " + jiMsg.strRes(jiMsgConstants.substituteFont, id) + "\n";
                            Iterator iter = fontsSubstitutedSet.iterator();
                            while (iter.hasNext()) {
                                String key = (String) iter.next();
                                String alt = (String) fontsSubstituted.get(key);
                                props0Text += key + " = " + alt + "\n";
                            }
                            props0Text += "\n";
                        }
                    }
                    Map fontsIncluded = fontRecoder.getFontsUsed();
                    if (fontsIncluded != null) {
                        SortedSet fontsIncludedSet = new TreeSet(fontsIncluded.keySet());
                        if ((fontsIncludedSet != null) && (fontsIncludedSet.isEmpty() == false)) {
                            String fonts = jiMsg.strRes(jiMsgConstants.fontsUsed, id);
                            props0Text += fonts + "\n";
                            props0Text += jiMsg.strRes(jiMsgConstants.fontName, id) + " = " + jiMsg.strRes(jiMsgConstants.fontFile, id) + "\n";
                            Iterator iter = fontsIncludedSet.iterator();
                            while (iter.hasNext()) {
                                String key = (String) iter.next();
                                String file = (String) fontsIncluded.get(key);
                                // show only the file name after the last path separator
                                int lastSlash = file.lastIndexOf("/");
                                int lastBSlash = file.lastIndexOf("\\");
                                if (lastSlash > lastBSlash) {
                                    lastBSlash = lastSlash;
                                }
                                if (lastBSlash > -1) {
                                    file = file.substring(lastBSlash + 1);
                                }
                                props0Text += key + " = " + file + "\n";
                            }
                            props0Text += "\n";
                        }
                    }
                }
                if ((preFilter != null) && (preFilter instanceof jiFilterTransformedFile)) {
                    String origMime = jiMsg.strRes(jiMsgConstants.infoDocumentTransformation, id);
                    props0Text += origMime + " = " + header.fullMimeType + "\n";
                    props0Text += "  = " + header.format + "\n";
                    props0Text += "  = " + header.filterName + "\n";
                }

                // Header properties are sorted by key through a TreeMap. Keys matching the
                // localised TIFF width, height, X and Y resolution and strip-offset names,
                // compared in lower case, are left out.
                Map props = header.properties;
                if (props != null) {
                    props = new TreeMap(props);
                    // keys of properties that are not listed
                    String[] specialProps = new String[6];
                    specialProps[0] = jiMsg.strRes(jiMsgConstants.TIFFWidth, id).toLowerCase();
                    specialProps[1] = jiMsg.strRes(jiMsgConstants.TIFFHeight, id).toLowerCase();
                    specialProps[2] = jiMsg.strRes(jiMsgConstants.TIFFXRes, id).toLowerCase();
                    specialProps[3] = jiMsg.strRes(jiMsgConstants.TIFFYRes, id).toLowerCase();
                    specialProps[4] = jiMsg.strRes(jiMsgConstants.TIFFStripOffsets, id).toLowerCase();
                    Iterator iter = props.entrySet().iterator();
                    while (iter.hasNext()) {
                        boolean isSpecialProperty = false;
                        Map.Entry me = (Map.Entry) iter.next();
                        String prop = ((String) me.getKey()).toLowerCase();
                        for (int i = 0; i < specialProps.length; i++) {
                            if (prop.equals(specialProps[i])) {
                                isSpecialProperty = true;
                                break;
                            }
                        }
                        if (isSpecialProperty == false) {
                            props0Text += (String) me.getKey() + " = " + me.getValue() + "\n";
                        }
                    }
                }
            } catch (Exception e) {
                jiLogManager.logText(id, e.toString());
            }
        }
        return props0Text;
    }

    /**
     * Turns every '=' into "<EQ>", so a filename cannot add a second '=' to a "label = value"
     * line.
     */
    public static final String removeEquals(String filename) {
        return strReplace(filename, "=", "<EQ>");
    }

    /**
     * Converts milliseconds to seconds text cut to three decimals: 1234 gives "1.234 seconds", and
     * 1000 gives "1.0" with the singular unit. Zero or less gives "0" with no unit.
     */
    private static final String getTimeString(long ts, String id) {
        String printoutString = "0";
        if (ts > 0) {

            double timeValue = ((double) ts) / 1000;
            String printout = "" + timeValue + "";
            int dotKomma = printout.indexOf(".");
            if (dotKomma > 0) {
                printout = printout.substring(0, Math.min(dotKomma + 4, printout.length()));
            }
            if (timeValue == 1.0) {
                printoutString = printout + " " + jiMsg.strRes(jiMsgConstants.infoSecond, id);
            } else {
                printoutString = printout + " " + jiMsg.strRes(jiMsgConstants.infoSeconds, id);
            }
        }
        return printoutString;
    }

    /**
     * Collapses each "/\" pair to "/", then turns every remaining backslash into '/', so
     * "C:\dir\a.tif" becomes "C:/dir/a.tif". A null object throws.
     */
    public static final String getDisplayableFilename(Object o) {
        return strReplace(strReplace(o.toString(), "/\\", "/"), "\\", "/");
    }

    /**
     * Finds startURLTOken case-insensitively, drops it and one following '/', and resolves the
     * rest against startURL with getURL. It then adds or removes the trailing slash as asked.
     * Without the token, url is returned unchanged as a URL. getURL may return a plain string; its
     * toString is used either way.
     */
    public static final URL getStartURLTokenReplacedURL(String url, String startURLTOken, URL startURL, boolean bAddEndingSlash, String id) throws Exception {
        String urlStr = url;
        String searchString = startURLTOken.toLowerCase();
        url = url.toLowerCase();
        int pos = url.indexOf(searchString);
        if (pos != -1) {
            pos += searchString.length();
            if ((urlStr.length() > pos) && (urlStr.charAt(pos) == '/')) {
                pos++;
            }
            urlStr = getURL(startURL, urlStr.substring(pos), id).toString();

            // now fix up the ending slash
            if (bAddEndingSlash) {
                if (urlStr.endsWith("/") == false) {
                    urlStr = urlStr + '/';
                }
            } else {
                if (urlStr.endsWith("/")) {
                    urlStr = urlStr.substring(0, urlStr.length() - 1);
                }
            }
        }
        return new URL(urlStr);
    }

    public static final URL getParentURL(URL url, String id) {
        URL parentURL = null;
        try {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                jiLogManager.logText(id, "Retrieving Parent URL from: " + url.toExternalForm());
            }
            String parentStr = url.getProtocol() + "://" + getURLAuthority(url, id);
            String path = url.getFile();
            int pos = path.length();
            pos = path.indexOf('?');
            if (pos > -1) {
                path = path.substring(0, pos - 1);
            }
            if (path.charAt(path.length() - 1) == '/') {	// strip last slash
                path = path.substring(0, path.length() - 1);
            }
            pos = path.lastIndexOf('/');
            path = path.substring(0, pos + 1);
            parentStr = parentStr + path;
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                jiLogManager.logText(id, "Parent URL is: " + parentStr);
            }
            parentURL = new URL(parentStr);
        } catch (Exception e) {
            jiLogManager.handleException(id, e);
        }
        return parentURL;
    }

    /**
     * Host plus ":port", the port only when the URL names one; user info is not included.
     */
    public static final String getURLAuthority(URL url, String id) {
        String authority = url.getHost();
        int port = url.getPort();
        if (port > -1) {
            authority += ":" + port;
        }
        return authority;
    }

    public static final Object getURL(URL base, String file, String id) {
        return getURL(base, file, false, id);
    }

    /**
     * Normalises a raw location and returns a URL, or the normalised string when no URL can be
     * built, so callers must test the result type. file: locations get their slashes corrected and
     * UNC paths are marked; bare \\server or //server paths become file: URLs.
     * jiURLUtils.attemptedURL then builds the URL, and outside UNC paths spaces may be encoded
     * depending on RESOURCE_TO_URLENCODING.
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

        // The logger exists only when net tracing is on; otherwise null is passed on.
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

            // Any mode other than "loose" retries once with spaces as %20 when the text contains
            // spaces. "loose" instead HTML-encodes the whole external form as UTF-8, except for
            // file: and UNC locations.
            if (!"loose".equals(smode)) {
                if (strURL.indexOf(" ") >= 0) {
                    // Try 2
                    url = jiURLUtils.attemptedURL(originalURL, strReplace(strURL, " ", "%20"), correctedUNC,
                            isFileAllowed, trace, logger);
                }
            } else {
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
     * A null status clears the status line; a null applet does nothing.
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

    /**
     * Cuts the codebase after the first ".com". Failing that, it keeps text up to 12 characters
     * from the start of ".house". Otherwise, or if the applet is null, it returns null.
     */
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
     * Replaces spaces with '+', so "a b" gives "a+b"; no other character is escaped. A null input
     * is logged and returned as null.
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

    /**
     * Same conversion as cgiString; issueHTTP uses it when mask is set.
     */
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
     * Does nothing unless server logging is on, an applet is given and its codebase yields a CGI
     * base. Sends the fields as query parameters to the log script, reads once into a buffer sized
     * to the content length, and discards the data.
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

                        // An unknown content length of -1 still yields a one-byte buffer through
                        // Math.max.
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
        // Returns the response body, "" for an empty body, or null when the request could not be
        // made; with mask set, spaces in the URL become '+'. Errors are logged, with logError the
        // message and URL are logged as well, and nothing is rethrown.
        String strResponse = null;
        try {
            final String strUrlLogger = mask ? httpString(sLog, stackOwner) : sLog;
            if (strUrlLogger != null) {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                    jiLogManager.logText(stackOwner, "HTTP: Issue " + sLog);
                }

                final URL urlLogger = new URL(strUrlLogger);
                final URLConnection connLog =
                        jiConnectionUtil.connectURLRetrieveDataOnly(urlLogger, false, stackOwner, -1);

                // The size only guards the read; the body is read to the end whatever the declared
                // length.
                final int iBufferSize = Math.max(jiRemoteConnectionUtil.getContentLength(connLog, false, stackOwner), 1);
                try {
                    if (iBufferSize > 0) {
                        final InputStream isLog = connLog.getInputStream();

                        final byte[] buf = new byte[1];

                        strResponse = "";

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
     * Filters characters out of a file name. With option set, only characters illegal on the OS
     * are removed: just '/' on Linux, macOS and Solaris, and \ / : * ? " > < | elsewhere. Without
     * it, only '.', '_', '~' and characters passing isAlpha or isNumber are kept, so "a b!.tif"
     * gives "ab.tif". An empty result, or one of up to four characters starting with '.', gets
     * "safename" in front, so ".tif" becomes "safename.tif".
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

                final int nameLength = strSafeFilename.length();

                if ((nameLength == 0) || ((nameLength <= 4) && (strSafeFilename.startsWith(".")))) {
                    strSafeFilename = "safename" + strSafeFilename;
                }
            }
        } catch (Exception exception) {
            jiLogManager.handleException(stackOwner, exception);
        }

        return strSafeFilename;
    }

    /**
     * Each line sits in its own try block, so a failing lookup leaves out only its own value and
     * the report continues in its fixed order.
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
     * Trace settings first, then the document's property values, wrapped in blank lines.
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
     * Starts from -1, with all bits set, and adds 254 minus each character code. It returns the
     * last max digits of the decimal value, padded with zeros to at least 20 places. "A" (code 65)
     * gives -1 + 189 = 188, so max 4 gives "0188".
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
     * Blocks until the thread ends. A null thread throws here, whereas compatibleJoin skips it.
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
     * Join that skips a null thread and logs instead of throwing, including when interrupted while
     * waiting.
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
     * Resolves against the working directory; if that fails, for example on null, the input is
     * returned.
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
     * The lock stops two threads calling this method from interleaving their traces; stdout is
     * flushed first so the trace follows earlier output.
     */
    public static final void showTrace() {
        synchronized (traceLock) {
            System.out.flush();
            new Exception("trace").printStackTrace(System.out);
        }
    }

    /**
     * Copies source to dest through the decrypting pipe stream in 100 KiB steps. Nothing happens
     * if either path is null. Errors are printed, and both files are closed in the finally block.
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
        // A URL counts as local when its text contains "file:" anywhere; the test is
        // case-sensitive, so "FILE:/x" is not local.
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
     * Pads with leading zeros, or keeps only the last p_iLength characters: (7, 3) gives "007" and
     * (12345, 3) gives "345".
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
     * True for null, for empty text, and for text that strTrim reduces to nothing.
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
     * -1 when there is no key manager, as on the server, or when the lookup fails.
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
     * A PageLocator always counts as marked. Strings and URLs count when
     * extractPageFromURLWithDefault, given -1, finds a page, and a LocalDocumentSource is judged
     * by its original source. Other types and null give false.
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
    
    public static final String getHTMLParams(String params) {
        return null;
    }
    
    public static final String getCurrentFixedFormatDateTime() {
        return jiTimeUtil.getCurrentFixedFormatDateTime();
    }
    
    public static final String getCurrentRegionalDateTime(String ctx) {
        return getRegionalDateTime(jiTimeUtil.getNow(), 1, ctx);
    }
    
    public static final String getUIDisplayDateTime(Date ts, String ctx) {
        return getRegionalDateTime(ts, 1, ctx);
    }

    /**
     * Formats with the pattern "d MMM yyyy" in the default locale: day without a leading zero,
     * short month name, four-digit year. Null gives "".
     */
    public static final String getFixedFormatDateOnly(GregorianCalendar ts) {
        try {
            return ts != null ? new SimpleDateFormat("d MMM yyyy").format(ts.getTime()) : "";
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }
    
    public static final String getUIDisplayDateOnly(Date ts, String ctx) {
        return getRegionalDateOnly(ts, 1, ctx);
    }
    
    public static final String validString(String value) {
        if (value != null)
            return value;
        return "";
    }
    
    public static final void clearDirectory(String dir, String ctx) {
        clearDirectory(dir, ctx, false);
    }
    
    /**
     * Deletes each entry of dir through jiFileUtils.delete, passing exceptFolder on. A failed
     * delete is logged only under trace, and a null dir does nothing.
     */
    public static final void clearDirectory(String dir, String ctx, boolean exceptFolder) {
        if(dir == null)
            return;
        try {
            String[] entries = jiBaseIOUtil.list(dir);
            for(int i = 0; i < entries.length; i++) {
                boolean result = jiFileUtils.delete(dir + "/" + entries[i], ctx, exceptFolder);
                if(!result && (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE)
                        || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILE)))
                    jiLogManager.logText(ctx, "Unable to delete " + dir + "/" + entries[i]);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Files whose name starts with the licence base name, compared case-insensitively, are refused
     * and give null. Others are read whole into an array sized from the file length. Any failure
     * gives null after logging.
     */
    public static final byte[] readBytes(String rf, jiStatusListener status, String ctx) {
        byte[] bytes = null;
        try {
            if (!jiResourceLocationUtils.getFilename(rf).toLowerCase(Locale.ENGLISH)            
                            .startsWith((getLicFilename(ctx)).toLowerCase(Locale.ENGLISH))) {
                jiFile f = fileFactory.createInstance(rf, false, false, 0, false, ctx);
                try {
                    bytes = new byte[(int)f.length()];
                    f.read(bytes);
                } finally {
                    if (f != null) {
                        try {
                            f.close();
                        } catch (Throwable e) {}
                    }
                }
            }
        } catch(Exception ex) {
            bytes = null;
            jiLogManager.handleException(ctx, ex);
        }
        
        return bytes;
    }
    /**
     * Probes a server's HTTP version with an OPTIONS request over a plain socket. The port
     * defaults to 443 when the URL text contains "https" anywhere, and to 80 otherwise. The header
     * lines up to the first blank line are cached under host plus port, so later calls for the
     * same server reuse them, and getHHTPVersion extracts the version.
     */
    public static final String getHTTPVersion(URL url, String ctx) {
        InputStream in = null;
        OutputStream out = null;
        BufferedReader bin = null;
        PrintWriter pout = null;
        String response = "";
        Socket socket = null;

        try {
            int port = url.getPort();
            String host = url.getHost();
            String urlString = url.toString();            
            String key;
            
            if(port < 0) {
                if(urlString.toLowerCase().indexOf("https") >= 0)
                    port = 443;
                else
                    port = 80;
            }
            key = host+port;
            response = httpOptions.get(key);
            if(response != null)
                return getHHTPVersion(response);
            
            try {
                response = "";
                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: ------------------------------------- host analysis: " + host);
                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Connection host: " + host);
                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Connection port: " + port);
                socket = new Socket(host, port);
                if(socket != null) {
                    in = socket.getInputStream();
                    out = socket.getOutputStream();

                    bin = new BufferedReader(new InputStreamReader(in));
                    pout = new PrintWriter(new OutputStreamWriter(out));

                    if(in != null && out != null && bin != null && pout != null) {
                        jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Socket OK");

                        // println ends each line with the platform line separator; the last call
                        // adds a CR LF before it, which ends the request headers.
                        pout.println("OPTIONS * HTTP/1.0");
                        pout.println("HOST: " + host);
                        pout.println("\r\n");
                        pout.flush();

                        if(bin != null) {
                            String line;
                            int length = 0;
                            try {
                                while ((line = bin.readLine()) != null) {
                                    if(line.length() == 0)
                                        break;
                                    length += line.length();
                                    jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: response: " + line);
                                    response += line + "\n";
                                }
                            } catch(IOException e) {}
                            if(length == 0)
                                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: No Response!");
                        }

                        if(in != null)
                            in.close();
                        if(out != null)
                            out.close();
                        if(bin != null)
                            bin.close();
                        if(pout != null)
                            pout.close();
                    } else {
                       jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Unable to open socket");
                    }
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: ------------------------------------- host analysis complete");
            // The response is cached even when empty, so a host that did not answer is not asked
            // again and reports "1.0".
            httpOptions.put(key, response);
            
        } catch(Exception e) {
            e.printStackTrace();
            try {
                if(socket != null)
                    socket.close();
            } catch(Exception ex) {
                jiLogManager.handleException(ctx, ex);
            }
        }
        return getHHTPVersion(response);
    }

    /**
     * Opens a TCP connection only to read the resolved peer as "name/address"; returns null when
     * the connection fails.
     */
    public static final String getServerInfo(URL url) {
        Socket socket = null;
        String serverInfo = null;

        try {
            int port = url.getPort();
            String host = url.getHost();
            String urlString = url.toString();            
            
            if(port < 0) {
                if(urlString.toLowerCase().indexOf("https") >= 0)
                    port = 443;
                else
                    port = 80;
            }
            
            try {
                socket = new Socket(host, port);
                if(socket != null) {
                    InetAddress ia = socket.getInetAddress();
                    serverInfo = ia.getHostName() + "/" + ia.getHostAddress();
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        } catch(Exception e) {
            e.printStackTrace();
            try {
                if(socket != null)
                    socket.close();
            } catch(Exception ex) {
                jiLogManager.handleException(null, ex);
            }
        }       
        return serverInfo;               
    }
        

    
    /**
     * Finds "http/" case-insensitively and takes the text after it up to the first newline, then
     * up to the first space, so "HTTP/1.1 200 OK\n..." gives "1.1". Empty input, or input without
     * "http/", gives "1.0".
     */
    public static final String getHHTPVersion(String response) {
        String version = "1.0";
        if(!isEmpty(response)) {
            String resp = response.toLowerCase();
            int index = resp.indexOf("http/");
            if(index >= 0) {
                int stop = response.indexOf("\n");
                if(stop < 0)
                    stop = response.length();
                String resp2 = response.substring(index + 5, stop);
                int index2 = resp2.indexOf(" ");
                if(index2 >= 0)
                   resp2 = resp2.substring(0, index2);
                return strTrim(resp2);
            }
        }
        return version;
    }


    /**
     * Sends a HEAD request for the URL's path and query over a plain socket. Returns the header
     * lines up to the first blank line, each followed by "\n", or "" when the connection fails.
     */
    public static final String getHTTPHeader(URL url, String ctx) {
        InputStream in = null;
        OutputStream out = null;
        BufferedReader bin = null;
        PrintWriter pout = null;
        String response = "";
        Socket socket = null;

        try {
            int port = url.getPort();
            String host = url.getHost();            
            String file = url.getFile();
            String urlString = url.toString();            
            
            if(port < 0) {
                if(urlString.toLowerCase().indexOf("https") >= 0)
                    port = 443;
                else
                    port = 80;
            }
            
            
            try {
                response = "";
                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: ------------------------------------- header analysis");
                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Connection host: " + host);
                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Connection port: " + port);
                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Connection file: " + file);
                socket = new Socket(host, port);
                if(socket != null) {
                    in = socket.getInputStream();
                    out = socket.getOutputStream();

                    bin = new BufferedReader(new InputStreamReader(in));
                    pout = new PrintWriter(new OutputStreamWriter(out));

                    if(in != null && out != null && bin != null && pout != null) {
                        jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Socket OK");

                        pout.println("HEAD " + file + " HTTP/1.0");
                        pout.println("\r\n");
                        pout.flush();

                        jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Socket HEAD Requested");

                        while (true) {
                            String line = bin.readLine();
                            if (line.length() <= 0)
                                break;
                            jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: response: " + line);
                            response += line + "\n";
                        }

                        in.close();
                        out.close();
                        bin.close();
                        pout.close();
                    } else {
                       jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Unable to open socket");
                    }
                }

                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: ------------------------------------- header analysis complete");
             } catch(Exception ex) {
                ex.printStackTrace();
            }
        } catch(Exception e) {
            e.printStackTrace();
            try {
                if(socket != null)
                    socket.close();
            } catch(Exception ex) {
                jiLogManager.handleException(ctx, ex);
            }
        }

        return response;
    }


    /**
     * Sends a GET over a plain socket, skips the response headers and fills a buffer of size bytes
     * with one read of the body. Fewer bytes than size may hold data, and the rest stays zero.
     * Returns null when the request fails before the buffer is made.
     */
    public static final byte[] retrieveHTTPData(URL url, int size, String ctx) {
        InputStream in = null;
        OutputStream out = null;
        BufferedReader bin = null;
        PrintWriter pout = null;
        String response = "";
        Socket socket = null;

        byte[] buf = null;
        try {
            int port = url.getPort();
            String host = url.getHost();            
            String file = url.getFile();
            String urlString = url.toString();            
            
            if(port < 0) {
                if(urlString.toLowerCase().indexOf("https") >= 0)
                    port = 443;
                else
                    port = 80;
            }
            
            
            try {
                response = "";
                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: ------------------------------------- header analysis");
                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Connection host: " + host);
                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Connection port: " + port);
                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Connection file: " + file);
                socket = new Socket(host, port);
                if(socket != null) {
                    in = socket.getInputStream();
                    out = socket.getOutputStream();

                    bin = new BufferedReader(new InputStreamReader(in));
                    pout = new PrintWriter(new OutputStreamWriter(out));

                    if(in != null && out != null && bin != null && pout != null) {
                        jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Socket OK");

                        // Plain GET over a raw socket. The headers are read line by line from
                        // in, and the bytes that follow are then read from in.
                        pout.println("GET " + file + " HTTP/1.0");
                        pout.println("\r\n");
                        pout.flush();

                        jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Socket GET Requested");

                        while (true) {
                            // Headers are read with readRawLine straight from the socket stream,
                            // because a BufferedReader would read ahead and take body bytes with
                            // it.
                            String line = readRawLine(in);
                            if (line.length() <= 0)
                                break;
                            jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: response: " + line);                            
                            response += line + "\n";
                        }
                        buf = new byte[size];
                        int read = in.read(buf);
                        jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: num read : " + read);                        

                        in.close();
                        out.close();
                        bin.close();
                        pout.close();
                    } else {
                       jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: Unable to open socket");
                    }
                }

                jiLogManager.logText(ctx, System.currentTimeMillis() + "> Net: ------------------------------------- header analysis complete");
             } catch(Exception ex) {
                ex.printStackTrace();
            }
        } catch(Exception e) {
            e.printStackTrace();
            try {
                if(socket != null)
                    socket.close();
            } catch(Exception ex) {
                jiLogManager.handleException(ctx, ex);
            }
        }

        return buf;
    }

    /**
     * Reads bytes up to LF, dropping CR and treating each byte as one character: "HTTP/1.0 200
     * OK\r\n" gives "HTTP/1.0 200 OK". A blank line gives "", and end of stream with nothing read
     * gives null.
     */
    private static String readRawLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r')
                sb.append((char) c);
        }
        return (c == -1 && sb.length() == 0) ? null : sb.toString();
    }

    /**
     * Rebuilds the calendar from year to second, so the milliseconds are zero.
     */
    public static final GregorianCalendar getNowCalendar() {
        Date date = new Date();
        GregorianCalendar cal1 = new GregorianCalendar();
        cal1.setTime(date);
        return new GregorianCalendar(cal1.get(GregorianCalendar.YEAR), cal1.get(GregorianCalendar.MONTH), cal1.get(GregorianCalendar.DAY_OF_MONTH), cal1.get(GregorianCalendar.HOUR_OF_DAY), cal1.get(GregorianCalendar.MINUTE), cal1.get(GregorianCalendar.SECOND));
    }
    public static final boolean isShowTextCodes() {
        return displayTextCodes;        
    }    
    
    public static final void setShowTextCodes(boolean flag) {
        displayTextCodes = flag;        
    }    
    
    /**
     * A LocalDocumentSource is unwrapped first. A string or URL is examined only if it is a URL,
     * or a local name with a page separator. The text after the first '#' then gives the page:
     * through the pageNumber fragment parameter when FILE_ATTACHMENT_HANDLING is set, otherwise
     * parsed directly with 1 as the fallback. "a.tif#3", where a.tif exists, gives 3, and text
     * without '#' gives defaultVal. A PageLocator gives its own page number.
     */
    public static final int extractPageFromURLWithDefault(Object source, int defaultVal, String ctx) {
        if (source instanceof LocalDocumentSource)
            return extractPageFromURLWithDefault(((LocalDocumentSource)source).getOriginalSource(), defaultVal, ctx);
        else if (source instanceof String || source instanceof URL) {
            String url = null;
            if (source instanceof URL)
                url = source.toString();
            else 
                url = (String)source;
            int page = defaultVal;
            try {
                if (!isURL(url) && !filenameContainsPageSeparator(ctx, url))
                    return defaultVal;            
                int index = url.indexOf("#");
                if(index >= 0) {
                    if (jiConfig.isSet(jiConfig.FILE_ATTACHMENT_HANDLING, ctx)) {
                        page = jiUtil.parseInt(jiURLFragmentUtil.extractParameterFromURL(url, "pageNumber"), defaultVal);
                    }
                    else
                        //that will parse the text after #, which can be i.e. attA.pdf in case that is a fragment URL
                        page = jiUtil.parseInt(url.substring(index+1), 1);
                }                
            }
            catch (Exception ex) {
                page = defaultVal;
            }
            return page;
        }
        else if (source instanceof jiDocument.PageLocator)
            return ((jiDocument.PageLocator)source).pageNumber;
        return defaultVal;
    }

    /**
     * Null gives page 1, as does any source without a page.
     */
    public static final int extractPageFromURL(Object source, String ctx) {
        if (source != null)
            return extractPageFromURLWithDefault(source, 1, ctx);
        else
            return 1;
    }
    
    /**
     * Cuts the text from the last '#' only when filenameContainsPageSeparator accepts the name:
     * "c:/d/a.tif#2" gives "c:/d/a.tif" when a.tif exists and the full name does not.
     */
    public static final String extractActualFilename(String ctx, String original) {
        if (filenameContainsPageSeparator(ctx, original)) {
            int index = original.lastIndexOf('#');
            if (index >= 0 && original.length() > index + 1)
                return original.substring(0, index);
        }
        return original;
    }
    
    /**
     * True only for a non-URL name with a '#' followed by something, where the full name does not
     * exist as a file but the part before the last '#' does. A file whose real name contains '#'
     * is therefore left alone. A security failure answers false.
     */
    private static final boolean filenameContainsPageSeparator(String ctx, String original) {
        if (original == null || isURL(original))
            return false;

       int index = original.lastIndexOf('#');
       if (index < 0)
           return false;
        File file = new File(original);
        try {
            if (!file.exists() && 
                (index >= 0) && 
                (original.length() > index + 1)) {
                String realFilename = original.substring(0, index);
                File realFile = new File(realFilename);
                if (realFile.exists()) {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
                        jiLogManager.logText(ctx, "Determined actual filename to be " + realFilename + " from original " + original);
                    return true;
                }
            }
            return false;
        }
        catch (SecurityException ex) {
            jiLogManager.handleException(ctx, ex);
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
                jiLogManager.logText(ctx, "Unable to determine if filename contains a page separator due to security issue: " + original);
        }
        return false;
    }
    
    
    /**
     * Names starting with the RAMFile prefix show as "MEM"; other names, and empty ones, come back
     * unchanged.
     */
    public static final String getRamName(String name) {
        if (jiUtil.isEmpty(name))
            return name;
        if (name.startsWith("V!RF")) {
            return "MEM";
        }
        return name;
    }
    // BOM-aware reading
    private static final byte[] getBytes(jiFileRead f, String ctx) throws IOException {
        jiInputStreamWrapper wrapper = new jiInputStreamWrapper(f);
        try {
            jiBOMInputStream is = new jiBOMInputStream(wrapper);
            try {
                if (is.getBOM() != jiBOMInputStream.BOM.NONE) {
                    is.getBOM().encoding();
                    is.skipBOM();
                }
                byte[] inputBytes = new byte[is.available()];
                is.read(inputBytes);
                return inputBytes;
            } finally {
                jiIOUtil.closeQuietly(is);
            }
        } finally {
            jiIOUtil.closeQuietly(wrapper);
        }
    }
    
    /**
     * Reads the file, closing it even on failure, gunzips the bytes when skipLims is set, and
     * splits them into lines. Arguments pass to convertToLines by position: removeTextCodes
     * becomes isURL, ptrnBorderText the encoding, shortFileName the systemId and
     * downgradeTextCodes warnOnError. Blank lines are always dropped.
     */
    public static final String[] readFileAsStringList(jiFileRead f, boolean removeTextCodes, Component comp, String ptrnBorderText, String shortFileName, boolean skipLims, boolean downgradeTextCodes) throws Exception {
        byte[] inputBytes;
        try {
            inputBytes = getBytes(f, ptrnBorderText);
        }
        finally {
            jiIOUtil.closeQuietly(f);
        }

        if (skipLims)        
            inputBytes = jiZip.unGzip(inputBytes, null);        
        return convertToLines(inputBytes, removeTextCodes, comp, ptrnBorderText, f.getLoggingName(), shortFileName, downgradeTextCodes, true);
    }    
    
    /**
     * A name starting with the RAMFile prefix carries its content after the prefix; it is encoded
     * with ptrnBorderText or the platform charset and never gunzipped. Any other name is read as a
     * file. Errors are logged against shortFileName and give null, so an exception from
     * convertToLines does not reach the caller.
     */
    public static final String[] readFileAsStringList(String fileName, boolean removeTextCodes, Component comp, String ptrnBorderText, String shortFileName, boolean skipLims, boolean downgradeTextCodes) throws Exception {
        try {
            byte[] inputBytes;
            
            if (fileName.startsWith("V!RF")) {                
                fileName = fileName.substring("V!RF".length());
                if (ptrnBorderText != null) {
                    inputBytes = fileName.getBytes(ptrnBorderText);
                } else {
                    inputBytes = fileName.getBytes();
                }
            } else {
                jiFile f = fileFactory.createInstance(fileName, false, false, 0, shortFileName);
                try {
                    inputBytes = getBytes(f, ptrnBorderText);                        
                }
                finally {
                    jiIOUtil.closeQuietly(f);
                }

                if (skipLims)        
                    inputBytes = jiZip.unGzip(inputBytes, null);
            }
            return convertToLines(inputBytes, removeTextCodes, comp, ptrnBorderText, fileName, shortFileName, downgradeTextCodes, true);
        } catch(Exception ex) {
            jiLogManager.handleException(shortFileName, ex);
        }
        return null;
    }

    /**
     * Decodes the bytes with encoding, or with getDefaultEncoding when it is null, and splits them
     * into lines. A bad charset name falls back to the default at once. A read error is retried
     * once after rewinding, using the default encoding, or no charset at all when the default was
     * the one that failed. The lines are then trimmed; lines starting with "//" or "<" become "",
     * and blank lines are dropped or kept as "" according to ignoreBlankLines.
     */
    public static final String[] convertToLines(final byte[] bytes, final boolean isURL, final Component parentWindow, final String encoding, final String URLAddress, final String systemId, final boolean warnOnError, final boolean ignoreBlankLines) throws Exception {
        String[] lines = null;
        String msgTitle = "";
        try {
            List tempLines = new ArrayList();
            String line = "";
            int length = -1;
            int lineCount = 0;
            int byteIndex = 0;
            String localEncoding = encoding != null ? encoding : getDefaultEncoding(systemId);

            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

            InputStreamReader in = null;
            BufferedReader bRead = null;

            int reTryCount = 2; // first attempt plus one retry with a fallback encoding
            while (reTryCount > 0) {
                try {
                    if (!jiUtil.isEmpty(localEncoding)) {
                        in = new InputStreamReader(bais, localEncoding);
                    } else {
                        in = new InputStreamReader(bais);
                    }
                } catch (Exception e) {
                    jiLogManager.logText(systemId, "Error processing file with encoding: " + localEncoding);
                    e.printStackTrace();
                    // A charset name the JVM does not know fails here, before any reading, and is
                    // replaced by the default.
                    localEncoding = getDefaultEncoding(systemId); //revert to default
                    jiLogManager.logText(systemId, "Using default encoding : " + localEncoding);
                    in = new InputStreamReader(bais, localEncoding);
                }

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                    jiLogManager.logText(systemId, "Encoding: " + localEncoding);
                }
                try {
                    bRead = new BufferedReader(in);

                    for (line = bRead.readLine(); line != null; line = bRead.readLine()) {
                        if (line != null) {
                            lineCount++;
                            tempLines.add(line);
                        }
                    }
                    // Reaching the end of input without an error ends the retry loop.
                    reTryCount = 0;
                } catch (Exception e) {
                    jiLogManager.logText(systemId, "Error processing file: " + e);

                    jiLogManager.logText(systemId, "Error processing file with encoding: " + localEncoding);
                    reTryCount--;
                    if (reTryCount > 0) {
                        // reset rewinds the ByteArrayInputStream to its start, since no mark was
                        // set, so the retry decodes the whole input again.
                        bais.reset();
                        String defaultEncoding = getDefaultEncoding(systemId);
                        if (defaultEncoding != null && localEncoding != null) {
                            if (defaultEncoding.equalsIgnoreCase(localEncoding)) {
                                localEncoding = "";
                            } else {
                                localEncoding = getDefaultEncoding(systemId);
                            }
                        } else {
                            localEncoding = getDefaultEncoding(systemId);
                        }
                        jiLogManager.logText(systemId, "Retrying with with encoding: " + (jiUtil.isEmpty(localEncoding) ? "DEFAULT" : localEncoding));
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (IOException ex) {
                        }
                        try {
                            if (bRead != null) {
                                bRead.close();
                            }
                        } catch (IOException ex) {
                        }
                    } else {
                        jiLogManager.logText(systemId, "Aborting");
                    }
                    jiLogManager.handleException(systemId, e);
                }
            }

            try {
                if (bRead != null) {
                    bRead.close();
                }
                if (in != null) {
                    in.close();
                }
                if (bais != null) {
                    bais.close();
                }
            } catch (IOException e) {
            }

            List outLines = tempLines;
            if (ignoreBlankLines && tempLines.size() > 0) {
                String tempLine = "";
                outLines = new ArrayList();
                for (final Object o : tempLines) {
                    tempLine = (String) o;
                    tempLine = strTrim(tempLine);
                    tempLine = strTrimCRLF(tempLine);
                    if (!jiUtil.isEmpty(tempLine)) {
                        outLines.add(o);
                    }
                }
            }

            // The output keeps a slot for every line, so comment and markup lines leave "" behind
            // rather than disappearing. With ignoreBlankLines set, every remaining line is
            // non-empty after trimming.
            if (outLines.size() > 0) {
                lines = new String[outLines.size()];
                line = "";
                String tempLine = "";
                int i = 0;
                for (final Object o : outLines) {
                    tempLine = (String) o;
                    tempLine = strTrim(tempLine);
                    tempLine = strTrimCRLF(tempLine);
                    if (!jiUtil.isEmpty(tempLine)) {
                        if (tempLine.startsWith("//")) {
                            lines[i] = "";
                        } else if (tempLine.startsWith("<")) {
                            lines[i] = "";
                        } else {
                            lines[i] = tempLine;
                        }
                    } else if (!ignoreBlankLines) {
                        lines[i] = "";
                    }
                    i++;
                }
            } else {
                // An empty result gives null. The zero-length message is built only when a parent
                // window is given, and thrown only when warnOnError is set and isURL is false.
                if (parentWindow != null) {
                    msgTitle = URLAddress + "\n" + " ----- " + jiMsg.strRes(jiMsgConstants.ioZeroLength, systemId) + " -----";
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(systemId, e);
        }

        if (warnOnError && !isURL) {
            if (msgTitle.length() > 0) {
                throw new Exception(msgTitle);
            }
        }
        return lines;
    }

    /**
     * Values starting with "url:" in any case pass through unchanged, as do empty ones. Others are
     * encrypted from their platform-charset bytes by the shared encrypter and upper-cased.
     */
    public static final String encryptPassword(String pw) throws Exception {
        if (!isEmpty(pw)) {
            if (pw.toLowerCase().startsWith("url:")) {
                return pw;
            }
            if (encrypter == null) {
                encrypter = new jiEncrypt();
            }
            return new String(encrypter.encrypt(pw.getBytes(), 0, true)).toUpperCase();
        }
        return pw;
    }

    /**
     * Reverses encryptPassword. The input is upper-cased before decrypting, so the stored text may
     * be in any case. If decryption fails the input is returned unchanged, so plain text also
     * comes back as itself.
     */
    public static final String decryptPassword(String pw) throws Exception {

        if (!isEmpty(pw)) {
            if (pw.toLowerCase().startsWith("url:")) {
                return pw;
            }
            try {
                if (encrypter == null) {
                    encrypter = new jiEncrypt();
                }
                return new String(encrypter.decrypt(pw.toUpperCase().getBytes(), true));
            } catch (Exception e) {
                return pw;

            }
        }
        return pw;
    }

    /**
     * Both passwords must be non-empty. A defined password of the form "url:<path>" is checked
     * remotely: the input is URL-encoded, appended to the path, resolved against the codebase and
     * fetched through the cache. The answer counts as valid when it contains "passwordok" in any
     * case. Any other defined password must equal the input exactly, case included.
     */
    public static final boolean verifyPassword(String inputtedPassword, String definedPassword, jiNetCache cache, Object source, String sysId, jiStatusListener listener) {
        String verifyPassword = null;
        if (!jiUtil.isEmpty(inputtedPassword) && !jiUtil.isEmpty(definedPassword)) {
            if (definedPassword.toLowerCase().startsWith("url:")) {
                final String urlPath = definedPassword.substring(4);
                String url = null;
                LocalDocumentSource file = null;
                URL obj = null;
                try {
                    // Spaces become %20 and dots %2E, so path "check?pw=" with input "a b.c" gives
                    // "check?pw=a%20b%2Ec".
                    url = urlPath + URLEncoder.encode(inputtedPassword, "UTF-8").replace("+", "%20").replace(".", "%2E");
                    obj = new URL(jiUtil2.getCodeBase(sysId), url);
                    file = cache.getFile(15, obj, false, false, "", source, listener, null);
                } catch (Exception e) {
                    jiLogManager.handleException(sysId, e);
                    return false;
                }
                if (file != null) {
                    try {
                        jiFileRead data = fileFactory.createInstance(file, false, false, 0, false, false, sysId);
                        byte[] bArray = null;

                        try {
                            bArray = new byte[(int) data.getLengthExcludingExtension()];
                            data.read(bArray);
                        } finally {
                            data.close();
                        }
                        data = null;
                        try {
                            // The fetched copy is deleted once read; a delete failure is logged
                            // and does not change the answer.
                            file.delete(sysId);
                        } catch (Exception e) {
                            jiLogManager.handleException(sysId, e);
                        }
                        verifyPassword = new String(bArray);
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                            jiLogManager.logText(sysId, System.currentTimeMillis() + "> NetPW: Response:" + verifyPassword);
                        }

                        if (!jiUtil.isEmpty(verifyPassword)) {
                            if (verifyPassword.toLowerCase().indexOf("passwordok") >= 0) {
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                                    jiLogManager.logText(sysId, System.currentTimeMillis() + "> NetPW: Response was PASSWORD OK!");
                                }
                                return true;
                            } else {
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                                    jiLogManager.logText(sysId, System.currentTimeMillis() + "> NetPW: Response was INVALID PASSWORD!");
                                }
                                return false;
                            }
                        } else {
                            // the request URL carries the password, so only its configured part is logged
                            jiLogManager.logText(sysId, "Empty response from password server: " + urlPath);
                            return false;
                        }
                    } catch (Exception e) {
                        jiLogManager.handleException(sysId, e);
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return definedPassword.equals(inputtedPassword);
            }
        } else {
            return false;
        }
    }

    public static final void clearClipText() {
        clipTextSet = false;
        clipText = null;
    }

    public static final void setClipText(String theClipText) {
        clipTextSet = true;
        clipText = theClipText;
    }

    public static final String getClipText() {
        return clipText;
    }

    public static final boolean isClipText() {
        return clipTextSet;
    }

    /**
     * Appends the hot key to the title when SHOW_HOT_KEYS is on and the key text is neither empty
     * nor a lone "-". "s-" and "c-" become the AWT names for Shift and Control joined by '-';
     * everything before the last '-' is the modifier, and the key part comes from the key code.
     * Key text "c-p" with VK_P and title "Print" gives "Print (Ctrl-P)" where AWT names Control
     * "Ctrl".
     */
    public static final String addHotKeyMenu(final String theHotKey, int keyCode, final String menuTitle, final String docId) {
        if (jiConfig.isSet(jiConfig.SHOW_HOT_KEYS, docId)) {
            String sHotKey = jiUtil.strTrim(theHotKey);
            if (!jiUtil.isEmpty(sHotKey)) {
                final String ALT_MODIFIER = "-";
                final String TAIL_MODIFIER = "+";
                if (!sHotKey.equals(ALT_MODIFIER)) {
                    // The text "f1" forces the F1 key code. With a negative code and no such
                    // override, the title is returned unchanged.
                    if (sHotKey.toLowerCase().equals("f1")) {
                        keyCode = KeyEvent.VK_F1;
                    }
                    if (keyCode >= 0) {
                        String sNewKeyText = jiUtil.strReplace(sHotKey, "s-", KeyEvent.getKeyText(KeyEvent.VK_SHIFT) + ALT_MODIFIER);
                        sNewKeyText = jiUtil.strReplace(sNewKeyText, "c-", KeyEvent.getKeyText(KeyEvent.VK_CONTROL) + ALT_MODIFIER);
                        int nMod = sNewKeyText.lastIndexOf(ALT_MODIFIER);
                        String MOD = null;
                        if (nMod >= 0) {
                            MOD = sNewKeyText.substring(0, nMod);
                        }
                        String keyStr = sHotKey;
                        // Plus and minus keys show as "+" and "-", number-pad keys keep the
                        // configured text, and any other code uses the upper-cased AWT key name.
                        switch (keyCode) {
                            case KeyEvent.VK_PLUS:
                            case KeyEvent.VK_ADD:
                                keyStr = TAIL_MODIFIER;
                                break;

                            case KeyEvent.VK_MINUS:
                            case KeyEvent.VK_SUBTRACT:
                                keyStr = ALT_MODIFIER;
                                break;

                            case KeyEvent.VK_NUMPAD0:
                            case KeyEvent.VK_NUMPAD1:
                            case KeyEvent.VK_NUMPAD2:
                            case KeyEvent.VK_NUMPAD3:
                            case KeyEvent.VK_NUMPAD4:
                            case KeyEvent.VK_NUMPAD5:
                            case KeyEvent.VK_NUMPAD6:
                            case KeyEvent.VK_NUMPAD7:
                            case KeyEvent.VK_NUMPAD8:
                            case KeyEvent.VK_NUMPAD9:
                                // keep the configured key text
                                break;

                            default:
                                keyStr = KeyEvent.getKeyText(keyCode).toUpperCase();
                        }
                        if (MOD != null) {
                            keyStr = MOD + "-" + keyStr;
                        }
                        return menuTitle + " (" + keyStr + ")";
                    }
                }
            }
        }
        return menuTitle;
    }

    public static final String addHotKeyButton(final String theHotKey, final int keyCode, final String menuTitle, final String docId) {
        return addHotKeyMenu(theHotKey, keyCode, menuTitle, docId);
    }

    /**
     * Uses a margin of 0.
     */
    public static final byte[] decompressMonoLine(short[] data, int dLen, int iTargetBufSize) {
        return decompressMonoLine(data, dLen, iTargetBufSize, 0);
    }

    /**
     * Inverse of the run-length coders here: the first entry is the leading run of 0 pixels, and
     * the runs then alternate between 0xFF and 0. Entries are read unsigned, so a run can reach
     * 65535, and runs are clipped to dLen. Runs 2,3,1 with dLen 6 give 0,0,FF,FF,FF,0. Empty input
     * gives a zeroed array of the target size.
     */
    public static final byte[] decompressMonoLine(short[] data, int dLen, int iTargetBufSize, int iTargetBufSizeMargin) {
        byte[] buff2 = new byte[dLen];
        int nexti;
        int nextByteSet = 1;
        int startPos = 1;

        int dataLen = data.length;
        if (iTargetBufSize < 0) {
            iTargetBufSize = dLen;
        }

        if (dataLen == 0) {
            // No pixels!
            return new byte[iTargetBufSize];
        }
        try {
            int pos = data[0] & 0xFFFF;
            while (pos < dLen && startPos < dataLen) {
                if (nextByteSet == 1) {
                    // A run reaching past dLen is clipped, so the fill stays inside the buffer.
                    nexti = (pos + (data[startPos] & 0xFFFF));
                    if (nexti > dLen) {
                        nexti = dLen;
                    }
                    for (int j = pos; j < nexti; j++) {
                        buff2[j] = (byte) 0xFF;
                    }
                    pos = nexti;
                } else {
                    pos = (pos + (data[startPos] & 0xFFFF));
                }
                nextByteSet = 1 - nextByteSet;
                startPos++;
            }
        } catch (Exception e) {
            jiLogManager.handleException("", e);
        }

        try {
            // Nearest-neighbour resampling to iTargetBufSize when it is positive and differs from
            // dLen, plus iTargetBufSizeMargin spare zero bytes. Going from dLen 6 to 3 takes
            // source bytes 0, 2 and 4.
            if (iTargetBufSize > 0 && dLen != iTargetBufSize) {
                byte[] buff3 = new byte[iTargetBufSize + iTargetBufSizeMargin];
                for (int i = 0; i < iTargetBufSize; i++) {
                    buff3[i] = buff2[i * dLen / iTargetBufSize];
                }
                buff2 = buff3;
            }
        } catch (Exception e) {
            jiLogManager.handleException("", e);
        }
        return buff2;
    }

    /**
     * Same decoding for int runs, without the empty-input shortcut, the clipping or the margin, so
     * dLen must cover the sum of the runs.
     */
    public static final byte[] decompressMonoLine(int[] data, int dLen, int iTargetBufSize) {
        byte[] buff2 = new byte[dLen];
        int nexti;
        int nextByteSet = 1;
        int pos = 0;
        int startPos = 1;

        int dataLen = data.length;
        pos = data[0] & 0xFFFF;
        try {
            while (pos < dLen && startPos < dataLen) {
                if (nextByteSet == 1) {
                    nexti = (pos + (data[startPos] & 0xFFFF));
                    for (int j = pos; j < nexti; j++) {
                        buff2[j] = (byte) 0xFF;
                    }
                    pos = nexti;
                } else {
                    pos = (pos + (data[startPos] & 0xFFFF));
                }
                nextByteSet = 1 - nextByteSet;
                startPos++;
            }
        } catch (Exception e) {
            jiLogManager.handleException("", e);
        }
        try {
            if (iTargetBufSize > 0 && dLen != iTargetBufSize) {
                byte[] buff3 = new byte[iTargetBufSize];
                for (int i = 0; i < iTargetBufSize; i++) {
                    buff3[i] = buff2[i * dLen / iTargetBufSize];
                }
                buff2 = buff3;
            }
        } catch (Exception e) {
            jiLogManager.handleException("", e);
        }
        return buff2;
    }

    /**
     * Produces a packed mono image from colour.
     */
    public static final byte[] colourDataToCompactedMono(final int[] colourData, final int PX_WIDTH, final int PX_HEIGHT, final int BACKGROUND_COLOUR, final boolean ensureWORDAlignment) {
        // Packs colour pixels into one bit per pixel, most significant bit first. A row takes
        // ceil(width / 8) bytes, padded up to a multiple of four with ensureWORDAlignment, so
        // width 10 gives 2 bytes, padded to 4. Against a white background (-1), a pixel whose
        // channel sum exceeds 384 sets its bit. Against any other background, a sum below 384 sets
        // it. A sum of exactly 384 never does.
        int scan = PX_WIDTH / 8;
        if (scan * 8 != PX_WIDTH) {
            scan++;
        }
        if (ensureWORDAlignment) {
            int rem = scan % 4;
            if (rem > 0) {
                scan += 4 - rem;
            }
        }
        final int IMG_SCAN = scan;
        final byte[] newData = new byte[IMG_SCAN * PX_HEIGHT];
        try {
            final boolean whiteBG = BACKGROUND_COLOUR == -1;
            int i = 0;
            int j = 0;
            int r = 0;
            int g = 0;
            int b = 0;
            int rgb = 0;
            for (i = 0; i < PX_HEIGHT; i++) {
                int bit = 128;
                for (j = 0; j < PX_WIDTH; j++) {
                    rgb = colourData[(i * PX_WIDTH) + j];
                    r = (rgb & 0x00FF0000) >> 16;
                    g = (rgb & 0x0000FF00) >> 8;
                    b = (rgb & 0x000000FF);

                    if (whiteBG ? ((r + g + b) > 128 * 3) : ((r + g + b) < 128 * 3)) {
                        newData[(i * IMG_SCAN) + ((j / 8))] |= (byte) bit;
                    }
                    bit >>= 1;
                    if (bit == 0) {
                        bit = 128;
                    }
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException("", e);
        }
        return newData;
    }

    /**
     * Run-length encodes a line of mono pixels; the first run counts pixels of value 0.
     */
    public static final short[] compressMonoLine(byte[] monoLine) {
        // Delegates without the extra leading empty run.
        return compressMonoLine(monoLine, false);
    }

    /**
     * Runs alternate starting with byte value 0, and a run ends at any change of value. Bytes
     * 0,0,1,1,1 give 2,3; bytes 1,1,0 give 0,2,1, where the 0 stands for an empty first run.
     * forceStartWithWhite puts one more 0 in front.
     */
    public static final short[] compressMonoLine(byte[] monoLine, boolean forceStartWithWhite) {
        int mlLen = monoLine.length;
        byte pixelState = 0;
        short runLength = 0;
        short[] mlOut = new short[mlLen + 2];
        int j = 0;

        if (forceStartWithWhite) {
            mlOut[j++] = 0;
        }

        for (int i = 0; i < mlLen; i++) {
            byte currentState = monoLine[i];
            if (currentState != pixelState) {
                mlOut[j++] = runLength;
                pixelState = currentState;
                runLength = 1;
            } else {
                runLength++;
            }
        }
        if (runLength > 0) {
            mlOut[j++] = runLength;
        }
        short finalOut[] = new short[j];
        System.arraycopy(mlOut, 0, finalOut, 0, j);
        return finalOut;
    }

    /**
     * Make a packed pixel display, based on a gray scale image.
     */
    public static final short[] compressMonoLineOfGray(byte[] rasterLine, int VALUE_FOR_BLACK, int[] grayScaleColorArray) {
        // Looks each byte up in the palette, as an unsigned index, and counts a pixel as dark when
        // its channel average is below VALUE_FOR_BLACK. Runs start with dark pixels: averages 10,
        // 10, 200 with threshold 128 give 2,1, and a line that starts light gives a 0 first.
        int lineLen = rasterLine.length;
        short[] compLine = new short[lineLen + 1];
        boolean currentPixelState = false;
        boolean fromPixelState = false;
        int pixCount = 0;
        int i = 0;
        short j = 0;
        int r = 0;
        int g = 0;
        int b = 0;
        int rgb = 0;
        for (i = 0; i < lineLen; i++) {
            rgb = grayScaleColorArray[rasterLine[i] & 0xFF];
            r = (rgb & 0x00FF0000) >> 16 & 0xFF;
            g = (rgb & 0x0000FF00) >> 8 & 0xFF;
            b = (rgb & 0x000000FF) & 0xFF;
            currentPixelState = (r + g + b) / 3 < VALUE_FOR_BLACK ? false : true;
            if (currentPixelState != fromPixelState) {
                compLine[pixCount++] = j;
                fromPixelState = currentPixelState;
                j = 1;
            } else {
                j++;
            }
        }
        if (j > 0) {
            compLine[pixCount++] = j;
        }
        short finalOut[] = new short[pixCount];
        System.arraycopy(compLine, 0, finalOut, 0, pixCount);
        return finalOut;
    }

    /**
     * Make a packed pixel display, based on a colour image.
     */
    public static final short[] compressMonoLineOfColor(int[] colourLine, int VALUE_FOR_BLACK) {
        // Same dark and light runs as the grey variant, with the colour taken straight from each
        // int and alpha ignored.
        int lineLen = colourLine.length;
        short[] compLine = new short[lineLen + 1];
        boolean currentPixelState = false;
        boolean fromPixelState = false;
        int pixCount = 0;
        int i = 0;
        short j = 0;
        int rgb = 0;
        int r = 0;
        int g = 0;
        int b = 0;
        for (i = 0; i < lineLen; i++) {
            rgb = colourLine[i] & 0x00FFFFFF;
            r = (rgb & 0x00FF0000) >> 16 & 0xFF;
            g = (rgb & 0x0000FF00) >> 8 & 0xFF;
            b = (rgb & 0x000000FF) & 0xFF;
            currentPixelState = (r + g + b) / 3 < VALUE_FOR_BLACK ? false : true;
            if (currentPixelState != fromPixelState) {
                compLine[pixCount++] = j;
                fromPixelState = currentPixelState;
                j = 1;
            } else {
                j++;
            }
        }
        if (j > 0) {
            compLine[pixCount++] = j;
        }
        short finalOut[] = new short[pixCount];
        System.arraycopy(compLine, 0, finalOut, 0, pixCount);
        return finalOut;
    }

    /**
     * Trims the text, then copies characters while reacting to lower-case 'i'. After the first
     * space, an 'i' ends the copy. In the first word, an 'i' clears what was copied when the text
     * has several words or the 'i' lies in the first half, and ends the copy otherwise. "abcdi"
     * gives "abcd"; "ai bc" gives "bc".
     */
    private static final String validTurkishCertname(final String strToFilter) {
        String retStr = "";
        String compareStr = strTrim(strToFilter);
        char[] chars = compareStr.toCharArray();

        boolean first = true;
        int numToks = 1;

        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == ' ') {
                numToks++;
            }
        }

        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == ' ') {
                first = false;
                retStr += chars[i];
            } else if (chars[i] == 'i') {
                if (!first) {
                    break; //stop here
                }
                if (numToks > 1) {
                    retStr = "";
                } else if (i < chars.length / 2) {
                    retStr = ""; //ignore
                } else {
                    break; //stop here
                }
            } else {
                retStr += chars[i];
            }
        }
        return strTrim(retStr);
    }

    /**
     * Null when both labels are equal ignoring case, as with "Page 1" and "page 1"; otherwise the
     * first label.
     */
    public static final String getNulledPageLabel(final String pageLabel, final String pageLabelToCompare) {
        if (pageLabel != null && pageLabelToCompare != null && pageLabel.toLowerCase().equals(pageLabelToCompare.toLowerCase())) {
            return null;
        }
        return pageLabel;
    }

    public static final Object getNewFilenetURL(final Object url, final String objStore, final long doc, final String vsId, final int pageID, final boolean produceProblem) {
        return getNewFilenetURL(url, objStore, doc + "", vsId, pageID, produceProblem);
    }

    public static final Object getNewFilenetURL(final Object url, final String objStore, final String doc, final String vsId, final int pageID, final boolean produceProblem) {
        String urlStr = "";
        try {
            urlStr = url.toString();
            int objStoreIndx = url.toString().toLowerCase(Locale.ENGLISH).indexOf(objStore.toLowerCase(Locale.ENGLISH));
            if (objStoreIndx == -1) {
                objStoreIndx = urlStr.indexOf(objStore);
            }
            if (objStoreIndx >= 0) {
                final String urlLHS = urlStr.substring(0, objStoreIndx + objStore.length());
                final String urlRHS = urlStr.substring(objStoreIndx + objStore.length(), urlStr.length());
                int amperstandIndex = urlRHS.indexOf("&");
                if (amperstandIndex >= 0) {
                    if (produceProblem) {
                        // wrap the document id in encoded braces
                        urlStr = urlLHS + "%7B" + doc + "%7D" + urlRHS.substring(amperstandIndex);
                    } else {
                        urlStr = urlLHS + doc + urlRHS.substring(amperstandIndex);
                    }
                } else {
                    urlStr = urlLHS + doc;
                }
            }

            int vsIdIndx = urlStr.toLowerCase(Locale.ENGLISH).indexOf(vsId.toLowerCase(Locale.ENGLISH));
            if (vsIdIndx == -1) {
                vsIdIndx = urlStr.indexOf(vsId);
            }
            if (vsIdIndx >= 0) {
                final String urlLHS = urlStr.substring(0, vsIdIndx + vsId.length());
                final String urlRHS = (urlStr.substring(vsIdIndx + vsId.length(), urlStr.length()));
                int amperstandIndex = (urlRHS.indexOf("&"));
                if (amperstandIndex >= 0) {
                    urlStr = urlLHS + pageID + urlRHS.substring(amperstandIndex);
                } else {
                    urlStr = urlLHS + (pageID);
                }
            }
            return new URL(urlStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lazily creates default mappings; the setter below replaces them.
     */
    public static final jiTextKeyMappings getAnnotationInputKeyMappings() {
        if (annotationKeyMappings == null) {
            annotationKeyMappings = new jiTextKeyMappings();
        }
        return annotationKeyMappings;
    }

    public static final void setAnnotationInputKeyMappings(String[] annotationKeyMappings, String keyMappingsLabel) {
        jiUtil.annotationKeyMappings = new jiTextKeyMappings(annotationKeyMappings, keyMappingsLabel);
    }

    /**
     * returns true if every colour in this palette has r = g = b
     */
    public static final boolean isPaletteGrayColors(final int[] palette, final String docID) {
        // True when every entry has equal red, green and blue, with alpha ignored; an empty
        // palette is also true.
        try {
            int nn = -1;
            int pLen = palette.length;
            for (int i = 0; i < pLen; i++) {
                if (!isGrayColour(palette[i])) {
                    return false;
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(docID, e);
        }
        return true;
    }

    public static final boolean isGrayColour(final int colour) {
        int p0 = (colour & 0x00FF0000) >> 16;
        int p1 = (colour & 0x0000FF00) >> 8;
        int p2 = (colour & 0x000000FF);
        return p0 == p1 && p0 == p2 && p1 == p2;
    }

    /**
     * Returns True if the provided palette is a gray palette. this is distinctly different from the previous method. 
     */
    public static final boolean isPaletteGray(final int[] palette) {
        // Stricter than isPaletteGrayColors: it needs at least 255 entries, all grey, with no two
        // neighbouring entries identical. A 256-step ramp passes; a palette that repeats an entry
        // next to itself does not.
        try {
            int nn = -1;
            int iRGBColor = -1;
            int pLen = palette.length;
            if (pLen < 255) {
                return false;
            }
            for (int i = 0; i < pLen; i++) {
                iRGBColor = palette[i];
                int p0 = (iRGBColor & 0x00FF0000) >> 16;
                int p1 = (iRGBColor & 0x0000FF00) >> 8;
                int p2 = (iRGBColor & 0x000000FF);
                if (p0 != p1) {
                    return false;
                }
                if (p0 != p2) {
                    return false;
                }
                if (i > 0) {
                    if (nn == iRGBColor) {
                        return false;
                    }
                }
                nn = iRGBColor;
            }
        } catch (Exception e) {
            jiLogManager.handleException("", e);
        }
        return true;
    }

    /**
     * A palette counts as mono when every non-zero entry is white or has red equal to blue, and it
     * holds at most two distinct values. The array of seen values starts filled with zeros, so
     * entry 0 counts as already seen and never towards the two. Black and white give true; adding
     * 0xFF808080 makes three values and false.
     */
    public static final boolean isPaletteMono(final int[] palette) {
        boolean isMono = true;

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
                    if (uniqueVal[j] == uniqueColor) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    uniqueVal[uniqueValLen++] = uniqueColor;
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
    
    /**
     * Empty while the rate is unknown. Seconds are rounded up by Math.round(s + 0.5), so 2.2 s
     * becomes 3, and an exact 2.0 also becomes 3. Up to 1 gives one second, under 60 gives
     * seconds, and exactly 60 gives one minute. Longer times give (t + 15) / 60 minutes, so 100 s
     * gives 1 and 105 s gives 2.
     */
    public static final String getTimeToDownload(final long length, final String pool) {
        String timestring = ""; //we know nothing
        if (bytesPerSecond > 0) {
            double seconds = 0;
            try {
                seconds = length
                        / bytesPerSecond;
            } catch (final Exception anException) {
                jiLogManager.handleException(pool, anException);
            }
            final int roundedTime = (int) ((double) Math
                    .round(seconds + 0.5));

            if (roundedTime <= 1) {
                timestring = "1 "
                        + jiMsg.strRes(jiMsgConstants.infoSecond, pool);
            } else if (roundedTime < 60) {
                timestring = ""
                        + roundedTime
                        + " "
                        + jiMsg.strRes(jiMsgConstants.infoSeconds, pool);
            } else if (roundedTime == 60) {
                timestring = "1 "
                        + jiMsg.strRes(jiMsgConstants.infoMinute, pool);
            } else {
                int roundedMinutes = (roundedTime + 15) / 60;

                String strPlural = "";
                if (roundedMinutes <= 1) {
                    strPlural = jiMsg.strRes(
                            jiMsgConstants.infoMinute, pool);
                } else {
                    strPlural = jiMsg.strRes(
                            jiMsgConstants.infoMinutes, pool);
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

    /**
     * Logs one "index: r, g, b" line per non-zero palette entry; zero entries are skipped.
     */
    public static final void showPalette(final int[] palette,
            final String pool,
            final boolean outputFile) {
        try {
            final int ilimit = palette.length;
            String message = "";
            for (int i = 0; i < ilimit; i++) {
                final int entry = palette[i];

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

        // Parses key=value lines. Any character below a space, such as CR, LF or tab, ends a pair,
        // and only the first '=' splits it, so later ones stay in the value. Keys are lower-cased;
        // both parts are trimmed and stripped of surrounding quotes, and pairs with an empty part
        // are dropped, so Zoom = "50" gives zoom mapped to 50. With isUtf8 a BOM is skipped and
        // its encoding used; without a BOM the platform charset decodes the bytes.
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


                if (code < ' ') {
                    // check
                    inkey = true;

                    String key = removeQuotes(strTrim(keystr.toLowerCase()));
                    String value = removeQuotes(strTrim(valstr));

                    if (value.equals("") || key.equals("")) {
                    } else {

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

            // The last pair counts even when no line end follows it.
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

    /**
     * Strips one leading and one trailing double quote when the text has two or more characters,
     * so "a" in quotes gives a, while a lone quote stays as it is. Null throws.
     */
    public static final String removeQuotes(String src) {
        String str = src;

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
       // displayMode must be 0 to 5, because the index is not range-checked and other values
       // throw. When the mode is disabled, the first enabled one is returned: with text thumbs off
       // and image thumbs on, the result is 0.
       int count = 0;

        final boolean vm[] = validModes(aDoc);
        if (vm[displayMode]) {
            return displayMode;
        } //else find the first displayable mode

        for (count = 0; count < vm.length; count++) {
            if (vm[count]) {
                return count;
            }
        }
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
        // Out-of-range modes are caught and answer false.
        boolean valid = false;
        final boolean vm[] = validModes(aDoc);
        try {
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
        // The order matches THUMBS_DISPLAY_IMAGE to THUMBS_DISPLAY_ATTACHMENTS: image, text,
        // document image, document text, search and attachments. The two document modes also need
        // DOC_THUMBS_ENABLED, and search follows the document's find permission.
        String pool = aDoc.getParentId();
        return new boolean[]{
                    jiConfig.isSet(
                    jiConfig.THUMBS_IMAGE_ENABLED, pool)
                    && true,
                    (jiConfig.isSet(
                    jiConfig.THUMBS_TEXT_ENABLED, pool) && true),
                    (jiConfig.isSet(
                    jiConfig.DOC_THUMBS_ENABLED, pool)
                    && jiConfig.isSet(
                    jiConfig.DOC_THUMBS_IMAGE_ENABLED, pool) && true),
                    (jiConfig.isSet(
                    jiConfig.DOC_THUMBS_ENABLED, pool)
                    && jiConfig.isSet(
                    jiConfig.DOC_THUMBS_TEXT_ENABLED, pool) && true),
                    aDoc.isAllowFind(),
                    (jiConfig.isSet(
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

    /**
     * Synchronized, so concurrent callers each get a distinct number.
     */
    synchronized private static final int getTempFileCount() {
        return tempFileCount++;
    }

    /**
     * Builds logId_<millis hex><counter hex>.<aName> in baseDir, with both hex parts padded to at
     * least three digits. While the file exists it retries with a fresh counter, and after more
     * than 100 retries it gives up with null. Log id 7, millis hex "5f3a1c20" and counter 10 give
     * "7_5f3a1c2000a." followed by aName.
     */
    private static final String getUniqueFilename(
            int aLogId,
            int aAttempt,
            final String aName,
            final File baseDir) {
        if (aAttempt > 100) {
            return null;
        }

        String count = Integer.toHexString(getTempFileCount());
        String msts = Integer.toHexString((int) System.currentTimeMillis());

        if (count.length() < 3) {
            count = ("0000".substring(0, 3 - count.length())) + count;
        }
        if (msts.length() < 3) {
            msts = ("0000".substring(0, 3 - msts.length())) + msts;
        }

        String fname = String.valueOf(aLogId) + "_" + msts + count + "."
                + aName;

        File aFile = new File(baseDir, fname);

        if (aFile.exists()) {
            return getUniqueFilename(aLogId, aAttempt + 1,
                    aName, baseDir);
        }

        return aFile.getAbsolutePath();
    }

    /**
     * Delegates to the inherited getDocPageOfText with the localised "page" text.
     */
    public static final String getPageOfText(
            int infoPage,
            int aPageCount,
            String aPool,
            String aTotalPagesString) {
        return getDocPageOfText(infoPage, aPageCount, false, jiMsg.strRes(jiMsgConstants.ioPage, aPool),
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
        // The truncated note is given only for filters that are
        // jiFilterDefaultDelayedPagecountProvider instances; other filters whose last page was
        // found give "".
        String pageCountText = "";

        jiFilter filter = aDoc.getDocHandler().getFullPageFileFilter();

        if (filter != null && filter.getDelayedPageCountProvider() != null) {
            if (!filter.getDelayedPageCountProvider()
                    .lastPageFound()) {

                pageCountText = jiMsg.strRes(
                        jiMsgConstants.updatingCount,
                        aDoc.getParentId(),
                        new Object[]{aPageCountText});

            } else {
                if (filter instanceof jiFilterDefaultDelayedPagecountProvider) {
                    if (filter.getDelayedPageCountProvider()
                            .isLastPageError()) {
                        pageCountText = jiMsg.strRes(
                                jiMsgConstants.documentTruncated,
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
        // Filter page names are zero-based, so page 1 asks for index 0; a name "Sheet1" gives "
        // (Sheet1)".
        String end = "";

        jiFilter filter = aDoc.getDocHandler()
                .getFullPageFileFilter();

        if (filter != null) {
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

    /**
     * Deterministic key from a string's UTF-8 bytes; null or empty gives 0. Only the low four bits
     * of each byte are used, each XORed with the running state shifted right by 8. The state is
     * then advanced with the fixed multiplier and increment, and the absolute sum of the XORed
     * values is returned.
     */
    public final static long getKeyOnString(final String src) {
        try {
            if (src == null) {
                return 0;
            }

            long dig = 55665;
            long fulval = 0;

            byte[] barray = src.getBytes("UTF8");

            int tindex = 0;
            int total = barray.length;

            int shift = 8;
            int multiplier = 52845;
            int increment = 22719;

            while (tindex < total) {
                long digdiv = barray[tindex];

                digdiv = digdiv & 0xf;
                // The shift binds tighter than '^', so this is digdiv ^ (dig >> 8).
                digdiv = digdiv ^ dig >> shift;

                dig += digdiv;
                dig *= multiplier;
                dig += increment;

                fulval += digdiv;
                tindex += 1;
            }

            return Math.abs(fulval);
        } catch (Exception anException) {
            anException.printStackTrace();
            return 0;
        }
    }

    /**
     * Prints the whole file to stdout, decoded with the platform charset; errors are printed.
     */
    public static final void showFile(final String fileName, final Object addon,
            final String pool) {
        try {
            jiFile inFile1 = null;
            try {
                inFile1 = fileFactory.createInstance(fileName, false, false, 0, pool);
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
    
    /**
     * Gives "lic" on a client and "lic-server" on the server.
     */
    public static final String getLicFilename(String pool) {
        String licBase = "lic";
        
        if(CommonUtil.isServer()) {
            licBase += "-server";
        }
        
        return licBase;
    }

    /**
     * Matches names that start with the licence base name, case-sensitively, so callers pass
     * lower-case names. "lic.v1" is a licence file, "lic.txt" only when isJar is set, and "LIC.v1"
     * is not.
     */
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

    /**
     * File.equals compares abstract paths without resolving them, so "a/../b" and "b" differ; on
     * Windows the comparison ignores case.
     */
    public static final boolean matchingFiles(String one, String two) {
        boolean matching = false;

        if (one != null && two != null) {
            try {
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
        // When the first check is false, the ALLOW_ANNOTATION_ROTATION_ON_TAGS flag decides.
        // Otherwise, a page whose annotations rotate with the view answers false before the flag
        // is consulted.
        if (!isFileNET(poolId)) {
            return jiConfig.isSet(
                    jiConfig.ALLOW_ANNOTATION_ROTATION_ON_TAGS, poolId);
        }

        if (isFileNetRotateAnnotationsWithView(aPage, poolId)) {
            return false;
        }

        return jiConfig.isSet(
                jiConfig.ALLOW_ANNOTATION_ROTATION_ON_TAGS, poolId);
    }

    public static final boolean isSuppliedMimeType(final String mtype, final String[] aMimeTypeList) {
        boolean isSuppliedMimeType = false;

        if (mtype != null) {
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

    /**
     * Returns a new array in reverse order; the elements themselves are shared.
     */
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
        // The English locale makes "TITLE" become "title" even where the default locale would
        // produce a dotless i.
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

        // A null loader, or a loader of another type, answers false.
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


    /**
     * Compares bit patterns, so unlike ==, NaN equals NaN and 0.0 differs from -0.0.
     */
    public static final boolean isDoubleEqual(double aValue, double aOther) {
        return (Double.doubleToLongBits(aValue)
                == Double.doubleToLongBits(aOther));
    }

    /*
     * Convert digits to japanese mode
     */
    public static final String convertNumbers(String aName) {
        String res = aName;

        // Applies only with a Japanese default locale: each digit is replaced by the full-width
        // digit of the same value, U+FF10 plus the value, so "p12" becomes "p" followed by U+FF11
        // U+FF12.
        if (Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
            char[] numb = {
                '\uFF10'
            };

            int code = Character.codePointAt(numb, 0);

            String stringJapNumber = new String(numb);
            char[] charNAME = aName.toCharArray();

            for (int i = 0; i < charNAME.length; i++) {

                if (Character.isDigit(charNAME[i])) {
                    charNAME[i] = Character.toChars(Character.getNumericValue(charNAME[i]) + code)[0];
                }
            }

            res = new String(charNAME);
        }

        return res;
    }

    /**
     * A LocalDocumentSource is keyed on its original source and other objects on their toString,
     * so null throws.
     */
    public static long getKey(Object anObject) {
        if (anObject instanceof LocalDocumentSource) {
            return getKeyOnString(((LocalDocumentSource) anObject).getOriginalSource());
        }
        return getKeyOnString(anObject.toString());
    }

    /**
     * Returns a blank PNG aCode pixels wide and 1 pixel high.
     */
    public static byte[] getErrorImage(final int aCode, final Color aTransparency) {
        return getSmallImage(aCode, 1, aTransparency);
    }
    
    /**
     * Returns the PNG bytes of a blank image, or null when encoding fails.
     */
    public static byte[] getSmallImage(final int aPng8Number, final int aHeight, final Color aTransparency) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            writeSmallImage(aPng8Number, aHeight, aTransparency, bout);
            return bout.toByteArray();
        } catch (IOException ioe) {
            jiLogManager.handleException(null, ioe);
        }
        return null;
    }

    /**
     * With a colour, a one-entry indexed image is made; new image pixels are 0, so every pixel
     * shows that colour. Without a colour, a grey image of zero pixels is made. A colour that is
     * not fully opaque switches the encoder to 5 bands instead of 3, and height 1 selects a
     * different second encoder setting from other heights.
     */
    public static void writeSmallImage(final int aPng8Number, final int aHeight, final Color aTransparency,
            OutputStream aOutputStream) throws IOException {
        int bandCount = 3;
        if (aTransparency != null && aTransparency.getAlpha() != 0xFF) {
            bandCount = 5;
        }

        PngEncoder enc = new PngEncoder(bandCount, (aHeight == 1 ? 9 : 4));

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

            IndexColorModel cmodel = new IndexColorModel(1, 1, r, g, b, a);
            img = new BufferedImage(aPng8Number, aHeight, BufferedImage.TYPE_BYTE_INDEXED, cmodel);
        } else {
            img = new BufferedImage(aPng8Number, aHeight, BufferedImage.TYPE_BYTE_GRAY);
        }

        enc.encode(img, aOutputStream);
    }

    /**
     * Return the red green blue and if there alpha band masks respectively in that order.
     */
    public static int[] getBandMasks(String aInstanceKey, ColorModel cm) {
        // Takes the masks from a DirectColorModel, else uses the usual RGB masks with an alpha
        // mask of 0; the alpha mask is appended only when the model has alpha. A default ARGB
        // model gives 0xFF0000, 0xFF00, 0xFF and 0xFF000000.
        int amask = 0;
        int rmask = 0x00FF0000;
        int gmask = 0x0000FF00;
        int bmask = 0x000000FF;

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

        if (cm.hasAlpha()) {
            return new int[]{rmask, gmask, bmask, amask};
        }

        return new int[]{rmask, gmask, bmask};
    }

    /**
     * Loads the security dialog class named in SECURITY_DIALOG_CLASS, falling back to the built-in
     * default name, and wraps it. Any failure gives null; a security failure is also traced under
     * annotation tracing.
     */
    public static final jiFNCeSecWrapper getCeSecurityWrapper(String aInstanceKey, jiAnnotationParseHelper aHelper) {
        Class FNLibrary = null;
        jiFNCeSecWrapper FnWrapper = null;

        String FNLibraryName = aHelper.getDocumentConfig().getStr(jiDocumentConfig.SECURITY_DIALOG_CLASS);

        if (isEmpty(FNLibraryName)) {
            FNLibraryName = "com.filenet.wcm.apps.client.securityDlg.WcmSecurityInterface";
        }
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

            // This is the inherited single-argument form; a null array is passed on to the caller.
            String[] stringArray = convertToLines(aData);

            if (stringArray == null) {
                if (!isEBCDIC) {
                    if (isRemote) {
                        if (aFilename != null) {
                            fatalError += aFilename
                                    + "\n";
                        }
                        fatalError += " ----- "
                                + jiMsg
                                .strRes(jiMsgConstants.ioZeroLength,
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
