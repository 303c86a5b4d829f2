/*
 * Reassembles a "partial" PDF, a file whose body holds placeholder comment lines that name fonts
 * and images served separately from the document URL, into a complete PDF in place.
 * createPartialPDFHeader takes a per-file processing lock and checks the first 100 bytes for
 * "%Partial". processPartialPDF then copies the file to a temporary file and runs rebuild twice.
 * The first pass writes nothing and only collects the URLs of uncached resources for one bulk
 * request. The second pass streams the original into the temporary file, fetching each referenced
 * resource through jiPDFResourceFetcher, parsing it recursively and turning resource comments into
 * indirect references. The written bytes then replace the source, and the supplied jiImageHeader
 * collects font, image and network counters along the way.
 */
package ji.filter;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import ji.document.datasource.FileLocalDocumentSource;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocumentProcessingRegister;
import ji.image.jiImageHeader;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileRead;
import ji.io.jiFileUtils;
import ji.io.jiModuleException;
import ji.logging.jiLogger;
import ji.net.jiExtendedFileData;
import ji.net.jiNetCache;
import ji.res.jiRepository;
import ji.util.jiURLParameterUtil;
import ji.util.jiUtil;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

/**
 * The Class jiFilterPartialPDFDecoder.
 */
public class jiFilterPartialPDFDecoder {
    
    /** The cr lf. */
    private static final byte[] CRLF = "\r\n".getBytes();
    /** The special comment prefix. */
    public static String SPECIAL_COMMENT_PREFIX = "*!*@@Resource@";
    
    /**
     * Interface for fetching resources with partial pdf support.
     */
    public interface jiResourceFetcher {
        
        /**
         * Gets the extended data.
         *
         * @return the extendedData
         */
        jiExtendedFileData getExtendedData();
        
        /**
         * Gets the document source.
         *
         * @return the document source
         */
        String getDocumentSource();
        
        /**
         * Gets the image resource url.
         *
         * @param resourceURL  the url of the image
         * @return the image resource url
         */
        String getImageResourceURL(String resourceURL);
        
        /**
         * Fetch image resource.
         *
         * @param resourceURL  the url of the image
         * @param statusListener  the status listener
         * @param filterContext  the filter context
         * @param cache  the net cache
         * @return the file to read
         */
        jiFileRead fetchImageResource(String resourceURL, jiStatusListener statusListener, jiFilterContext filterContext, jiNetCache cache);
        
        /**
         * Gets the font resource url.
         *
         * @param resourceURL  the url of the font
         * @return the font resource url
         */
        String getFontResourceURL(String resourceURL);
        
        /**
         * Fetch font resource.
         *
         * @param resourceURL  the url of the font
         * @param statusListener  the status listener
         * @param filterContext  the filter context
         * @param cache  the net cache
         * @return the file to read
         */
        jiFileRead fetchFontResource(String resourceURL, jiStatusListener statusListener, jiFilterContext filterContext, jiNetCache cache);
        
    }
    
    /**
     * The Class jiPDFResourceFetcher.
     */
    public static class jiPDFResourceFetcher implements jiResourceFetcher {
        
        /** The document source. */
        private final String documentSource;
        
        /** The pdf header. */
        private final jiImageHeader imageHeaderForStatistics;
        
        /** The perf data. */
        private final jiExtendedFileData perfData;
        
        /** The logger. */
        private final jiLogger logger;
        
        /**
         * Instantiates a new jI pdf resource fetcher.
         *
         * @param documentSource  the url of the document
         * @param imageHeader  the image header for statistics
         * @param extendedData  the extended data
         * @param logger  the logger to use
         */
        public jiPDFResourceFetcher(String documentSource, jiImageHeader imageHeader, jiExtendedFileData extendedData, jiLogger logger) {
            // Only references are stored: the fetch methods update the counters of the given
            // header directly, so the caller sees statistics in the same jiImageHeader it passed
            // in. The extended data may be null, and every use of it checks for that.
            this.documentSource = documentSource;
            this.imageHeaderForStatistics = imageHeader;
            this.perfData = extendedData;
            this.logger = logger;
        }
        
        /**
         * Gets the extended data.
         *
         * @return the extended data
         */
        @Override
        public final jiExtendedFileData getExtendedData() {
            // Returns the object given at construction, possibly null; processPartialPDF writes it
            // to file after a successful rebuild when extended data is enabled for the parent id.
            return this.perfData;
        }
        
        /**
         * Gets the repository name.
         *
         * @param resName  the name of the resource
         * @param parentId  the parent id
         * @return the repository name
         */
        private final String getRepositoryName(String resName, String parentId) {
            // This is a stream not a normal image or font
            return jiRepository.getRespositorySubFilename(resName + ".tmp", "stream", parentId);
        }
        
        /**
         * Gets the document source.
         *
         * @return the document source
         */
        @Override
        public final String getDocumentSource() {
            // The source string is used unchanged as the base of every resource URL; "&resource="
            // is appended to it directly, so no "?" is ever added here.
            return this.documentSource;
        }
        
        /**
         * Gets the font resource url.
         *
         * @param resourceURL  the url of the font
         * @return the font resource url
         */
        @Override
        public final String getFontResourceURL(String resourceURL) {
            String docURL = getDocumentSource();
            if (jiUtil.isURL(docURL)) {
                return docURL + "&resource=" + resourceURL;
            } else {
                return null;
            }
        }
        
