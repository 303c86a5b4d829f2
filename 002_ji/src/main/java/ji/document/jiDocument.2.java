package ji.document;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.annotate.filter.jiUserVisibleAnnotationFilter;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotationParser;
import ji.annotate.jiAnnotations;
import ji.document.datasource.jiDocumentDS;
import ji.filter.jiFilterContext;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiRetrievalTextFrame;
import ji.graphic.jiUpdatePanel;
import ji.image.jiImageHeader;
import ji.io.Entitlement;
import ji.io.EntitlementImpl;
import ji.io.jiMemoryPrefs;
import ji.io.jiPrefs;
import ji.io.jiTemporaryFileCreatorImpl;
import ji.logging.jiLogger;
import ji.util.CommonUtil;
import ji.util.jiCommonUtil;
import ji.util.jiLock;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.util.jiViewerEnvironment;
import ji.v1base.jiPanel;
import ji.v1event.jiCleanUp;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchEvent;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDispatcher;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiDocumentListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiSearchListener;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import valritor.util.ProductBranding;
import valritor.util.jiSystemInfoBaseUtil;

/**
 *
 * <p>Title: jiDocument </p>
 * <p>Description: Combination class containing the objects with which 
 * a high level utilizing application or applet can programatically
 * interact with the document contents of a jiViewer instance. 
 * These objects include jiDocHandler (document bytestream interaction).
 * 							
 * See jiDocHandler javadocs for method and event usage.</p>
 * @see ji.document.jiDocHandler
 */
