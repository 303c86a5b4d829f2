/*
 * Declares everything annotation parsing and drawing asks of its host. This covers logging and a
 * stored parse-error string, document config, model and page data, font and annotation factories,
 * and message and yes/no dialogs. It also covers user identity and admin state, view rotation and
 * flip, burning and printing modes, and password encryption. Extending HasPageCount also adds the
 * page count.
 */
package ji.annotate;

import java.awt.Color;
import java.awt.Component;
import java.net.URL;
import java.util.Map;

import ji.annotate.api.jiAnnotationFactory;
import ji.document.HasPageCount;
import ji.document.jiDocumentConfig;
import ji.document.jiDocumentModel;
import ji.document.observer.jiDocumentObserver;
import ji.editmode.EditMode;
import ji.font.api.jiFontFactory;
import ji.image.jiImageHeaderInterface;
import ji.logging.jiLogger;
import ji.v1event.jiStatusListener;

public interface jiAnnotationParseHelper extends HasPageCount {

	/**
	 * Passed to showYesNo; the implementation calls onYes or onNo depending on the user's answer.
	 */
	public static interface YesNoDialogCallback {
		public void onYes();
		public void onNo();
	}
	
	jiLogger getLogger();
	
	void setAnnotationParseError(String sAnnotParseError);
	
	String getAnnotationParseError();
	
	boolean isAllowXML();
	
	public void setUserAdmin(boolean bIsUserAdmin);
	
	Component getComponent();
	
	boolean isHidingTransparencyButton(); 
	
	jiImageHeaderInterface getImageHeader(int intPage, jiDocumentObserver o);
	
	String getPageURL0Based(int ppIndex);
	
	jiStatusListener getStatusListener();

	jiDocumentConfig getDocumentConfig();
	
	EditMode getEditMode();

	boolean isDocLocal();
	
	Map<String, jiSubstitution> getAnnotationSubsitutions();

	boolean isSeparateThumbnails();
	
	Object getCurrentDoc();
	
	jiFontFactory getFontFactory();

	jiAnnotationFactory getAnnotationFactory();
	
	void showMessage(String s1, String s2, int i, String s3, jiStatusListener listener);

	void showException(Exception x, String s2, int i, jiStatusListener listener);

	/**
	 * @return The rotation of the viewer.
	 */
	public int getRotation();
	public String getUserId();
	public boolean isUserAdmin();
	public URL resolveImageStampURL(String imageSpec, Color debugColor);
	public boolean isDocumentOpen();	
	
	public jiDocumentModel getModel();
	public void setModel(jiDocumentModel model);
	public boolean recalculateTextScale();
	public void showYesNo(String sMessage, String sTitle, jiStatusListener listener, YesNoDialogCallback callback);
	public String getAttachmentId();
	public boolean isMultipleFilesMode();	
	public String getParentId();
	public boolean isShowBurnOnlyAnnots();
	public boolean getPrintingStickyNotes();
	public boolean isBurning();
	public boolean isBurningToPDF();
	
	public boolean isAnnotationSemiTransparent( ji.annotate.api.jiAnnotationItem item, boolean outlineTransparency);
	public boolean isDraggingSelectedAnnotation();
	
	/**
	 * The parameter is named as a 1-based page index, whereas getPageURL0Based takes a 0-based
	 * one, so convert indexes with care.
	 */
	public ji.annotate.api.jiAnnotations getAnnotations( int pageIndex1Based );
	
	public Color getBackground();

	public int getFullPageFullImageRotation();	
	public int getFullPageFullImageFlip();	
	public int getFlip();	
	
	boolean isPrintMono();
	
	URL getImageStampAnnotationBaseUrl();

	/**
	 * Both password methods declare Exception, so every caller must catch or rethrow.
	 */
	public String encryptPassword(String password) throws Exception;
	
	public String decryptPassword(String password) throws Exception;

	ji.annotate.api.jiFNCeSecWrapper getCeSecurityWrapper();

	String getDefaultAnnotationEncoding();

}
