/*
 * Runs the permanent-redaction worker pool: it turns each incoming HTTP request into a redaction
 * request, starts a StandaloneRedactionWorkerThread for it, and serves the result through
 * per-thread document processing metadata held by the resource handler. Configuration is read once
 * in initSubParameters into TIFF output settings and a URL remapper, which worker code reads back
 * through the getters. Download name, content type and URL are each looked up with a
 * DocumentProcessingMetadataKey built from the worker thread id, and expireThread removes that
 * entry. Both license checks require the BURN module. Document retrieval goes through a ticketed
 * or an unredacted filter, chosen from the first document source.
 */
package ji.streamer.servlet;

import com.ibm.dv.server.LicenseProvider;
import com.ibm.dv.server.uploader.Uploader;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.document.datasource.jiDocumentDataSource;
import ji.document.jiDocumentConfig;
import ji.io.Entitlement;
import ji.logging.jiLogger;
import ji.net.jiInvalidClientRequestException;
import ji.server.burner.StandaloneRedactionRequest;
import ji.server.burner.StandaloneRedactionWorkerThread;
import ji.server.request.PayLoadSizeException;
import ji.server.util.jiPropertyUtil;
import ji.server.util.jiServerModuleException;
import ji.server.util.jiURLRemapper;
import ji.streamer.cache.DocumentProcessingMetadataKey;
import ji.streamer.cache.DocumentProcessingState;
import ji.streamer.client.ViewoneRequestResponseServerUtil;
import ji.streamer.client.jiViewONEBurnerRequest;
import ji.streamer.client.jiViewONERequest;
import ji.streamer.servlet.documents.DocInfoRetrieverBase;
import ji.streamer.splitter.StandaloneToolkitDefaults;
import ji.util.jiCaseInsensitivePropertyMap;
import ji.util.jiException;
import ji.util.jiPropertyMap;

import valritor.logging.jiLogManager;