public class jiDocument extends jiPanel implements ActionListener,
    jiPageListener, jiStatusListener, jiDisplayListener, jiClipListener,
    jiJavaScriptListener, jiCleanUp, ItemListener, jiDispatchListener,
    jiDocumentListener, jiUpdatePanel, jiJavaScriptFirer, jiSearchCallback,
    jiSearchListener, jiDocumentDS, jiFilterContext, jiLogger {

  private jiDocumentConfig config;

  protected final jiDocHandler document;
  private jiDocumentToolbarsConfig documentToolbars;
  private jiDocumentMenusConfig documentMenus;
  private jiMagnifierKeyShortcutsConfig magKeys;
  boolean docIsNewWindow;
  private boolean childDocument;
  private final jiLock keyLock;
  private boolean showPrintStatus = true;

  private jiRetrievalTextFrame retrievalTextFrame;

  jiUpdatePanel progressInformation;

  private String retrievalText;
  private boolean separateThumbnails;
  private boolean alwaysUseServer;


  public static int numInstances;
  private int childInstances;
  private boolean started;
  private Entitlement lic;
  private boolean encryptedParams;
  private boolean allowHideText = true;

  String parentId;
  private int docIndex = -1;
  private int docNum = -1;
  private boolean docIsLocal;
  private final AtomicBoolean showingRetrievalText = new AtomicBoolean(false);
  boolean allowHideRetrievalText = true;
  private boolean userAdmin;
  jiDispatcher eventDispatcher;
  jiDispatcher delayedEventDispatcher;
  private boolean testOpen;
  private jiStatusEvent retrievalTextEvent;
  private static int idCount;
  private jiAnnotations annotations;

  private void initDoc(String resPath, jiDocument origDocument,
                       String cachePath, String eventid, boolean newWindow,
                       boolean encryptedParams, Entitlement lic) {
    // True only when an original document is given and newWindow is false. childDocument is true
    // whenever an original document is given.
    this.docIsNewWindow = (origDocument != null && !newWindow);
    this.childDocument = (origDocument != null);

    // Initialize this object's parentID for this document.
    // If no parent ID is given, synthesize one for this object.
    if (parentId == null) {
      // idCount advances on every call that reaches this point, even when eventid is supplied. A
      // synthesized id uses that value, so the third such call yields "-d2".
      int i = idCount++;
      if (eventid != null) {
        parentId = eventid;
      } else {
        parentId = "-d" + i;
        // eventid is replaced by the synthesized id so that setParent, the config, the environment
        // and the cache below are all keyed by the same id.
        eventid = parentId;
      }
    }

    jiUtil.setParent(this, eventid);

    config = jiDocumentConfig.getDocumentConfig(eventid, true);
    if (origDocument != null) {
      config.copyFrom(origDocument.config);
    }

    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE)) {
      jiLogManager.logText(eventid, docIsNewWindow + ": jiDoc - initDoc");
    }

    setHeadless(newWindow);
    this.encryptedParams = encryptedParams;

    // Look up the cache file of the top-level parent
    jiCacheFile cache = jiCacheFile.getCacheFile(getActualParentId(eventid));

    boolean serverMode = CommonUtil.isServer();
    // True only outside server mode and when FORCE_STANDARD_VIEWER is set.
    boolean proMode = !serverMode && (
        jiDocumentConfig.isSet(eventid, jiDocumentConfig.FORCE_STANDARD_VIEWER));
    boolean threadsEnabled = false;
    // Which temp-path flag is read depends on the operating system.
    boolean useWindowsTempPath =
        (jiSystemInfoBaseUtil.isWindows()) ?
        jiDocumentConfig.isSet(eventid, jiDocumentConfig.
                               USE_WINDOWS_TEMP_PATH) :
        jiDocumentConfig.isSet(eventid, jiDocumentConfig.
                               USE_NONWINDOWS_TEMP_PATH);

    String tempFileConfig =
        jiDocumentConfig.getStr(eventid,
                                jiDocumentConfig.TEMPORARY_FILE_CONFIGURATION);
    jiTemporaryFileCreatorImpl jiTempFileCreator = null;

    // A null or empty temp-file configuration falls back to the null config.
    if (tempFileConfig != null && !tempFileConfig.isEmpty()) {
      jiTempFileCreator = new jiTemporaryFileCreatorImpl(tempFileConfig);
    } else {
      jiTempFileCreator = jiTemporaryFileCreatorImpl.getNullConfig();
    }

    jiViewerEnvironment env = jiViewerEnvironment.getEnvironment(eventid);
    // The environment is created only the first time this eventid is seen. On later calls the
    // proMode, temp-path and temp-file settings computed here are not applied.
    if (env == null) {
      env = jiViewerEnvironment.initEnvironment(eventid, threadsEnabled, proMode,
                                                serverMode,
                                                useWindowsTempPath,
                                                jiTempFileCreator,
                                                jiMemoryPrefs.FACTORY.
                                                createPrefs(),
                                                null);
    }

    if (lic != null) { // Set the entitlement on the viewer environment
    	env.setLicense(lic);
    }

    // With no prefs on the environment, an in-memory set is installed so later getPrefs calls
    // return a value.
    if (getPrefs() == null) { // Fall back to in-memory prefs
      jiPrefs prefs = jiMemoryPrefs.FACTORY.createPrefs();
      jiViewerEnvironment.getEnvironment(eventid).setPrefs(prefs);
    }
    // Avoid re-initializing the cache file if it already belongs to this parent.
    if (cache != null) {
      // The cache was found under the top-level id, so a child id such as "x~1" lands here with a
      // cache owned by "x". It gets its own cache entry that reuses the parent's path,
      // subdirectory, callback and environment. A top-level id that already owns the cache is not
      // re-initialised.
      if (eventid != null && !eventid.equals(cache.getParentId())) {
        jiCacheFile.initCacheFile(eventid,
                                  cache.getOverriddenCachePath(),
                                  cache.getCacheSubDir(),
                                  cache.getCallback(), cache.getEnvironment());
      }

    } else {
      // No cache exists for the top-level id yet, so a new one is built from the cachePath
      // argument and the environment set up above.
      jiCacheFile.initCacheFile(eventid, cachePath, null,
                                new jiCacheFileCallbackImpl(eventid), env);
    }

    // The global resource path is set only when docIsNewWindow is false.
    if (resPath != null && !this.docIsNewWindow) {
      jiCommonUtil.setResourcePath(resPath);
    }
  }

  public jiDocument(Entitlement lic, String resPath, jiDocument origDocument,
                    String cachePath, String thisParentId, boolean newWindow,
                    boolean encryptedParams) {
    super(thisParentId);
    try {
      annotations = null;
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
        jiLogManager.logText(thisParentId, "Document annotations removed in <init>.");
      }
      initDoc(resPath, origDocument, cachePath, thisParentId, newWindow,
              encryptedParams, lic);
      // initDoc may have synthesized the id, so everything after this point uses the final id, not
      // the argument.
      thisParentId = getParentId();
      keyLock = new jiLock(thisParentId);
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
        jiLogManager.logText(thisParentId, "jiDoc1");
      }
      if (!docIsNewWindow) {
        jiUtil2.setSwing(false);
      }
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
        jiLogManager.logText(thisParentId, "jiDoc2");
      }
      // With dispatching disabled, both dispatchers stay null and queued retrieval-text events are
      // dropped.
      if (jiUtil.isDispatchHandlerEnabled(this)) {
        eventDispatcher = new jiDispatcher("jiDocumentEvents", thisParentId);
        eventDispatcher.addDispatchListener(this);
        delayedEventDispatcher = new jiDispatcher("jiDocumentEventsDelayed",
                                                  true, 200, thisParentId);
        delayedEventDispatcher.addDispatchListener(this);
      }
      if (lic instanceof EntitlementImpl) {
        loadAndParseLicense((EntitlementImpl) lic, resPath, this.encryptedParams);
      }
      this.lic = lic;
      // lic is dereferenced here, so a null entitlement ends construction with the
      // RuntimeException thrown below.
      ProductBranding.setPro(lic.isPro() &&
                             !isSet(jiDocumentConfig.FORCE_STANDARD_VIEWER));
      initToolItemConfig(origDocument);
      this.document = new jiDocHandler(false, this, thisParentId,
                                       jiUtil.getJVMInstanceId(thisParentId));
      this.document.getNetCache().addDocumentListener(this);
      final String initParentId = thisParentId;
      // Build the user interface on the event thread
      jiUtil2.invokeAndWait(new Runnable() {
        @Override
        public void run() {
          try {
            jiDocument.this.jbInit();
          } catch (Exception e) {
            jiLogManager.handleException(initParentId, e);
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE)) {
              e.printStackTrace();
            }
          }
        }
      }, thisParentId);
    } catch (Exception e) {
      jiLogManager.handleException(thisParentId, e);
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE)) {
        e.printStackTrace();
      }
      // Any failure during setup is rethrown, so a caller never receives a half-built instance.
      // numInstances is counted only after success.
      throw new RuntimeException(e);
    }
    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
      jiLogManager.logText(thisParentId, "jiDoc3");
    }
    numInstances++;
  }


  private void initToolItemConfig(jiDocument originalDoc) {
    if (originalDoc != null) {
      // A child shares the toolbar and menu config objects with its original instead of copying
      // them.
      this.documentToolbars = originalDoc.documentToolbars;
      this.documentMenus = originalDoc.documentMenus;
    } else {
      if (this.documentToolbars == null) {
        this.documentToolbars = new jiDocumentToolbarsConfig();
      }
      if (this.documentMenus == null) {
        this.documentMenus = new jiDocumentMenusConfig(getParentId());
      }
    }
  }

  /**
   * Call this method to clean up the toolbar, menu, and keyboard shortcut
   * configs.  If this document is not a child, and is not a new Window,
   * release the resources.
   */
  private void releaseToolItemConfig() {
    // Only a document that is neither a new window nor a child releases these resources. This
    // keeps shared configs alive while their owner still uses them. The references are always
    // cleared.
    if (!isNewWindow() && !isChildDocument()) {
      if (documentMenus != null)
        documentMenus.releaseResources();
      if (documentToolbars != null)
        documentToolbars.releaseResources();
      if (magKeys != null)
        magKeys.releaseResources();
    }
    documentMenus = null;
    documentToolbars = null;
    magKeys = null;
  }

  private synchronized int getChildInstanceCount() {
    return childInstances++;
  }

  /**
   * Each call takes the next child number, so a parent "-d0" hands out "-d0~0", then "-d0~1".
   * getActualParentId maps both back to "-d0".
   */
  private final String generateChildParentId() {
    return getParentId() + "~" +
        getChildInstanceCount();
  }

  /**
   * Child documents get ids of the form parent + "~" + n, so everything before the first "~" is
   * the top-level id, e.g. "-d3~2" gives "-d3". An id without "~" is returned as is. A null or
   * empty id, or one starting with "~", gives null.
   */
  public static final String getActualParentId(String parentId) {
    String actualParentId = null;
    if (!jiUtil.isEmpty(parentId)) {
      int loc = parentId.indexOf("~");

      if (loc == -1) {
        actualParentId = parentId;
      } else if (loc > 0) {
        actualParentId = parentId.substring(0, loc);
      }
    }
    return actualParentId;
  }


  public final void setSeparateThumbnails(boolean separateThumbnails) {
    this.separateThumbnails = separateThumbnails;
  }

  @Override
  public final boolean isSeparateThumbnails() {
    return separateThumbnails;
  }


  protected final Dimension getPageSize(int page) {
    // Returns null when the page has no image header.
    jiImageHeader header = document.getImageHeader(page, true);
    return header != null ?
        new Dimension(header.getOriginalWidth(), header.getOriginalHeight()) :
        null;
  }

  public final boolean isNewWindow() {
    return docIsNewWindow;
  }

  public final boolean isChildDocument() {
    return childDocument;
  }



  /**
   * Add an error text rule to the list of rules.
   * @param errorTextRule String
   */
  public final void addErrorTextRule(final String errorTextRule) {
    jiUtil2.addErrorTextRule(errorTextRule);
  }

  public final void setDocIndexes(int docIndex, int docNum) {
    this.docIndex = docIndex;
    this.docNum = docNum;
    enableDocButtons(this.docIndex, this.docNum);
  }

  public final void setAlwaysSaveAnnotationsOnServer(boolean alwaysUseServer) {
    this.alwaysUseServer = alwaysUseServer;
  }

  public final void setShowPrintStatus(boolean showPrintStatus) {
    this.showPrintStatus = showPrintStatus;
  }

  public final String getThumbDblClick() {
    return this.config.getThumbDblClick();
  }

  public final int getJavascriptNumAnnotations(String annotationType, int page) {
    int id = jiAnnotationParser.getJavascriptFilterAnnotationTypeId(
        annotationType,
        this.parentId);
    // -2 marks an invalid annotation type
    if (id != -2) {
      try {
        if (document == null) {
          return 0;
         }
		return document.getNumAnnotations(id, page);
      }
      catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
      
      }
    } else {
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(this.parentId, annotationType +
					" is an invalid annotation type.");
		}
    }
    return 0;
  }

  public final String getJavascriptAnnotationLabels(String annotationName,
      int page, int pageType) {
    int javascriptType = jiAnnotationParser.getJavascriptFilterAnnotationTypeId(
        annotationName, this.parentId);

    Iterator labelIterator = null;

    if (javascriptType != -2) {
      labelIterator = getAnnotationLabels(javascriptType, page, pageType);
    } else {
    	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_JAVASCRIPT)) {
    	    jiLogManager.logText(this.parentId, annotationName +
    	                     " is an invalid annotation type.");
      }
    }
    if (labelIterator != null) {
      // Labels are joined with the configured delimiter, e.g. "A", "B" with "," gives "A,B".
      // Leading empty labels are dropped, since an empty result is overwritten by the next label.
      // No labels at all gives "", while an invalid type or missing annotations gives null.
      String labels = "";
      String delimiter = getStr(jiDocumentConfig.DELIMITER);
      while (labelIterator.hasNext()) {
        labels = jiUtil.isEmpty(labels) ?
        		((String)labelIterator.next()) :
        			labels + delimiter + labelIterator.next();
      }

      return labels;
    } else {
      return null;
    }
  }

  private final Iterator getAnnotationLabels(int type, int page, int pageType) {
    try {
      ji.annotate.api.jiAnnotations annotations = getAnnotations();
        if (annotations == null) {
          return null;
        }
        jiAnnotationItem[] allAnnotations = jiAnnotate.getAnnotationItems(
        		annotations, page, type, pageType);
        if (allAnnotations == null) {
          return null;
        }
        // Only labels of annotations accepted by the user-visible filter are returned. Any
        // exception gives null.
        jiUserVisibleAnnotationFilter filter = new jiUserVisibleAnnotationFilter();

        Vector filteredLabels = new Vector();

        for (int i = 0; i < allAnnotations.length; i++) {
          if (filter.accept(allAnnotations[i])) {
            filteredLabels.add(allAnnotations[i].getLabel());
          }
        }

        return filteredLabels.iterator();
    } catch (Exception e) {
    }
    return null;
  }

  public String getAnnotationStringOnLabel(String label) {
    return getAnnotationStringOnLabel(label, 0);
  }

  public String getAnnotationStringOnId(String annotationID) {
    return getAnnotationStringOnId(annotationID, 0);
  }

  public String getAnnotationStringOnLabel(String label, int pageNum) {
    try {
      ji.annotate.api.jiAnnotations annotations = null;
      // 0 selects all annotations, a positive value that page, and -1 the current page. Any other
      // negative value leaves annotations null and gives "NONE".
      if (pageNum == 0) {
        annotations = getAnnotations();
      } else if (pageNum > 0) {
        annotations = getAnnotations(pageNum);
      } else if (pageNum == -1) {
        annotations = getAnnotations(getPage());
      }

	if (annotations == null) {
      return "NONE";
    }

    jiAnnotationItem annotation = jiAnnotate.getAnnotationOnLabel(annotations,
        label, parentId);
    if (annotation == null) {
      return "NONE";
    }

    return jiAnnotationParser.getJavascriptInfoString(annotation, this,
        userAdmin, null);
    } catch (Exception e) {
    return "NONE";
  	  }
  }

  public String getAnnotationStringOnId(String annotationID, int pageNum) {
    try {
	// A non-numeric id throws here and the method returns "NONE", as it does for every failure.
	long id = Long.parseLong(annotationID);

    	ji.annotate.api.jiAnnotations annotations = null;
      if (pageNum == 0) {
        annotations = getAnnotations();
      } else if (pageNum > 0) {
        annotations = getAnnotations(pageNum);
      } else if (pageNum == -1) {
        annotations = getAnnotations(getPage());
      }

      	if (annotations != null) {
        	jiAnnotationItem annotation = jiAnnotate.getAnnotationOnId(
        			annotations, id, parentId);
        	if (annotation != null) {
          return jiAnnotationParser.getJavascriptInfoString(annotation, this,
              userAdmin, null);
        } else
		return "NONE";
      } else {
      	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
      		jiLogManager.logText(this.parentId,
      				"get annotation by ID:  " + id + "; no annotations found.");
        }
        return "NONE";
      }
    } catch (Exception e) {
      return "NONE";
    }
  	  }


  private final void processDocStatusEvent(jiStatusEvent docStatusEvent) {
    // Status events are ignored while testOpen is set or before the document has started.
    if (!testOpen) {
      try {
        if (started) {
          if (docStatusEvent.getId() == 14 && !docStatusEvent.isStatusBarOnly()) {
            // The event text is read as a percentage; text that does not parse becomes 0.
            setRetrievalTextPercent(jiUtil.parseInt(docStatusEvent.
                getText(), 0));
          }

          if (docStatusEvent.getId() == 21) {
            allowHideText = false;
          } else if (docStatusEvent.getId() == 22) {
            allowHideText = true;
          } else if (docStatusEvent.getId() == 9) {
            if (!docStatusEvent.isStatusBarOnly()) {
              showRetrievalTextAndPercent(parentId, false, 0, docStatusEvent);
            } else {
              showStatus(docStatusEvent);
            }
          } else if (docStatusEvent.getId() == 17) {
            if (!docStatusEvent.isStatusBarOnly()) {
              showRetrievalTextAndPercent(parentId, true,
                  docStatusEvent.getPercent(), docStatusEvent);
            } else {
              showStatus(docStatusEvent);
            }
          } else if (docStatusEvent.getId() == 10) {
            clearRetrievalText();
          } else if (docStatusEvent.getId() == 13) {
            clearRetrievalText();
          } else if (docStatusEvent.getId() == 26) {
            hideRetrievalText(docStatusEvent.getPercent());
          } else if (docStatusEvent.getId() == 18) {
            this.permitToolbarPaints();
          }
        }
      } catch (Exception e) {
    	  jiLogManager.handleException(this.parentId, e);
      }
    }
  }

  public final void showRetrievalText(String text) {
    if (text == null) {
      // A null text is sent as an event that processDocStatusEvent handles by clearing the
      // retrieval text.
      showRetrievalText(this.parentId,
                        new jiStatusEvent(this, 10, ""));
    } else {
      showRetrievalText(this.parentId, new jiStatusEvent(this, 9, text));
    }
  }

  private final void showRetrievalText(String text, jiStatusEvent statusEvent) {
    // Nothing is queued when the dispatcher was not created.
    if (eventDispatcher != null) {
      eventDispatcher.addToQueue(new jiDispatchEvent(this, statusEvent, true));
    }
  }

  public final void showRetrievalTextAndPercent(String text, boolean showPercent,
                                               int percent,
                                               jiStatusEvent retrievalEvent) {
    // Retrieval text is not updated while auto-paging.
    if (!isAutoPaging()) {
      try {
        String requestedRetrievalText = null;
        retrievalTextEvent = retrievalEvent;
        if (retrievalEvent != null) {
          requestedRetrievalText = retrievalEvent.getText();
        }
        if (jiUtil.isEmpty(requestedRetrievalText)) {
          // Text carried by the event takes precedence; the lookup by the text argument is used
          // only when the event has none.
          requestedRetrievalText = jiUtil2.getRetrievalText(text);
        }

        retrievalText = requestedRetrievalText;

        boolean validText = false;

        if (!jiUtil.isEmpty(requestedRetrievalText)) {
          try {
            // Text that is only "..." after trimming counts as no text, so the retrieval text is
            // hidden instead.
            validText = !jiUtil.strTrim(requestedRetrievalText).equals("...");
          } catch (Exception e) {
        	  jiLogManager.handleException(text, e);
          
          }
        }

        if (validText) {
          // Only when this document is its own progress panel does it place a retrieval frame. Any
          // other panel receives just the text and percent.
          if (progressInformation instanceof jiDocument) {
            if (retrievalEvent.isStatusBarOnly()) {
              showStatus(requestedRetrievalText, true);
            } else {
              addRetrievalTextFrame();
              showStatus(requestedRetrievalText, true);

              progressInformation.setProgressText(strAddDots(
                  requestedRetrievalText));

              if (showPercent) {
                progressInformation.setProgressPercent(percent);
              } else if (allowHideRetrievalText) {
                progressInformation.setProgressPercent(0);
              }

              setRetrievalBounds();
            }
          } else {
            if (!retrievalEvent.isStatusBarOnly()) {
              if (progressInformation != null) {
                progressInformation.setProgressText(strAddDots(
                    requestedRetrievalText));
                progressInformation.setProgressPercent(percent);
              }
            } else {
              showStatus(requestedRetrievalText, true);
            }
          }
        } else {
          hideRetrievalText(false);
        }
      } catch (Exception e) {}
    }
  }

  private final void setRetrievalBounds() {
    if (retrievalText != null) {
      try {
        Dimension docSize = getSize();
        Dimension frameSize = retrievalTextFrame.getSize();

        int width = retrievalTextFrame.getPreferredWidth();
        int height = retrievalTextFrame.getPreferredHeight();

        // The frame never shrinks below the size it already has.
        if (frameSize != null) {
          if (frameSize.width > 0) {
            width = Math.max(frameSize.width, width);
          }

          if (frameSize.height > 0) {
            height = Math.max(frameSize.height, height);
          }
        }
        Rectangle bounds = null;
        // Page views center on the page area, all others on the whole document
        switch (getView()) {
          case 1:
          case 2:
          case 3:
          case 4:
            bounds = document.getFullPageBounds();
            break;
          default:
            bounds = new Rectangle(0, 0, docSize.width, docSize.height);
            break;
        }

        // The frame is centred in the chosen bounds, e.g. bounds x 10, width 800 and frame width
        // 300 give x = 10 + 250 = 260.
        int x = bounds.x + (bounds.width - width) / 2;
        int y = bounds.y + (bounds.height - height) / 2;

        setControlBounds(retrievalTextFrame, x, y, width, height);

        // Track whether the frame is placed on screen
        showingRetrievalText.set(retrievalTextFrame.getLocation().x > 0);

        try {
          retrievalTextFrame.repaint();
        } catch (Exception e) {
          e.printStackTrace();
        }
      } catch (Exception e) {
    	  jiLogManager.handleException(this.parentId, e);
      }
    }
  }

  private final String strAddDots(String text) {
    if (text != null) {
      // Text ending in "." is left alone, so "Done." stays as is while "Loading" becomes
      // "Loading...". Null is returned unchanged.
      if (!text.endsWith(".")) {
        text = text + "...";
      }
    }

    return text;
  }

  /**
   * Verify this is an annotatable license.
   * @return boolean
   */
  private final boolean isAnnotateAllowed() {
    if (isSet(jiDocumentConfig.OLD_ANNOTATIONTESTS)) {
      boolean passesTests = true;
      // With the older tests, an attachment must pass the attachment check before any other test
      // is applied.
      if (isAttachmentDocument()) { // Always test attachments!
        passesTests = isAttachmentAnnots(docIsLocal);
      }
      if (passesTests) {
        if (isFileNET()) { // FileNET
            // In this branch a remote document needs the general annotate permission, while a
            // local one passes only if local annotations are allowed.
            if ( (!docIsLocal && jiUtil2.isAnnotateAllowed(parentId)) || isAllowLocalAnnots()) {
              passesTests = true;
            } else {
              passesTests = false;
            }
        }
        else {
          passesTests = jiUtil2.isAnnotateAllowed(parentId);
        }
      }
      return passesTests;
    }
    else {
      // With the newer tests, the general permission must hold before internalIsAnnotate is
      // consulted.
      if (jiUtil2.isAnnotateAllowed(parentId)) {
        return internalIsAnnotate();
      }
      else {
        return false;
      }
    }
  }
}
