/*
 * Supplies a headless filter context that rendering code asks for the document, logger, license,
 * temporary files, cache path, annotations and preferences, and that answers most viewer and UI
 * questions with fixed values: no dialogs, no rotation or flip, annotate edit mode, streaming and
 * Ajax mode. Instances are built from explicit parts or copied from another jiFilterContext. The
 * with... methods return a new context that differs in one part and leave the receiver unchanged.
 * Dialog requests are only logged, pagination events go to an optional listener, and the page
 * count comes from an optional counter. Only the annotation parse error and the admin flag can
 * change after construction.
 */
package com.ibm.dv.render;

import java.awt.Color;
import java.awt.Component;
import java.awt.Panel;
import java.net.URL;
import java.util.Map;

import ji.annotate.api.jiAnnotationFactory;
import ji.annotate.api.jiAnnotationItem;
import ji.annotate.api.jiAnnotations;
import ji.annotate.api.jiFNCeSecWrapper;
import ji.annotate.jiAnnotationFactoryJava;
import ji.annotate.jiAnnotationParseHelper;
import ji.annotate.jiSubstitution;
import ji.document.HasPageCount;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocumentConfig;
import ji.document.jiDocumentModel;
import ji.document.observer.jiDocumentObserver;
import ji.editmode.EditMode;
import ji.filter.RenderControl;
import ji.filter.jiEmbeddedImageDecoder;
import ji.filter.jiFilterContext;
import ji.filter.pagination.PaginationModelEvent;
import ji.filter.pagination.PaginationModelListener;
import ji.font.api.jiFontFactory;
import ji.font.jiFontFactoryJava;
import ji.image.jiImageHeaderInterface;
import ji.io.Entitlement;
import ji.io.jiPrefs;
import ji.io.jiTemporaryFileCreator;
import ji.logging.jiLogger;
import ji.util.jiCommonUtil;
import ji.util.jiUtil;
import ji.util.jiViewerEnvironment;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import valritor.logging.jiLogWriter;

/**
 * Basic implementation of jiFilterContext.
 */
public class SimpleFilterContext implements jiFilterContext {

    /**
     * One Panel created when the class loads and returned by getComponent for every instance, so
     * all contexts share the same Component object.
     */
    private static final Component COMPONENT = new Panel();

    /**
     * Reported by isBurning; isBurningToPDF ignores it and always returns false.
     */
    private final boolean burning;
    /**
     * May be null; when set it takes precedence over docId in both getCurrentDoc and
     * getDocumentId.
     */
    private final LocalDocumentSource localDocumentSource;
    private final jiDocumentConfig config;
    
    private final jiLogger logger;
    private final String parentId;
    private final String docId;
    private final String mimeType;
    private final Entitlement lic;
    private final jiTemporaryFileCreator temporaryFileCreator;
    private final String cachePath;
    private final jiLogWriter logWriter;
    /**
     * Optional; paginationChanged forwards events only when this is non-null, and the copy
     * constructor leaves it null unless the source is a SimpleFilterContext.
     */
    private final PaginationModelListener docListener;
    private final String userId;
    /**
     * Optional; when null, getNumPages reports 1.
     */
    private final HasPageCount pageCounter;

    private final RenderControl adjuster;
    /**
     * Per-page annotations come from here. It is dereferenced without a null check, so
     * getAnnotations needs it non-null.
     */
    private final jiAnnotations annotations;
    private final jiPrefs prefs;

    /**
     * Null until setAnnotationParseError is called. It is not passed on by the with... methods, so
     * each derived context starts with null.
     */
    private String annotationError;
    /**
     * Not final because setUserAdmin can change it. The with... methods and the copy constructor
     * take its value at the moment they run.
     */
    private boolean userIsAdmin;

    public SimpleFilterContext(boolean burning,
        LocalDocumentSource localDocumentSource,
        jiDocumentConfig config,
        jiLogger logger,
        jiLogWriter logWriter,
        HasPageCount pageCounter,
        PaginationModelListener docListener,
        String parentId,
        String docId,
        String mimeType,
        jiTemporaryFileCreator temporaryFileCreator,
        Entitlement lic,
        String cachePath,
        boolean userIsAdmin,
        String userId,
        jiAnnotations annotations,
        RenderControl adjuster,
        jiPrefs prefs) {

        this.burning = burning;
        this.localDocumentSource = localDocumentSource;
        this.config = config;
        this.logger = logger;
        this.parentId = parentId;
        this.docListener = docListener;
        this.pageCounter = pageCounter;
        this.docId = docId;
        this.mimeType = mimeType;
        this.lic = lic;
        this.temporaryFileCreator = temporaryFileCreator;
        this.cachePath = cachePath;
        this.logWriter = logWriter;
        this.userIsAdmin = userIsAdmin;
        this.userId = userId;
        this.annotations = annotations;
        this.adjuster = adjuster;
        this.prefs = prefs;
    }

