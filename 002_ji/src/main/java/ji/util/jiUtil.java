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

final public class jiUtil extends jiUtilSimple
{
    public static final boolean highResPrintVisible = true;
    public static final boolean STOP_SYSTEM_EXIT = false;
    public static boolean proMemUnload = false;
    public static final int LARGE_DOC_PAGE_COUNT = 10000;
    public static final int LARGE_DOC_ANNOT_COUNT = 2000;
    public static java.util.Set<String> dataFileErrors = new HashSet<String>();
    private static Map<String, String> httpOptions = new HashMap<>();

    // FIXME. Create jiKeyManager in given context, not globally
    private static jiKeyManager keyManager = jiCommonUtil.isServer() ? null : new jiKeyManager("jiUtil");
    /**
     * Evaluates to 18.
     */
    public static final int MIN_SCROLLBAR_WIDTH = 4 + 14;
    public static final char PASSCHAR = '*';
    public static final String RAMFile = "V!RF";
    public static final boolean allowLocks = true;
    public static boolean clipLoading = false;
    public static boolean userAbortedDownload = false;
    public static boolean trialDodgy = false;
    public static boolean licenseProblem = false;

    /**
     * 2 MB, used when the configured line bytes trigger is not positive.
     */
    private static final int lineBytesTriggerDefault = 1024 * 1024 * 2;
    private static final long checkSumC1 = 52845;
    private static final long checkSumC2 = 22719;
    public static double bytesPerSecond;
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
    public static final int	THUMBS_DISPLAY_TEXT = 1;
    public static final int	THUMBS_DISPLAY_DOC_IMAGE = 2;
    public static final int	THUMBS_DISPLAY_DOC_TEXT = 3;
    public static final int	THUMBS_DISPLAY_SEARCH = 4;
    public static final int	THUMBS_DISPLAY_ATTACHMENTS = 5;

    final static String hexFiller = "0000";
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
    private static boolean useSystemEncoding = false;		// whether to use default encoding for convert String to byte[]

    public static final int INIT_DEFAULT_ROTATION = 0;
    public static final boolean INIT_DEFAULT_INVERT = false;
    public static final int INIT_DEFAULT_FLIP = 0;
    /**
     * The defaults of 256 are half of the 512 maximums below.
     */
    public static final int INIT_DEFAULT_BRIGHTNESS = 256;
    public static final int INIT_DEFAULT_CONTRAST = 256;
    public static final int INIT_DEFAULT_LUMINANCE = 256;
    public static final int MAX_BRIGHTNESS = 512;
    public static final int MAX_CONTRAST = 512;
    public static final int MAX_LUMINANCE = 512;
    private static boolean alreadySetFocusManager = false;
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
    private static boolean gotDefaultEncoding;
    private static int printCopies = 1;

    public static boolean versionError;
    private static String newCertName = null;
    private static jiJava2KeyInterface java2KeyInterceptor;

    private static boolean displayTextCodes ;

    private static long dblClickTime = 330;

    private static boolean startUpProps;
    private static boolean allowMessageInThread = true;
    private static boolean checkWangAnnotations = true;

    private static List<String> passwordList;
    private static jiEncrypt encrypter;
    
    private static boolean clipTextSet;
    private static String clipText;
    public static String installPath;
    public static String focusParentId;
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
    /**
     * By default both foreground and background adjustment are permitted.
     */
    private static int adjustmentPermissions = FORE_AND_BACK_ADJUSTMENT; // shall we permit, i.e. which ones are permitted
    public static boolean ext1Loaded = false;
    /**
     * Maps a context id to its document; see setParent for how null parents and ids are handled.
     */
    public static ConcurrentMap<String, jiDocument> parents = new ConcurrentHashMap<>();
    public static long lastSetBoundsTime;

    private static String strLicCompany;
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
    private static final Object traceLock = new Object[0];
    public static final String FN_CE_SECURITY_CLASS = "com.filenet.wcm.apps.client.securityDlg.WcmSecurityInterface";



    /**
     * constructor (private to force use of static methods)
     */
    private jiUtil() {
    }

    public static final void outputPerformanceLog(String name) {
        perfLog.outputLog(name);
    }

    public static final boolean isNetCacheClearText() {
        return allowNetCacheClear;
    }
    public static final void seNetCacheClearText(boolean state) {
        allowNetCacheClear = state;
    }

