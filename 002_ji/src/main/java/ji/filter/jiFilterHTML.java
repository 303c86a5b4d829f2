package ji.filter;

import lorvarix.filter.email.jiEmailDocument;
import lorvarix.filter.email.jiEmailEditorKit;
import lorvarix.filter.email.jiEmailFrame;
import lorvarix.filter.email.jiEmailMessage;
import lorvarix.filter.email.jiHTMLDocument;
import lorvarix.filter.email.jiHTMLEmailEditorKit;
import lorvarix.filter.email.jiPageableHTMLEmailEditorKit;
import lorvarix.filter.email.pageable.PageableHTMLEditorPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;

import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.image.Compression;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.image.jiPixelGrabberToDIB;
import ji.io.jiFile;
import ji.io.jiFileRead;
import ji.io.jiInputStreamWrapper;
import ji.io.jiModuleException;
import ji.res.jiMsg;
import ji.util.CharacterEncoding;
import ji.util.jiConfig;
import ji.util.jiQueueNotifier;
import ji.util.jiSystemInfoUtil;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

public class jiFilterHTML extends jiAbstractFilter {

  private static String HTML_DOCTYPE = "<!doctype html public";

  private static String HTML = "html";

  private String unsupportedPlatformError;

  private static final int defaultResolution = 200;

  private static final int defaultPageWidth = 597;

  private static final int defaultPageHeight = 842;

  private static final int maxThumbResolution = 150;

  private double screenResolution;

  private double resolution;

  private double renderResolution;

  private int pageWidth;

  private int pageHeight;

  private boolean autoLimitResolution;

  protected int fileValidStatus = 2;

  private DecodeHTML decoder;

  public jiFilterHTML() {
    super();
    resolution = defaultResolution;
    renderResolution = resolution;
    pageWidth = defaultPageWidth;
    pageHeight = defaultPageHeight;
    autoLimitResolution = false;
    screenResolution = 98;
  }

  public String getFilterName() {
    return "jiFilterHTML";
  }

