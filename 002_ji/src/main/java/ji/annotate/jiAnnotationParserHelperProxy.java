/*
 * Forwards each helper call to a wrapped jiAnnotationParseHelper, so a subclass can override
 * single methods and inherit the rest. recalculateTextScale is the only method not forwarded; it
 * always returns true. All state, such as the parse error, the model and the admin flag, lives in
 * the delegate.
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

/**
 * Delegates to another helper so subclasses can override individual methods
 */
public class jiAnnotationParserHelperProxy implements jiAnnotationParseHelper {
	/**
	 * Set once in the constructor and never null-checked; a null helper makes every forwarded call
	 * throw NullPointerException.
	 */
	private final jiAnnotationParseHelper delegate;
	
	public jiAnnotationParserHelperProxy(jiAnnotationParseHelper helper) {
		this.delegate = helper;
	}

	/**
	 * The error is stored in the delegate, so getAnnotationParseError through either the proxy or
	 * the delegate returns it.
	 */
	@Override
	public void setAnnotationParseError(String sAnnotParseError) {
		this.delegate.setAnnotationParseError(sAnnotParseError);
	}

	@Override
	public boolean isAllowXML() {
		return this.delegate.isAllowXML();
	}

	/**
	 * Sets the delegate's flag, so isUserAdmin through this proxy reflects it.
	 */
	@Override
	public void setUserAdmin(boolean bIsUserAdmin) {
		this.delegate.setUserAdmin(bIsUserAdmin);
	}

	@Override
	public Component getComponent() {
		return this.delegate.getComponent();
	}

	@Override
	public boolean isHidingTransparencyButton() {
		return this.delegate.isHidingTransparencyButton();
	}

	@Override
	public jiImageHeaderInterface getImageHeader(int intPage, jiDocumentObserver o) {
		return this.delegate.getImageHeader(intPage, o);
	}

	@Override
	public String getPageURL0Based(int ppIndex) {
		return this.delegate.getPageURL0Based(ppIndex);
	}

	@Override
	public jiStatusListener getStatusListener() {
		return this.delegate.getStatusListener();
	}

	@Override
	public jiDocumentConfig getDocumentConfig() {
		return this.delegate.getDocumentConfig();
	}

	@Override
	public EditMode getEditMode() {
		return this.delegate.getEditMode();
	}

	/**
	 * Satisfies HasPageCount, which the helper interface extends.
	 */
	@Override
	public int getNumPages() {
		return this.delegate.getNumPages();
	}

	@Override
	public boolean isDocLocal() {
		return this.delegate.isDocLocal();
	}

	@Override
	public Map<String, jiSubstitution> getAnnotationSubsitutions() {
		return this.delegate.getAnnotationSubsitutions();
	}

	@Override
	public boolean isSeparateThumbnails() {
		return this.delegate.isSeparateThumbnails();
	}

	@Override
	public Object getCurrentDoc() {
		return this.delegate.getCurrentDoc();
	}

	@Override
	public jiFontFactory getFontFactory() {
		return this.delegate.getFontFactory();
	}

	@Override
	public jiAnnotationFactory getAnnotationFactory() {
		return this.delegate.getAnnotationFactory();
	}

	/**
	 * Dialog calls pass every argument through unchanged, including the status listener.
	 */
	@Override
	public void showMessage(String s1, String s2, int i, String s3, jiStatusListener listener) {
		this.delegate.showMessage(s1, s2, i, s3, listener);
	}

	@Override
	public void showException(Exception x, String s2, int i, jiStatusListener listener) {
		this.delegate.showException(x, s2, i, listener);
	}

	@Override
	public int getRotation() {
		return this.delegate.getRotation();
	}

	@Override
	public String getUserId() {
		return this.delegate.getUserId();
	}

	@Override
	public boolean isUserAdmin() {
		return this.delegate.isUserAdmin();
	}

	@Override
	public URL resolveImageStampURL(String imageSpec, Color debugColor) {
		return this.delegate.resolveImageStampURL(imageSpec, debugColor);
	}

	@Override
	public boolean isDocumentOpen() {
		return this.delegate.isDocumentOpen();
	}

	@Override
	public jiDocumentModel getModel() {
		return this.delegate.getModel();
	}

	/**
	 * Stores the model on the delegate, so getModel on either object sees the same value.
	 */
	@Override
	public void setModel(jiDocumentModel model) {
		this.delegate.setModel(model);
	}

	/**
	 * Answers true without asking the delegate, unlike every other method here.
	 */
	@Override
	public boolean recalculateTextScale() {
		return true;
	}

	/**
	 * The callback is handed on as is, so the delegate's dialog calls onYes or onNo directly.
	 */
	@Override
	public void showYesNo(String sMessage, String sTitle, jiStatusListener listener, YesNoDialogCallback callback) {
		this.delegate.showYesNo(sMessage, sTitle, listener, callback);
	}

	@Override
	public String getAnnotationParseError() {
		return this.delegate.getAnnotationParseError();
	}

	@Override
	public String getAttachmentId() {
		return this.delegate.getAttachmentId();
	}

	@Override
	public boolean isMultipleFilesMode() {
		return this.delegate.isMultipleFilesMode();
	}

	@Override
	public jiLogger getLogger() {
		return this.delegate.getLogger();
	}

	@Override
	public String getParentId() {
		return this.delegate.getParentId();
	}

	@Override
	public boolean isShowBurnOnlyAnnots() {
		return this.delegate.isShowBurnOnlyAnnots();
	}

	@Override
	public boolean getPrintingStickyNotes() {
		return this.delegate.getPrintingStickyNotes();
	}

	@Override
	public boolean isBurning() {
		return this.delegate.isBurning();
	}

	@Override
	public boolean isBurningToPDF() {
		return this.delegate.isBurningToPDF();
	}

	@Override
	public boolean isAnnotationSemiTransparent(ji.annotate.api.jiAnnotationItem item, boolean outlineTransparency) {
		return this.delegate.isAnnotationSemiTransparent(item, outlineTransparency);
	}

	@Override
	public boolean isDraggingSelectedAnnotation() {
		return this.delegate.isDraggingSelectedAnnotation();
	}

	/**
	 * The 1-based page index is passed on without conversion.
	 */
	@Override
	public ji.annotate.api.jiAnnotations getAnnotations(int pageIndex1Based) {
		return this.delegate.getAnnotations(pageIndex1Based);
	}

	@Override
	public Color getBackground() {
		return this.delegate.getBackground();
	}

	@Override
	public int getFullPageFullImageRotation() {
		return this.delegate.getFullPageFullImageRotation();
	}

	@Override
	public int getFullPageFullImageFlip() {
		return this.delegate.getFullPageFullImageFlip();
	}

	@Override
	public int getFlip() {
		return this.delegate.getFlip();
	}

	@Override
	public boolean isPrintMono() {
		return this.delegate.isPrintMono();
	}

	@Override
	public URL getImageStampAnnotationBaseUrl() {
		return this.delegate.getImageStampAnnotationBaseUrl();
	}

	/**
	 * Exceptions thrown by the delegate propagate to the caller unchanged.
	 */
	@Override
	public String encryptPassword(String password) throws Exception {
		return this.delegate.encryptPassword(password);
	}

	@Override
	public String decryptPassword(String password) throws Exception {
		return this.delegate.decryptPassword(password);
	}

	@Override
	public ji.annotate.api.jiFNCeSecWrapper getCeSecurityWrapper() {
		return this.delegate.getCeSecurityWrapper();
	}

	@Override
	public String getDefaultAnnotationEncoding() {
		return this.delegate.getDefaultAnnotationEncoding();
	}

}
