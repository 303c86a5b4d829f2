package ji.annotate;
import java.awt.Rectangle;
import ji.awt.jiPolygon;
import ji.awt.jiRectangle;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.image.jiImageHandler;
import ji.image.jiImageHeader;
import ji.secure.jiItemPermission;
import ji.secure.jiItemSecurity;
import ji.util.jiUtil;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

public class jiAnnotate {
	private final String parentId;
	private final jiImageHandler myParent;

	private final jiAnnotateText textAnnotation;

	private int drawingAnnotation = -1;
	private long drawingAnnotationId = -1;
	private final String userId;

	/**
	 * Create a page rotation annotation
	 * 
	 * @param doc
	 *            - document
	 * @param page
	 *            - page number
	 * @param anns
	 *            - annotations
	 */
	public final jiAnnotationItem createPageRotationAnnotation(jiDocument doc, int page, jiAnnotations anns) {
		// Returns null when adding is disabled. Callers must handle that.
		if (!isAddingAnnotationsAllowed(doc)) {
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
				jiLogManager.logText(parentId, "Adding an annotation has been disabled");
			return null;
		}

		String label = "pagerotation";
		jiAnnotationItem ani = (jiAnnotationItem) jiAnnotationFactoryJava.getInstance().createCustom(label, doc);
		ani.setPageRotationAnnotation(true);

		try {
			ani.setCustomDrawType(16, new String[0]);

			ani.setStatus(2);
			ani.setPageNumber(page);
			ani.setRotation(0);
			anns.addAnnotation(ani, false, doc, true);

		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}

		// create security
		jiItemSecurity itemSecurity = ani.getItemSecurity();
		// FileNET documents that allow XML take FileNET defaults and skip the owner assignment.
		// Otherwise the custom dialog runs only when its class is configured, and the owner is
		// always set.
		if (doc.isFileNET() && doc.isAllowXML()) {
			jiAnnotationParser.setDefaultFilenetSecurity(ani, itemSecurity, doc);
		} else {
			boolean sdSet = doc.getDocumentConfig().getStr(jiDocumentConfig.SECURITY_DIALOG_CLASS) != null;
			if (sdSet)
				itemSecurity = setDefaultSecurity(ani, itemSecurity, doc);
			itemSecurity.setOwner(userId);
		}

		return ani;
	}

	public void maintainInfoAnnotation(jiDocument doc, int page, ji.annotate.api.jiAnnotations annotations,
			String filterId, String filterVersion, boolean perPage) {
		String label = "annotinfo";

		// Per-page items are keyed by label plus page, e.g. page 3 gives "annotinfo3". Otherwise
		// page is forced to -1 so a single document-wide item is found or created.
		if (perPage)
			label += page;
		else
			page = -1;

		ji.annotate.api.jiAnnotationItem info = annotations.getAnnotationByLabel(label);

		if (info == null)
			createAnnotInfoAnnotation(doc, annotations, filterId, filterVersion, page);
		else
			updateAnnotInfoAnnotation(doc, info, filterId, filterVersion, page);
	}

	/**
	 * Create an annotinfo annotation
	 * 
	 * @param doc
	 *            - document
	 * @param anns
	 *            - annotations
	 */
	public final void createAnnotInfoAnnotation(jiDocument doc, ji.annotate.api.jiAnnotations anns, String filterId,
			String filterVersion, int page) {
		ji.annotate.api.jiAnnotationItem ani = jiAnnotationFactoryJava.getInstance().createAnnotInfo(page, doc);

		try {
			ani.setCustomDrawType(20, jiAnnotationItem.setAnnotInfoLines(page, filterId, filterVersion));
			ani.setStatus(2);
			ani.setAttachmentId(doc.getAttachmentId());
			if (page != -1)
				ani.setPageNumber(page);
			((jiAnnotations) anns).addAnnotation(ani, false, doc);
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}

		// create security
		jiItemSecurity itemSecurity = ani.getItemSecurity();
		if (doc.isFileNET() && doc.isAllowXML()) {
			jiAnnotationParser.setDefaultFilenetSecurity(ani, itemSecurity, doc);
		} else {
			boolean sdSet = doc.getDocumentConfig().getStr(jiDocumentConfig.SECURITY_DIALOG_CLASS) != null;
			if (sdSet)
				itemSecurity = setDefaultSecurity(ani, itemSecurity, doc);
			itemSecurity.setOwner(userId);
		}

		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
			jiLogManager.logText(parentId, "Created ANNOTINFO - filterId: " + filterId + ", filterVersion: "
					+ filterVersion + ", page: " + page);
	}