  @Override
  public int isFileType(jiFileRead fileRead, String origFileName, String sessionID, jiFilterContext parentJiProc,
      boolean milFlag, String sExten, LocalDocumentSource pLDS, jiStatusListener aStatusListener,
      boolean bSecondaryPass) {
    int toReturn = 0;

    try {
      String str = null;

      // determine if this is an HTML file
      fileRead.seek(0L);
      str = fileRead.readLineASCII();
      // Leading blank lines are skipped. Only the first non-blank line is examined.
      while (str.trim().length() == 0) {
        str = fileRead.readLine();
      }

      str = jiUtil.toLowerCase(str);

      // Any line containing "html" counts, in any case after lowering, not only a doctype.
      if ((str.indexOf(HTML_DOCTYPE) != -1) || (str.indexOf(HTML) != -1)) {
        toReturn = 1;
      }
      fileRead.seek(0);
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
    return toReturn;
  }

  @Override
  public boolean isDefinitelySupportedMimeType(String mimeType) {
    return ("text/html".equals(mimeType));
  }

  /**
   * Set up as much as we can about this image so we can determine how big it is.
   */
  protected jiImageHeader loadImageHeaderInternal(jiFilterHeader filterHeader) throws Exception {

    // check if we're in burning mode (never available for emailRenderer mode)
    if (filterHeader.parent.isBurning()
        && (filterHeader.parent.getDocumentConfig().isSet(jiDocumentConfig.ALLOW_INSECURE_EMAIL_REDACTION) == false)) {
      throw new jiModuleException("Burning is not supporting for emailRenderer 1");
    }

    jiImageHeader imageHead = new jiImageHeader();
    imageHead.filename = filterHeader.filename;
    filterHeader.imageHeader = imageHead;

    // initialize the imageHeader for this HTML page
    imageHead.imageIsTransparent = false;
    filterHeader.mimeType = "text/html";

    // TODO - Should I use screenResolution instead of 200 when viewMode == NORMAL ?
    if (filterHeader.thumbnail == true) {
      // Thumbnails render at 200 only in the two-page view mode. Otherwise they render at screen resolution
      // to keep them small.
      if (filterHeader.viewMode == jiDocument.TWO_PAGE) {
        renderResolution = defaultResolution;
      } else {
        renderResolution = screenResolution;
      }

    } else if ((autoLimitResolution == true) && (filterHeader.printing == false)) {
      renderResolution = defaultResolution;
    } else {
      renderResolution = resolution;
    }

    // Allocate a new decoder for this document
    decoder = new DecodeHTML(filterHeader.parent);

    imageHead.setXResolution(renderResolution);
    imageHead.setYResolution(renderResolution);
    imageHead.preferredResolution = resolution;
    // The layout works in 72-unit space, which is why both scale factors divide by 72.
    imageHead.xOrigResolution = 72;
    imageHead.yOrigResolution = 72;
    imageHead.mimeType = "text/html";
    imageHead.fullMimeType = imageHead.mimeType;
    imageHead.filterMimeType = imageHead.mimeType;
    imageHead.filterFullMimeType = imageHead.fullMimeType;
    // The screen resolution cancels out, so this equals renderResolution / 72. For example, 200
    // dpi gives about 2.78 and 98 dpi gives about 1.36, mapping 72-unit layout space to output
    // pixels.
    double scaleFactor = (renderResolution / screenResolution) * (screenResolution / 72);

    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
      jiLogManager.logText(filterHeader.parentId, getClass().getName() + ".jiFilterMSG():  scaleFactor="
          + scaleFactor);
    }

    int borderMargin = 28;
    try {
      imageHead.format = "HTML";

      // determine the file size
      imageHead.fileLength = filterHeader.ras.length();

      // process the file...size the renderer image...
      decoder.initialise(imageHead, pageWidth, pageHeight, borderMargin);

      // set the scale
      decoder.setScaleFactor(scaleFactor);

      // Now parse the content
      filterHeader.ras.seek(0L);
      // The stream is rewound first because isFileType or an earlier read may have left it
      // elsewhere.
      decoder.setContent(filterHeader.ras, imageHead, filterHeader.statusListener);

      // The size comes from the laid-out page, so setContent must run first. getWidth and
      // getHeight also block until the frame has validated.
      imageHead.setOriginalSize(decoder.getWidth(filterHeader.pageNumber), decoder.getHeight(filterHeader.pageNumber));

      imageHead.setScaledWidth(imageHead.getOriginalWidth(), scaleFactor);
      imageHead.setScaledHeight(imageHead.getOriginalHeight(), scaleFactor);

      imageHead.pixelDepth = 24;
      imageHead.setNumPages(decoder.getPageCount());
      imageHead.pageNumber = filterHeader.pageNumber;
    } catch (Exception e) {

      jiLogManager.handleException(parentId, e);

      // With fileValidStatus at its default of 2, the exception is only logged and null is
      // returned to the caller. It is rethrown only when the status has been changed.
      imageHead = null;
      abort(filterHeader.imageHeader);

      // For FileNET configurations the message is wrapped into a jiModuleException with a
      // localized prefix. A jiModuleException that is already of that type is passed through
      // unchanged.
      if (fileValidStatus != 2 && jiConfig.isSet(parentId, jiDocumentConfig.FILENET)
          && !(e instanceof jiModuleException)) {
        // is file invalid?
        String errMsg = e.getMessage();
        if (errMsg == null) {
          errMsg = "An unknown error has occurred.";
        }

        errMsg = jiMsg.strRes(jiMsgConstants.msgModuleLoadingError, parentId) + ": " + errMsg;
        throw new jiModuleException(errMsg);
      }
      if (fileValidStatus != 2) {
        throw e; // note - this will be final check - allow last ditch.
      }
    }

    return imageHead;
  }

  /**
   * Render the HTML content into the given DIB.
   */
  public jiDIBWrite fillDibInternal(jiDIBWrite writeDIB, jiFilterHeader filterHeader) throws Exception {

    clearAbort(filterHeader.imageHeader, parentId);

    jiFile tempFile = null;
    try {
      // The scale is recomputed from the header, because the header resolution can differ from the
      // one used when it was loaded.
      double scaleFactor = (filterHeader.imageHeader.getXResolution() / screenResolution)
          * (screenResolution / 72);

      decoder.setScaleFactor(scaleFactor);
      decoder.fillDibInternal("text/html", writeDIB, filterHeader.imageHeader, filterHeader.statusListener,
          filterHeader.parent);
    } catch (Exception e) {

      jiLogManager.handleException(filterHeader.parentId, e);

      abort(filterHeader.imageHeader);
    } finally {
      if (tempFile != null) {
        tempFile.close();
        tempFile = null;
      }
    }

    // On abort, the line fill is restarted so a partly written DIB is not left in an inconsistent
    // state.
    if (isAborted(filterHeader.imageHeader, "HTML")) {
      writeDIB.restartLineFill();
    }

    return writeDIB;
  }