        /**
         * Fetch font resource.
         *
         * @param resourceURL  the url of the font
         * @param statusListener  the status listener
         * @param filterContext  the filter context
         * @param cache  the net cache
         * @return the file to read
         */
        @Override
        public final jiFileRead fetchFontResource(String resourceURL, jiStatusListener statusListener, jiFilterContext filterContext, jiNetCache cache) {
            // instanceof is false for null, so a missing filter context returns null without
            // touching the cache; rebuild's fetching pass treats that null as a fatal missing
            // resource.
            if (!(filterContext instanceof jiFilterContext)) {
                return null;
            }
            
            String parentId = filterContext.getParentId();
            
            String docURL = getDocumentSource();
            
            jiFileRead jiFile = null;
            
            if (jiUtil.isURL(docURL)) {
                
                // Increase the statistics
                this.imageHeaderForStatistics.fonts += 1;
                
                // The extended URL serves both as the address fetched and as the key used to look
                // up per-request performance data from the cache.
                docURL += "&resource=" + resourceURL;
                
                // Any exception in the fetch is printed and swallowed, leaving the result null.
                // rebuild then throws "Unable to obtain resource" for it.
                try {
                    
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                        logger.log("retrieving font resource: " + docURL);
                    }
                    
                    // URL has resource on its end
                    LocalDocumentSource filePath = cache.getFile(18, new URL(docURL), false, true, "resources", "noconmsg", cache.getLastReadingMessage(), false, filterContext, null, null);
                    
                    if (filePath != null) {
                        
                        // The cache reports whether the last getFile call was answered locally.
                        // Only real network fetches add the cache's byte count and timing figures
                        // to the header; cache hits just raise the pre-cached counter.
                        if (!cache.isLastFileCached()) {
                            // Record statistics:
                            this.imageHeaderForStatistics.fontsRetrieved += 1;
                            this.imageHeaderForStatistics.networkLength += cache.getNetworkByteCount();
                            this.imageHeaderForStatistics.totalNetTime += cache.getTotalNetworkTime();
                            this.imageHeaderForStatistics.startNetTime += cache.getStartNetworkTime();
                            
                            if (this.perfData != null) {
                                jiExtendedFileData ed = cache.getExtendedData(docURL, parentId);
                                this.perfData.addPerformanceData(ed);
                            }
                        } else {
                            this.imageHeaderForStatistics.fontsPreCached += 1;
                        }
                        
                        getRepositoryName(resourceURL, parentId);
                        
                        // Wraps the local file returned by the cache as a reader with the caller's
                        // parent id; rebuild parses it and is responsible for closing it.
                        jiFile = jiFileFactory.get().createInstance(filePath, false, false, 0, parentId);
                    }
                } catch (Exception e) {
                    // Fall through as it's ok
                    e.printStackTrace();
                }
            } else {
                // Can't construct partial PDF documents from local disc
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                    logger.log("Can't construct partial PDF documents from local disc");
                }
                
                // Resources are only requested over the network, so a document source that is not
                // a URL always yields null here.
                jiFile = null;
            }
            