	public void updateAnnotInfoAnnotation(jiDocument doc, ji.annotate.api.jiAnnotationItem ai, String filterId,
			String filterVersion, int page) {
		if (ai.getCustomLines() != null) {
			String oldFilterId = ai.getCustomLine("FILTERID");
			String oldVersion = ai.getCustomLine("FILTERVERSION");
			int oldPage = -1;
			// A document-wide item (page -1) keeps oldPage at -1, so PAGE is only read for
			// per-page items. Integer.parseInt throws if that line is not numeric, and this call
			// sits outside the try.
			if (page != -1)
				oldPage = Integer.parseInt(ai.getCustomLine("PAGE"));

			// filterId and filterVersion must be non-null here. Unchanged values return early, so
			// the item's status and lines stay untouched.
			if (filterId.equals(oldFilterId) && filterVersion.equals(oldVersion) && page == oldPage) {
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
					jiLogManager.logText(parentId, "The ANNOTINFO has not changed - not updating");
				return;
			}

			String[] newLines = jiAnnotationItem.setAnnotInfoLines(page, filterId, filterVersion);
			try {
				ai.replaceCustomLines(newLines);
				// Changed items get status 1, whereas newly created info items get status 2.
				ai.setStatus(1);
			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}

			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
				jiLogManager.logText(parentId, "Updated ANNOTINFO - filterId: " + filterId + ", filterVersion: "
						+ filterVersion + ", page: " + page);
		} else
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
				jiLogManager.logText(parentId, "The ANNOTINFO does not contain any data");
	}

	private void verifyAnnotationBurnAttributes(jiDocument doc, jiAnnotationItemDefaults dflts, jiAnnotationItem ai) {
		// set burn state
		if (jiAnnotationParser.isBurnableType(doc, ai, dflts)) {
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
				jiLogManager.logText(parentId, "Annotation item is a redact type");
			ai.setBurnable(true);
			// The burn flag is only overwritten when the defaults give a value; otherwise the
			// item's current burn state is kept.
			if (dflts != null && dflts.burn != null) {
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
					jiLogManager.logText(parentId, "Setting burn state to " + dflts.burn.booleanValue());
				ai.setBurn(dflts.burn);
			}
		}
	}