public class StandaloneRedactionWorkerServlet extends WorkerServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Lower bound in bytes passed along when reading highMemTrigger; 100 * 1024 gives 102400.
     */
    public static final long MIN_HIGHMEMORY_TRIGGER = 100 * 1024;

    /**
     * These initial values are fallbacks used only when the configuration map lacks the key;
     * initSubParameters overwrites them from the map.
     */
    private boolean
        tiffSaveColor = false;

    private String
        tiffSaveFormat = "lzw",
        tiffJPEGWriteQuality;

    private boolean
        tiffSaveMonoG4 = false;


    /**
     * Stays null until initSubParameters finds a configuration map.
     */
    private jiURLRemapper urlRemapper;

    public StandaloneRedactionWorkerServlet() {
        super();
    }

    @Override
    protected void initPoolItemDefaults(String poolItemIdPrefix, String meterPrefix, Map<String, String> defaultMap) {
        // Builds the shared defaults only once; later calls leave both the existing defaults and
        // defaultMap untouched.
        if (defaults==null) {
            jiLogger l = jiLogManager.getLogger(parentId);
            jiPropertyMap poolConfig = getConfigurationProperties();
            // Default -1 applies when highMemTrigger is absent; the value is written into
            // defaultMap before the defaults object is built, because that map is handed to its
            // constructor.
            long highMemTrigger = jiPropertyUtil.getLong(poolConfig, "highMemTrigger", -1L, "bytes", MIN_HIGHMEMORY_TRIGGER,l);
            defaultMap.put(jiDocumentConfig.LINE_BYTES_TRIGGER.getName(), String.valueOf(highMemTrigger));

            defaults = new StandaloneToolkitDefaults(meterPrefix, defaultMap, poolItemIdPrefix, super.tokenParsingTimeout, super.thumbSize, true, getTempFileCreator(defaultMap));

        }
    }

    @Override
    protected String getWorkerPoolName() {
        return "redaction-pool-";
    }

    @Override
    protected boolean isLicensed(Entitlement e) {
        // Only the BURN module entitlement counts; without it this returns false whatever else is
        // licensed.
        if (e.isModuleLicenseAvailable(Entitlement.Module.BURN)) {
            return true;
        }

        return false;
    }

    @Override
    protected String getServerLicenseName() {
        return "Standalone Permanent Redaction Service";
    }

    @Override
    public jiViewONERequest getViewONERequest(HttpServletRequest req, HttpServletResponse resp) throws jiInvalidClientRequestException, PayLoadSizeException {
        // PayLoadSizeException passes through unchanged, IOException becomes a client-request
        // error, and a client-request error is logged together with the full request URI before
        // being rethrown.
        try {
            StandaloneAnnotationWorkerRequest vr = new StandaloneRedactionRequest(this, req, resp, this, false);
            vr.setTraceModule(isTraceModule());
            ViewoneRequestResponseServerUtil.configureResponseServer(this, vr, req, resp, getServletName());
            return vr;
        }
        catch (PayLoadSizeException plex){
        	throw plex;
        }
        catch (IOException e) {
            logError("Unable to access servlet response output:  " + e.getMessage());
            throw new jiInvalidClientRequestException("Response output stream unavailable.");
        } 
        catch (jiInvalidClientRequestException ex) {
            logError("Invalid client request: " + ex.getMessage());
            logError("Request URI: " + req.getRequestURI() + '?' + req.getQueryString());
            
            throw ex;
        }
        catch (Exception e) {
            // Other failures are only logged here, so control falls through to the generic
            // invalid-request exception below.
            jiLogManager.handleException(parentId, e);
        }
    	throw new jiInvalidClientRequestException("Invalid redaction request");
    }

    @Override
    protected boolean hasClientConfigError(HttpServletRequest req,
            HttpServletResponse resp,
            ViewONERenderCreationRequest vr) throws ServletException, IOException {
        // No client configuration check is done for this pool, so processing always continues.
        return false;
    }

    @Override
    protected void startWorkerThread(HttpServletRequest req,
            ViewONERenderCreationRequest vr,
            WorkerThreadId currThreadId, Uploader up) throws jiInvalidClientRequestException {
        // Relies on the request being a jiViewONEBurnerRequest; any other request type fails with
        // ClassCastException.
        StandaloneRedactionWorkerThread.startNewThread(this, (jiViewONEBurnerRequest) vr, currThreadId, up);
    }

    @Override
    protected double getQueuingPercentDone() {
        // Fixed progress figure returned for queued work, whatever the queue length.
        return 25.0d;
    }

    @Override
    public String getDownloadFilename(WorkerThreadId id) throws IOException {
        String name = null;
        DocumentProcessingMetadataKey key = new DocumentProcessingMetadataKey(id);
        // A missing metadata entry, for example after expireThread, yields a null filename.
        DocumentProcessingState val = getResourceHandler().getMetaData(key, this);
        if (val!=null) {
            name = val.getFilename();
        }
        return name;
    }

    @Override
    public String getDownloadContentType(WorkerThreadId id) throws IOException {
        String name = null;
        DocumentProcessingMetadataKey key = new DocumentProcessingMetadataKey(id);
        // Same lookup as getDownloadFilename, returning the stored content type or null.
        DocumentProcessingState val = getResourceHandler().getMetaData(key, this);
        if (val!=null) {
            name = val.getContentType();
        }
        return name;
    }

    @Override
    protected int getMessageId(MessagesIdentifers msgId) {
        // PREPARING_PAGEN and PREPARING_FILE share one id; any constant not listed here returns
        // -1.
        switch (msgId) {
        case ABORTED:
            return 1065;
        case PREPARATION_COMPLETE:
            return 1061;
        case PREPARING_PAGEN:
        case PREPARING_FILE:
            return 1917;
        case START_FAILED:
            return 1915;
        case WAITING_QUEUE:
            return 1916;
        case TIMEOUT:
            return 1965;
        }
        return -1;
    }

    @Override
    public String getSessionIdBaseName() {
        return "redactionThreadId_";
    }

    @Override
    protected void setDefaultProperties(jiCaseInsensitivePropertyMap ciVals, jiLogger l) {
        // Parent defaults are applied first, then the redaction-specific keys below.
        super.setDefaultProperties(ciVals, l);
        setDefault(ciVals, "tiffSaveColor", "true", l);
        setDefault(ciVals, "tiffSaveMonoG4", "true", l);
        setDefault(ciVals, "pdfToPdf", "false", l);
        setDefault(ciVals, "docxToPdf", "false", l);
        setDefault(ciVals, "pptxToPdf", "false", l);

        setDefault(ciVals, "originalDocURL", "${originalDocURL}", l);
        setDefault(ciVals, "repositoryType", "HTTP", l);
        setDefault(ciVals, "sessionCookieList", "JSESSIONID", l);
        setDefault(ciVals, "redactionResponseType", "statusAndImage", l);
        
        setDefault(ciVals, "emptyBurntDocsOnRestart", "true", l);
   }

    @Override
    public void initSubParameters(ServletConfig sc) throws Exception {
        super.initSubParameters(sc);

        // With no configuration map the fields keep their initial values and urlRemapper remains
        // null.
        jiPropertyMap vals = getConfigurationProperties();
        if (vals!=null) {
            urlRemapper = jiURLRemapper.createNew(parentId, vals);

            tiffSaveColor = vals.getBooleanProperty("tiffSaveColor", tiffSaveColor);
            tiffSaveMonoG4 = vals.getBooleanProperty("tiffSaveMonoG4", tiffSaveMonoG4);

            // The comparison is exact and case-sensitive, so lzw and jpeg pass but LZW stops
            // initialisation with a server module exception.
            tiffSaveFormat = jiPropertyUtil.getString(vals, "tiffSaveFormat", tiffSaveFormat);
            if (!"lzw".equals(tiffSaveFormat) &&
                    !"jpeg".equals(tiffSaveFormat)) {
                logError("Invalid tiffSaveFormat:  only lzw and jpeg supported");
                throw new jiServerModuleException("Invalid Configuration");
            }

            // The quality is kept as text but must parse as an integer from 1 to 99: the default
            // 80 passes, 0 and 100 are rejected, and non-numeric text makes Integer.parseInt throw
            // NumberFormatException out of this method.
            tiffJPEGWriteQuality = jiPropertyUtil.getString(vals, "tiffJpegWriteQuality", "80");
            int tiffJPEGWriteQuality_test = Integer.parseInt(tiffJPEGWriteQuality);
            if (tiffJPEGWriteQuality_test<=0 ||
                    tiffJPEGWriteQuality_test>=100) {
                logError("Invalid JPEG write quality - must be an integer between 0 and 100.");
                throw new jiServerModuleException("Invalid Configuration");
            }
        }
    }

    public jiURLRemapper getURLRemapper() {
        return urlRemapper;
    }


    public boolean isTIFFSaveMonoG4() {
        return tiffSaveMonoG4;
    }

    public String getTIFFJPEGWriteQuality() {
        return tiffJPEGWriteQuality;
    }
    public String getTIFFSaveFormat() {
        return tiffSaveFormat;
    }
    public boolean isTIFFSaveColor() {
        return tiffSaveColor;
    }


    @Override
    protected XMLResponseData finishWork(WorkerThreadId id) throws IOException {
            // A null URL makes finishWork return null instead of a response object.
            String downloadURL = getDownloadURL(id);
            return (downloadURL!=null) ?
            		new UrlXMLResponseData(downloadURL)
            	:	null;    	
    }

    private String getDownloadURL(WorkerThreadId id) {
        // An IOException from the metadata lookup is logged and turned into a null result.
        try {
            return getResourceHandler().getMetaData(new DocumentProcessingMetadataKey(id), this).getDownloadURL() ;
        } catch (IOException e) {
        	jiLogManager.handleException(parentId, e);
        }
        return null;
	}

	@Override
    public boolean handleException(HttpServletResponse resp, jiViewONERequest vr, jiException ex) throws IOException {
        return super.handleException(resp, vr, ex);
    }


	@Override
	protected final void validateLicenseForRequest(Entitlement e,
			LicenseProvider.LicenseType requestedBy, LicensedClientRequest vr)
			throws jiInvalidServerLicenseException, jiInvalidClientRequestException {
        // The parent check runs first and may throw on its own; this override then also demands
        // the BURN module, and a null entitlement fails as well.
        super.validateLicenseForRequest(e, requestedBy, vr);
		if (e!=null && e.isModuleLicenseAvailable(Entitlement.Module.BURN)) {
            return;
        }
		throw new jiInvalidServerLicenseException("License failed - Permanent Redaction option for not available.");
	}

    @Override
    public boolean isTraceModule() {
        return jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_REDACTION);
    }


	@Override
	public void expireThread(WorkerThreadId id) throws IOException {
		// Parent expiry runs first, then the metadata entry is removed, so later download lookups
		// for this id find nothing.
		super.expireThread(id);
		getResourceHandler().remove(new DocumentProcessingMetadataKey(id));
	}

    @Override
    public DocInfoRetrieverBase.DocRetrieverFilter createDocRetrievalFilter(jiDocumentDataSource docSrc) {
        try {
            // Only the first document source decides the filter type; any exception, such as an
            // empty source list or a rejected calling class, is logged and turns the result into
            // null.
            if (TicketedDocRetrieverFilter.isTicketedUri(docSrc.getDocumentSource().get(0))) {
                return new TicketedDocRetrieverFilter(getClass());
            } else {
                return new UnredactedDocRetrieverFilter(getClass());
            }
        } catch(Exception e) {
            logError("Failed to create a document retriever filter: ", e);
            return null;
        }
    }
}
