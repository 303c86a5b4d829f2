/*
 * Supplies the annotation parsing code with a fixed, headless context: there is no document model,
 * UI component, page URL, status listener or dialog, so those queries return null, false or zero,
 * and the message calls do nothing. The instance holds the parent id, document config, user id,
 * admin flag, logger and the last parse error. Only a few answers come from real state: two config
 * flags, the user fields and the logger. Password handling, the security wrapper and the default
 * encoding are delegated to jiUtil, keyed by the parent id.
 */
package ji.server.annotation;

import java.awt.Color;
import java.awt.Component;
import java.net.URL;
import java.util.Map;

import ji.annotate.api.jiAnnotationFactory;
import ji.annotate.api.jiAnnotationItem;
import ji.annotate.api.jiAnnotations;
import ji.annotate.api.jiFNCeSecWrapper;
import ji.annotate.jiAnnotationFactoryJava;
import ji.annotate.jiAnnotationParseHelper;
import ji.annotate.jiSubstitution;
import ji.document.jiAbstractConfig;
import ji.document.jiDocumentConfig;
import ji.document.jiDocumentModel;
import ji.document.observer.jiDocumentObserver;
import ji.editmode.EditMode;
import ji.font.api.jiFontFactory;
import ji.font.jiFontFactoryJava;
import ji.image.jiImageHeader;
import ji.image.jiImageHeaderInterface;
import ji.logging.jiLogger;
import ji.util.jiUtil;
import ji.v1event.jiStatusListener;

public class AnnotationParseHelper implements jiAnnotationParseHelper {

    /**
     * Read by isSet, isSuppressEmptyMessages and isBurningToPDF, and returned by
     * getDocumentConfig; the constructor stores it without a null check, so a null config makes
     * those flag queries throw NullPointerException.
     */
    private jiDocumentConfig config;

    /**
     * Holds the last value passed to setAnnotationParseError; it is null until that call, and each
     * later call overwrites it.
     */
    private String annotationError;

    /**
     * Final and used as the lookup key for getCeSecurityWrapper and getDefaultAnnotationEncoding,
     * so it cannot change after construction.
     */
    private final String uuidParentId;

    private String userId;

    /**
     * Unlike userId, this flag can be changed after construction through setUserAdmin.
     */
    private boolean userIsAdmin;

    private final jiLogger logger;

    protected boolean isAnnotationsEditingMode = false;

    public AnnotationParseHelper(final String uuidParentId, final jiDocumentConfig config, final String userId, final boolean userIsAdmin,
            final jiLogger logger) {

        this.config = config;

        this.userId = userId;

        this.userIsAdmin = userIsAdmin;

        this.logger = logger;

        this.uuidParentId = uuidParentId;

    }

    @Override
    public jiDocumentModel getModel() {

        return null;

    }

    @Override
    public URL resolveImageStampURL(final String imageName, final Color color) {

        return null;

    }

    @Override
    public void setAnnotationParseError(final String error) {

        this.annotationError = error;

    }

    @Override
    public String getAnnotationParseError() {

        return annotationError;

    }

    @Override
    public boolean isAllowXML() {

        return true;

    }

    /**
     * The parameter shadows the field name, so this.config is needed to reach the stored document
     * config.
     */
    public boolean isSet(final jiAbstractConfig.BooleanConfig config) {

        return this.config.isSet(config);

    }

    @Override
    public void setUserAdmin(final boolean isUserAdmin) {

        this.userIsAdmin = isUserAdmin;

    }

    @Override
    public boolean isHidingTransparencyButton() {

        return false;

    }

    public boolean isSuppressEmptyMessages() {

        return isSet(jiDocumentConfig.ANNOTATION_SUPPRESS_EMPTY_MESSAGE);

    }

    /**
     * Ignores the page number and observer and builds a new header on every call, so a caller that
     * changes the returned header affects no other caller.
     */
    @Override
    public jiImageHeaderInterface getImageHeader(final int pageNum0Based, final jiDocumentObserver observer) {

        final jiImageHeader header = new jiImageHeader();

        // Fixed resolution of 72 dpi
        header.setXResolution(72.0);
        header.setYResolution(72.0);

        return header;

    }

    @Override
    public String getPageURL0Based(final int pageNum) {

        return null;

    }

    @Override
    public String getParentId() {

        return uuidParentId;

    }