            return jiFile;
            
        }
        
        /**
         * Gets the image resource url.
         *
         * @param resourceURL  the url of the image
         * @return the image resource url
         */
        @Override
        public final String getImageResourceURL(String resourceURL) {
            // Same construction as the font variant: the source URL plus "&resource=" plus the
            // reference, or null when the source is not a URL. rebuild uses it only in its
            // collecting pass.
            String docURL = getDocumentSource();
            if (jiUtil.isURL(docURL)) {
                return docURL + "&resource=" + resourceURL;
            } else {
                return null;
            }
        }
        
        /**
         * Fetch image resource.
         *
         * @param resourceURL  the url of the image
         * @param statusListener  the status listener
         * @param filterContext  the filter context
         * @param cache  the net cache
         * @return the file to read
         */
        @Override
        public final jiFileRead fetchImageResource(String resourceURL, jiStatusListener statusListener, jiFilterContext filterContext, jiNetCache cache) {
            
            // A null context fails the instanceof test, so the method returns null before any
            // fetch.
            if (!(filterContext instanceof jiFilterContext)) {
                return null;
            }
            
            String parentId = filterContext.getParentId();
            
            jiFileRead jiFile = null;
            
            String docURL = getDocumentSource();
            
            if (jiUtil.isURL(docURL)) {
                
                docURL += "&resource=" + resourceURL;
                
                try {
                    
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                        logger.log("retrieving image resource: " + docURL);
                    }
                    
                    LocalDocumentSource filePath = cache.getFile(18, new URL(docURL), false, true, "resources", "noconmsg", cache.getLastReadingMessage(), false, filterContext, null, null);
                    
                    if (filePath != null) {
                        
                        // Increase the statistics
                        this.imageHeaderForStatistics.images += 1;
                        
                        if (!cache.isLastFileCached()) {
                            // Record statistics:
                            this.imageHeaderForStatistics.imagesRetrieved += 1;
                            this.imageHeaderForStatistics.networkLength += cache.getNetworkByteCount();
                            this.imageHeaderForStatistics.totalNetTime += cache.getTotalNetworkTime();
                            this.imageHeaderForStatistics.startNetTime += cache.getStartNetworkTime();
                            if (this.perfData != null) {
                                // Performance data for this single request is merged into the
                                // shared extended data only when the file really came over the
                                // network.
                                this.perfData.addPerformanceData(cache.getExtendedData(docURL, parentId));
                            }
                        } else {
                            this.imageHeaderForStatistics.imagesPreCached += 1;
                        }
                        
                        jiFile = jiFileFactory.get().createInstance(filePath, false, false, 0, parentId);
                    }
                    
                } catch (MalformedURLException e) {
                    // Failures are reported through handleException under the parent id rather
                    // than printed, and the method still returns null.
                    jiLogManager.handleException(parentId, e);
                } catch (Exception e) {
                    jiLogManager.handleException(parentId, e);
                }
            } else {
                // Can't construct partial PDF documents from local disc
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                    logger.log("Can't construct partial PDF documents from local disc");
                }
                // Local sources cannot supply resources, so null is returned and the fetching pass
                // of rebuild will fail on the first reference.
                jiFile = null;
            }
            
            return jiFile;
        }
        
    }
    
    /**
     * Create partial pdf header.
     *
     * @param filterHeader the filter header
     * @param parentId the parent id
     * @param logger the logger to use
     * @return the jI image header
     * @throws Exception the exception
     */
    public static jiImageHeader createPartialPDFHeader(jiFilterHeader filterHeader, String parentId, jiLogger logger) throws Exception {
        
        // The result stays null for a missing header, a missing local file or a file without the
        // partial marker. A caller can therefore tell "nothing to do" (null) from success (a
        // header) and from failure (an exception).
        jiImageHeader pdfHeader = null;
        
        if (filterHeader == null || filterHeader.localFilename == null) {
            return pdfHeader;
        }
        
        LocalDocumentSource pdfFileName = filterHeader.localFilename;
        // The lock object comes from the processing register and is released in the finally below
        // on every path, including the early returns inside the synchronized block.
        LocalDocumentSource lock = jiDocumentProcessingRegister.getFileProcessingLock(filterHeader, parentId, logger);
        
        try {
            
            synchronized (lock) {
                
                // The check runs inside the lock. rebuild drops the first "%Partial" line from its
                // output, so a file already recombined by an earlier holder of the lock normally
                // fails this test and is left alone.
                if (!isPartialPDF(pdfFileName, parentId)) {
                    return pdfHeader;
                }
                
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                    logger.log("recombining to " + pdfFileName);
                }
                
                try {
                    pdfHeader = new jiImageHeader();
                    
                    // A false result from processing is turned into an exception so that it joins
                    // the same failure path as thrown errors.
                    if (!processPartialPDF(filterHeader, pdfHeader, logger)) {
                        logger.log("recombining page " + filterHeader.pageNumber + " failed#1!!!");
                        throw new Exception("Unable to recombine page " + filterHeader.pageNumber);
                    }
                    
                } catch (Exception ee) {
                    
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                        logger.log("recombining failed#2");
                    }
                    
                    jiLogManager.handleException(parentId, ee);
                    // Every failure, whether thrown by processing or caused by its false result,
                    // reaches the caller wrapped in a jiModuleException after being logged under
                    // the parent id.
                    throw new jiModuleException(ee);
                }
            }
        } finally {
            jiDocumentProcessingRegister.releaseFileProcessingLock(lock);
        }
        
        return pdfHeader;
        
    }
    
    /**
     * Checks if is partial pdf.
     *
     * @param pdfFile the pdf file
     * @param parentId the parent id
     * @return true, if is partial pdf
     * @throws Exception the exception
     */
    private static boolean isPartialPDF(LocalDocumentSource pdfFile, String parentId) throws Exception {
        // Only the first 100 bytes are inspected, and the marker may appear anywhere within them,
        // not just at offset zero.
        byte[] buffer = null;
        boolean isPartial = false;
        
        try {
            
            if (pdfFile != null) {
                
                jiFileRead ras = null;
                
                try {
                    ras = jiFileFactory.get().createInstance(pdfFile, false, false, 0, parentId);
                    buffer = new byte[100];
                    
                    // A short file fills only part of the buffer; the unused bytes stay zero and
                    // decode to NUL characters, which do not affect the indexOf search.
                    ras.read(buffer);
                    
                    
                } finally {
                    if (ras != null) {
                        ras.close();
                    }
                }
                
                if (buffer != null && new String(buffer).indexOf("%Partial") > -1) {
                    isPartial = true;
                }
                
            }
            
        } catch (Exception e) {
            // Any error while opening or reading is logged and the file is reported as not
            // partial, so createPartialPDFHeader returns null instead of failing.
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                jiLogManager.logText(parentId, "unable to detect partial doc");
            }
            
            jiLogManager.handleException(parentId, e);
            
        }
        
        return isPartial;
        
    }
    
    /**
     * Process partial pdf.
     *
     * @param filterHeader the filter header
     * @param pdfHeader the pdf header
     * @param logger the logger to use
     * @return true, if successful
     * @throws Exception the exception
     */
    private static boolean processPartialPDF(jiFilterHeader filterHeader, jiImageHeader pdfHeader, jiLogger logger) throws Exception {
        
        boolean status = false;
        
        // The source path string becomes the document source of the fetcher and the key for
        // loading existing performance data from the cache.
        String sourcePath = filterHeader.sourcePath.toString();
        LocalDocumentSource sourcePDF = filterHeader.localFilename;
        jiStatusListener statusListener = filterHeader.statusListener;
        jiFilterContext filterContext = filterHeader.parent;
        String parentId = filterHeader.parentId;
        // The page number appears only in log messages and exception texts; it does not affect
        // which bytes are rebuilt.
        int pageNumber = filterHeader.pageNumber;
        // The caller may still hold this reader open on the same file; it is closed temporarily
        // below and reopened in the outer finally.
        jiFileRead curRas = filterHeader.ras;
        
        // New modules and cache
        jiNetCache cache = null;
        jiFile destRandom = null;
        jiFileRead sourceRandom = null;
        String newFileName = null;
        long rebuiltLength = 0;
        
        try {
            
            // timeTaken stays 0 unless both passes finish, so the trace message at the end reports
            // 0ms for missing files and failed rebuilds.
            long initialTime = System.currentTimeMillis();
            
            long timeTaken = 0;
            
            // A missing source skips all work and leaves status false, which
            // createPartialPDFHeader turns into an exception.
            if (sourcePDF.exists(parentId)) {
                
                // Work on temp copy:
                newFileName = jiCacheFile.getCacheFile(parentId).getTempFilename(jiCacheFile.getTmpExtension(), sourcePDF.isEncrypted());
                
                // Try to recreate partial PDF file
                try {
                    try {
                        
                        // Each call creates its own cache instance; the inner finally removes the
                        // listener and releases its resources.
                        cache = new jiNetCache(parentId);
                        
                        // Get extended data if it exists
                        jiExtendedFileData perfData = cache.getExtendedData(sourcePath, parentId);
                        
                        // Make sure if the source ras is open that it is closed
                        if (curRas != null && sourcePDF != null && curRas.getUniqueIdentifier().equals(sourcePDF.getUniqueIdentifier())) {
                            // The caller's reader is closed when it refers to the same unique file
                            // as the source, so copying and later replacing the contents are not
                            // done while it is open.
                            curRas.temporarilyClose();
                        }
                        
                        // The temporary copy plays two roles: pass one scans it for resource
                        // references, and pass two overwrites it from offset 0 with the rebuilt
                        // document.
                        sourcePDF.copyToFilesystem(newFileName, parentId, true);
                        
                        // Opened as a jiFile so that pass two can write into it; pass one only
                        // reads from it through the same object.
                        destRandom = jiFileFactory.get().createInstance(newFileName, true, false, 0, parentId);
                        
                        // Make sure this is deleted in the finally below:
                        try {
                            
                            // Registered so that progress of the resource downloads reaches the
                            // caller's listener; it is removed again in the finally below.
                            cache.addjiStatusListener(statusListener);
                            
                            // Pre calculate the resources
                            jiResourceFetcher rf = new jiPDFResourceFetcher(sourcePath, pdfHeader, perfData, logger);
                            
                            // Pass two reads the original partial file through this separate
                            // reader while writing into the temporary copy.
                            sourceRandom = jiFileFactory.get().createInstance(sourcePDF, true, false, 0, parentId);
                            
                            // Snapshots of the counters, taken because pass one adjusts them in
                            // advance for the bulk request. If that request returns nothing they
                            // are restored.
                            int initialFontsPreCached = pdfHeader.fontsPreCached;
                            int initialImagesPreCached = pdfHeader.imagesPreCached;
                            int initialFontsRetrieved = pdfHeader.fontsRetrieved;
                            int initialImagesRetrieved = pdfHeader.imagesRetrieved;
                            
                            // Pre-calculate:
                            List<String> preCalculatedURLs = new ArrayList<String>();
                            
                            // Pass one: the copy is the source and the destination is null, so
                            // nothing is written and streams are skipped. Resource reference lines
                            // add uncached URLs to the list, and the structure check at the end of
                            // rebuild can still fail before any network traffic. Nested references
                            // inside resource files are not seen here, because no resource is
                            // opened in this pass.
                            rebuild(destRandom, null, rf, parentId, statusListener, filterContext, cache, pageNumber, 0, pdfHeader, preCalculatedURLs, jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER), logger);
                            // Rewinds the copy so that pass two writes from offset 0 over the
                            // bytes that pass one read.
                            destRandom.seek(0);
                            URL[] bulkURLs = new URL[preCalculatedURLs.size()];
                            
                            // URL objects are only built when the document source is a URL.
                            // Otherwise the array keeps its null entries, and the collected list
                            // is empty for such sources anyway because the URL builders return
                            // null.
                            if (jiUtil.isURL(rf.getDocumentSource())) {
                                for (int i = 0; i < preCalculatedURLs.size(); i++) {
                                    String curURL = preCalculatedURLs.get(i);
                                    bulkURLs[i] = new URL(curURL);
                                }
                            }
                            
                            // Requests all collected resources in one call to the document URL
                            // with the bulkresourcerequest parameter set to true. The network
                            // figures the cache reports are then added to the header, whatever the
                            // outcome.
                            jiExtendedFileData tmpPerfData = cache.getBulkFiles(18, new URL(jiURLParameterUtil.addParameter(rf.getDocumentSource(), "bulkresourcerequest", "true")), bulkURLs, false, true, "resources", "noconmsg", cache.getLastReadingMessage(), true, filterContext, statusListener, false, null, false);
                            
                            // If more is fetched..
                            pdfHeader.networkLength += cache.getNetworkByteCount();
                            pdfHeader.totalNetTime += cache.getTotalNetworkTime();
                            pdfHeader.startNetTime += cache.getStartNetworkTime();
                            
                            // A non-null result means the bulk request ran. Its performance data
                            // is merged into the shared extended data, which is the same object
                            // the fetcher holds.
                            if (tmpPerfData != null) {
                                if (perfData != null) {
                                    perfData.addPerformanceData(tmpPerfData);
                                }
                            } else {
                                // Nothing fetched in bulk: restore the counters
                                pdfHeader.fontsPreCached = initialFontsPreCached;
                                // Restores the counters to their values before pass one. For
                                // example, an uncached image has its retrieved counter raised and
                                // its pre-cached counter lowered by one in pass one; that
                                // adjustment is undone here.
                                pdfHeader.imagesPreCached = initialImagesPreCached;
                                pdfHeader.fontsRetrieved = initialFontsRetrieved;
                                pdfHeader.imagesRetrieved = initialImagesRetrieved;
                            }
                            
                            // Do rebuild with loading from the network:
                            rebuild(sourceRandom, destRandom, rf, parentId, statusListener, filterContext, cache, pageNumber, 0, pdfHeader, null, jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER), logger);
                            // Writing started at offset 0, so the file pointer after pass two
                            // equals the number of rebuilt bytes. Any older bytes of the copy
                            // beyond it are cut off later by limitStream.
                            rebuiltLength = destRandom.getFilePointer();
                            
                            long timeNow = System.currentTimeMillis();
                            
                            timeTaken = timeNow - initialTime;
                            
                            // Save perf data
                            if (jiNetCache.isExtendedData(parentId)) {
                                // The fetcher returns the same extended data object it was given,
                                // now holding merged per-request figures. It is persisted only
                                // when extended data is enabled for the parent id.
                                perfData = rf.getExtendedData();
                                if (perfData != null) {
                                    perfData.writeToFile(parentId);
                                }
                            }
                            
                            // Status turns true only after both passes and the bulk request
                            // finished without an exception; the replacement in the finally below
                            // depends on it.
                            status = true;
                            
                        } catch (Exception e) {
                            // Failures after the temporary file was opened, including fatal
                            // rebuild errors, are logged here and leave status false instead of
                            // propagating.
                            jiLogManager.logText(parentId, "Failed#4 to rebuild page " + pageNumber);
                            jiLogManager.handleException(parentId, e);
                        }
                        
                    } catch (Exception e) {
                        // Failures while setting up (cache, copy, opening the temporary file) are
                        // handled the same way: logged, status false, and the caller throws.
                        jiLogManager.logText(parentId, "Failed#5 to start rebuild page " + pageNumber);
                        jiLogManager.handleException(parentId, e);
                    }
                } finally {
                    
                    try {
                        // Only after a successful rebuild: the temporary file is closed, then
                        // streamed into the source, cut to the rebuilt length, so the source is
                        // fully replaced.
                        if (status && destRandom != null) {
                            
                            destRandom.close();
                            
                            InputStream tmpStream = new FileLocalDocumentSource(newFileName).getInputStream();
                            
                            try {
                                sourcePDF.fullyReplaceContents(limitStream(tmpStream, rebuiltLength), parentId);
                            } finally {
                                tmpStream.close();
                            }
                            
                            if (jiFileUtils.exists(newFileName)) {
                                jiFileUtils.delete(newFileName, parentId);
                            }
                            
                            // Cleared so that the outer finally does not close the temporary file
                            // a second time.
                            destRandom = null;
                        }
                    } catch (Exception e2) {
                        // Errors while replacing the contents or deleting the temporary file are
                        // only logged, and only when filter tracing is on.
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                            jiLogManager.logText(parentId, "Couldn't delete temporary reconstruction page " + pageNumber + " file: " + e2.getMessage());
                        }
                    }
                    
                    try {
                        // Cache cleanup runs in its own try, so a failure here cannot skip the
                        // closing and deletion in the outer finally.
                        cache.removejiStatusListener(statusListener);
                        cache.releaseResources();
                    } catch (Exception f) {
                        jiLogManager.handleException(parentId, f);
                    }
                    
                }
                
            } else {
                if (!sourcePDF.exists(parentId)) {
                    // Reached only when the source is missing; nothing was copied or fetched and
                    // status remains false.
                    jiLogManager.logText(parentId, "Missing source file for page " + pageNumber);
                }
            }
            
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                jiLogManager.logText(parentId, "time taken to parse doc = " + timeTaken + "ms");
            }
        } finally {
            
            // Close temporary file
            if (destRandom != null) {
                // On success the temporary file was already closed and cleared above, so this
                // closes it only on failure paths.
                destRandom.close();
                destRandom = null;
            }
            
            // The reader of the original is closed on every path before the caller's reader is
            // reopened.
            if (sourceRandom != null) {
                sourceRandom.close();
                sourceRandom = null;
            }
            
            try {
                
                // After a failure the temporary copy is deleted here; after success it was already
                // deleted once its contents were copied into the source.
                if (!status && jiFileUtils.exists(newFileName)) {
                    jiFileUtils.delete(newFileName, parentId);
                }
                
            } catch (Exception e2) {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                    jiLogManager.logText(parentId, "Couldn't delete temporary reconstruction page " + pageNumber + " file: " + e2.getMessage());
                }
            }
            
            // Restores the caller's reader if it was closed above, so the caller can keep reading
            // the now rebuilt file.
            if (curRas != null && curRas.isTemporarilyClosed()) {
                curRas.reopen();
            }
        }
        
        
        return status;
        
    }
    
    /**
     * Rebuild.
     *
     * @param sourceRandom the source random
     * @param destRandom the dest random
     * @param rf the rf
     * @param parentId the parent id
     * @param statusListener the status listener
     * @param filterContext the filter context
     * @param cache the cache
     * @param pageNumber the page number
     * @param depth the depth
     * @param pdfHeader the pdf header
     * @param preCalculatedURLs the pre calculated URLs
     * @param PDFDebug the PDF debug flag
     * @param logger the logger
     * @throws Exception the exception
     */
    public static void rebuild(jiFileRead sourceRandom, jiFile destRandom, jiResourceFetcher rf, String parentId, jiStatusListener statusListener, jiFilterContext filterContext, jiNetCache cache, int pageNumber, int depth, jiImageHeader pdfHeader, List<String> preCalculatedURLs, boolean PDFDebug, jiLogger logger) throws Exception {
        
        // The top-level document is depth 0 and each nested resource adds 1. A chain of resources
        // that embed further resources eleven levels deep therefore throws.
        if (depth > 10) {
            throw new Exception("recombine error, depth");
        }
        
        byte[] line = null;
        boolean isPartialDocument = false;
        boolean xrefFound = false;
        boolean startxrefFound = false;
        boolean trailerFound = false;
        
        // Holds the offset at which the current line began. When a "stream" line is seen, the raw
        // copy starts at the beginning of that line, not after it.
        long lastPointer = sourceRandom.getFilePointer();
        long streamStart = 0;
        
        long streamLength = 0;
        boolean inStream = false;
        
        // Lines are read without their terminators. readLineBytes returns an empty array for a
        // blank line and null only at the end of the file.
        while ((line = readLineBytes(sourceRandom)) != null) {
            
            // Only the first marker line sets the flag and is left out of the output. The flag
            // enables the xref, trailer and startxref checks at the end of this method.
            if (!isPartialDocument && startsWith("%Partial", line)) {
                isPartialDocument = true;
            } else if (!inStream && startsWith("%*!*@@Ref ", line)) {
                
                // The reference is the rest of the line after the prefix, so "%*!*@@Ref font-12"
                // yields "font-12".
                String ref = substring("%*!*@@Ref ".length(), line);
                
                if (ref != null) {
                    if (PDFDebug) {
                        logger.log("importing file " + ref);
                    }
                    
                    jiFileRead resourceFile = null;
                    
                    try {
                        
                        // The prefix of the reference decides whether it is a font or an image.
                        // Any other reference is fatal in both passes.
                        if (ref.startsWith("font-") || ref.startsWith("fontfile-")) {
                            // A null list marks the fetching pass, which downloads and embeds the
                            // resource. A non-null list marks the collecting pass, which only
                            // records URLs.
                            if (preCalculatedURLs == null) {
                                resourceFile = rf.fetchFontResource(ref, statusListener, filterContext, cache);
                            } else {
                                String docURL = rf.getFontResourceURL(ref);
                                if (jiUtil.isURL(docURL)) {
                                    // Only resources missing from the cache are collected. The
                                    // counters are adjusted here in advance of the bulk request,
                                    // and processPartialPDF restores them if that request returns
                                    // nothing.
                                    if (cache.getCachedFile(new URL(docURL)) == null) {
                                        preCalculatedURLs.add(docURL);
                                        pdfHeader.fontsRetrieved += 1;
                                    } else {
                                        pdfHeader.fontsPreCached -= 1;
                                    }
                                }
                            }
                        } else if (ref.startsWith("image-")) {
                            if (preCalculatedURLs == null) {
                                resourceFile = rf.fetchImageResource(ref, statusListener, filterContext, cache);
                            } else {
                                String docURL = rf.getImageResourceURL(ref);
                                if (jiUtil.isURL(docURL)) {
                                    if (cache.getCachedFile(new URL(docURL)) == null) {
                                        preCalculatedURLs.add(docURL);
                                        pdfHeader.imagesRetrieved += 1;
                                        pdfHeader.imagesPreCached -= 1;
                                    }
                                }
                            }
                        } else {
                            logger.log("Unknown resource type: " + ref + " for page " + pageNumber);
                            throw new Exception("Unknown resource type");
                        }
                        
                        // Only the fetching pass gets here with a file. The resource is parsed by
                        // this same method one level deeper, so its own reference and resource
                        // lines are expanded into the same destination, followed by a CRLF.
                        if (resourceFile != null) {
                            try {
                                rebuild(resourceFile, destRandom, rf, parentId, statusListener, filterContext, cache, pageNumber, depth + 1, pdfHeader, preCalculatedURLs, PDFDebug, logger);
                            } finally {
                                resourceFile.close();
                                resourceFile = null;
                            }
                            if (destRandom != null) {
                                destRandom.write(CRLF);
                            }
                        } else if (preCalculatedURLs == null) {
                            logger.log("Unable to obtain resource: " + ref + " for page " + pageNumber);
                            throw new Exception("Unable to obtain resource");
                        }
                    } finally {
                        // Closes a resource left open when an exception escapes before the inner
                        // finally has run.
                        if (resourceFile != null) {
                            logger.log("Resource was not closed correctly for page " + pageNumber + ", closing now...");
                            resourceFile.close();
                            resourceFile = null;
                        }
                    }
                }
            } else if (!inStream && startsWith("%*!*@@Resource", line)) {
                // Dropping the leading '%' leaves text that starts with SPECIAL_COMMENT_PREFIX,
                // which parseComment turns into an indirect reference such as "/F1 12 0 R".
                // Without a parsed reference or a destination the line is treated as a fatal
                // recombine error.
                String obj = parseComment(substring(1, line));
                if (obj != null && destRandom != null) {
                    destRandom.write(obj.getBytes());
                    destRandom.write(CRLF);
                } else {
                    // Trouble
                    logger.log("Recombine error: " + new String(line) + " for page " + pageNumber);
                    throw new Exception("recombine error");
                }
            } else if (!inStream && startsWith("stream", line)) {
                // The stream body is not processed line by line. Its start offset is remembered
                // and the whole range is copied as raw bytes when "endstream" is met, so binary
                // data and its line endings stay unchanged.
                streamStart = lastPointer;
                inStream = true;
            } else if (inStream && startsWith("endstream", line)) {
                // In the collecting pass there is no destination, so stream bodies are skipped and
                // only the inStream flag is toggled.
                if (destRandom != null) {
                    // Flushes pending output before the source is repositioned for the raw copy.
                    destRandom.flush();
                    
                    // The position after the "endstream" line, where reading resumes once the copy
                    // is done.
                    long currentPointer = sourceRandom.getFilePointer();
                    
                    // Copy source into destination
                    sourceRandom.seek(streamStart);
                    int val = -1;
                    int bytesRead = 0;
                    
                    int bufferSize = 50 * 1024;
                    // Covers everything from the start of the "stream" line through the end of the
                    // "endstream" line and its terminator. For example, start 500 and current 2548
                    // copy 2048 bytes.
                    streamLength = currentPointer - streamStart;
                    
                    // The buffer is at most 50 KB but never larger than the stream, so a 2048-byte
                    // stream uses a 2048-byte buffer.
                    bufferSize = (int) Math.min(bufferSize, streamLength);
                    byte[] transferBuffer = new byte[bufferSize];
                    
                    val = sourceRandom.read(transferBuffer);
                    
                    // A first read of 0 or -1 copies nothing. Otherwise each chunk is written, and
                    // the next read asks for no more than the bytes still remaining, stopping when
                    // none remain or the source is exhausted.
                    if (val > 0) {
                        
                        while (true && streamLength > 0) {
                            streamLength -= val;
                            
                            destRandom.write(transferBuffer, 0, val);
                            
                            if (streamLength > 0) {
                                val = sourceRandom.read(transferBuffer, 0, (int) Math.min(bufferSize, streamLength));
                                
                                if (val < 0) {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                    
                    // Jumps back past the "endstream" line so that the line loop continues with
                    // the following content.
                    sourceRandom.seek(currentPointer);
                }
                inStream = false;
            } else if (!inStream) {
                if (line.length > 0) {
                    // Only the first character is checked before the full comparison. The three
                    // flags record whether the structural keywords a partial document needs were
                    // seen.
                    char c = Character.toLowerCase((char) line[0]);
                    switch (c) {
                        case 't':
                            if (startsWith("trailer", line)) {
                                trailerFound = true;
                            }
                            break;
                        case 'x':
                            if (startsWith("xref", line)) {
                                xrefFound = true;
                            }
                            break;
                        case 's':
                            if (startsWith("startxref", line)) {
                                startxrefFound = true;
                            }
                            break;
                    }
                }
                // Lines are written without their original terminator.
                if (destRandom != null) {
                    destRandom.write(line);
                }
                
                // A CRLF follows every line except the last line of the source, so all line
                // endings outside streams become CRLF. After an embedded resource the caller adds
                // the CRLF after its last line.
                if ((sourceRandom.getFilePointer() < sourceRandom.getLengthExcludingExtension()) && destRandom != null) {
                    destRandom.write(CRLF);
                }
            }
            
            // Marks where the next line begins, which is the start offset used if that line opens
            // a stream.
            lastPointer = sourceRandom.getFilePointer();
        }
        
        // Applies only to sources that contained the partial marker, so embedded resource files
        // without it skip the check. A partial document must contain xref, trailer and startxref
        // and must not end inside a stream.
        if (isPartialDocument && (!xrefFound || !trailerFound || !startxrefFound || inStream)) {
            logger.log("Found xref=" + xrefFound + ", found trailer=" + trailerFound + ", found startxref=" + startxrefFound + ", in stream=" + inStream);
            throw new Exception("Rebuild failure");
        }
    }
    
    /**
     * Limits a stream to the given number of bytes.
     *
     * @param in the stream to read
     * @param length the number of bytes to expose
     * @return the limited stream
     */
    private static InputStream limitStream(final InputStream in, final long length) {
        // Wraps the stream so that at most length bytes can be read. For example, a length of 1000
        // over a 1500-byte temporary file ends the stream after 1000 bytes.
        return new FilterInputStream(in) {
            private long remaining = length;
            
            @Override
            public int read() throws IOException {
                // Once the budget is used up, the end of the stream is reported even if more bytes
                // are available.
                if (remaining <= 0) {
                    return -1;
                }
                int b = super.read();
                if (b >= 0) {
                    remaining--;
                }
                return b;
            }
            
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (remaining <= 0) {
                    return -1;
                }
                // The request is capped at the remaining budget, and only positive counts reduce
                // it, so a -1 from the underlying stream passes through unchanged.
                int n = super.read(b, off, (int) Math.min(len, remaining));
                if (n > 0) {
                    remaining -= n;
                }
                return n;
            }
        };
    }
    
    /**
     * Substring.
     *
     * @param start the start
     * @param id the id
     * @return the string
     */
    private static String substring(int start, byte[] id) {
        // Decodes the bytes from start to the end of the line with the platform default charset.
        return new String(id, start, id.length - start);
    }
    
    /**
     * Starts with.
     *
     * @param matchString the match string
     * @param id the id
     * @return true, if successful
     */
    private static boolean startsWith(String matchString, byte[] id) {
        boolean startsWith = false;
        
        // A line shorter than the prefix cannot match. Otherwise only the first prefix-length
        // bytes are decoded and compared, so "streamX" also matches "stream".
        if (id.length < matchString.length()) {
            return false;
        }
        
        String strID = new String(id, 0, matchString.length());
        startsWith = strID.equals(matchString);
        
        return startsWith;
    }
    
    /**
     * Read line bytes.
     *
     * @param ras the file RAS
     * @return the byte[]
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private static byte[] readLineBytes(jiFileRead ras) throws IOException {
        // Reads 1024-byte chunks and then seeks back, so the file pointer ends just after the line
        // terminator rather than at the end of the chunk.
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        int val = -1;
        int i = 0;
        byte b = 0;
        
        byte[] buf = null;
        
        try {
            long lastPointer = ras.getFilePointer();
            
            // Check whether end of file has been reached:
            if (lastPointer >= ras.getLengthExcludingExtension()) {
                // At or past the end of the file null is returned, which ends rebuild's line loop.
                return null;
            }
            
            buf = new byte[1024];
            
            int bufRead = ras.read(buf);
            int bufIdx = 0;
            i = 0;
            val = -1;
            
            // This flag also means "end of line": a line terminator sets it as well as the end of
            // the input.
            boolean eof = (bufRead < 0);
            
            while (!eof) {
                
                b = buf[bufIdx++];
                val = b & 0xFF;
                
                switch (val) {
                    // A single LF ends the line and is consumed without being stored.
                    case '\n':
                        eof = true;
                        break;// end of line
                    case '\r': {
                        eof = true;
                        // The offset just after the CR, which is where reading resumes when no LF
                        // follows it.
                        long crPointer = lastPointer + bufIdx;
                        
                        // When the CR is the last byte of the chunk, the next byte is not
                        // examined. A following LF is then read by the next call as an empty line.
                        if (bufIdx >= bufRead) {
                            // Running out of buffer:
                            break;
                        }
                        
                        // Check for trailing \n
                        b = buf[bufIdx++];
                        val = b & 0xFF;
                        // A CR followed by another byte ends the line at the CR. For "ab\rcd" the
                        // result is "ab" and the pointer moves to offset 3.
                        if (val != '\n') {
                            bufIdx--; // Push back
                            ras.seek(crPointer);
                        }
                        
                        break;// end of line
                    }
                    default:
                        // Every byte other than CR or LF is stored, so the returned line never
                        // contains its terminator.
                        byteOut.write(val);
                        break;
                }
                
                // Continues with the current chunk while it still has unread bytes; the loop
                // condition stops it once a terminator set the flag.
                if (bufIdx < bufRead) {
                    continue;
                }
                
                // Adds the size of the finished chunk to the consumed count before reading the
                // next one, for lines longer than 1024 bytes.
                i += bufIdx;
                bufIdx = 0;
                
                bufRead = ras.read(buf);
                if (bufRead < 0) {
                    eof = true;
                }
            }
            
            // Otherwise not used buffer
            i += bufIdx;
            
            // Moves to the first byte after the line. For "ab\r\ncd" at offset 0, four bytes are
            // consumed, the pointer becomes 4 and "ab" is returned.
            ras.seek(lastPointer + i);
            
            // val is set for each byte examined, so a blank line returns an empty array rather
            // than null.
            if (i == 0 || (val == -1 && byteOut.size() == 0)) {
                return null;
            }
            
        } catch (IOException e) {
            // End of file reached
            if (!(e instanceof EOFException)) {
                throw e;
            }
        }
        return byteOut.toByteArray();
    }
    
    /**
     * Parses the comment.
     *
     * @param rest the remaining bytes
     * @return the string
     */
    private static String parseComment(String rest) {
        
        // Expects "*!*@@Resource@name rest", where rest is a semicolon-separated list. For
        // "*!*@@Resource@F1 Font;x;0;0;12;0" the result is "/F1 12 0 R", built from the name and
        // the fifth and sixth fields.
        if (rest.startsWith(SPECIAL_COMMENT_PREFIX)) {
            
            int space = -1;
            
            try {
                
                space = rest.indexOf(' ', SPECIAL_COMMENT_PREFIX.length());
                if (space > -1) {
                    
                } else {
                    // Without a space after the name there is nothing to parse, and null makes
                    // rebuild fail with a recombine error.
                    return null;
                }
                
                // The name is everything between the prefix and the first space. The rest is
                // trimmed and split on ';'.
                String ref = rest.substring(SPECIAL_COMMENT_PREFIX.length(), space);
                String remaining = rest.substring(space + 1, rest.length());
                
                remaining = remaining.trim();
                StringTokenizer st = new StringTokenizer(remaining, ";");
                
                String type = null;
                String objectRef = null;
                long objnum = 0;
                long genNumber = 0;
                
                try {
                    int count = 0;
                    String key = null;
                    String val = null;
                    long tmpVal = 0;
                    
                    while (st.hasMoreElements()) {
                        String nextToken = st.nextToken();
                        switch (count) {
                            case 0: // Type
                                type = nextToken;
                                break;
                            case 1: // name
                                objectRef = nextToken;
                                break;
                            // The third and fourth fields must be numeric, but their values do not
                            // appear in the result.
                            case 2:
                                tmpVal = Long.parseLong(nextToken);
                                break;
                            
                            case 3:
                                tmpVal = Long.parseLong(nextToken);
                                
                                break;
                            case 4: // Object num
                                objnum = Long.parseLong(nextToken);
                                break;
                            
                            case 5: // Generation num
                                genNumber = Long.parseLong(nextToken);
                                break;
                            default:
                                break;
                        }
                        // Fields beyond the sixth are ignored. With fewer than six fields, the
                        // object and generation numbers stay 0.
                        count++;
                    }
                    
                    return "/" + ref + " " + objnum + " " + genNumber + " R";
                } catch (NumberFormatException nf) {
                    
                    
                    // A non-numeric field in the third to sixth position gives null, which rebuild
                    // treats as fatal.
                    return null;
                }
                
            } catch (Exception e) {
                // Any other failure is logged with an empty parent id and also yields null.
                jiLogManager.handleException("", e);
                return null;
            }
            
        }
        
        return null;
        
    }
    
    /**
     * Recombine error.
     */
    private void recombineError() {
        
    }
}
