package ji.document;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.annotate.api.jiAnnotationFilter;
import ji.annotate.filter.jiAnnotationBurnFilter;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotations;
import ji.annotate.jiBurnTranslator;
import ji.annotate.jiSimpleXMLAnnotationEncoder;
import ji.annotate.jiWrappedXMLAnnotationEncoder;
import ji.awt.jiThread;
import ji.awt.jiThreadFactory;
import ji.document.datasource.LocalDocumentSource;
import ji.document.datasource.jiDocumentDS;
import ji.editmode.EditMode;
import ji.filter.jiFilterContext;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiUpdatePanel;
import ji.info.LicenseInfo;
import ji.io.Entitlement;
import ji.logging.jiLogger;
import ji.parser.xml.jiDocumentParameterNodeXMLBuilder;
import ji.parser.xml.tag.jiDocumentParameterNode;
import ji.res.jiMsg;
import ji.res.jiVersionUtils;
import ji.util.CommonUtil;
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
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public class jiDocument extends jiPanel implements ActionListener, jiPageListener, jiStatusListener, jiDisplayListener, jiClipListener, jiJavaScriptListener, jiCleanUp, ItemListener, jiDispatchListener, jiDocumentListener, jiUpdatePanel, jiJavaScriptFirer, jiSearchCallback, jiSearchListener, jiDocumentDS, jiFilterContext, jiLogger {

  protected final jiDocHandler document;
  private Object originalDoc = null; 
  private boolean docLoaded = false;
  private String strOpenError;
  private boolean savingAnnotations = false;
  private Entitlement lic;
  
  private jiAnnotate annotationProcessor;
  String parentId;
    
  private final AtomicBoolean showingRetrievalText = new AtomicBoolean(false);
 
  private boolean userAdmin = false;
  private String userId;

  private void openAction(Object[] sources, int startDiv) throws Exception {
    strOpenError = null;
    if (sources!=null) {
      // An empty array and a null array (below) both end with the same error text and open
      // nothing.
      if (sources.length==0) {
        strOpenError = strRes(278) + " - " + strRes(285);
      } else {
        // Clamps the requested start into 1..sources.length, so startDiv 0 opens the first entry
        // and startDiv 9 with 3 sources opens the third; div stays 1-based and is indexed as
        // div-1.
        int div = Math.max(Math.min(startDiv, sources.length), 1);
        if (sources[div-1] instanceof String) {
          String source = sources[div-1].toString();
          // A failure while opening a URL string, including a malformed URL, is logged and
          // swallowed here, while the non-URL branches let exceptions reach the caller.
          if (jiUtil.isURL(source))
            try {
              openDocument(new URL(source), null, null, div, sources, null, null);
            } catch (Exception e) {
              jiLogManager.handleException(parentId, e);
            } 
          else {
            openDocument(source, null, null, div, sources, null, null);
          }
        } else if (sources[div-1] instanceof PageLocator) {
          PageLocator pl = (PageLocator)sources[div-1];
          openDocument(pl.getDocumentSource(), null, pl.getMimetype(), div, sources, null, null);
        } else if (sources[div-1] instanceof LocalDocumentSource) {
          LocalDocumentSource lds = (LocalDocumentSource)sources[div-1];
          openDocument(sources[div-1], null, lds.getMimeType(), div, sources, null, null);
        } else
          openDocument(sources[div-1], null, null, div, sources, null, null);
      }
    } else {
      strOpenError = strRes(278) + " - " + strRes(285);
    }
  }

  public final void openPagesAndThumbs(Object[] pageUrls, Object[] thumbnailUrls, int startDiv) throws Exception {
    openPagesAndThumbs(null, pageUrls, thumbnailUrls, startDiv);
  }

  public final void openPagesAndThumbs(Object parent, Object[] pageUrls, Object[] thumbnailUrls, int startDiv) throws Exception {
    docLoaded = false;
    originalDoc = createOriginalDocValue(parent, pageUrls, startDiv);
    jiUtil2.setImageOK(true);
    strOpenError = null;
    openDoc(parent, pageUrls, thumbnailUrls, startDiv);
  }

  /**
   * Resets the load state itself, so it holds even when called without going through
   * openPagesAndThumbs.
   */
  protected void openDoc(Object parent, Object[] pageUrls, Object[] thumbnailUrls, int startDiv) throws Exception {
    docLoaded = false;
    strOpenError = null;
    openAction(pageUrls, thumbnailUrls, startDiv);
  }

  private void openAction(Object[] pageUrls, Object[] thumbUrls, int startDiv) throws Exception {
    strOpenError = null;
    // Nothing is opened and no error text is set unless both arrays are non-null; only element 0
    // of each is read, so each must hold at least one entry.
    if (pageUrls!=null && thumbUrls!=null) {
      // The type of pageUrls[0] alone decides how thumbUrls[0] is converted, so both arrays are
      // expected to hold the same kind of value; startDiv is passed on unclamped here.
      if (pageUrls[0] instanceof String) {
        if (jiUtil.isURL(pageUrls[0].toString()))
          try {
            openDocument(new URL(pageUrls[0].toString()), null, null, startDiv, pageUrls, new URL(thumbUrls[0].toString()), thumbUrls);
          } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
          } 
        else
          openDocument(pageUrls[0].toString(), null, null, startDiv, pageUrls, thumbUrls[0].toString(), thumbUrls);
      } else {
        openDocument(pageUrls[0], null, null, startDiv, pageUrls, thumbUrls[0], thumbUrls);
      }
    }
  }

  public Object getDocument() {
      return document.getDocument();
  }

  public final jiDocHandler getDocHandler() {
    return document;
  }

  public final void saveAnnotations() {
   saveAnnotations(false, true, false, false);
  }
  
  public final void saveAnnotationsFromJavascript() {
    saveAnnotationsFromJavascript(false);
   }
  
  /**
   * savingAnnotations is set before the merge starts.
   */
  public final void saveAnnotationsFromJavascript(boolean userEntitledOnly) {
    savingAnnotations = true;
    mergeAndSaveAnnotations(true);
  }
  
  public final void burnAnnotationsFromJavascript(boolean displayToUser) {  
    burnAnnotationsInThread(false, displayToUser, false);
  }
  
  final void burnAnnotationsInThread(boolean burnReceiptRequired, boolean displayToUser, boolean closing) {
    try {
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
        jiLogManager.logText(parentId, "Annotation burn: user clicked on burn button...");
      // At most one burn thread runs at a time; a request made while one is running is dropped
      // silently, and the thread clears burningThread in finally so the next request can start.
      if (burningThread==null)
        burningThread = jiThreadFactory.createAndStart(parentId, new jiBurnThread(burnReceiptRequired, displayToUser, closing), true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  class jiBurnThread implements Runnable {
    boolean withWait = false, promptUser = true, closing = false;
    
    public jiBurnThread(boolean withWait, boolean promptUser, boolean closing) {
      this.withWait = withWait;
      this.promptUser = promptUser;
      this.closing = closing;
    }
    
    public void run() {
      try { 
        burnAnnotationsAction(withWait, promptUser);
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        burningThread=null;
      }
    }
  }
    
  private jiThread burningThread;
  
  private final void burnAnnotationsAction(boolean burnReceiptRequired, boolean promptUser) {
    burnAnnotationsAction(burnReceiptRequired, promptUser, false, false);
  }
  
  private boolean isBurnTrial(Entitlement lic) {
    LicenseInfo info = lic.getLicensedModuleInfo(Entitlement.Module.BURN);
    if (info!=null && info.isLicensed() && info.isTrial())
      return true;
    else
      return false;
  }
  
  /**
   * Checks run in this order and each one ends the burn quietly, with at most a trace line:
   * license, annotate permission, burnable format, configured burn handler. No exception escapes
   * this method.
   */
  private final void burnAnnotationsAction(boolean burnReceiptRequired, boolean promptUser, boolean inThisThread, boolean showBusyMsg) {
    try { 
      if (!jiUtil2.isBurnLicAvailable(parentId))
        return;
      
      if (isBurnTrial(lic) && !jiBaseUtil.shownTrialRedactionDialog) {
        jiBaseUtil.shownTrialRedactionDialog = true;
      }
          
      if (!isAnnotateAllowed())
        return;

      if (!canBurn()) {
        String notBurnableMessage = document.getFormat() + ": " + strRes(1185);
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
          jiLogManager.logText(parentId, "Annotation burn: " + notBurnableMessage);
        return;
      }

      if (getServerAnnotationBurnHandler()==null) {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
          jiLogManager.logText(parentId, "Annotation burn: " + jiMsg.strRes(1064, parentId, new String[] {"annotationBurnURL"}));
        return;
      }

      saveAnnotation();
      
      boolean changedMode = false;
      // Worksheets are burned in sheet mode. Forcing burnReceiptRequired makes a caller off the
      // dispatch thread wait for the burn thread, so the switch back to page mode below happens
      // after the burn.
      if (isWorksheetDocument() && (isForcedPageMode() || !isSheetViewMode()) && !document.isMultipleFiles()) {
        burnReceiptRequired = true;
        switchToSheetModeAnnotations();
        changedMode = true;
      }
           
      jiBurnTranslator annotEncoder = null;
      jiAnnotationFilter filter = getBurnAnnotationFilter();
      // Polling always takes the native branch, so whenever polling is available annotEncoder is a
      // jiWrappedXMLAnnotationEncoder, which the casts further down rely on.
      if ("native".equals(getStr(jiDocumentConfig.BURN_FORMAT)) || getServerEnvironment().isRedactToFilePollingAvailable()) {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
          jiLogManager.logText(parentId, "Annotation burn: using native format for burn annotations");
        // Every page is marked for burning and none for printing.
        int numPages = getNumPages(true);
        boolean[] burnPage = new boolean[numPages];
        boolean[] printPage = new boolean[numPages];
        for (int i=0; i<numPages; i++) {
          burnPage[i] = true;
          printPage[i] = false;
        }
        byte[] bytes = annotationProcessor.getAnnotationsBytes(getAnnotations(), this, this, false, burnPage, getAnnotationEncoding(), isMultiPageSingleFile(),
                                                               isAllowXML(), printPage, false, filter, true);
        String format = annotationProcessor.getAnnotationFormat();
        // A null format leaves annotEncoder null, which ends in the failure trace further down;
        // the same happens if building the encoder throws.
        if (format == null) {
          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
            jiLogManager.logText(parentId, "Annotation burn: could not determine format");
        } else {
          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
            jiLogManager.logText(parentId, "Annotation burn: burn annotation format: " + format);
          String convertToMimeType = null;
          // Conversion to pdf is requested only when both polling and
          // CONVERT_DOCUMENTS_BEFORE_REDACTION are set.
          if (getServerEnvironment().isRedactToFilePollingAvailable() && isSet(jiDocumentConfig.CONVERT_DOCUMENTS_BEFORE_REDACTION)) {
            convertToMimeType = "pdf";
          }
          jiParameterMap parameterMap = getInputParameters(false);
          jiDocumentParameterNodeXMLBuilder xmlBuilder = new jiDocumentParameterNodeXMLBuilder(parentId, parameterMap, new jiDocumentParameterNode());
          jiConfigWriter configWriter = null;
          try {
            configWriter = new jiConfigWriter(jiVersionUtils.getCodeVersionWithNull(parentId, CommonUtil.isServer()), "UTF-8");
            annotEncoder = new jiWrappedXMLAnnotationEncoder(getDocumentConfig(), getAnnotations(), bytes, this.getCurrentDoc(), this.getPages(), null, format, getAnnotationEncoding(), xmlBuilder, isBurningToPDF(), jiVersionUtils.getCodeVersionWithNull(parentId, CommonUtil.isServer()), convertToMimeType, configWriter); 
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      } else {
        annotEncoder = new jiSimpleXMLAnnotationEncoder(this, getAnnotations(), filter); 
      }
      
      if (annotEncoder!=null) {
        if (annotEncoder.hasAnnotationToStream()) {
          boolean ok = true;
          String promptMessage = null;
          if (annotEncoder.hasUnburnableAnnotations() && !isSet(jiDocumentConfig.BURN_ALL_ANNOTS) && getEditMode()!=EditMode.REDACT) {
            ok = true;
          }
          if (promptUser) {
            promptMessage = null;
            if (showBusyMsg)
              promptMessage = strRes(1387);
            else if (!isSet(jiDocumentConfig.RECEIVE_BURNT_DOC))
              promptMessage = strRes(1058) + "\n" + strRes(1059);
            if (promptMessage!=null) {
              
              ok = false;
            }
          }
          if (ok) {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
              jiLogManager.logText(parentId, "Annotation burn: user elected to continue burn...");
            String title = null;
            Runnable burnRunner = null;
            boolean convertForBurning = jiWrappedXMLAnnotationEncoder.checkPages(getPages());
            // Returning here also skips the switch back to page mode at the end of this method.
            if (isSet(jiDocumentConfig.CONVERT_DOCUMENTS_BEFORE_REDACTION) && getInt(jiDocumentConfig.EMAIL_RENDERER) != 1) {
              if (isSet(jiDocumentConfig.DISALLOW_PAGE_N_REDACTION_OF_EMAIL_RENDERER_2) && convertForBurning) {
                return; // requested not to continue
              }
            }
            if (getServerEnvironment().isRedactToFilePollingAvailable()) {
              // File ID 1 is sent only when the pages need conversion; otherwise null is sent.
              Integer fileIDtoSend = convertForBurning ? Integer.valueOf(1) : null;
              if (isSet(jiDocumentConfig.CONVERT_DOCUMENTS_BEFORE_REDACTION)) {
                Object orig = getOriginalDocument();
                boolean isAttach = false;
                if (orig != null && isSet(jiDocumentConfig.CONVERT_ATTACHMENTS_BEFORE_REDACTION))
                  isAttach = orig.toString().contains("#attach");
                burnRunner = new ConvertDocumentPolling(this, getServerAnnotationBurnHandlerURL(), (jiWrappedXMLAnnotationEncoder)annotEncoder, 
                                                        fileIDtoSend, isAttach);
              } else {
                burnRunner = new BurnAnnotationsPolling(this, getServerAnnotationBurnHandlerURL(), (jiWrappedXMLAnnotationEncoder)annotEncoder);
              }
            } else {
              if (isSet(jiDocumentConfig.CONVERT_DOCUMENTS_BEFORE_REDACTION)) {
                if (convertForBurning) {
                  // Page numbers are 1-based and run up to getPages().length inclusive.
                  for (int pageNumber = 1; pageNumber <= getPages().length; pageNumber++) {
                    updateAnnotEncoderIfShouldConvert(annotEncoder, pageNumber);
                  }
                } else {
                  updateAnnotEncoderIfShouldConvert(annotEncoder, 1);
                }
              }
              burnRunner = new jiBurnAnnotations(this, getServerAnnotationBurnHandlerURL(), annotEncoder, parentId); 
            }

            // With inThisThread the burn runs synchronously and no burn thread is created.
            if (inThisThread) {
              if (burnRunner!=null)
                burnRunner.run();
            } else {
              if (burnRunner!=null) {
                jiThread burnThread = jiThreadFactory.createAndStart(parentId, burnRunner, true);
                // The join only happens off the dispatch thread, so the dispatch thread is never
                // blocked waiting for a burn.
                if (!jiUtil2.isDispatchThread() && burnReceiptRequired) 
                  jiUtil.compatibleJoin(burnThread, parentId);
              }
            }
          } else {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
              jiLogManager.logText(parentId, "Annotation burn: user cancelled burn");
            // The status text and hiding the retrieval text depend on showBusyMsg, but the cancel
            // event is always fired to JavaScript.
            if (!showBusyMsg)
              document.setStatus(new jiStatusEvent(this, 9, strRes(1065)));
            fireJSEvent(this, 51, "annotationburn: cancelled", -1, -1, 0, 0);
            if (!showBusyMsg) {
              showingRetrievalText.set(true);
              hideRetrievalText(800L);
            }
          }
        } else {
          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
            jiLogManager.logText(parentId, "Annotation burn: " + strRes(1062));
        }
      } else {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
          jiLogManager.logText(parentId, "Annotation burn: Failure generating burn annotations");
      }
      // Restores page mode and regenerates the document whenever sheet mode was switched on above.
      if (changedMode) {
        switchToPageModeAnnotations();
        document.generate();
      } 
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
    
  private final jiAnnotationFilter getBurnAnnotationFilter() {
    // For an incremental burn, annotations that are already burnt are left out.
    boolean includeBurnt = !isSet(jiDocumentConfig.ANNOTATION_BURN_INCREMENTAL);
    jiAnnotationBurnFilter filter = new jiAnnotationBurnFilter(isBurningToPDF(), isSet(jiDocumentConfig.BURN_ALL_ANNOTS));
    filter.setIncludeBurnt(includeBurnt);
    // Uneditable annotations are added only when configured, and then for the current userId and
    // admin flag.
    if (isSet(jiDocumentConfig.ANNOTATION_BURN_UNEDITABLE_ALWAYS)) {
      filter.setIncludeUneditableAnnotations(true, userId, userAdmin);
    }
    return filter;
  }
  
  /**
   * True for TIF-compatible documents, when all formats may be converted to TIFF, or when the
   * output is PDF.
   */
  public final boolean canBurn() {
    return (
            document.isTIFCompatible() || 
            isSet(jiDocumentConfig.ALLOW_CONVERT_ALL_FORMATS_TO_TIFF) || isBurningToPDF()
           );
  }
  
  /**
   * PDF output needs both the matching original format and its flag; a DOCX original with only
   * ANNOTATION_BURN_PDF_TO_PDF set gives false.
   */
  public final boolean isBurningToPDF() {
    return ((document.isOriginalPDF() && isSet(jiDocumentConfig.ANNOTATION_BURN_PDF_TO_PDF)) || 
            (document.isOriginalDOCX() && isSet(jiDocumentConfig.ANNOTATION_BURN_DOCX_TO_PDF)) ||
            (document.isOriginalPPTX() && isSet(jiDocumentConfig.ANNOTATION_BURN_PPTX_TO_PDF)));
  }
  
  /**
   * The current annotation is saved before merging, and the merged set is then persisted.
   */
  private void savePageRotation() {
    try {
      saveAnnotation();
      mergeAnnotations((jiAnnotations)getAnnotations(), false);
      saveAnnotations(false, false, true, true);
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }
    
  /**
   * openAction reads only ds and localMimetype from a locator; pageNumber is not read there.
   */
  public static class PageLocator {
    public LocalDocumentSource ds;
    public int pageNumber;
    public String localMimetype = null;
    public String getMimetype() { return localMimetype; }
    public LocalDocumentSource getDocumentSource() { return ds; }
  }

}