    @Override
    public jiStatusListener getStatusListener() {

        return null;

    }

    @Override
    public jiDocumentConfig getDocumentConfig() {

        return config;

    }

    @Override
    public boolean isSeparateThumbnails() {

        return false;

    }

    @Override
    public Object getCurrentDoc() {

        return null;

    }

    /**
     * Returns -1 on every call, so a loop counting from 0 up to this value runs no iterations.
     */
    @Override
    public int getNumPages() {

        return -1;

    }

    @Override
    public boolean isDocLocal() {

        return false;

    }

    @Override
    public Map<String, jiSubstitution> getAnnotationSubsitutions() {

        return null;

    }

    public boolean isToggleRedactionAvailable() {

        return false;

    }

    @Override
    public Component getComponent() {

        return null;

    }

    /**
     * Fixed to REDACT whatever the config or user flags say.
     */
    @Override
    public EditMode getEditMode() {

        return EditMode.REDACT;

    }

    /**
     * Returns the shared Java font factory instance rather than a per-helper one.
     */
    @Override
    public jiFontFactory getFontFactory() {

        return jiFontFactoryJava.getInstance();

    }

    @Override
    public jiAnnotationFactory getAnnotationFactory() {

        return jiAnnotationFactoryJava.getInstance();

    }

    /**
     * Does nothing and never calls the callback, so a caller waiting on a yes/no answer through it
     * receives none.
     */
    @Override
    public void showYesNo(final String operation, final String message, final jiStatusListener listener, final YesNoDialogCallback caller) {

    }

    /**
     * Messages are discarded; nothing is shown or logged, and the listener is not notified.
     */
    @Override
    public void showMessage(String caller, String message, int msgType, String optionError, jiStatusListener listener) {

    }

    /**
     * The exception is swallowed; neither the logger nor the listener sees it.
     */
    @Override
    public void showException(Exception e, String currentOperation, int messageType, jiStatusListener listener) {

    }

    @Override
    public int getRotation() {

        return 0; // NONE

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
    public void setModel(final jiDocumentModel model) {

    }

    @Override
    public boolean isDocumentOpen() {

        return false;

    }

    @Override
    public boolean recalculateTextScale() {

        return false;

    }

    @Override
    public String getAttachmentId() {

        return null;

    }

    @Override
    public jiLogger getLogger() {

        return logger;

    }

    @Override
    public boolean isMultipleFilesMode() {

        return false;

    }

    @Override
    public boolean isShowBurnOnlyAnnots() {

        return false;

    }

    @Override
    public boolean getPrintingStickyNotes() {

        return false;

    }

    @Override
    public boolean isBurning() {

        return false;

    }

    /**
     * Answered from a config flag, independent of isBurning, which always returns false.
     */
    @Override
    public boolean isBurningToPDF() {

        return config.isSet(jiDocumentConfig.ANNOTATION_BURN_PDF_TO_PDF);

    }

    @Override
    public boolean isAnnotationSemiTransparent(final jiAnnotationItem nextAnnotation, final boolean isDrawing) {

        return false;

    }

    @Override
    public boolean isDraggingSelectedAnnotation() {

        return false;

    }

    @Override
    public jiAnnotations getAnnotations(final int pageNum0Based) {

        return null;

    }

    @Override
    public Color getBackground() {

        return null;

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

        return 0; // NONE

    }

    @Override
    public boolean isPrintMono() {

        return false;

    }

    @Override
    public URL getImageStampAnnotationBaseUrl() {

        return null;

    }

    /**
     * Delegates to jiUtil; any exception it throws reaches the caller unchanged.
     */
    @Override
    public String decryptPassword(String encryptedPassword) throws Exception {

        return jiUtil.decryptPassword(encryptedPassword);

    }

    @Override
    public String encryptPassword(String plainPassword) throws Exception {

        return jiUtil.encryptPassword(plainPassword);

    }

    /**
     * Passes this helper along with the parent id, so the wrapper can call back into it for the
     * user and config values.
     */
    @Override
    public jiFNCeSecWrapper getCeSecurityWrapper() {

        return jiUtil.getCeSecurityWrapper(getParentId(), this);

    }

    /**
     * The encoding comes from jiUtil for this parent id, not from the document config.
     */
    @Override
    public String getDefaultAnnotationEncoding() {

        return jiUtil.getDefaultEncoding(getParentId());

    }

}