	/**
	 * Returns the itemSecurity passed in. Any permission from the dialog is added to the item's
	 * own security object, and none is added when the dialog returns null or throws.
	 */
	private jiItemSecurity setDefaultSecurity(ji.annotate.api.jiAnnotationItem ai, jiItemSecurity itemSecurity,
			jiDocument doc) {
		jiSecurityDialogWrapper sdw = getSecurityWrapper(parentId, doc);
		if (sdw != null) {
			String docId = doc.getPageURL0Based(ai.getPageNumber(-1));

			String requestData = doc.getStr(jiDocumentConfig.ANNOTATION_SECURITY_DIALOG_DATA_STRING);
			String permData = null;
			try {
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
					jiLogManager.logText(parentId,
							"Calling Custom Security dialog for new annotation - " + "docID=" + docId
									+ " annotationID=null requestURL=" + requestData + " show:false");
				// The final false asks the dialog not to show itself; only permission data is
				// wanted.
				permData = sdw.editSecurity(docId, ai.getLabel(), requestData, false);
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
					jiLogManager.logText(parentId, "Data returned from security dialog:" + permData);
			} catch (Exception e) {
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
					jiLogManager.logText(parentId, "Failed during call to Custom Security library: " + e.getMessage());
				}
				jiLogManager.handleException(permData, e);
			}

			if (permData != null) {
				jiItemPermission itemPermission = new jiItemPermission(permData, 1, 0);
				ai.getItemSecurity().addSecurityPermission(itemPermission);
			}

			// Released whether or not editSecurity succeeded. A failure here is logged only under
			// trace.
			try {
				sdw.releaseResources();
				sdw = null;
			} catch (Exception e) {
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
					jiLogManager.logText(parentId, "Failed during call to clean up Custom Security library");
			}
		}
		return itemSecurity;
	}

	/**
	 * Defaults to false when there is no document. The document is passed as the parse helper.
	 */
	public static boolean isBurnOnDefaults(jiDocument doc, jiAnnotationItem ai) {
		boolean burn = false; // default off
		if (doc != null)
			burn = isAttributeSet(doc, ai, "burn", false);
		return burn;
	}

	private static boolean isAttributeSet(jiAnnotationParseHelper helper, jiAnnotationItem ai, String aiAttr,
			boolean defaultOn) {
		return jiAnnotationParser.isAttributeSet(helper.getDocumentConfig().getStr(jiDocumentConfig.ANNOTATION_DEFAULTS), ai, null, aiAttr,
				defaultOn, helper.getParentId());
	}

	public static boolean isCanToggleBurnDblClick(jiDocument doc, jiAnnotationItem ai) {
		if (doc != null) {
			boolean toggonly = doc.isSet(jiDocumentConfig.ALLOW_BURN_ANN_TOGGLE_DBLCLICK);
			if (jiAnnotationParser.isCanToggleBurn(doc, ai) && toggonly)
				return true;
		}
		return false;
	}

	public static boolean isShowRedactToolTip(jiDocument doc, jiAnnotationItem ai) {
		if (doc != null) {
			boolean toggonly = doc.isSet(jiDocumentConfig.REDACT_TOOLTIP);
			if (toggonly)
				return true;
		}
		return false;
	}

	/**
	 * Returns null when no class is configured or loading fails. Load failures are logged even
	 * without trace enabled.
	 */
	private final jiSecurityDialogWrapper getSecurityWrapper(String logId, jiDocument doc) {
		String secClass = doc.getDocumentConfig().getStr(jiDocumentConfig.SECURITY_DIALOG_CLASS);
		if (jiUtil.isEmpty(secClass))
			return null;

		jiSecurityDialogWrapper sdw = null;
		try {
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
				jiLogManager.logText(logId, "Loading " + secClass + "...");
			Class<?> c = Class.forName(secClass);
			sdw = new jiSecurityDialogWrapper(c, logId);
		} catch (Exception e) {
			jiLogManager.logText(logId, "Failed to load Custom Security library: " + secClass);
			jiLogManager.logTraceStackTrace(logId, e);
		}
		return sdw;
	}

	private final void saveMyParent() {
		try {
			myParent.saveAnnotation(true);
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	public boolean saveAnnotation(jiAnnotationItem selectedAnnotation, jiAnnotations annotations,
			jiAnnotationParseHelper helper) {
		if (selectedAnnotation != null) {
			selectedAnnotation.setDrawing(false);

			if (selectedAnnotation.getDrawType() == 7) {
				if (!jiUtil.isEmpty(selectedAnnotation.getText())) {
					myParent.fireDisplayUpdate(new jiDisplayEvent(myParent, 21, drawingAnnotation));
					return true;
				}
			} else if (selectedAnnotation.getDrawType() == 9) {
				myParent.fireDisplayUpdate(new jiDisplayEvent(myParent, 21, drawingAnnotation));
				return true;
			} else if (selectedAnnotation.getType() == 8) {
				myParent.fireDisplayUpdate(new jiDisplayEvent(myParent, 21, drawingAnnotation));
				return true;
			} else if (selectedAnnotation.getDrawType() != 3 && selectedAnnotation.getDrawType() != 6) {
				jiRectangle r2 = selectedAnnotation.getBoundingBox();
				if (r2 != null && (r2.width > 20 || r2.height > 20)) {
					fireAnnotationUpdated(selectedAnnotation);
					myParent.fireDisplayUpdate(new jiDisplayEvent(myParent, 21, drawingAnnotation));
					return true;
				}
			} else {
				if (selectedAnnotation.getPolygon() != null) {
					jiPolygon polygon = selectedAnnotation.getPolygon();
					if (polygon.getNumPoints() > 0) {
						Rectangle r2 = polygon.getBoundingBox();
						if (r2 != null && (r2.width > 20 || r2.height > 20)) {
							fireAnnotationUpdated(selectedAnnotation);
							myParent.fireDisplayUpdate(new jiDisplayEvent(myParent, 21, drawingAnnotation));
							return true;
						}
					}
				}
			}
		}

		// Reached by every case that did not return true: empty type 7 text, shapes 20 or less in
		// both dimensions, empty polygons and a null selection. The item is removed and false is
		// returned.
		annotations.removeAnnotation(selectedAnnotation);

		return false;
	}

	private boolean drawingFreeHand = false;

	private int drawingPoint = -1;
	private boolean newPointsOK = true;
	private boolean busy2 = false;

	public final boolean isBusy() {
		boolean busyState1 = false;
		if (textAnnotation != null) {
			busyState1 = textAnnotation.isBusy();
		}
		return busyState1 || busy2;
	}

	public void endAnnotation() {
		hideEditBar();
		// Event 20 fires only while a drawing is in progress. The cursor memory oldX/oldY is
		// cleared in both branches.
		if (drawingAnnotation >= 0) {
			myParent.fireDisplayUpdate(new jiDisplayEvent(myParent, 20, drawingAnnotation));
			drawingAnnotation = -1;
			drawingPoint = -1;
			drawingFreeHand = false;
			drawingAnnotationId = -1;
			oldX = -1;
			oldY = -1;
		} else {
			oldX = -1;
			oldY = -1;
		}
	}

	public boolean drawAnnotationClicked(jiImageHeader myImageHeader, int x, int y, int imageRotation,
			jiAnnotationItem ani, int clicks, int modifiers, boolean zoomFor05, jiDocument doc,
			jiStatusListener status) {
		if (drawingAnnotation < 0)
			return false;
		boolean rc = false;
		// Only multi-clicks add points here; single presses arrive through drawAnnotationDown with
		// clicks fixed at 1.
		if (clicks > 1)
			rc = drawAnnotationNewPoint(myImageHeader, x, y, imageRotation, ani, clicks, modifiers, zoomFor05, doc,
					status);
		return rc;
	}

	public boolean drawAnnotationDown(jiImageHeader myImageHeader, int x, int y, int imageRotation,
			jiAnnotationItem selectedAnnotation, int modifiers, boolean zoomFor05, jiDocument doc,
			jiStatusListener status) {
		if (drawingAnnotation < 0)
			return false;

		boolean rc = drawAnnotationNewPoint(myImageHeader, x, y, imageRotation, selectedAnnotation, 1, modifiers,
				zoomFor05, doc, status);
		return rc;
	}

	/**
	 * Selection is allowed only once new points are no longer accepted.
	 */
	public boolean isSelectOK() {
		return !newPointsOK;
	}

	private int oldX = -1;
	private int oldY = -1;

	/**
	 * Stretches the width by yRes/xRes when Y resolution is higher, so both axes match the finer
	 * resolution; e.g. width 800, xRes 100, yRes 300 gives 2400. Equal or higher X resolution
	 * keeps the stored width.
	 */
	static final int getImageWidth(jiImageHeader header) {

		int iw;
		if (header.getXResolution() == header.getYResolution()) {
			iw = header.getWidth();
		} else if (header.getXResolution() > header.getYResolution()) {
			iw = header.getWidth();
		} else {
			iw = (int) (header.getWidth() * header.getYResolution() / header.getXResolution());
		}
		return iw;
	}

	/**
	 * Stretches the height by xRes/yRes when X resolution is higher, so both axes match the finer
	 * resolution; e.g. height 500, xRes 200, yRes 100 gives 1000. Width stays as stored.
	 */
	static final int getImageHeight(jiImageHeader header) {

		int ih;
		if (header.getXResolution() == header.getYResolution()) {
			ih = header.getHeight();
		} else if (header.getXResolution() > header.getYResolution()) {
			ih = (int) (header.getHeight() * header.getXResolution() / header.getYResolution());
		} else {
			ih = header.getHeight();
		}

		return ih;
	}

	private final void fireAnnotationUpdated() {
		try {
			if (myParent != null)
				myParent.fireDisplayUpdate(new jiDisplayEvent(myParent, 23, myParent.getPage()));
		} catch (Exception exc) {
			jiLogManager.handleException(parentId, exc);
		}
	}

	/**
	 * Fires the page-level update only when the action moved drawingPoint, so moves that add no
	 * point cause no refresh.
	 */
	private boolean drawAnnotationNewPoint(jiImageHeader myImageHeader, int x, int y, int imageRotation,
			jiAnnotationItem ani, int clicks, int modifiers, boolean zoomFor05, jiDocument doc,
			jiStatusListener status) {
		int o = drawingPoint;
		boolean b = drawAnnotationNewPointAction(myImageHeader, x, y, imageRotation, ani, clicks, modifiers, zoomFor05,
				doc, status);
		if (drawingPoint != o) {
			fireAnnotationUpdated();
		}
		return b;
	}

}