    /**
     * Values the jiFilterContext interface exposes are read through its getters. Values only a
     * SimpleFilterContext holds are taken directly when the source is one. Otherwise they become
     * null or come from lookups keyed by parentId. Copying any other context type therefore leaves
     * annotations null, and getAnnotations must not be called on the copy.
     */
    public SimpleFilterContext(jiFilterContext copy) {
        burning = copy.isBurning();
        localDocumentSource = copy instanceof SimpleFilterContext
            ? ((SimpleFilterContext) copy).getLocalDocumentSource()
            : null;
        config = copy.getDocumentConfig();
        logger = copy.getLogger();
        parentId = copy.getParentId();
        docListener = copy instanceof SimpleFilterContext
            ? ((SimpleFilterContext) copy).docListener
            : null;
        pageCounter = copy instanceof SimpleFilterContext
            ? ((SimpleFilterContext) copy).pageCounter
            : null;
        // getDocumentId may return the local document source rather than a string, so docId
        // becomes that object's toString form. getDocumentId is called twice, so it must return
        // the same value both times.
        docId = copy.getDocumentId() == null ? null : copy.getDocumentId().toString();
        mimeType = copy instanceof SimpleFilterContext
            ? ((SimpleFilterContext) copy).getMimeType()
            : null;
        lic = copy.getLicense();
        // When the source is not a SimpleFilterContext, the temporary file creator, cache path and
        // log writer are looked up from the environment, cache and log manager registered for the
        // source's parentId.
        temporaryFileCreator = copy instanceof SimpleFilterContext
            ? ((SimpleFilterContext) copy).getTemporaryFileCreator()
            : jiViewerEnvironment.getEnvironment(copy.getParentId()).getTempFileCreator();
        cachePath = copy instanceof SimpleFilterContext
            ? ((SimpleFilterContext) copy).getCachePath()
            : jiCacheFile.getCacheFile(copy.getParentId()).getCachePath();
        logWriter = copy instanceof SimpleFilterContext
            ? ((SimpleFilterContext) copy).logWriter
            : jiLogManager.getLogWriter(copy.getParentId());
        // The flag is copied as a value, so a later setUserAdmin on either context does not affect
        // the other.
        userIsAdmin = copy.isUserAdmin();
        userId = copy.getUserId();
        adjuster = copy instanceof SimpleFilterContext
            ? ((SimpleFilterContext) copy).adjuster
            : null;
        annotations = copy instanceof SimpleFilterContext
            ? ((SimpleFilterContext) copy).annotations
            : null;
        prefs = copy.getPrefs();
    }

