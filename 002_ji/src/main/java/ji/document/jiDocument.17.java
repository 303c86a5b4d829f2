package ji.document;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.net.URL;
import ji.annotate.jiAnnotations;
import ji.awt.jiThread;
import ji.awt.jiThreadFactory;
import ji.document.datasource.FileLocalDocumentSource;
import ji.document.datasource.LocalDocumentSource;
import ji.document.datasource.jiDocumentDS;
import ji.editmode.EditMode;
import ji.filter.jiFilterContext;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiUpdatePanel;
import ji.image.jiTransformation;
import ji.image.jiViewState;
import ji.io.Entitlement;
import ji.logging.jiLogger;
import ji.net.jiNetCache;
import ji.net.jiURLEncoder;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiCleanUp;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiDocumentListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiSearchListener;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public class jiDocument extends jiPanel implements ActionListener, jiPageListener, jiStatusListener, jiDisplayListener, jiClipListener,
		jiJavaScriptListener, jiCleanUp, ItemListener, jiDispatchListener, jiDocumentListener, jiUpdatePanel, jiJavaScriptFirer,
		jiSearchCallback, jiSearchListener, jiDocumentDS, jiFilterContext, jiLogger {
	protected final jiDocHandler document;
	boolean docIsNewWindow;
	private boolean useCacheForAnnotations;
	private boolean handlingTextErrors;
	private boolean stopping;
	private String strOpenError;
	private boolean alwaysUseServer;
	private boolean closing;
	private boolean closed = true; // denotes whether the document is currently
									// closed.
	private boolean started;
	private boolean checkLocalAnnotations = true;
	private Entitlement lic;
	private jiViewState states;
	private boolean brightnessChanged;
	private boolean contrastChanged;
	private boolean luminanceChanged;
	private URL serverAnnotationHandler;
	private Object annotationsSource;
	private Object annotationsTemplate;
	private Object templateValuesFile;
	String parentId;
	private boolean defaultValuesEnabled = true;
	private boolean resetFocusOnOopen;
	private boolean docIsLocal;
	private int finalBrightness = -1;
	private int finalContrast = -1;
	private int finalLuminance = -1;
	private boolean abortDocumentLoad;
	private boolean abortAnnotLoad;
	private boolean burning;
	private boolean annotationFileSetFromJavascript;
	private EditMode burnMode;
	private jiAnnotations annotations;
	private annotationLoadThread annLoadThreadObject = null;
	private jiThread annLoadThread = null;

	private final boolean loadAnnotationsForDocument(Object openObject, boolean addingNewDocument, int readMode, boolean keepAnnotations)
			throws Exception {
		// With keepAnnotations set, loading always runs on the calling thread. Any earlier load
		// thread is aborted before the new one replaces it, and false here means the load has been
		// started, not finished.
		if (!keepAnnotations && getInt(jiDocumentConfig.LOAD_ANNOTATIONS_IN_THREAD) == 1) { // Load in a separate thread
			abortAnnotationLoadThread();
			annLoadThreadObject = new annotationLoadThread(openObject, addingNewDocument, readMode, keepAnnotations);
			annLoadThread = jiThreadFactory.createAndStart(parentId, annLoadThreadObject);
			return false;
		}
		return loadAnnotationsForDocumentAction(openObject, addingNewDocument, readMode, keepAnnotations);
	}

	private final boolean loadAnnotationsForDocumentAction(Object openObject, boolean addingNewDocument, int readMode,
			boolean keepAnnotations) throws Exception {
		// A JavaScript call asked for an annotation file but none was set, so both the document
		// and annotation loads are marked aborted.
		if (annotationsSource == null && annotationFileSetFromJavascript && !keepAnnotations) {
			jiLogManager.logText(parentId,
					docIsNewWindow + ": " + "Document failed to open. 'SetAnnotationFile' JS method called but failed"
							+ " - No annotation source has been set.");
			abortDocumentLoad = true;
			abortAnnotLoad = true;
			return false;
		}

		// Adding a document while keeping annotations skips loading and falls through to the final
		// else branch.
		if (isAnnotateAllowed() && (!addingNewDocument || !keepAnnotations)) {
			long time = System.currentTimeMillis();
			try {
				// Template values are loaded first, then the template, then the annotation source;
				// parseAnnotationFile receives mode 0 here and mode 2 for the template.
				if (templateValuesFile != null) {
					if (templateValuesFile instanceof URL) {
						loadAnnotationTemplateValuesFile((URL) templateValuesFile);
					} else {
						loadAnnotationTemplateValuesFile((String) templateValuesFile);
					}
				}
				loadAnnotationsTemplate();
				// Reading mode 1 skips parsing the annotation source here and in the local-file
				// branch below.
				if (annotationsSource != null && jiUtil.getAnnotationReadingMode(docIsLocal, parentId) != 1) {
					if (!parseAnnotationFile(annotationsSource, 0, readMode)) {
						String s = strRes(526) + "\n" + getAnnotationError() + "\n" + annotationsSource + "\n";
						// While burning, a parse failure is thrown rather than flagged.
						if (burning) {
							throw new Exception(s);
						}
						if (resetFocusOnOopen) {
							jiUtil2.restoreFocus();
							resetFocusOnOopen = false;
						}
						if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
							jiLogManager.logText(parentId, "------------------Opening document failed (1).");
						}
						// For FileNET a parse failure stops the open unless
						// ALLOW_OPEN_WITHOUT_ANNOTATIONS is set. Otherwise the abort flag is set
						// but the method still returns true.
						if (isFileNET()) {
							if (!jiConfig.isSet(jiConfig.ALLOW_OPEN_WITHOUT_ANNOTATIONS, parentId)) {
								abortDocumentLoad = true;
								return false;
							}
						} else {
							abortDocumentLoad = true;
						}
					}
				} else if (!(openObject instanceof String) && !addingNewDocument) { // Init default values
					// A template suppresses this reset so annotations loaded from it are kept.
					if (defaultValuesEnabled && annotationsTemplate == null) {
						try {
							jiAnnotations annot = (jiAnnotations) getAnnotations();
							if (annot != null) {
								annot.releaseResources();
							}
							annot = new jiAnnotations(parentId);
							document.setAnnotations(annot, annotationsSource, false);
						} catch (Exception e) {
							jiLogManager.handleException(parentId, e);
						}
					}
					enableAnnotationButtons(false);
				} else { // Load local annotations
					// The save handler is kept only when errors are being shown and
					// SAVEANNOTATIONS_IGNORE_FILEDISPLAY_ERRORS is set.
					if (!isSet(jiDocumentConfig.SAVEANNOTATIONS_IGNORE_FILEDISPLAY_ERRORS) || !handlingTextErrors) { // Default
																														// behaviour
						alwaysUseServer = false;
						serverAnnotationHandler = null;
					} else if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE)) {
						jiLogManager.logText(parentId, "Displaying error file, save annotation not being cleared");
					}
					if (isAnnotateOK()) {
						jiAnnotations annot = (jiAnnotations) getAnnotations();
						// Existing annotations are cleared only when no template supplied them and
						// the document is not in a new window.
						if (annot != null && annotationsTemplate == null && !docIsNewWindow) {
							annot.removeAll();
						}
						if (annot == null) {
							annot = new jiAnnotations(parentId);
						}
						document.setAnnotations(annot, annotationsSource, false);
						if (!docIsNewWindow && jiUtil.getAnnotationReadingMode(docIsLocal, parentId) != 1) {
							LocalDocumentSource lds;
							if (openObject instanceof LocalDocumentSource) {
								lds = ((LocalDocumentSource) openObject).getAnnotSource(this, keepAnnotations);
							} else {
								lds = new FileLocalDocumentSource(getAnnotFilename((openObject).toString(), keepAnnotations));
							}

							// A missing local file, or checkLocalAnnotations being false, is not
							// an error: loading ends with true.
							if (lds.exists(parentId) && checkLocalAnnotations) {
								if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
									jiLogManager.logText(parentId, docIsNewWindow + ": " + "Loading annotations file :  " + lds);
								}
								if (!parseAnnotationFileAction(lds, false, false, false)) {
									if (resetFocusOnOopen) {
										jiUtil2.restoreFocus();
										resetFocusOnOopen = false;
									}
									if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
										jiLogManager.logText(parentId, "------------------Opening document failed (2).");
									}
									abortDocumentLoad = true;
									return false;
								}
							}
						}
					} else {
						try {
							jiAnnotations annot = (jiAnnotations) getAnnotations();
							if (annot != null) {
								annot.releaseResources();
							}
							annot = new jiAnnotations(parentId);

							document.setAnnotations(annot, annotationsSource, false);
						} catch (Exception e) {
							jiLogManager.handleException(parentId, e);
						}
						enableAnnotationButtons(false);
					}
				}
			} catch (Exception e) {
				// Any failure marks both loads aborted before it is rethrown, so the finally block
				// logs it as failed.
				abortAnnotLoad = true;
				abortDocumentLoad = true;
				throw e;
			} finally {
				if ((jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)
						|| jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DECOMP)) && isAnnotateAllowed()) {
					if (abortAnnotLoad) {
						jiLogManager.logText(parentId, docIsNewWindow + ": " + "Annotation load failed in "
								+ (System.currentTimeMillis() - time) + " milliseconds");
					} else {
						jiLogManager.logText(parentId, docIsNewWindow + ": " + "Annotation load completed in "
								+ (System.currentTimeMillis() - time) + " milliseconds");
					}
				}
			}
		} else {
			// Annotating is off, or a document is being added while keeping annotations: the old
			// set's resources are released and an empty set is installed.
			try {
				jiAnnotations annot = (jiAnnotations) getAnnotations();
				if (annot != null) {
					annot.releaseResources();
				}
				annot = new jiAnnotations(parentId);
				document.setAnnotations(annot, annotationsSource, false);
			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}
			enableAnnotationButtons(false);
		}
		return true;
	}

	// Return value reflects whether the template was loaded.
	private final boolean loadAnnotationsTemplate() throws Exception {
		boolean b = false;
		if (annotationsTemplate != null) {
			b = parseAnnotationFile(annotationsTemplate, 2, -1);
			if (!b) {
				String s = strRes(526) + "\n" + getAnnotationError() + "\n" + annotationsTemplate + "\n";
				if (burning) {
					throw new Exception(s);
				}
				if (resetFocusOnOopen) {
					jiUtil2.restoreFocus();
					resetFocusOnOopen = false;
				}
			}
		}
		return b;
	}

	private final void routeDocument(Object target) {
	}

	public final String getOpenError() {
		return strOpenError;
	}

	public final boolean isMultipageTif() {
		boolean isMultipageTif = false;
		try {
			// A multipage TIF is a single file with more than one page that the handler reports as
			// TIF compatible. Any exception is logged and yields false.
			if (document != null && !document.isMultipleFiles() && getNumPages() > 1) {
				isMultipageTif = document.isTIFCompatible();
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		return isMultipageTif;
	}

	public final boolean isMultiPageSingleFile() {
		boolean isMultiPageSingleFile = false;
		try {
			if (document != null) {
				// Custom pages count as a single file even when several files are behind them.
				if (!document.isMultipleFiles() || document.isUsingCustomPages()) {
					isMultiPageSingleFile = getNumPages() > 1;
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		return isMultiPageSingleFile;
	}

	private final boolean isPDF() {
		if (document != null) {
			return document.isPDF();
		}
		return false;
	}

	private final void setSaveOptions() {
		try {
			boolean isTIF = false;
			if (document.isMultipleFiles() || isMultipageTif() || document.isTIFCompatible()
					|| isSet(jiDocumentConfig.ALLOW_CONVERT_ALL_FORMATS_TO_TIFF)) {
				isTIF = true;
			}
			if (!document.isTIFCompatible()) {
				isTIF = isTIF | isSet(jiDocumentConfig.ALLOW_COLOR_SAVING_IN_TIFF);
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	public final Image getRenderedImage(boolean removePageTransformations) throws Exception {
		return document.getRenderedImage(removePageTransformations);
	}

	public BufferedImage getBufferedImage() throws Exception {
		Image rendered = getRenderedImage(true);
		// A rendered BufferedImage is returned as is; any other image is copied into a new ARGB
		// buffer. Null when nothing is rendered.
		if (rendered instanceof BufferedImage) {
			return (BufferedImage) rendered;
		} else if (rendered != null) {
			try {
				BufferedImage bufImage = new BufferedImage(rendered.getWidth(null), rendered.getHeight(null),
						BufferedImage.TYPE_INT_ARGB);
				Graphics g = bufImage.getGraphics();
				g.drawImage(rendered, 0, 0, null);
				return bufImage;
			} finally {
				// The source image is flushed after copying, even if the copy failed.
				rendered.flush();
			}
		}
		return null;
	}

	public final void toggleEditMode(final EditMode mode, boolean save, boolean reload) {
		toggleEditModeAction(mode, save, reload);
	}

	final void toggleEditModeAction(final EditMode mode, boolean save, boolean reload) {
		// With toggling disabled, only MIXED or ANNOTATE is remembered for later and nothing else
		// changes.
		if (!getEditToggleEnabled()) {
			if (mode == EditMode.MIXED || mode == EditMode.ANNOTATE) {
				burnMode = mode;
			}
			return;
		}

		if (isBurnTrial(lic)) {
			// A flag on jiBaseUtil records that the trial redaction dialog was shown; only MIXED
			// or REDACT sets it.
			if (!jiBaseUtil.shownTrialRedactionDialog && (mode == EditMode.MIXED || mode == EditMode.REDACT)) {
				jiBaseUtil.shownTrialRedactionDialog = true;
			}
		}
		EditMode m = mode;
		// Reload is honoured only when save is false.
		if (save) {
			saveAnnotations(true, false, true, false);
			// Keep the current mode if the annotations are still changed.
			if (isAnnotationsChanged()) {
				m = burnMode;
			}
		} else if (reload) {
			restoreAnnotations();
		}

		burnMode = m;
		updateAnnotationBurnMode();
		enableAnnotationButtons();

	}

	public final boolean docOpenInNewWindow() {
		return false;
	}

	public final void setSeparatorList(final Object separatorUrl) {
		if (document != null) {
			setSeparatorListAction(separatorUrl);
		}
	}

	final void setSeparatorListAction(final Object separatorUrl) {
		if (document != null) {
			// A String is treated as a local file name and anything else is cast to URL; a value
			// of another type fails the cast.
			if (separatorUrl instanceof String) {
				setDocSeparatorList((String) separatorUrl);
			} else {
				setDocSeparatorList((URL) separatorUrl);
			}
		}
	}

	protected final void clearNetCache() {
		if (document != null) {
			document.clearNetCacheNow();
		}
	}

	private final void setDocSeparatorList(URL separatorListUrl) {
		jiNetCache netCache = null;
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
			jiLogManager.logText(parentId, docIsNewWindow + ": " + "Loading separator list(URL) :  <" + separatorListUrl + ">");
		}

		if (separatorListUrl != null) {
			try {
				// Both retrieval text calls run before the download starts.
				jiUtil2.setRetrievalText(false, null);
				jiUtil2.setRetrievalText(null);

				// Get separator list.
				netCache = new jiNetCache(parentId);
				netCache.addjiStatusListener(this);
				LocalDocumentSource lds = netCache.getFile(10, separatorListUrl, true, useCacheForAnnotations,
						getPageDescription(), this, this, this);

				if (lds != null) {
					setDocSeparatorList(lds);
					// The downloaded list is removed from the cache once its contents have been
					// applied.
					netCache.removeFile(lds);
				}
			} catch (Exception e) {
				boolean handled = false;
				if (!closing && !stopping && document != null) {
					jiLogManager.handleException(parentId, e);
					handled = true;
				}
				if (!handled) {
					jiLogManager.handleException(parentId, e);
				}
			} finally {
				if (netCache != null) {
					// The cache is released on every path, including failures.
					netCache.releaseResources();
				}
			}
		}
	}

	private final void setDocSeparatorList(final String separatorListFile) {
		setDocSeparatorList(new FileLocalDocumentSource(separatorListFile));
	}

	private final void setDocSeparatorList(LocalDocumentSource sepListFile) {
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
			jiLogManager.logText(parentId, docIsNewWindow + ": " + "Loading separator list(FILE) :  <" + sepListFile + ">");
		}

		if (sepListFile != null) {
			try {
				boolean suppressEmpty = isSuppressEmptyMessages();
				String[] result = sepListFile.readFileAsStringList(suppressEmpty, getComponent(), jiUtil.getDefaultEncoding(parentId),
						parentId, false, true);

				if (result != null) {
					URL url = null;
					// The array has one slot per line. Lines that do not resolve to a URL leave a
					// null slot, so positions still match the lines of the file.
					Object[] sepPages = new Object[result.length];
					for (int i = 0; i < result.length; i++) {
						// Each line is HTML encoded as UTF-8 and resolved against a null base URL.
						Object u = jiUtil.getURL(url, jiURLEncoder.getHtmlEncoded(result[i].toString(), "UTF-8", true), parentId);
						if (u != null) {
							sepPages[i] = u;
						}
					}
					setSeparatorPages(sepPages);
				}
			} catch (Exception e) {
				boolean handled = false;
				if (!closing && !stopping && document != null) {
					jiLogManager.handleException(parentId, e);
					handled = true;
				}
				if (!handled) {
					jiLogManager.handleException(parentId, e);
				}
			}
		}
	}

	public final void setSeparatorPages(final Object[] pageList) {
		try {
			document.setSeparatorPages(pageList);
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	public final int getBrightness() {
		// View state values win. A document value of -1 means unset and falls back to the default
		// transformation; getContrast and getLuminance follow the same rule.
		if (states != null) {
			return states.brightness;
		}

		int brightnes = -1;
		if (document != null) {
			brightnes = document.getBrightness();
		}

		if (brightnes == -1) {
			brightnes = getDefaultTransformation().brightness;
		}

		return brightnes;
	}

	public final int getContrast() {
		if (states != null) {
			return states.contrast;
		}

		int contras = -1;
		if (document != null) {
			contras = document.getContrast();
		}

		if (contras == -1) {
			contras = getDefaultTransformation().contrast;
		}

		return contras;
	}

	public int getImageMidpoint() {
		if (document != null) {
			return document.getImageMidpoint();
		}

		return 0;
	}

	public final int getLuminance() {
		if (states != null) {
			return states.luminance;
		}

		int luminan = -1;
		if (document != null) {
			luminan = document.getLuminance();
		}

		if (luminan == -1) {
			luminan = getDefaultTransformation().luminance;
		}

		return luminan;
	}

	public final void setBrightness(int brightnessVal) {
		setDocBrightness(brightnessVal);
	}

	final void setDocBrightness(int a_brightnessVal) {
		// The requested value is clamped to 0..512 before use, so 600 becomes 512 and -10 becomes
		// 0; 256 is the value the reset methods use.
		int brightness = Math.min(Math.max(a_brightnessVal, 0), 512);

		boolean isSameNewValue = true;
		if (document != null) {
			brightnessChanged = true;
			document.setBrightness(brightness);
			if (jiConfig.isSet(jiConfig.PERSIST_VIEWPROCESSING_PROPERTIES, parentId) && getPrefs() != null && started) {
				getPrefs().setBrightness(brightness);
			}

			// The value is read back through getBrightness, which prefers states over the
			// document. Until the two agree, this waits and calls itself again, and only a
			// matching read-back refreshes the defaults and controls.
			isSameNewValue = brightness == getBrightness();
			if (!isSameNewValue) {
				// Records the target still being waited for; the reset methods set it back to -1.
				finalBrightness = brightness;
				jiBaseUtil.sleep(500, 150, parentId);
				setDocBrightness(brightness);
			}
		}
		if (isSameNewValue) {
			setDefaultValues();
			showControlValues();
		}
	}

	public final void increaseBrightness() {
		// Each step moves the value by 51, so from 256 one increase gives 307. The setter clamps
		// the result to 0..512.
		setBrightness(getBrightness() + 51);
	}

	public final void resetBrightness() {
		resetDocBrightness();
	}

	final void resetDocBrightness() {
		finalBrightness = -1;
		setDocBrightness(256);
	}

	public final void setContrast(int contrastVal) {
		setDocContrast(contrastVal);
	}

	final void setDocContrast(int a_contrastVal) {
		int contrast = Math.min(Math.max(a_contrastVal, 0), 512);

		boolean isSameNewValue = true;
		if (document != null) {
			contrastChanged = true;
			document.setContrast(contrast);
			if (jiConfig.isSet(jiConfig.PERSIST_VIEWPROCESSING_PROPERTIES, parentId) && getPrefs() != null && started) {
				getPrefs().setContrast(contrast);
			}

			isSameNewValue = contrast == getContrast();
			if (!isSameNewValue) {
				finalContrast = contrast;
				jiBaseUtil.sleep(500, 150, parentId);
				setDocContrast(contrast);
			}
		}
		if (isSameNewValue) {
			setDefaultValues();
			showControlValues();
		}
	}

	public final void increaseContrast() {
		setContrast(getContrast() + 51);
	}

	public final void decreaseContrast() {
		setContrast(getContrast() - 51);
	}

	public final void decreaseBrightness() {
		setBrightness(getBrightness() - 51);
	}

	public final void resetContrast() {
		resetDocContrast();
	}

	final void resetDocContrast() {
		finalContrast = -1;
		setDocContrast(256);
	}

	public final void setLuminance(int luminanceVal) {
		setDocLuminance(luminanceVal);
	}

	final void setDocLuminance(int a_luminanceVal) {
		int luminance = Math.min(Math.max(a_luminanceVal, 0), 512);

		boolean isSameNewValue = true;
		if (document != null) {
			luminanceChanged = true;
			document.setLuminance(luminance);
			if (jiConfig.isSet(jiConfig.PERSIST_VIEWPROCESSING_PROPERTIES, parentId) && getPrefs() != null && started) {
				getPrefs().setLuminance(luminance);
			}

			isSameNewValue = luminance == getLuminance();
			if (!isSameNewValue) {
				finalLuminance = luminance;
				jiBaseUtil.sleep(500, 150, parentId);
				setDocLuminance(luminance);
			}
		}
		if (isSameNewValue) {
			setDefaultValues();
			showControlValues();
		}
	}

	private final void setCanReleasePageTransformations(boolean canRel) {
		if (document != null) {
			document.setCanReleasePageTransformations(canRel);
		}
	}

	private final void setDefaultValuesEnabled(boolean dveVal) {
		defaultValuesEnabled = dveVal;
	}

	private final void setDefaultValues() {
		// Defaults are recorded only while no open, unclosed document exists. The current view
		// values are written into the object getDefaultTransformation returns.
		if (isDocumentOpen() && !closed) {
			return;
		}
		if (!defaultValuesEnabled) {
			return;
		}

		final jiTransformation transform = getDefaultTransformation();
		transform.brightness = getBrightness();
		transform.contrast = getContrast();
		transform.luminance = getLuminance();
		transform.invert = isInvert();
		transform.rotation = getRotation();
		transform.flip = getFlip();
	}

	public final void increaseLuminance() {
		setLuminance(getLuminance() + 51);
	}

	public final void decreaseLuminance() {
		setLuminance(getLuminance() - 51);
	}

	public final void resetLuminance() {
		resetDocLuminance();
	}

	final void resetDocLuminance() {
		finalLuminance = -1;
		setDocLuminance(256);
	}

	public final boolean setImageParameters(final int value, final int rotation, final int flip) {
		return setImageParameters(value, rotation, flip, true);
	}

}
