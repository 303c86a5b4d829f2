/*
 * Wraps another jiAnnotationParseHelper and forwards every interface call to it unchanged, with
 * one exception: image-header lookups are answered from a per-page array given at construction.
 * Parsing code that holds this delegate therefore gets page headers from that array and never from
 * the wrapped helper. All other state lives in the wrapped helper, including the error text, the
 * document model, the user flags and the page count. Calls such as setModel, setUserAdmin or
 * setAnnotationParseError made through this object therefore land there and not in the delegate.
 */
package ji.annotate;

import java.awt.Color;
import java.awt.Component;
import java.net.URL;
import java.util.Map;

import ji.annotate.api.jiAnnotationFactory;
import ji.document.jiDocumentConfig;
import ji.document.jiDocumentModel;
import ji.document.observer.jiDocumentObserver;
import ji.editmode.EditMode;
import ji.font.api.jiFontFactory;
import ji.image.jiImageHeaderInterface;
import ji.logging.jiLogger;
import ji.v1event.jiStatusListener;

public class AnnotationParserHelperImageHeaderDelegate implements jiAnnotationParseHelper {
	/**
	 * Receives every call except getImageHeader; this delegate keeps no copy of any value it
	 * forwards.
	 */
	private final jiAnnotationParseHelper parser;
	/**
	 * Holds one header per page, indexed from zero, while callers pass one-based page numbers. The
	 * reference is stored as given, so any later change its owner makes to the array shows through
	 * here.
	 */
	private final jiImageHeaderInterface[] pageImageHeaders;

	/**
	 * Neither argument is checked: a null parser fails on the first forwarded call, and a null
	 * array fails on the first getImageHeader.
	 */
	public AnnotationParserHelperImageHeaderDelegate(final jiAnnotationParseHelper parser, final jiImageHeaderInterface[] pageImageHeaders) {
		this.parser = parser;
		this.pageImageHeaders = pageImageHeaders;
	}

	@Override
	public int getNumPages() {
		// Comes from the wrapped helper, not from the length of the header array, so the two
		// counts are separate values.
		return this.parser.getNumPages();
	}

	@Override
	public jiLogger getLogger() {
		return this.parser.getLogger();
	}

	@Override
	public void setAnnotationParseError(final String error) {
		this.parser.setAnnotationParseError(error);
	}

	@Override
	public String getAnnotationParseError() {
		return this.parser.getAnnotationParseError();
	}

	@Override
	public boolean isAllowXML() {
		return this.parser.isAllowXML();
	}

	@Override
	public void setUserAdmin(final boolean admin) {
		this.parser.setUserAdmin(admin);
	}

	@Override
	public jiImageHeaderInterface getImageHeader(final int pageNum, final jiDocumentObserver observer) {
		// Page numbers start at one, so page 1 reads index 0 and page N of an N-entry array reads
		// index N-1. Page 0, a negative page or one past the array end throws
		// ArrayIndexOutOfBoundsException. The observer argument is not used.
		return this.pageImageHeaders[pageNum - 1];
	}

	@Override
	public Component getComponent() {
		return this.parser.getComponent();
	}

	@Override
	public boolean isHidingTransparencyButton() {
		return this.parser.isHidingTransparencyButton();
	}

	@Override
	public String getPageURL0Based(final int pageNo) {
		return this.parser.getPageURL0Based(pageNo);
	}

	@Override
	public jiStatusListener getStatusListener() {
		return this.parser.getStatusListener();
	}

	@Override
	public jiDocumentConfig getDocumentConfig() {
		return this.parser.getDocumentConfig();
	}

	@Override
	public EditMode getEditMode() {
		return this.parser.getEditMode();
	}

	@Override
	public boolean isBurningToPDF() {
		return this.parser.isBurningToPDF();
	}

	@Override
	public boolean isDocLocal() {
		return this.parser.isDocLocal();
	}

	@Override
	public Map<String, jiSubstitution> getAnnotationSubsitutions() {
		return this.parser.getAnnotationSubsitutions();
	}

	@Override
	public boolean isSeparateThumbnails() {
		return this.parser.isSeparateThumbnails();
	}

	@Override
	public Object getCurrentDoc() {
		return this.parser.getCurrentDoc();
	}

