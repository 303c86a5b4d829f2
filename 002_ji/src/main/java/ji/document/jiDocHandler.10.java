package ji.document;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Properties;
import ji.annotate.jiAnnotations;
import ji.awt.jiThread;
import ji.awt.jiThreadFactory;
import ji.clip.jiJ2Clipboard;
import ji.document.datasource.LocalDocumentSource;
import ji.filter.jiFilter;
import ji.filter.jiFilterFactory;
import ji.image.jiImageHandler;
import ji.image.jiImageHeader;
import ji.image.jiPrintThread12;
import ji.io.jiFileFactory;
import ji.io.jiFileRead;
import ji.io.jiPrefs;
import ji.net.jiNetCache;
import ji.res.jiVersionText;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiNavigationListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

/**
 * Document panel that keeps the split sizes and clipboard settings and runs print jobs. Printing
 * goes through a print zone: the on-screen handler for visible-only prints, or a hidden handler
 * created for the job, plus an optional separator zone.
 */
public class jiDocHandler extends jiPanel implements jiStatusListener, jiPageListener, jiDisplayListener,
			jiClipListener, ActionListener, jiDispatchListener, jiNavigationListener {
  //split document params
  private int splitWidth = -1;
  private int splitHeight = -1;
  private int MIN_SPLIT_WIDTH = 10;
  private int oldSplitWidth;
  private int oldSplitHeight;


  //standard params
  jiDocument parent;
  public jiFilter fileFilter;
  public boolean printVisibleOnly;

  public Object[] separatorPages;

  public boolean abortPrint;
  public jiImageHandler printZone, separatorZone;

  jiPrintThreadJava2 printThreadJ2;

  public jiNetCache netCache;

  private boolean printEnd;
  /** Thread running the current print job; null when no job is running. **/
  jiThread printThread;

  boolean autoPrintRes;
  private boolean checkPrintMono;
  private boolean canPrintMono=true;
  private boolean docBusy;
  final ji.image.api.jiImageHandler fullPage;

  private boolean printHeaderEnabled = true;
  private boolean wasInvisible = true;
  private String printHeader, imageTooLargePrintHeader;
  private boolean docIsLocal;
  private int viewMode = -1;
  private LocalDocumentSource localFile;
  private jiPrefs prefs;
  private Dimension thumbSize;
  private String strPrintJobName;

  private boolean emptyClipOnCloseDoc = true;
  private boolean emptyClipOnCloseDocPreference = true;
  public String parentId;
  // whether print status messages are shown
  boolean showPrintStatus = true;

  // this used to initialise separatorZone with separator page
  private jiFileRead sepRas;
  private LocalDocumentSource localSepFile;
  private jiImageHeader sepHeader;
  private jiFilter sepFilter;
  private String strSepContent, strSepTimeType, strSepMimeType, strSepFullMimeType;
  boolean doneSeparator; // check to see if separator is initialised
  private jiFilter origSepFilter;
  private jiImageHeader origSepHeader;

  private boolean printingStickyNotes = true;

  // refresh the visible zones once the split size has changed
  private final void resizeSplitNow() {
    try {
      // Visible zones are rebuilt only when the split size differs from the last applied one. The
      // old values are stored only after setVisibleZones succeeds, so a failed refresh is retried
      // on the next call.
      if(oldSplitWidth != splitWidth || oldSplitHeight != splitHeight) {
        setVisibleZones(-1);
        try {
          // wasInvisible is cleared once, the first time the panel has a non-zero width after a
          // split change.
          if(getSize().width > 0 && wasInvisible)
            wasInvisible = false;
        } catch(Exception e) {jiLogManager.handleException(parentId, e);}
        oldSplitWidth = splitWidth;
        oldSplitHeight = splitHeight;
      }
    } catch(Exception e) {jiLogManager.handleException(parentId, e);}
  }

  public final void setKeepPageAdjustments(boolean keepPageAdjustments) {
    fullPage.setKeepPageAdjustments(keepPageAdjustments);
  }

  public final boolean isKeepPageAdjustments() {
    return fullPage.isKeepPageAdjustments();
  }

  /**
   * A negative argument keeps the current split value, e.g. (-1, 200) stores (splitWidth, 200).
   * splitWidth itself starts at -1, so that can be what gets stored.
   */
  public final void setDefaultSplitWidths(int leftSplit, int rightSplit) {
    // store the default widths of the split
    // a negative value is invalid and means 'keep the current width'
    if(leftSplit < 0)
      leftSplit = splitWidth;
    if(rightSplit < 0)
      rightSplit = splitHeight;
    Dimension splitsDim = new Dimension(leftSplit, rightSplit);
    prefs.setSplitWidths(splitsDim);
  }

  public final Dimension getDefaultSplitWidths() {
    // MIN_SPLIT_WIDTH is passed as the default for both sides, 10 x 10.
    Dimension splitsDim = new Dimension(MIN_SPLIT_WIDTH, MIN_SPLIT_WIDTH);
    // retrieve the default widths of the split
    Dimension returnDim = prefs.getSplitWidths(splitsDim);
    return returnDim;
  }

  public final void saveSplitWidths() {
    Dimension splitsDim = new Dimension(splitWidth, splitHeight);
    prefs.setSplitWidths(splitsDim);
  }

  /**
   * The document is not consulted; autoPrintRes is always set to true and is later handed to the
   * separator zone.
   */
  private final void checkPrintLibrary(jiDocument doc) {
    autoPrintRes = true;
  }

  public final boolean isBusy() {
    return docBusy;
  }

  /**
   * np is copied so that later changes to the caller's array do not reach the print thread. A null
   * np counts as a selection. A non-null array with no true entry, including an empty one, only
   * logs and starts no print.
   */
  public final void print(boolean multi, int nt, boolean[] np, boolean both) {
    boolean pp = false;
    boolean p[] = null;
    if(np!=null) {
      p = new boolean[np.length];
      for(int i=0; i<np.length; i++) {
        p[i] = np[i];
        if(p[i])
          pp = true;
      }
    }
    else
      pp = true;
    if(pp) {
      jiThreadFactory.createAndStart(parentId, new jiPrintDialogThread(multi, nt, p, false, false, parent, both));
    }
    else {
      // a print was requested but nothing has been selected, so only log it
      jiLogManager.logText(parentId, "jiDoc-Print used with numSelected = " + nt + " but nothing actually selected???!!!");
    }
  }

  public final void printVisible(Object filename, boolean transform) {
    jiThreadFactory.createAndStart(parentId, new jiPrintDialogThread(false, 0, null, true, false, filename, transform));
  }

  public final void printTransformed(Object filename, boolean transform) {
    jiThreadFactory.createAndStart(parentId, new jiPrintDialogThread(false, 0, null, false, true, filename, transform));
  }

  public final void setPrintHeader(String d) {
    this.printHeader = d;
  }

  public final void setImageTooLargePrintHeader(String d) {
    this.imageTooLargePrintHeader = d;
  }

  public final void setEnablePrintHeader(boolean d) {
    this.printHeaderEnabled = d;
  }

  public final void setCheckPrintMono(boolean d) {
    this.checkPrintMono = d;
  }

  public final void setClipCopyDone() {
    try {
      fullPage.setClipCopyDone();
    } catch(Exception e) {jiLogManager.handleException(parentId, e);}
  }

  public final void copyToClipboard(jiDocument parent) {
    fullPage.copyToClipboardAction(parent);
  }

  public final void setEmptyClipboardOnClosePreference(boolean b) {
    this.emptyClipOnCloseDocPreference = b;
  }

  public final void setEmptyClipboardOnClose(boolean b) {
    this.emptyClipOnCloseDoc = b;
  }

  public final void emptyClipboard() {
    try {

      //only when both the setting and the preference allow it
      if(emptyClipOnCloseDoc && emptyClipOnCloseDocPreference)
        fullPage.emptyClipboard();
    } catch(Exception e){jiLogManager.handleException(parentId, e);}
  }

  // method allowing text to be copied to the system clipboard
  public final void copyTextToClipboard(jiDocument parent, String str) {
    // The parent argument is not used; the text goes through the line-ending conversion in
    // getValidClipboardString.
    copyTextToClipboardJava2(str, parentId);
  }

  public static final void copyTextToClipboardJava2(String str, String parentId) {

    //now set to clipboard (text form)
    try {
      jiJ2Clipboard clipboard = new jiJ2Clipboard(parentId);
      clipboard.setClipboardText(getValidClipboardString(str));
    } catch(Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

  public static final void copyTextLinesToClipboard(String html, String text, String parentId) {
    //now set to clipboard (html form)
    try {
      jiJ2Clipboard clipboard = new jiJ2Clipboard(parentId);
      clipboard.setClipboardHtml(html, text);
    } catch(Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

  public static final void copyFormattedTextToClipboard(String html, String text, String parentId) {
    //now set to clipboard (html form)
    try {
      jiJ2Clipboard clipboard = new jiJ2Clipboard(parentId);
      clipboard.setClipboardHtml(html, text);
    } catch(Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

  public final String getTextFromClipboard(jiDocument parent) {
    return getTextFromClipboardJava2();
  }

  // copy text from the system clipboard
  private final String getTextFromClipboardJava2() {
    // An empty clipboard gives "" rather than null.
    String returnStr = "";

    // get content from (visible Java) clipboard
    jiJ2Clipboard clipboard = new jiJ2Clipboard(parentId);
    String strLine = clipboard.getClipboardText();

    if(!jiUtil.isEmpty(strLine))
      returnStr = getValidJavaString(strLine);

    return returnStr;
  }

  /**
   * Lone CRs are dropped and every LF becomes CRLF, e.g. "a\r\nb\nc" gives "a\r\nb\r\nc" and
   * "a\rb" gives "ab". Literal "<CRLF>" text in the input also ends up as CRLF.
   */
  private final static String getValidClipboardString(String str) {
    // drop CRs and replace LFs with a token
    str = jiUtil.strReplace(str, "\r", "");
    str = jiUtil.strReplace(str, "\n", "<CRLF>");

    // replace text token with CR/LF
    str = jiUtil.strReplace(str, "<CRLF>", "\r\n");

    return str;
  }

  /**
   * Each CRLF becomes LF and lone CRs are kept, e.g. "a\r\nb\r" gives "a\nb\r". Literal "<CRLF>"
   * text in the input also becomes LF.
   */
  private final String getValidJavaString(String str) {

    // replace CR/LFs with a token
    str = jiUtil.strReplace(str, "\r\n", "<CRLF>");

    // replace text token with LF
    str = jiUtil.strReplace(str, "<CRLF>", "\n");
    return str;
  }

  //allow copy to clipboard of highlighted text area
  public boolean isClipCopied() {
    // Any exception from the page handler is swallowed and reported as false.
    boolean isClipCopied = false;
    try {
      isClipCopied = fullPage.isClipCopied();
    } catch(Exception e) {
    }
    return isClipCopied;
  }

  //pixel map depth
  private final int getPixelDepth() {
    // With no image header the depth defaults to 1.
    int pixelDepth = 1;
    jiImageHeader imgHeader = getImageHeader();

    if(imgHeader != null) {
      pixelDepth = imgHeader.pixelDepth;
    }
    return pixelDepth;

  }

  public boolean isAreaZoomed() {
    boolean isAreaZoomed = false; //by default
    try {
      isAreaZoomed = fullPage.isAreaZoomed();
    } catch(Exception e) {
      isAreaZoomed = false;
    }
    return isAreaZoomed;
  }

  public boolean isHighlighted() {
    boolean isHighlighted = false; //by default
    try {
      isHighlighted = fullPage.isHighlighted();
    } catch(Exception e) {
    }
    return isHighlighted;
  }

  public final void setCanPrintMono(boolean canPrintMono) {
    this.canPrintMono = canPrintMono;
  }

  public final void setPrintJobName(String name) {
    strPrintJobName = name;
  }

  public final String getPrintJobName() {
    if(jiUtil.isEmpty(strPrintJobName)) {
      return jiVersionText.getAppTitle(parentId) + " " + strRes(270);
    }
    return strPrintJobName;
  }

  /**
   * A positive nt adds a count suffix, e.g. nt = 3 gives "<name> (3 <text 377>)". For zero or less
   * the plain name is returned.
   */
  public final String getPrintJobName(int nt) {
    String pname = null;
    if(jiUtil.isEmpty(strPrintJobName))
      pname = jiVersionText.getAppTitle(parentId) + " " + strRes(270);
    else
      pname = strPrintJobName;

    if(nt>0)
      pname += " (" + nt + " " + strRes(377) + ")";

    return pname;
  }

  //print current file
  private final void printAction(boolean multi, int ntype, boolean[] nprint, boolean both, boolean hideStatus, jiDocument parent, jiPrintThread12 printThread12) {
    // This runs before printZone and separatorZone are reset below, so the previous job still
    // holds its zones while it is called.
    waitForPrint();

    //determine which print solution to use
    checkPrintLibrary(parent);
    // The "both" flag becomes printVisibleOnly, which selects the on-screen zone below and is
    // checked again in printEnded.
    printVisibleOnly = both;
    abortPrint = false;

    try {
      printZone = null;
      separatorZone = null;

      Properties props = new Properties();
      String statusMessage = null;
      if(getNumPages(true)>1) {
        if(ntype > 0) {
          // all pages in ascending order
          statusMessage = strRes(379);
        }
        else if(multi) {
          statusMessage = strRes(370);
        }
        else {
          statusMessage = strRes(367) + " " + getPage() + strRes(380) + " " + getNumPages(true);
        }
      }
      else{
        statusMessage = strRes(371);
      }

      // Returning here leaves docBusy unchanged and both zones null, so no print thread is
      // started.
      if(fullPage.isAbortPrint() || !fullPage.isOpen())
        return;

      docBusy = true;

      requestFocus();

      try {
        fullPage.setForceShowPrintAbort(true);
      } catch(Exception e) {jiLogManager.handleException(parentId, e);}

      // A visible-only print reuses the on-screen handler. printEnded tears down only the hidden
      // handler made in the other branch, so the screen view is not removed.
      if(printVisibleOnly) {
        //print just what is in the visible screen area
        parent.setPrintingVisible(true);
        printZone = (jiImageHandler)fullPage; //set print zone to small image area
        printZone.setFirePrintPage(false);
        printZone.setPrintVisibleOnly(true);
        printZone.setPrintWholePage(false);
      }
      else {
        parent.setPrintingVisible(false);
        //create a separate temporary hidden image print area
        printZone = new jiImageHandler(parent, this, parentId, true, false, false);
        if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
          jiLogManager.logText(parentId, "printzone set");
        printZone.setPrintObject(true);
        printZone.setPrintProcessor(true);
        //if full page print then print the entire page to printer
        printZone.setFullPrint(fullPage.isFullPrint());
        printZone.addjiStatusListener(this);
        printZone.setPrintWholePage(true);
        //set page labels in case burning (need to do this!)
        printZone.setLabels(fullPage.getPageLabels(), fullPage.getPageLabelColors());
        //print/burn labels if flag set
        printZone.setPrintLabels(isPrintLabels());
        printZone.setPrintMono(isPrintMono());
        printZone.setPrintOriginalSize(isPrintOriginalSize());
        printZone.setNewWindow(isNewWindow());
        //set page label nullifier in case burning (need to do this!)
        printZone.setPageLabelNullifier(fullPage.getPageLabelNullifier());

        // Enhancement is copied only when FAST_ALIAS is not set.
        if(!parent.isSet(jiDocumentConfig.FAST_ALIAS))
          printZone.setEnhance(isEnhance());

        printZone.setFirePrintPage(true);

        // add all JavaScript listeners
        fullPage.AddJSListeners(printZone);
      }

      //set in case of AREA copy/print etc
      printZone.setPrintOrCopyVisibleArea(printVisibleOnly);

      // flag the zone as printing
      printZone.setPrinting(true);

      try {
        printZone.setCurrentOpenDoc(fullPage.getCurrentOpenFilename());
      } catch(Exception e) {jiLogManager.handleException(parentId, e);}

      //copy header formatting for printing
      if(printHeader!=null)
        printZone.setPrintHeader(printHeader);
      if(imageTooLargePrintHeader!=null)
        printZone.setImageTooLargePrintHeader(imageTooLargePrintHeader);
      printZone.setEnablePrintHeader(printHeaderEnabled);

      // initialise separatorZone if needed
      if(separatorPages!=null) {
        separatorZone = new jiImageHandler(parent, this, parentId, true, false, false);
        separatorZone.setPrintProcessor(false);
        separatorZone.setFirePrintPage(false);
        separatorZone.setPrintVisibleOnly(true);
        separatorZone.setPrintWholePage(true);
        separatorZone.addjiStatusListener(this);
        // print no header on separator page
        separatorZone.setPrintHeader("false");
        separatorZone.setNewWindow(isNewWindow());
        separatorZone.setImageTooLargePrintHeader("false");
        separatorZone.setPrintingSeparator(true);
      }

      // A single override colour takes precedence over a list of colours. With neither, null
      // resets the print zone to normal colours.
      if(fullPage.getOverrideImageForeColor() != null)
        printZone.setOverrideImageForeColor(fullPage.getOverrideImageForeColor());
      else if(fullPage.getOverrideImageForeColors() != null)
        printZone.setOverrideImageForeColors(fullPage.getOverrideImageForeColors());
      else
        printZone.setOverrideImageForeColor(null); // sets back to normal

      // ensure bg images print correctly at PAGE level
      int bgPageNo = fullPage.getBackgroundPage();
      // The background page number goes with whichever background source is set. With neither, the
      // print zone keeps its own setting.
      if(fullPage.getBackgroundImage() != null)
        printZone.setBackgroundImage(fullPage.getBackgroundImage(), bgPageNo);
      else if(fullPage.getBackgroundImages() != null)
        printZone.setBackgroundImages(fullPage.getBackgroundImages(), bgPageNo);

      // optionally let the document enable/disable bg images when printing
      if(parent.isSet(jiDocumentConfig.ALLOW_BACKGROUNDIMAGE_DISABLE_ON_PRINT))
        printZone.setBackgroundImageEnabled(parent.isBackgroundImageEnabled());

      printZone.setShowAnnots(fullPage.isShowAnnots());
      printZone.setShowBurnOnlyAnnots(fullPage.isShowBurnOnlyAnnots());

      // this Java2 print thread deals with all printing operations
      printThreadJ2 = new jiPrintThreadJava2(this, printZone, multi, false, ntype, nprint, printVisibleOnly, hideStatus, 1, printThread12);
      // Without printThread12 the job runs on a new thread kept in printThread. Otherwise it runs
      // synchronously on the calling thread and printThread is not assigned.
      if(printThread12==null)
        printThread = jiThreadFactory.createAndStart(parentId, printThreadJ2);
      else
        printThreadJ2.run();
    } catch(Exception e) {jiLogManager.handleException(parentId, e);}
  }


  public final boolean isNewWindow() {
    return fullPage.isNewWindow();
  }

  public final void seNewWindow(boolean b) {
    fullPage.setNewWindow(b);
  }

  public void setPrintEnd(boolean b) {
    this.printEnd = b;
  }

  public boolean isPrintComplete() {
    return printEnd;
  }

  /**
   * b is true for a completed print and false for a cancelled or abandoned one. In both cases the
   * print zone, the print thread and the separator zone are released before any events are fired.
   */
  public void printEnded(int a, boolean b) {

    printEnd = true;
    if(!printVisibleOnly && printZone!=null) {
      jiUtil.removeAll(printZone, parentId);
    }
    printZone = null;
    printThread = null;
    try {
      fullPage.setForceShowPrintAbort(false);
    } catch(Exception e) {jiLogManager.handleException(parentId, e);}

    closeSeparatorZone();

    // Completion fires the JavaScript event before the status messages. Cancellation shows its
    // status message first and then fires event 26.
    if(b) {
      // print not cancelled/abandoned
      fireJSEvent(27, "printended", false);
      // report completion on the status bar
      if(showPrintStatus) {
        String msg = strRes(381) + ".";
        jiUtil2.setRetrievalText(msg);
        setStatus(new jiStatusEvent(this, 9, msg));
      }

      // show sb as completed
      setStatus(new jiStatusEvent(this, 10, ""));
    }
    else {
      // print cancelled/abandoned
      // report the cancellation on the status bar
      if(showPrintStatus) {
        String msg = strRes(383) + ".";
        jiUtil2.setRetrievalText(msg);
        setStatus(new jiStatusEvent(this, 9, msg));
      }
      fireJSEvent(26, "printcancelled", false);
      setStatus(new jiStatusEvent(this, 26, 700));

    }
    // The retrieval text is cleared on both paths, after any message set above.
    jiUtil2.setRetrievalText(null);
  }

  /**
   * Only separatorPages[0] is loaded. A String goes through the cache by name; anything else is
   * cast to URL. With no separator zone, only doneSeparator is cleared.
   */
  final void initialiseSeparatorZone(jiDocHandler child) {
    try {
      // doneSeparator is cleared before anything else, so it is false whether or not the zone is
      // set up below.
      doneSeparator = false;

      if(separatorZone!=null) {
        sepRas = null;
        localSepFile = null;
        sepHeader = null;
        sepFilter = null;
        strSepContent = strSepTimeType = strSepMimeType = strSepFullMimeType = null;

        boolean error = false;

        // setup first page if is sep page
        try {
          if((separatorPages[0]) instanceof String) {
            localSepFile = netCache.getFile((String)separatorPages[0], getDescription(), parent, this);
          }
          else {
            localSepFile = netCache.getFile(5, (URL)separatorPages[0],
                                            true,
                                            true, getDescription(), getConnectingMessage(),
                                            getReadingMessage(), true, parent, this,
                                            (jiJavaScriptFirer)fullPage);
            strSepContent = netCache.getContent();
          }
        }
        catch(Exception e) {
          // A load failure, including a non-URL object, an empty array or a failed fetch, is
          // replaced by an error file. The mime types are then taken from that file's extension.
          localSepFile = jiUtil2.getOpenErrorFile(e, child, parent, parentId);
          error = true;
        }

        // The time type is read even after an error and read again once the header is detected.
        strSepTimeType = netCache.getTimeType();
        //get mime type from file path
        if(!error) {
          strSepMimeType = netCache.getMimeType();
          strSepFullMimeType = netCache.getFullMimeType();
        }
        else {
          strSepMimeType = localSepFile.getExtension();
          strSepFullMimeType = strSepMimeType;
        }

        //get a random access file - allows random access and update writes
        if(localSepFile!=null) {
          sepRas = jiFileFactory.get().createInstance(localSepFile, false, false, 0, parentId);
          sepHeader = jiFilterFactory.detectFilter(separatorPages[0],
                                                   sepRas, separatorPages[0].toString(),
                                                   localSepFile, child, parent, strSepMimeType, strSepFullMimeType,
                                                   parentId, false, thumbSize.width, thumbSize.height, 1,
                                                   false, viewMode, getSize(),
                                                   false,
                                                   jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PERFORMANCE),
                                                   false,
                                                   null,
                                                   false,
                                                   false, error,
                                                   null, null, null, null, null);

          // The detected header and its filter are kept before the filter is moved out of the
          // header into sepFilter, which setDocument receives separately.
          origSepHeader = sepHeader;
          if(origSepHeader!=null)
            origSepFilter = origSepHeader.fileFilter; //filtereddoc
          strSepTimeType = netCache.getTimeType();
          sepFilter = sepHeader.fileFilter;
          sepHeader.fileFilter = null;

          sepHeader.strContent = strSepContent;
          sepHeader.timeType = strSepTimeType;
          sepHeader.mimeType = strSepMimeType;
          sepHeader.fullMimeType = strSepFullMimeType;
          sepHeader.filename = separatorPages[0].toString();
          sepHeader.useTextSubstitutions = true;

          // pass userId + document description to replace <USERID> and <DOCTITLE> tags with
          sepHeader.userId = fullPage.getUserId();
          sepHeader.description = fullPage.getDescription();

          sepHeader.localFilename = localFile;

          separatorZone.setUserId(fullPage.getUserId());
          separatorZone.setDescription(fullPage.getDescription());

          // transfer stored annotations for the separator across to the
          // separator zone
          jiAnnotations separatorAnnotations = parent.loadSeparatorAnnotations();
          if(separatorAnnotations != null) {
            separatorZone.setAnnotationEncoding(parent.getAnnotationEncoding());
            separatorZone.setAnnotations(separatorAnnotations, parent.getSeparatorAnnotationsSource(), false);
          }
          separatorZone.setDocument(sepRas, sepHeader.filename, sepHeader.filename,
                                    sepHeader.localFilename, separatorPages, separatorPages,
                                    false, sepFilter, sepHeader, netCache, null,
                                    child, docIsLocal, false);

          separatorZone.setAutoPrintRes(autoPrintRes);

        }
      }
    } catch(Exception e){e.printStackTrace();}

  }

  /** Set the flag to print sticky notes on a page */
  public void setPrintingStickyNote(boolean flag) {
    printingStickyNotes = flag;
  }
  /** Returns true if sticky notes will be printed. Defaults to true */
  public boolean getPrintingStickyNotes() {
    return printingStickyNotes;
  }

  /** Set the flag to print sticky notes text on a page */
  public void setPrintingStickyNoteText(boolean flag) {
    printingStickyNotesText = flag;
  }
  /** Whether sticky notes text is printed */
  boolean printingStickyNotesText = true;

  /** Returns true if sticky notes text will be printed. Defaults to true */
  public boolean getPrintingStickyNoteText() {
    return printingStickyNotesText;
  }

  /**
   * The separator zone is ended, flushed, closed and released in that order, then nulled, so later
   * calls do nothing.
   */
  final void closeSeparatorZone() {
    try {
      if(separatorZone!=null) {
        separatorZone.printEnd();
        separatorZone.flushTempImage();
        separatorZone.close();
        separatorZone.releaseImageResources();
        separatorZone.releaseResources();
        separatorZone = null;
      }
    } catch(Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

  /**
   * This only writes trace logging and changes no state.
   */
  private void checkPrintThreadValidity() {
    try {
      if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
        jiLogManager.logText(parentId, "Checking print thread #1");

      if((printThread!=null) && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
        jiLogManager.logText(parentId, "Existing print thread #1 is set");
    } catch(Exception e) {jiLogManager.handleException(parentId, e);}
  }
}