    /**
     * The null mime type means keep the current one, so only the local source is dropped.
     * getCurrentDoc on the result then logs and falls back to docId.
     */
    public SimpleFilterContext withoutLocalDocumentSource() {
        return withLocalDocumentSource(null, null);
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getDocId() {
        return docId;
    }

    @Override
    public Component getComponent() {
        return COMPONENT;
    }
    
    @Override
    public boolean isBurning() {
        return burning;
    }

    @Override
    public boolean isBurningToPDF() {
        return false;
    }

    @Override
    public boolean isEncryptedParameters() {
        return false;
    }

    @Override
    public Entitlement getLicense() {
        return lic;
    }

    public LocalDocumentSource getLocalDocumentSource() {
        return localDocumentSource;
    }

    @Override
    public Object getCurrentDoc() {
        // Falling back to docId is logged with a new IllegalStateException so the log records the
        // calling stack, but nothing is thrown and the caller still gets the id string.
        if (localDocumentSource == null) {
            logger.log(
                "Unexpectedly using docId for the current document.", 
                new IllegalStateException());
            return docId;
        } else {
            return localDocumentSource;
        }
    }

    @Override
    public Object getDocumentId() {
        // Same choice as getCurrentDoc, but without logging, because a missing local source is an
        // expected case here.
        if (localDocumentSource == null) {
            return docId;
        } else {
            return localDocumentSource;
        }
    }

    @Override
    public boolean isAllowPageCountInSeparateThread() {
        return true;
    }

    /**
     * Status events are dropped; getStatusListener returns this context, so anything reported
     * through that listener goes nowhere.
     */
    @Override
    public void statusChanged(jiStatusEvent e) {
    }

    @Override
    public boolean isShuttingDown() {
        return false;
    }

    @Override
    public boolean isClosing() {
        return false;
    }

    @Override
    public boolean isAjax() {
        return true;
    }

    @Override
    public boolean isMultipleFilesMode() {
        return false;
    }

    @Override
    public boolean isStreaming() {
        return true;
    }

    @Override
    public jiLogger getLogger() {
        return logger;
    }

    @Override
    public jiDocumentConfig getDocumentConfig() {
        return config;
    }

    @Override
    public String getParentId() {
        return parentId;
    }

    public jiTemporaryFileCreator getTemporaryFileCreator() {
        return temporaryFileCreator;
    }

    public String getCachePath() {
        return cachePath;
    }

    /**
     * A null mimeType keeps this context's value, so a new source cannot be paired with a cleared
     * mime type. The source itself may be null. For example, withLocalDocumentSource(src, null) on
     * a context holding "application/pdf" returns one holding src and "application/pdf".
     */
    public SimpleFilterContext withLocalDocumentSource(LocalDocumentSource localDocumentSource, String mimeType) {
        if (mimeType == null) {
            mimeType = this.mimeType;
        }
        return new SimpleFilterContext(
            burning,
            localDocumentSource,
            config,
            logger,
            logWriter,
            pageCounter,
            docListener,
            parentId,
            docId,
            mimeType,
            temporaryFileCreator,
            lic,
            cachePath,
            userIsAdmin,
            userId,
            annotations,
            adjuster,
            prefs
        );
    }

    /**
     * Every other field, including the current admin flag, is carried into the new context; only
     * the render control changes.
     */
    public SimpleFilterContext withRenderControl(RenderControl adjuster) {
        return new SimpleFilterContext(
            burning,
            localDocumentSource,
            config,
            logger,
            logWriter,
            pageCounter,
            docListener,
            parentId,
            docId,
            mimeType,
            temporaryFileCreator,
            lic,
            cachePath,
            userIsAdmin,
            userId,
            annotations,
            adjuster,
            prefs
        );
    }

    @Override
    public jiEmbeddedImageDecoder getEmbeddedImageDecoder(boolean tryHard, String mime) {
        // tryHard is ignored. Each call builds a new decoder that is given this context, its
        // logger and parentId.
        return new EmbeddedImageDecoderImpl(mime, logger, parentId, this);
    }

    public jiLogWriter getLogWriter() {
        return logWriter;
    }

    @Override
    public void setAnnotationParseError(String detail) {
        annotationError = detail;
    }
    
    @Override
    public String getAnnotationParseError() {
        return annotationError;
    }

    @Override
    public boolean isAllowXML() {
        return true;
    }

    @Override
    public void setUserAdmin(boolean userAdmin) {
        // Changes only this instance; contexts already derived through the with... methods keep
        // their own value.
        userIsAdmin = userAdmin;
    }

    @Override
    public boolean isHidingTransparencyButton() {
        return false;
    }

    @Override
    public jiImageHeaderInterface getImageHeader(int page, jiDocumentObserver observer) {
        return null;
    }

    @Override
    public String getPageURL0Based(int _pageToLoad) {
        return null;
    }

    @Override
    public jiStatusListener getStatusListener() {
        return this;
    }

    @Override
    public EditMode getEditMode() {
        return EditMode.ANNOTATE;
    }

    @Override
    public int getNumPages() {
        // Delegates to the counter on every call, so the count can change as pagination
        // progresses. Without a counter the document is treated as a single page.
        if (pageCounter != null) {
            return pageCounter.getNumPages();
        }
        return 1;
    }

    @Override
    public boolean isDocLocal() {
        return false;
    }

    @Override
    public Map<String, jiSubstitution> getAnnotationSubsitutions() {
        return null;
    }

    @Override
    public boolean isSeparateThumbnails() {
        return false;
    }

    @Override
    public jiFontFactory getFontFactory() {
        return jiFontFactoryJava.getInstance();
    }

    @Override
    public jiAnnotationFactory getAnnotationFactory() {
        return jiAnnotationFactoryJava.getInstance();
    }

    @Override
    public void showMessage(String title, String message, int type, String url, jiStatusListener listener) {
        // Only the title and text are written to the log for parentId. type, url and listener are
        // ignored, so the listener is never notified.
        jiLogManager.logText(parentId, "Dialogs disabled: message dialog title: " + title + ", text: " + message);
    }

    @Override
    public void showException(Exception e, String title, int type, jiStatusListener listener) {
        // The title becomes the log message and the exception is passed along with it; no dialog
        // is shown.
        logger.log(title, e);
    }

    @Override
    public int getRotation() {
        return 0;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public boolean isUserAdmin() {
        return userIsAdmin;
    }

    @Override
    public URL resolveImageStampURL(String resName, Color c) {
        return null;
    }

    @Override
    public boolean isDocumentOpen() {
        return true;
    }

    @Override
    public jiDocumentModel getModel() {
        return null;
    }

    @Override
    public void setModel(jiDocumentModel model) {
    }

    @Override
    public boolean recalculateTextScale() {
        return false;
    }

    /**
     * The callback is never invoked, so callers waiting on a yes or no answer get neither.
     */
    @Override
    public void showYesNo(String title, String message, jiStatusListener listener,
        jiAnnotationParseHelper.YesNoDialogCallback callback) {
    }
    
    @Override
    public String getAttachmentId() {
        return null;
    }

    @Override
    public boolean isShowBurnOnlyAnnots() {
        return true;
    }

    @Override
    public boolean getPrintingStickyNotes() {
        return true;
    }

    @Override
    public boolean isAnnotationSemiTransparent(jiAnnotationItem annot, boolean selected) {
        return false;
    }

    @Override
    public boolean isDraggingSelectedAnnotation() {
        return false;
    }

    @Override
    public jiAnnotations getAnnotations(int pageIndex) {
        // Passes this context to the annotation source, which decides what to return for
        // pageIndex.
        return annotations.getAnnotations(pageIndex, this);
    }

    /**
     * The parameter shadows the field, so the new context gets the argument and the receiver keeps
     * its own annotations.
     */
    public SimpleFilterContext withAnnotations(jiAnnotations annotations) {
        return new SimpleFilterContext(
            burning,
            localDocumentSource,
            config,
            logger,
            logWriter,
            pageCounter,
            docListener,
            parentId,
            docId,
            mimeType,
            temporaryFileCreator,
            lic,
            cachePath,
            userIsAdmin,
            userId,
            annotations,
            adjuster,
            prefs
        );
    }

    @Override
    public Color getBackground() {
        // Fixed background colour, independent of configuration or preferences.
        return Color.BLACK;
    }

    @Override
    public int getFullPageFullImageRotation() {
        return 0;
    }

    @Override
    public int getFullPageFullImageFlip() {
        return 0;
    }

    @Override
    public int getFlip() {
        return 0;
    }

    @Override
    public boolean isPrintMono() {
        return false;
    }
    
    @Override
    public URL getImageStampAnnotationBaseUrl() { return jiCommonUtil.getCodeBase(); }

    @Override
    public RenderControl getRenderControl() {
        return adjuster;
    }

    @Override
    public void paginationChanged(PaginationModelEvent e) {
        // Without a listener, pagination changes are dropped silently.
        if (docListener != null) {
            docListener.paginationChanged(e);
        }
    }

    @Override
    public jiPrefs getPrefs() {
        return prefs;
    }

    @Override
    public String decryptPassword(String encryptedPassword) throws Exception {
        // Delegates to the static jiUtil helper; any exception it throws propagates to the caller,
        // as the throws clause allows.
        return jiUtil.decryptPassword(encryptedPassword);
    }

    @Override
    public String encryptPassword(String text) throws Exception {
        return jiUtil.encryptPassword(text);
    }

    @Override
    public jiFNCeSecWrapper getCeSecurityWrapper() {
        // A wrapper is requested from jiUtil on each call, keyed by parentId and given this
        // context.
        return jiUtil.getCeSecurityWrapper(parentId, this);
    }

    @Override
    public String getDefaultAnnotationEncoding() {
        // The encoding is looked up per parentId on each call instead of being cached in this
        // context.
        return jiUtil.getDefaultEncoding(parentId);
    }
}