    public static final long getMaximumColorMemory(String contextId) {
        long maxMem = 0;
        // The configured limit is in megabytes; a value of 8 gives 8 * 1024 * 1024 = 8,388,608
        // bytes. When it is zero or unset, the JVM maximum heap is used, capped at 50 MB. If
        // reading the heap size throws, the result stays 0.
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

    public static final long getFreeMemory(String docContextId) {
        long availableMem = Runtime.getRuntime().maxMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        long memLeft = 0;
        // Free heap is what the JVM may still grow by plus what is unused in the heap it already
        // holds. For example, a 512 MB maximum, 256 MB total and 56 MB free give 312 MB. When the
        // JVM has no heap limit, maxMemory returns Long.MAX_VALUE, so the result is very large.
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
        for(int i = 0; i < numResult; i += 4)
        {
            // Each source int becomes four bytes, high byte first, so 0x01020304 gives 1, 2, 3, 4.
            // The step of four ties each output group to source word i / 4.
            int data = srcData[srcStart + i / 4];
            // The byte cast keeps only the low eight bits of the shift, so no mask is needed here.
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
        // The value is copied into the performance log only while performance tracing is on.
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


    public static final void addPassword(String password, String contextId) {

        try {

            if (isEmpty(password)) {
                return;
            }
            // Passwords are stored in the same lower-cased form that isPasswordOK compares
            // against. The check keeps an equal password from being added twice, and empty
            // passwords are ignored. Failures are logged and never thrown to the caller.
            if (isPasswordOK(password, contextId)) {
                // nothing to do
            } else {
                if (passwordList == null) {
                    passwordList = new ArrayList<>();
                }
                passwordList.add(jiUtil.toLowerCaseInCode(password, 2, contextId));
            }
        } catch (Exception e) {
            jiLogManager.handleException(contextId, e);
        }
    }

    public static final boolean isPasswordOK(String password, String contextId) {
        boolean result = false;
        try {
            // Returns false until a password has been added, and also for an empty password. Empty
            // stored entries are skipped.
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
        // The new color option overrides the fast JPEG setting.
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

        // Each call must be matched by one releaseResources call, because that method decrements
        // this count and frees shared state at zero.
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
        if (jiLogManager.showClose) {
            jiLogManager.logText(parentid, "Release util resources");
        }

        // Per-context resources are always released. Shared static state is released only when the
        // count kept by inUse reaches zero, and the test uses <= so extra calls still take that
        // path.
        try {
            jiCookieHandler.releaseResources(parentid);
            jiLogManager.setLogWriter(parentid, null);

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

            // Cache files for this context are released for every caller, and this happens before
            // any shared configuration is released.
            jiCacheFile.releaseResources(parentid);

            // The shared configuration goes last, after the key manager, messages, fonts,
            // encrypter and net cache have been let go.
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
        final jiDocument returnValue;
        returnValue = parents.get(parentId);
        return returnValue;
    }

    public static final jiDocument getParentDocument(final String uniqueId) {
        final jiDocument parent = getParent(uniqueId);
        // The instanceof test also turns a missing entry into null.
        return (parent instanceof jiDocument) ? (jiDocument)parent : null;
    }


    /**
     * Add to the parents Hashtable the parent of an image handler processing
     * a document, or remove the entry when the parent is null.
     *
     * @param nextParent	the document object processing the current document
     * @param contextId
     */
    public static final void setParent(jiDocument nextParent, final String contextId) {
        // A null parent removes the context's entry. A null contextId with a non-null parent is
        // ignored, because ConcurrentHashMap rejects null keys.
        if (nextParent == null)
        {
            parents.remove(contextId);
        } else if (contextId != null) {
            parents.put(contextId, nextParent);
        }
    }

    public static final boolean isAnnotationClearTextOnSelection(final String annotationText, String contextId) {

        // Returns false when the option is off or the text is empty. If no clear-text list is
        // configured, any text is cleared. Otherwise the text must equal a list entry after both
        // are trimmed and lower-cased, so " Note " matches "note".
        if (!jiDocumentConfig.isSet(contextId, jiDocumentConfig.ANNOTATION_CLEAR_TEXT_ON_SELECTION) || isEmpty(annotationText)) {
            return false;
        }

        if (jiDocumentConfig.getStrArray(contextId, jiDocumentConfig.CLEAR_ANNOTATION_TEXT_LIST)!=null) {
            boolean found = false;
            final String lowerAnnotText = strTrim(annotationText.toLowerCase());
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
        // Indexed images get the same trigger as lines, so this returns the line value when either
        // isLine or isIndexed is true.
        return getLineBytesTrigger(isMono, isLine || isIndexed, contextId);
    }

    /**
     * Retrieves the value of the number of bytes of memory allocated used for
     * rendering depending on whether a line or a page is being rendered.
     * @param contextId the context whose configuration is read
     */
    public static final long getLineBytesTrigger(boolean isMono, boolean isLine, String contextId) {
        // Starts from the configured trigger, or from the 2 MB default when the setting is zero or
        // negative. RAM rendering multiplies by 500 whether or not a line is rendered; otherwise a
        // whole page gets ten times the line value. With the default, RAM rendering gives
        // 2,097,152 * 500 = 1,048,576,000 bytes, a page gives 20,971,520 and a line keeps
        // 2,097,152.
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

    public static final long getBandBytesTrigger(boolean isMono, boolean isLine, boolean isIndexed, String contextId) {
        // Bands use the same trigger as lines.
        return getLineBytesTrigger(isMono, isLine, isIndexed, contextId);
    }

    /**
     * sets the size of the image to use to represent a note
     *
     * @param imageSize	the dimension of the image to use to represent a note
     */
    public static final void setNoteSize(Dimension imageSize)
    {
        // A null size leaves the current note size unchanged. These fields are separate from the
        // inch values set by the other overload and returned by getNoteWidthInches and
        // getNoteHeightInches.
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
        // On the server only the suffix is returned. Elsewhere the source is cut at its first
        // comma, so "a.tif,2" gives "a.tif". A null source gives null.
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
        // Logs the missing context and then throws, so callers always get a non-null path or an
        // exception.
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
        // Only a failed load releases the stored strings for the context; a successful load keeps
        // them.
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

}