  public void close(jiImageHeader theHeader, jiFilterContext parent) {
    if (decoder != null) {
      // close and the decoder's close share locking so the decoder is not torn down while a layout
      // holds it.
      synchronized (this) {
        decoder.close(theHeader);
        decoder = null;
      }
    }
  }

  public int[] getPalette(jiFileRead fileRead, jiImageHeader header, String filterMimeType) throws Exception {
    return null;
  }

  protected boolean isUnsupportedPlatform(jiDocument pjiDoc) {
    return false;
  }

  public void abortInternal(jiImageHeader header) {
    if (decoder != null) {
      decoder.abort();
    }
  }

  class DecodeHTML {

    protected static final boolean DEBUG = false;

    protected static final boolean DEBUG_LAYOUT = false;

    protected static final boolean DEBUG_BANDING = false;

    long waitTime = 0;

    /**
     * set the max number of bytes to be allocated for rendering...this impacts banding and performance
     */
    protected static final int memLimit = 2097152;

    protected String parentId;

    protected jiEmailMessage message;

    protected jiEmailFrame htmlPanel;

    protected JEditorPane editorPane;

    private boolean contentSet;

    private boolean singlePageLayout;

    private int frameWidth;

    protected int width, height, margin;

    /**
     * Flag set to signal the renderer to give up.
     */
    private AtomicBoolean aborted = new AtomicBoolean(false);

    protected double scaleFactor;

    protected EditorKit editorKit;

    protected jiEmailDocument document;

    protected jiFilterContext parent;

    public DecodeHTML(jiFilterContext parent) {
      this.parent = parent;
      if (parent != null) {
        this.parentId = parent.getParentId();
      }
    }

    public void initialise(jiImageHeader imageHead, int iWidth, int iPageHeight, int margin) throws Exception {

      // check to see if we will use the True pageable layout.
      singlePageLayout = jiConfig.isSet(parentId, jiDocumentConfig.SINGLE_PAGE_LAYOUT);

      if (parent != null) {
        parentId = parent.getParentId();
      }

      contentSet = false;
      this.margin = margin;
      // The frame hosts the pane so Swing can lay it out off screen. Its width sets the wrap width
      // of the content.
      htmlPanel = new jiEmailFrame(this.parentId);

      if (!singlePageLayout) {
        PageFormat pageFormat = new PageFormat();
        Paper paper = new Paper();
        // The printable area is the page inset by margin on every side. For example, 597x842 with
        // a margin of 28 leaves 541x786.
        paper.setImageableArea(margin, margin, iWidth - (2 * margin), iPageHeight - (2 * margin));
        paper.setSize(iWidth, iPageHeight);
        pageFormat.setPaper(paper);
        editorPane = new jiHTMLEditorPane(pageFormat, parent);
      } else {
        // This is a simple single page layout...thus we use the preferred
        // size to affect the layout process.
        editorPane = new JEditorPane();
        // In single-page mode the minimum size is the only page constraint, and the height grows
        // with the content.
        editorPane.setMinimumSize(new Dimension(iWidth, iPageHeight));
      }

      //Allow downloading remote images flag
      boolean allowExternalEamilImages = jiConfig.isSet(parentId, jiDocumentConfig.ALLOW_EXTERNAL_EMAIL_IMAGES)
          && jiConfig.isSet(parentId, jiDocumentConfig.SHOW_EXTERNAL_EMAIL_IMAGES);

      // Create our EditorKit
      if (singlePageLayout) {
        editorKit = new jiHTMLEmailEditorKit(message, allowExternalEamilImages, parentId, margin, singlePageLayout,
            parent);
      } else {
        editorKit = new jiPageableHTMLEmailEditorKit(
          message, allowExternalEamilImages, parentId, margin, singlePageLayout, parent);
      }

      editorPane.setEditorKit(editorKit);

      this.width = iWidth;
      // The height is unknown until the content is laid out, and -1 marks it as not yet computed.
      this.height = -1;

      // Create an editor pane for laying out content
      try {
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        editorPane.setEditable(false);
        scrollPane.setMaximumSize(new java.awt.Dimension(imageHead.getWidth(), imageHead.getHeight()));
        scrollPane.getViewport().add(editorPane);

        htmlPanel.setLayout(new BorderLayout());
        htmlPanel.add(scrollPane);
        htmlPanel.setVisible(true);

        java.awt.Insets htmlPanelInsets = htmlPanel.getInsets();
        // The frame width adds the frame and scroll pane insets, so the pane itself gets exactly
        // iWidth for layout.
        this.frameWidth = width + htmlPanelInsets.left + htmlPanelInsets.right;

        java.awt.Insets scrollPaneInsets = scrollPane.getInsets();
        this.frameWidth += scrollPaneInsets.left + scrollPaneInsets.right;

        // Give the frame an explicit size before validating it
        htmlPanel.setBounds(0, 0, frameWidth, 100);

        // Validate and wait for the frame's validation to complete
        validateFrameAndWait();

      } catch (Exception e) {
        jiLogManager.handleException(parentId, e);
      }
    }