	@Override
	public jiFontFactory getFontFactory() {
		return this.parser.getFontFactory();
	}

	@Override
	public jiAnnotationFactory getAnnotationFactory() {
		return this.parser.getAnnotationFactory();
	}

	@Override
	public void showMessage(final String message, final String title, final int type, final String string, final jiStatusListener listener) {
		this.parser.showMessage(message, title, type, string, listener);
	}

	@Override
	public void showException(final Exception ex, final String title, final int error, final jiStatusListener listener) {
		this.parser.showException(ex, title, error, listener);
	}

	@Override
	public int getRotation() {
		return this.parser.getRotation();
	}

	@Override
	public String getUserId() {
		return this.parser.getUserId();
	}

	@Override
	public boolean isUserAdmin() {
		return this.parser.isUserAdmin();
	}

	@Override
	public URL resolveImageStampURL(final String name, final Color color) {
		return this.parser.resolveImageStampURL(name, color);
	}

	@Override
	public boolean isDocumentOpen() {
		return this.parser.isDocumentOpen();
	}

	@Override
	public jiDocumentModel getModel() {
		return this.parser.getModel();
	}

	@Override
	public void setModel(final jiDocumentModel xmlModel) {
		// The model is held by the wrapped helper; this delegate stores nothing itself.
		this.parser.setModel(xmlModel);
	}

	@Override
	public boolean recalculateTextScale() {
		return this.parser.recalculateTextScale();
	}

	@Override
	public void showYesNo(final String title, final String message, final jiStatusListener listener, final YesNoDialogCallback callback) {
		this.parser.showYesNo(title, message, listener, callback);
	}

	@Override
	public String getAttachmentId() {
		return this.parser.getAttachmentId();
	}

	@Override
	public boolean isMultipleFilesMode() {
		return this.parser.isMultipleFilesMode();
	}

	@Override
	public String getParentId() {
		return this.parser.getParentId();
	}

	@Override
	public boolean isShowBurnOnlyAnnots() {
		return this.parser.isShowBurnOnlyAnnots();
	}

	@Override
	public boolean getPrintingStickyNotes() {
		return this.parser.getPrintingStickyNotes();
	}

	@Override
	public boolean isBurning() {
		return this.parser.isBurning();
	}

	@Override
	public boolean isAnnotationSemiTransparent(final ji.annotate.api.jiAnnotationItem tmpAnnotItem, final boolean trans) {
		return this.parser.isAnnotationSemiTransparent(tmpAnnotItem, trans);
	}

	@Override
	public boolean isDraggingSelectedAnnotation() {
		return this.parser.isDraggingSelectedAnnotation();
	}

	@Override
	public ji.annotate.api.jiAnnotations getAnnotations(final int pageNumberElement) {
		return this.parser.getAnnotations(pageNumberElement);
	}

	@Override
	public Color getBackground() {
		return this.parser.getBackground();
	}

	@Override
	public int getFullPageFullImageRotation() {
		return this.parser.getFullPageFullImageRotation();
	}

	@Override
	public int getFullPageFullImageFlip() {
		return this.parser.getFullPageFullImageFlip();
	}

	@Override
	public int getFlip() {
		return this.parser.getFlip();
	}

	@Override
	public boolean isPrintMono() {
		return this.parser.isPrintMono();
	}

	@Override
	public URL getImageStampAnnotationBaseUrl() {
		return this.parser.getImageStampAnnotationBaseUrl();
	}

	@Override
	public String encryptPassword(final String password) throws Exception {
		// Any exception thrown by the wrapped helper's encryption passes straight through to the
		// caller, as it does for decryptPassword below.
		return this.parser.encryptPassword(password);
	}

	@Override
	public String decryptPassword(final String password) throws Exception {
		return this.parser.decryptPassword(password);
	}

	@Override
	public ji.annotate.api.jiFNCeSecWrapper getCeSecurityWrapper() {
		return this.parser.getCeSecurityWrapper();
	}

	@Override
	public String getDefaultAnnotationEncoding() {
		// Forwarded like every other setting; the delegate adds no default of its own.
		return this.parser.getDefaultAnnotationEncoding();
	}
}