    public void abort() {
      aborted.set(true);
      // clearWait releases any thread blocked in waitForValidate, so abort does not leave the
      // loader stuck.
      if (htmlPanel != null) {
        htmlPanel.clearWait();
      }
    }

    public void clearAbort() {
      aborted.set(false);
    }

    public boolean isAborted() {
      return aborted.get();
    }

    private void validateFrameAndWait() {
      // Validate the frame on the AWT queue.
      jiUtil2.invokeLater(new Runnable() {
        public void run() {

          if (!aborted.get()) {
            htmlPanel.addNotify();
            htmlPanel.setDoubleBuffered(false);
            htmlPanel.setOpaque(true);
            htmlPanel.validate();
          }
        }
      }, false, parentId);

      // Wait for the validation to complete
      if (!jiSystemInfoUtil.isMacOS(parentId) && !aborted.get()) {
        htmlPanel.waitForValidate();
      }

      // Wait for the AWT queue to drain; try once more if the first wait timed out
      if (!aborted.get() && !jiQueueNotifier.waitForAWTQueue(60000, parentId)) {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
          jiLogManager.logText(parentId, "initial wait for queue failed.");
        }
        jiQueueNotifier.waitForAWTQueue(60000, parentId);
      }

    }

    /**
     * Set the content for this document.
     *
     * @param message
     *          The source to read the content from.
     *
     * @exception - Thrown if there is a problem setting the content.
     */
    public void setContent(jiFileRead message, jiImageHeader imageHead, jiStatusListener listener) throws Exception {
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER) == true) {
        jiLogManager.logText(parentId, "Parsing message content.");
      }

      // Content is parsed only once per initialise, so repeated calls return at once.
      if (contentSet) {
        return;
      }

      // Parse the message content into a document
      layoutDocument(parseContent(message), listener);

      if (listener != null) {
        listener.statusChanged(new jiStatusEvent(this, 9, jiMsg.strRes(jiMsgConstants.layoutDocument, parentId), false));
      }

      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER) == true) {
        jiLogManager.logText(parentId, "Message content parsed.");
      }

      // Validate and wait for the frame's validation to complete
      validateFrameAndWait();

      // message parsed...reset the label
      if (listener != null) {
        listener.statusChanged(new jiStatusEvent(this, 10, ""));
      }
    }

    /**
     * Parses the message content.
     *
     * @param message
     *          The message from which to retrieve data.
     *
     * @return The parsed message's Document.
     *
     * @exception - Thrown if there was an error parsing the message content into a document.
     */
    public Document parseContent(jiFileRead message) throws Exception {
      InputStreamReader inputStreamReader = null;
      Document document = null;
      String charEncoding = "UTF-8";

      try {

        // Create the reader for the InputStream for the EditorKit to read
        if (message != null) {
          // The encoding comes from the bytes. When there is no message, UTF-8 is still set on the
          // document but nothing is read.
          charEncoding = getCharEncoding(message);
          inputStreamReader = createReader(message, charEncoding);
        }

        // Set the EditorKit and create the document.
        document = setEditorKitAndCreateDocument("text/html", charEncoding, singlePageLayout);

        if (inputStreamReader != null) {
          editorKit.read(inputStreamReader, document, 0);
        }
      } finally {
        if (inputStreamReader != null) {
          inputStreamReader.close();
        }
      }

      return document;
    }

    /**
     * A fresh kit is created and installed on the pane for each parse so the document type matches
     * the layout mode.
     */
    protected Document setEditorKitAndCreateDocument(String contentType, String charEncoding, boolean singlePageLayout) {

      // Set the EditorKit and create a document for the content type
      boolean allowExternalEamilImages = jiConfig.isSet(parentId, jiDocumentConfig.ALLOW_EXTERNAL_EMAIL_IMAGES)
          && jiConfig.isSet(parentId, jiDocumentConfig.SHOW_EXTERNAL_EMAIL_IMAGES);

      if (singlePageLayout) {
        editorKit = new jiHTMLEmailEditorKit(message, allowExternalEamilImages, parentId, margin, singlePageLayout,
            parent);
      } else {
        editorKit = new jiPageableHTMLEmailEditorKit(
          message, allowExternalEamilImages, parentId, margin, singlePageLayout, parent);
      }

      if (editorPane != null) {
        editorPane.setEditorKit(editorKit);
      }

      // Create the document from the editor kit
      jiHTMLDocument document = (jiHTMLDocument) editorKit.createDefaultDocument();

      // Put the properties in the document
      document.putProperty("content-type", contentType);
      // The decoded charset name is stored under "stream" on the document.
      document.putProperty("stream", charEncoding);

      // Ignore any 'charset' meta-directive in the content.
      document.putProperty("IgnoreCharsetDirective", Boolean.TRUE);

      return document;
    }

    private String validateCharset(String charset) {

      boolean found = false;
      String fallbackEncoding = charset;
      try {
        // try to use the encoding
        "test".getBytes(fallbackEncoding);
        found = true;
      } catch (java.io.UnsupportedEncodingException e) {
        jiLogManager.handleException(parentId, e);
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
          jiLogManager.logText(parentId, "Unsupported character encoding:  " + charset);
        }
        // gradually fall back by stripping trailing parts of an ISO name rather than jumping to the default
        if (!found && fallbackEncoding.indexOf("ISO") == 0 && fallbackEncoding.indexOf("-") != -1) {
          int lastIndex = fallbackEncoding.lastIndexOf('-');
          while (!found && lastIndex != -1) {
            fallbackEncoding = fallbackEncoding.substring(0, lastIndex);
            try {
              "test".getBytes(fallbackEncoding);
              found = true;
              if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                jiLogManager.logText(parentId, "Fallback encoding of " + fallbackEncoding
                    + " used.");
              }
            } catch (java.io.UnsupportedEncodingException e1) {
              lastIndex = fallbackEncoding.lastIndexOf('-');
            }
          }
        }
      }
      // This is the last resort when neither the given name nor any shortened form is usable.
      if (!found) {
        fallbackEncoding = "ISO-8859-1";
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
          jiLogManager.logText(parentId, "Default encoding of " + fallbackEncoding + " used.");
        }
      }
      return fallbackEncoding;
    }

    protected String getCharEncoding(final jiFileRead message) throws Exception {

      return CharacterEncoding.getByteEncoding(message);
    }

    protected InputStreamReader createReader(final jiFileRead message, String charEncoding) throws Exception,
        UnsupportedEncodingException {

      InputStreamReader toReturn = null;
      // With no detected encoding, the reader uses the platform default charset. Otherwise the
      // name is passed through validateCharset first.
      if (charEncoding == null) {
        jiInputStreamWrapper wrapper = new jiInputStreamWrapper(message);
        // With EMAIL_IGNORE_EMBEDDED_XML set, the bytes pass through CharFilterReader before
        // decoding.
        if (jiConfig.isSet(parentId, jiDocumentConfig.EMAIL_IGNORE_EMBEDDED_XML)) {
          CharFilterReader charFilterReader = new CharFilterReader(wrapper);
          toReturn = new InputStreamReader(charFilterReader);
        } else {
          toReturn = new InputStreamReader(wrapper);
        }
      } else {
        // input stream requires charset validation
        jiInputStreamWrapper wrapper = new jiInputStreamWrapper(message);
        if (jiConfig.isSet(parentId, jiDocumentConfig.EMAIL_IGNORE_EMBEDDED_XML)) {
          CharFilterReader charFilterReader = new CharFilterReader(wrapper);
          toReturn = new InputStreamReader(charFilterReader, validateCharset(charEncoding));
        } else {
          toReturn = new InputStreamReader(wrapper, validateCharset(charEncoding));
        }
      }
      return toReturn;
    }

    // TODO - Check which methods are synchronized
    protected synchronized void layoutDocument(Document doc, jiStatusListener listener) {

      // After close the pane is null, so a late layout does nothing.
      if (editorPane == null) {
        return;
      }

      // Layout the document content
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER) == true) {
        jiLogManager.logText(parentId, "Laying out message content.");
      }

      editorPane.setDocument(doc);
      editorPane.setEditable(false);

      // Set that we've set the content
      contentSet = true;

      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER) == true) {
        jiLogManager.logText(parentId, "Message layout completed.");
      }
    }

    public int getWidth(int pageNum) {
      // This blocks until the frame has validated, so sizes are read only after layout.
      htmlPanel.waitForValidate();
      if (singlePageLayout) {
        return editorPane.getWidth();
      } else {
        return ((jiHTMLEditorPane) editorPane).getPageWidth(pageNum);
      }
    }

    public int getHeight(int pageNum) {
      htmlPanel.waitForValidate();
      if (singlePageLayout) {
        return editorPane.getHeight();
      } else {
        return ((jiHTMLEditorPane) editorPane).getPageHeight(pageNum);
      }
    }

    public synchronized void close(jiImageHeader theHeader) {

      // Aborting first stops any render loop and releases waiting threads before the kit is
      // closed.
      abort();

      if (singlePageLayout) {
        if (editorKit instanceof jiHTMLEmailEditorKit) {
          ((jiEmailEditorKit) editorKit).close();
        }
      } else {
        if (editorKit instanceof jiEmailEditorKit) {
          ((jiEmailEditorKit) editorKit).close();
        }
      }

      // contentSet is reset, so a later render throws until content is set again.
      editorKit = null;
      editorPane = null;
      document = null;
      contentSet = false;
      parent = null;
    }

    public void fillDibInternal(String mimeType, jiDIBWrite dibWrite, jiImageHeader imageHead, jiStatusListener listener,
        jiFilterContext parent) throws Exception {
      if (contentSet) {
        fillDibInternal(mimeType, dibWrite, imageHead, listener, parent, singlePageLayout);
      } else {
        // Rendering without parsed content is rejected.
        throw new IllegalStateException("content not set");
      }
    }

    private void fillDibInternal(String mimeType, jiDIBWrite dibWrite, jiImageHeader imageHead,
        jiStatusListener listener, jiFilterContext parent, boolean singlePageLayout) throws Exception {

      // calculate the maximum safe band height

      int aBandHeight;
      // Each band row holds getOriginalWidth() * 4 bytes, scaled by scaleFactor, so the band
      // height is the number of such rows that fit in memLimit. For example, with a width of 597
      // and a scale of 200/72 (about 2.78), one row is about 6633 bytes, giving bands of about 316
      // rows.
      aBandHeight = memLimit / (int) ((imageHead.getOriginalWidth() * 4) * scaleFactor);// maximum band height

      // The band is clamped to the range 1 to getOriginalHeight(). The lower bound keeps the
      // division and the loop count valid when a single row is already larger than memLimit.
      if (aBandHeight < 1) {
        aBandHeight = 1; // set band to be a single row in case row exceeds the memory limit
      } else if (aBandHeight > imageHead.getOriginalHeight()) {
        aBandHeight = imageHead.getOriginalHeight(); // set band to maximum height needed for the image in case limit is higher
      }

      boolean lastBand = false;
      // dy2 is the band height in output pixels, truncated. This band buffer and the grabber step
      // both use that height.
      int dy2 = (int) (aBandHeight * scaleFactor);
      // Whole bands only. A remainder is added below as one shorter final band.
      int numBands = imageHead.getOriginalHeight() / aBandHeight;

      // This is the progress increment per band in percent. For example, 4 bands gives 25 per
      // band, and the first band reports 0.
      double bandStep = 100.0 / (double) numBands;
      jiStatusEvent jse = new jiStatusEvent(this, jiStatusEvent.PROGRESS, "0");

      // totalHeight is the scaled height the bands will produce once each band's height has been
      // truncated. It is compared to the header height to detect lost rows.
      int totalHeight = numBands * dy2;
      if ((imageHead.getOriginalHeight() % aBandHeight) != 0) {
        totalHeight += (int) ((imageHead.getOriginalHeight() - (numBands * aBandHeight)) * scaleFactor);
        ++numBands;
      }

      double scanError = 0.0;
      double cumulativeError = 0.0;
      int extraScanLinesDrawn = 0;
      // When truncation would leave the output short, each band is drawn one row taller. scanError
      // is then the excess per band, and the loop below drops a scanline each time that excess
      // adds up to a whole row.
      if (totalHeight < imageHead.getHeight()) {
        ++dy2;
        // For example, with totalHeight 990, 10 bands and a target of 995, the taller bands give
        // 1000 rows. scanError is 0.5, so about every other band gives back one row.
        scanError = (double) (totalHeight + numBands - imageHead.getHeight()) / (double) numBands;

      }

      // test for job being aborted
      if (aborted.get()) {
        return;
      }

      // The buffer is one band tall at output width and is reused for every band. Its memory is
      // bounded by memLimit, not by the full page.
      BufferedImage bandImg = new BufferedImage(imageHead.getWidth(), dy2, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = bandImg.createGraphics();

      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

      // scale the graphics
      g.scale(scaleFactor, scaleFactor);

      dibWrite.setCompressionFromPixelGrabber(Compression.C_24BIT, false);
      dibWrite.setSize(imageHead.getWidth(), imageHead.getHeight());

      // The grabber copies from bandImg into dibWrite and is moved down after each band through
      // translate().
      jiPixelGrabberToDIB pixelGrabber = new jiPixelGrabberToDIB(parentId, imageHead, null, bandImg, 0, 0,
          imageHead.getWidth(), imageHead.getHeight(), 0, dibWrite, 1);

      int y1 = 0;

      boolean good = true;
      try {
        // create the image using the Java Graphics2D object
        for (int bandIndex = 0; ((bandIndex < numBands) && (!aborted.get())); bandIndex++) {
          pixelGrabber.resetGrabbing();

          // set the clip to only the band height..this can be off the paper edge,
          // ...please see the Graphics.translate(x,y)
          g.setClip(0, y1, imageHead.getOriginalWidth(), aBandHeight);

          // clear the screen for this pass
          g.setColor(Color.white);
          g.fillRect(0, y1, imageHead.getOriginalWidth(), aBandHeight);

          if (singlePageLayout) {
            // Each pass paints the whole pane, and the clip restricts the output to the current
            // band.
            editorPane.print(g);
          } else {
            ((jiHTMLEditorPane) editorPane).print(g,
              ((jiHTMLEditorPane) editorPane).getPageFormat(imageHead.pageNumber - 1), imageHead.pageNumber - 1);
          }

          boolean yield = pixelGrabber.grabPixels(0L, true);

          jse.setText(Integer.toString((int) (bandIndex * bandStep)));
          if (listener != null) {
            listener.statusChanged(jse);
          }

          if (yield) {
            if ((pixelGrabber.getStatus() | ImageObserver.ERROR) == ImageObserver.ERROR) {
              good = false;
            } else if ((pixelGrabber.getStatus() | ImageObserver.ABORT) == ImageObserver.ABORT) {
              good = false;
            }
          }

          y1 += aBandHeight;
          // Shifting the graphics up by one band brings the next band into the buffer, without
          // making a new Graphics2D.
          g.translate(0, -aBandHeight); // re-use our graphics context
          // Drop one scanline whenever the accumulated rounding error crosses a whole line
          if (scanError > 0 && (int) cumulativeError > (int) (cumulativeError - scanError)) {
            pixelGrabber.translate(0, dy2 - 1);
            ++extraScanLinesDrawn;
          } else {
            pixelGrabber.translate(0, dy2);
          }

          if ((y1 + aBandHeight) > imageHead.getOriginalHeight() && (bandIndex + 1) < numBands) {
            lastBand = true;
          }
          cumulativeError += scanError;
        }
        if (pixelGrabber.is24Bit()) {
          imageHead.pixelDepth = 24;
        }
      } catch (Exception e) {
        jiLogManager.handleException(parentId, e);
      } finally {
        if (bandImg != null) {
          bandImg.flush();
          bandImg = null;
        }
      }
    }

    private void showStatus(jiStatusEvent jse, jiStatusListener parent) {

      if (parent != null) {
        parent.statusChanged(jse);
      }
    }

    public void setScaleFactor(double pScale) {
      scaleFactor = pScale;
    }

    public int getPageCount() {
      if (editorPane != null) {
        if (!singlePageLayout) {
          return ((jiHTMLEditorPane) editorPane).getNumberOfPages();
        }
      }
      // Single-page layout, or a closed decoder, always reports one page.
      return 1;
    }

    /**
     * Rewrites the bytes of an embedded "<?xml" tag so that it is not read as an XML declaration.
     */
    private class CharFilterReader extends FilterInputStream {

      /** the byte array containing the lower case version of XML tag bytes, used with UTF-8 encoding only ATM */
      byte[] lowerXMLtag;

      /** the byte array containing the upper case version of XML tag bytes, used with UTF-8 encoding only ATM */
      byte[] upperXMLtag;

      int stopAt = 0;

      boolean found = false;

      protected CharFilterReader(InputStream in) {
        super(in);
        try {
          lowerXMLtag = "<?xml".getBytes("UTF-8");
          upperXMLtag = "<?XML".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
          jiLogManager.handleException(parentId, e);
        }
      }

      public int read(byte b[], int off, int len) throws IOException {

        int howmany = super.read(b, off, len);

        int first = off;
        int count = 0;

        for (int i = off; i < off + howmany; i++) {

          // A tag may be split across reads; stopAt carries the partial match over.
          if (b[i] == lowerXMLtag[0] || stopAt != 0) {
            boolean lowerCase = true;
            for (int j = 1; j < lowerXMLtag.length - stopAt; j++) {
              // This reaches the end of the array before the tag is complete. The matched count is
              // saved in stopAt so the next position or read can continue from it.
              if (b.length <= i + j || ((lowerXMLtag.length <= j + stopAt))) {
                stopAt += j;
                break;
              }
              // Both lower and upper case tag bytes are accepted at each position, so mixed case
              // such as "<?Xml" also matches.
              if (b[i + j] == lowerXMLtag[j + stopAt] || (b[i + j] == upperXMLtag[j + stopAt])) {
                // Shift the tag bytes
                if (lowerCase && i + 4 - stopAt < off + howmany) {
                  // These four assignments rotate the bytes after '<'. With stopAt at 0, "<?xml"
                  // becomes "<xmlx", so the parser no longer sees an XML declaration. The number
                  // of bytes returned is unchanged.
                  b[i + 1 - stopAt] = b[i + 2 - stopAt];
                  b[i + 2 - stopAt] = b[i + 3 - stopAt];
                  b[i + 3 - stopAt] = b[i + 4 - stopAt];
                  b[i + 4 - stopAt] = b[i + 1 - stopAt];
                  stopAt = 0;
                }
              } else {
                // A zero byte does not end the match. It is counted into stopAt, which allows for
                // multi-byte text with zero padding.
                if (b[i + j] == 0) {
                  stopAt += j;
                } else {
                  stopAt = 0;
                }
                lowerCase = false;
                break;
              }
            }
          }
          // This skips past the bytes already consumed by a partial match so they are not scanned
          // again.
          if (stopAt > 1) {
            i += stopAt - 1;
          }
        }
        // Bytes are changed in place and the count from the underlying stream is passed through,
        // including -1 at end of stream.
        return howmany;
      }
    }

    protected class jiHTMLEditorPane extends PageableHTMLEditorPane {

      public void releaseResources() {
        return;
      }

      public jiHTMLEditorPane(PageFormat pageFormat, jiFilterContext parent) {
        super(pageFormat, parent);
        // This refreshes the outer decoder's layout flag from configuration when the paged pane is
        // created.
        singlePageLayout = jiConfig.isSet(parentId, jiDocumentConfig.SINGLE_PAGE_LAYOUT);
      }

      public int getPageWidth(int page) {
        if (getEditorKit() instanceof jiEmailEditorKit) {
          return ((jiEmailEditorKit) getEditorKit()).getPageWidth(page);
        } else {
          return super.getWidth();
        }
      }

      public int getPageHeight(int page) {
        if (getEditorKit() instanceof jiEmailEditorKit) {
          // A kit in single-page mode reports the pane's full height rather than a per-page
          // height.
          if (((jiEmailEditorKit) getEditorKit()).isSinglePageLayout()) {
            return super.getHeight();
          } else {
            return ((jiEmailEditorKit) getEditorKit()).getPageHeight(page);
          }
        } else {
          return super.getHeight();
        }
      }

    }

  }

}
