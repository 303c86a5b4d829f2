package syderix.filter.jpdf;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ji.annotate.api.jiExternalAnnotationFactory;
import ji.annotate.api.jiExternalAnnotations;
import ji.annotate.api.jiExternalNoteAnnotation;
import ji.document.DocumentAccessInfo;
import ji.document.datasource.LocalDocumentSource;
import ji.filter.ColorTransformAdjuster;
import ji.filter.DelayedPageCountProvider;
import ji.filter.MissingFontDecoder;
import ji.filter.RenderControl;
import ji.filter.SecureDocumentDecoder;
import ji.filter.TextRectangle;
import ji.filter.ViewoneFontFinder;
import ji.filter.jiDecoder;
import ji.filter.jiDecoderEnvironment;
import ji.filter.jiEmbeddedImageDecoder;
import ji.filter.jiFontUsageRecorder;
import ji.filter.jiPartialDocumentDecoder;
import ji.filter.pagination.PaginationModelListener;
import ji.filter.search.jiSearchCallback;
import ji.filter.search.jiSearchCriteria;
import ji.filter.search.jiSearchProvider;
import ji.image.jiImageHeaderInterface;
import ji.io.jiFileRead;
import ji.io.jiRandomAccess;
import ji.logging.jiLogger;

import org.jpedal.PdfDecoder;
import org.jpedal.exception.PdfException;
import org.jpedal.fonts.FontMappings;
import org.jpedal.grouping.PdfGroupingAlgorithms;
import org.jpedal.images.SamplingFactory;
import org.jpedal.io.ObjectStore;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.acroforms.ReturnValues;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.render.BaseDisplay;
import org.jpedal.utils.LogScanner;
import org.jpedal.utils.LogWriter;

import valritor.logging.jiLogManager;

/**
 * PDF decoder that uses JPedal.
 */
public class jiJPDFDecoder implements jiDecoder,
    jiSearchProvider,
    jiPartialDocumentDecoder,
    jiFontUsageRecorder,
    jiLogger,
    MissingFontDecoder,
    SecureDocumentDecoder
{
  /**
   * environment in which jpedal is operating
   */
  private jiDecoderEnvironment env;

  /**
   * the list of fonts used in a document is stored here
   */
  private Hashtable<String, String> fontsUsed = null;

  /**
   * default size of note annotations
   */
  private static int defaultNoteWidth = 50;
  private static int defaultNoteHeight = 50;

  /**
   * amount of memory jiObjectStore can use to store images
   */
  private static final int TOTAL_IMAGE_MEMORY_LIMIT = 64 * 1024 * 1024;

  private final static int ALL_PAGES = -1;

  /**
   * true to print annotation debugging output
   */
  private boolean debug = false;

  private static final AtomicBoolean firstLoad = new AtomicBoolean(true);

  /**
   * Holds a decoder ready to render PDF pages
   */
  private final PdfDecoderObject decoderObj = new PdfDecoderObject();

  /**
   * Holds the currently open PDF file
   */
  private LocalDocumentSource currentFile;

  /**
   * jiObjectStore for storing JPedal images
   */
  private jiObjectStore objectStore = null;

  /**
   * jiObjectStore for storing galranix images
   */
  private jiObjectStore galranixObjectStore = null;

  /**
   * jiEmbeddedImageDecoder for retrieving embedded images from PDF files
   */
  private jiEmbeddedImageDecoder embeddedImageDecoder;

  /**
   * to lock access to render functionality of the decoder
   */
  private Lock lock = new ReentrantLock();

  /**
   * the logger used by the decoder
   */
  private jiLogger logger;

  /**
   * list of all the text rectangles in all the pages that textrectangles been found for
   */
  private HashMap<Integer, ArrayList<TextRectangle>> textRectanglesForPages = new HashMap<Integer, ArrayList<TextRectangle>>();

  /**
   * A JPDF image decoder that extracts images from the PDF files so that they can be rendered in our viewer.
   */
  private jiJPDFImageDecoder imageDecoder;

  /**
   * true if this decoder has been aborted
   */
  private AtomicBoolean aborted = new AtomicBoolean();

  private Map<String, String> properties = null;

  private ViewoneFontFinder fontFinder = null;

  /** True if the password given by the user was incorrect. */
  boolean passwordError;

  /**
   * The document ID.
   */
  public String documentId;

  /** Only created when needed. */
  private DocumentAccessInfo documentAccessInfo;

  /** Avoid multiple threads setting up the temporary directory at once. */
  private static final Lock TEMP_DIR_LOCK = new ReentrantLock();

  /**
   * Turn on form flattening
   */
  public jiJPDFDecoder()
  {
    /** turn on form flattening */
    System.setProperty("org.jpedal.flattenForm", "true");
  }

  /**
   * Decodes the page before it is rendered. Locks the decoder until renderEnd is called.
   * 
   * @param pageNumber
   *          The number of the page to render.
   * @param scale
   *          Number to scale page by.
   * 
   * @throws Exception
   *           if unable to decode page
   */
  @Override
  public void renderStart(int pageNumber, float scale) throws Exception
  {
    // The lock stays held after this method returns, including when one of the checks below
    // throws. Callers must always pair this with renderEnd in a finally block, or the decoder
    // stays locked for every other thread.
    lock.lock();
    if (passwordError)
    {
      throw new IllegalStateException("Incorrect PDF password");
    }
    if (decoderObj == null)
    {
      throw new IllegalStateException("PDF file not renderable");
    }
    else
    {
      if (decoderObj.decoder == null)
      {
        throw new IllegalStateException("PDF file not renderable " + Thread.currentThread().getName());
      }
    }

    if (!decoderObj.decoder.isFileViewable())
    {
      throw new IllegalStateException("PDF file not renderable");
    }
    // Decoding must have finished before decodePage, so the page is decoded from a complete file.
    decoderObj.decoder.waitForDecodingToFinish();
    decodePage(pageNumber);
    // In line mode the text rectangles are built while the lock is held. They are cached per page,
    // so only the first render of a page pays for this.
    if (useTextSelectionLineMode())
    {
      getTextAreasForPage(pageNumber, true);
    }

    /** report non-embedded CID fonts (page decode status 4) */
    if (decoderObj.decoder.getPageDecodeStatus(4))
    {
      StringBuilder warning = new StringBuilder("Page contains non-embedded CID Fonts: ");

      warning.append(decoderObj.decoder.getPageDecodeStatusReport(4));
      env.getLogger().log(warning.toString());
    }
  }

  /**
   * Render the page into the graphics object
   * 
   * @param graphics
   *          a Graphics2D instance
   * @param pageNumber
   *          the page to render
   * @param scale
   *          the scale
   * @param area
   *          the area to render (not used)
   * @return status code, always 1
   * @exception Exception
   *              if unable to decode page
   */
  @Override
  public int render(Graphics2D graphics, int pageNumber, float scale, Rectangle area) throws Exception
  {
    Graphics2D g2 = null;
    try
    {
      /** copying the graphics so it can be disposed when done without affecting the graphics that is passed through */
      g2 = (Graphics2D) graphics.create();

      // Renders onto the copy, so clip and transform changes made by the renderer never reach the
      // caller's graphics.
      decoderObj.decoder.renderPageOntoGraphics2D(scale, pageNumber, g2, false);
    }
    finally
    {
      if (g2 != null)
      {
        g2.dispose();
      }
    }

    return 1;
  }

  /**
   * Releases the images cached while rendering and unlocks the decoder locked by renderStart.
   */
  @Override
  public void renderEnd()
  {
    if (objectStore != null)
    {
      objectStore.releaseResources();
    }
    if (galranixObjectStore != null)
    {
      galranixObjectStore.releaseResources();
    }
    // This unlocks the lock taken in renderStart. Calling it without a matching renderStart throws
    // IllegalMonitorStateException.
    lock.unlock();
  }

  /**
   * Return the height of the specified page.
   * 
   * @param pageNumber
   *          the page to query
   * 
   * @return the height of the crop box of the page
   */
  @Override
  public float getPageHeight(int pageNumber)
  {
    return decoderObj.decoder.getPdfPageData().getCropBoxHeight2D(pageNumber);
  }

  /**
   * Return the width of the specified page.
   * 
   * @param pageNumber
   *          the page to query
   * 
   * @return the width of the crop box of the page
   */
  @Override
  public float getPageWidth(int pageNumber)
  {
    return decoderObj.decoder.getPdfPageData().getCropBoxWidth2D(pageNumber);
  }

  /**
   * Return the number of pages in the document
   */
  @Override
  public int getPageCount()
  {
    return decoderObj.decoder.getPageCount();
  }

  /**
   * Shutdown the decoder
   */
  @Override
  public void close()
  {
    // Taking the render lock makes close wait until any render in progress between renderStart and
    // renderEnd has finished.
    lock.lock();

    try
    {
      synchronized (decoderObj)
      {
        if (decoderObj.decoder != null)
        {
          currentFile = null;
          documentAccessInfo = null;
          textRectanglesForPages.clear();
          try
          {
            decoderObj.decoder.closePdfFile();
            try
            {
              decoderObj.decoder.dispose();
            }
            catch (Exception e)
            {
              jiLogManager.handleException(null, e);
            }

            // Make sure that the JPedal decoder is not leaked
            decoderObj.decoder = null;
          }
          catch (Exception e)
          {
            env.getLogger().log("Problem closing decoder", e);
          }
        }
      }
      if (embeddedImageDecoder != null)
      {
        embeddedImageDecoder.expire();
      }
    }
    finally
    {
      lock.unlock();
    }
  }

  /**
   * get the name
   * 
   * @return the name
   */
  @Override
  public String getName()
  {
    return "JPDF";
  }

  /**
   * This will search for a property called useJAI
   * 
   * @return true if the property is set to true
   */
  private boolean useJAI()
  {
    return getBooleanProperty("useJAI");
  }

  /**
   * This will search for a property called useTextSelectionLineMode.
   * 
   * @return true if the property is set to true
   */
  private boolean useTextSelectionLineMode()
  {
    return getBooleanProperty("useTextSelectionLineMode");
  }

  /**
   * This will search for a property called enableDownsampling
   * 
   * @return true if the property is set to true
   */
  private boolean enableDownsampling()
  {
    return getBooleanProperty("enableDownsampling");
  }

  /**
   * This will search for a property called useTTFontHinting
   * 
   * @return true if the property is set to true
   */
  private boolean useTTFontHinting()
  {
    return getBooleanProperty("useTTFontHinting");
  }

  /**
   * This will search for a property called useExclusiveFontDirectory
   * 
   * @return true if the property is set to true - existing font directories are then cleared before those of the fontFinder are set
   */
  private boolean useExclusiveFontDirectory()
  {
    return getBooleanProperty("useExclusiveFontDirectory");
  }

  /**
   * This will search for a property called enableAntiAliasing
   * 
   * @return true if the property is set to true
   */
  private boolean enableAntiAliasing()
  {
    return getBooleanProperty("enableAntiAliasing");
  }

  /**
   * This will search for a property called useSoftClipping
   * 
   * @return true if the property is set to true
   */
  private boolean useSoftClipping()
  {
    return getBooleanProperty("useSoftClipping");
  }

  /**
   * This will search for a property called allowJpedalMaskHandling
   * 
   * @return true if the property is set to true
   */
  public boolean allowJpedalMaskHandling()
  {
    return getBooleanProperty("allowJpedalMaskHandling");
  }

  /**
   * This will search for a property called ignoreClearMasks
   * 
   * @return true if the property is set to true
   */
  public boolean ignoreClearMasks()
  {
    return getBooleanProperty("ignoreClearMasks");
  }

  /**
   * Opens the PDF file with the JPedal decoder, as the current one to process.
   * 
   * @param cf
   *          the PDF file to process
   * @param documentId
   *          the document ID.
   * @return true if the method succeeded
   */
  @Override
  public boolean openFile(LocalDocumentSource cf, String documentId)
  {
    passwordError = false;
    // System.out is restored in the finally block, so any stream swap made by the library while
    // opening does not outlive this call.
    PrintStream originalOut = System.out;
    try
    {
      env.getLogger().log("Opening PDF");
      // ObjectStore.temp_dir is static and shared by all decoder instances. The lock stops two
      // decoders from setting it at the same time, and only the first one to see it empty sets it.
      TEMP_DIR_LOCK.lock();
      try
      {
        if (ObjectStore.temp_dir == null || ObjectStore.temp_dir.isEmpty())
        {
          ObjectStore.temp_dir = env.getRootDir() + File.separator + "JPDF";
        }
      }
      finally
      {
        TEMP_DIR_LOCK.unlock();
      }
      LogWriter.logScanner = new jiJPDFLogScanner(env.getLogger());
      // A decoder is only created and the file only opened on the first call. Later calls just
      // check that the same source is being requested.
      if (decoderObj.decoder == null)
      {
        // Register the configured font aliases before the decoder is created.
        addFontAliases();
        // Font aliases and PdfDecoder.init must come before the decoder is constructed, so the
        // font mappings are already in place when it is built.
        PdfDecoder.init(true);
        decoderObj.decoder = new PdfDecoder();
        decoderObj.decoder.setExtractionMode(0);

        objectStore = new jiObjectStore();
        decoderObj.decoder.setObjectStore(objectStore);
        // Set anti aliasing rendering hints
        if (!enableAntiAliasing())
        {
          RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
          hints.add(new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY));

          BaseDisplay renderer = (BaseDisplay) decoderObj.decoder.getDynamicRenderer();

          // The hints are static on BaseDisplay, so turning anti-aliasing off affects every JPedal
          // renderer in the process, not just this decoder.
          BaseDisplay.userHints = hints;
        }
        if (useSoftClipping())
        {
          HashMap settings = new HashMap();
          decoderObj.decoder.modifyNonstaticJPedalParameters(settings);
        }

        decoderObj.decoder.setObjectStore(objectStore);

        // This might be null.
        embeddedImageDecoder = env.getEmbeddedImageDecoder();
        galranixObjectStore = new jiObjectStore();

        MyRenderControlCallback rcc = new MyRenderControlCallback();
        if (embeddedImageDecoder != null)
        {
          // Attach a JPDF image decoder to JPDF to extract images. The second parameter is the JPDF image function that the decoder handles
          imageDecoder = new jiJPDFImageDecoder(galranixObjectStore, embeddedImageDecoder,
              useJAI(), useCustomImageRenderer(), useCustomImageRendererAlways(), useCustomDecoder(), allowJpedalMaskHandling(), ignoreClearMasks(), logger, rcc);
          if (imageDecoder != null)
          {
            // The same image decoder is registered under handler ids 1 and 31.
            decoderObj.decoder.addExternalHandler(imageDecoder, 1);
            decoderObj.decoder.addExternalHandler(imageDecoder, 31);
          }
        }
        // Open the file for the decoder
        jiRandomAccessBufferAdaptor adaptor = new jiRandomAccessBufferAdaptor(cf.getRandomAccess());
        decoderObj.decoder.openPdfFileFromRandomAccessBuffer(adaptor);

        // Cached access info belongs to the previous file, so it is dropped when the source
        // changes.
        if (this.currentFile != cf)
          documentAccessInfo = null;
        this.currentFile = cf;
        this.documentId = documentId;

        // Is the PDF file encrypted?
        if (decoderObj.decoder.isEncrypted())
        {
          env.getLogger().log("PDF is encrypted");
          // Does that encryption prevent us viewing at all?
          if (!decoderObj.decoder.isFileViewable())
          {
            env.getLogger().log("Password required for this PDF");

            env.tryToGetPassword(new jiDecoderEnvironment.PasswordCallback()
            {
              @Override
              public boolean isValid(String password)
                  throws Exception
              {
                // Try the password given by the user.
                decoderObj.decoder.setEncryptionPassword(password);
                return decoderObj.decoder.isFileViewable();
              }

              @Override
              public void cancelled()
              {}
            });
            // If the password stays wrong, open still reports success. The failure surfaces later,
            // when renderStart throws because passwordError is set.
            if (!decoderObj.decoder.isFileViewable())
            {
              // Set the flag, so rendering reports the incorrect password.
              passwordError = true;
              return true;
            }
          }
        }
      }
      else
      {
        env.getLogger().log("Already open");
        if (cf == currentFile)
        {
          return true;
        }
        if (currentFile == null)
        {
          env.getLogger().log("Consistency problem");
          return false;
        }
        // A null cf, or a different object for the same unique identifier, counts as the file that
        // is already open.
        if (cf == null || currentFile.isSameSource(cf.getUniqueIdentifier()))
        {
          return true;
        }
        env.getLogger().log("Consistency problem");
        return false;
      }
      return true;
    }
    catch (Throwable e)
    {
      env.getLogger().log("Problem opening " + cf, e);
      return false;
    }
    finally
    {
      System.setOut(originalOut);
    }
  }

  /**
   * Get the rotation of the given page
   * 
   * @param pageNumber
   *          the page to query
   * 
   * @return the rotation in degrees
   */
  @Override
  public int getRotation(int pageNumber)
  {
    return decoderObj.decoder.getPdfPageData().getRotation(pageNumber);
  }

  /**
   * get the mime extension that normally applies to this kind of content
   * 
   * @return the extension without a leading ".", eg "gif"
   */
  @Override
  public String getMimeExtension()
  {
    return "pdf";
  }

  /**
   * getMimeType
   * 
   * @return a mime type
   */
  @Override
  public String getMimeType()
  {
    return "application/pdf";
  }

  /**
   * get the format name that is used to identify this format to the user
   * 
   * @return a format name
   */
  @Override
  public String getFormatName()
  {
    return "PDF";
  }

  /**
   * initialize the decoder
   * 
   * @param e
   *          an decoder environment for the decoder to use
   * @param props
   *          properties that configure the decoder
   * @param fontFinder
   *          gives the font directories to use, may be null
   * @param listener
   *          a pagination model listener, not used by this decoder
   * @throws Exception
   *           if there is a problem (eg JAI was required but not found)
   */
  @Override
  public void init(jiDecoderEnvironment e, Map<String, String> props, ViewoneFontFinder fontFinder, PaginationModelListener listener) throws Exception
  {

    // Save off the env so the decoder can use it
    this.env = e;
    this.properties = props;
    this.fontFinder = fontFinder;
    // JAI has to be on the classpath when it is to be used
    if (useJAI())
    {
      try
      {
        Class.forName("javax.media.jai.JAI");
      }
      catch (ClassNotFoundException t)
      {
        env.getLogger().log("Cannot display PDFs as JAI is not on the classpath", t);
        throw t;
      }
    }
    if (!enableDownsampling())
    {
      // Disable downsampling in JPDF
      SamplingFactory.setDownsampleMode("none");
    }

    // Disable support for TT font hinting in JPDF
    if (!useTTFontHinting())
    {
      System.setProperty("org.jpedal.useTTFontHinting", "false");
    }

    // Set the logger so that JPDF can use it.
    logger = env.getLogger();

    if (fontFinder != null)
    {
      // Font directories are set up only by the first init that has a fontFinder, across all
      // instances. FontMappings is static, so later fontFinders are ignored.
      if (firstLoad.compareAndSet(true, false))
      {
        setFontDirs();
      }
    }
  }

  /**
   * Set JPDF font dirs
   */
  private void setFontDirs()
  {
    List fontDirs = fontFinder.getFontDirs();
    if (useExclusiveFontDirectory() && fontDirs != null && fontDirs.size() > 0)
    {
      // For exclusive mode, existing directories are cleared only when there are new ones to
      // replace them, so an empty list never leaves the decoder with no font directories.
      FontMappings.setFontDirs(null);
    }
    if (fontDirs != null && fontDirs.size() > 0)
    {
      env.getLogger().log("Adding following font directories to PDF decoder: ");
      String[] array = new String[fontDirs.size()];
      int index = 0;
      for (Iterator iterator = fontDirs.iterator(); iterator.hasNext();)
      {
        String element = (String) iterator.next();
        array[index++] = element;
        env.getLogger().log(element);
      }
      FontMappings.setFontDirs(array);
    }
  }

  /**
   * get the decoder environment that was passed to the init method
   * 
   * @return the environment
   */
  @Override
  public jiDecoderEnvironment getDecoderEnvironment()
  {
    return env;
  }

  /**
   * Make a pass through the entire document finding Strings using the single/multiple search modes.
   * 
   * @param params
   *          the params used in the search
   * @param caller
   *          called back every time a result is found
   */
  @Override
  public void find(jiSearchCriteria params, jiSearchCallback caller)
  {
    final int firstPage = 1;
    final int pageCount = decoderObj.decoder.getPageCount();
    // 1 = find completed, 2 = error during find
    int state = 1;
    int pg = firstPage;
    try
    {
      caller.initFind(params, firstPage, pageCount);
      for (; pg <= pageCount; pg++)
      {
        boolean foundResult = false;
        {
          // Each page goes through renderStart/renderEnd, so the search holds the render lock one
          // page at a time and rendering can run between pages.
          decoderObj.decoder.setExtractionMode(1);
          decoderObj.decoder.useXMLExtraction();
          try
          {
            renderStart(pg, 1);

            // Get the grouping object which will give access to the find(...) method
            PdfGroupingAlgorithms ga = decoderObj.decoder.getGroupingObject();
            if (ga != null)
            {
              /** Work out the page size of the page */
              PdfPageData page = decoderObj.decoder.getPdfPageData();
              int width = page.getMediaBoxX(pg);
              int finalWidth = width + page.getMediaBoxWidth(pg);
              int height = page.getMediaBoxY(pg);
              // The search box is given in PDF coordinates. For example, a media box at (0,0)
              // sized 612x792 gives x from 0 to 612 and y from 792 at the top to 0 at the bottom.
              int finalHeight = height + page.getMediaBoxHeight(pg);

              float[] locations = null;

              // try to find text
              try
              {
                if (params.isMultiple())
                {
                  locations = ga.findText(width, finalHeight, finalWidth, height, params.getSearchTextArray(), 8);
                }
                else
                {
                  locations = ga.findText(width, finalHeight, finalWidth, height, new String[] { params.getSearchText() }, 8);
                }
              }
              catch (PdfException ex)
              {
                // Search failures on a page are ignored.
              }

              // if this is null, there have been no matches to the specified search text
              if (locations != null)
              {
                if (locations.length != 0)
                {
                  foundResult = true;
                  Vector findResults = null;
                  // Results come back five floats per match, and the first four are used as x, y,
                  // width and height. A length that is not a multiple of 5 would overrun the
                  // array.
                  for (int i = 0; i < locations.length; i = i + 5)
                  {
                    Rectangle2D.Float r = new Rectangle2D.Float(locations[i],
                        locations[i + 1],
                        locations[i + 2],
                        locations[i + 3]);
                    findResults = new Vector();
                    findResults.addElement(r);
                    // Each match is reported as a separate one-element result list.
                    caller.addFindResult(pg, findResults, params.getSearchText(), params, 1, 72);
                  }
                }
              }
            }
            // Clears the extracted values so they do not build up from one page to the next.
            decoderObj.decoder.flushObjectValues(false);
            caller.updateFindProgress(pg, params);
          }
          finally
          {
            renderEnd();
          }
        }
        caller.findSinglePageFinished(params, 0, pg, foundResult);
        if (foundResult)
        {
          caller.updateFindResults(params);
        }
      }
    }
    catch (Throwable thr)
    {
      env.getLogger().log("", thr);
      state = 2;
    }
    finally
    {
      // Always called, with the last page reached and 2 if a Throwable stopped the search.
      caller.findFinished(params, pg, state);
    }
  }

  /**
   * Extracts the text from the PDF file within a specified rectangle area on a page.
   * 
   * @param pagenumber
   *          The page of the PDF file to search for text
   * @param Xcoord
   *          the X coordinate of the upper left corner of the rectangle
   * @param Ycoord
   *          the Y coordinate of the upper left corner of the rectangle
   * @param right
   *          the X coordinate of the bottom right corner of the rectangle
   * @param bottom
   *          the Y coordinate of the bottom right corner of the rectangle
   * @param xmlMode
   *          true to return an XML string, false to return a raw string
   * @return the text found within the rectangle, or null if there is no text within.
   */
  @Override
  public String extractTextInRectangle(int pagenumber, int Xcoord, int Ycoord, int right, int bottom, boolean xmlMode)
  {
    String val = null;
    try
    {
      lock.lock();

      try
      {
        // height of the rectangle
        int height = bottom - Ycoord;

        // PDF y coordinates are measured from the bottom of the page
        int pdfTop = (int) getPageHeight(pagenumber) - Ycoord;
        int pdfBottom = pdfTop - height;

        // Aliases and library init are redone on every extraction call.
        addFontAliases();
        PdfDecoder.init(true);
        boolean textOnly = true;
        boolean inBytes = false;

        if (xmlMode)
        {
          decoderObj.decoder.useXMLExtraction();
          // In XML mode the result is requested as bytes, and the text is wrapped below in a TEXT
          // root so it parses as one XML document.
          inBytes = true;
        }
        else
        {
          decoderObj.decoder.useTextExtraction();
        }

        // extract text
        decoderObj.decoder.setExtractionMode(1);
        decodePage(pagenumber);

        PdfGroupingAlgorithms ga = decoderObj.decoder.getGroupingObject();

        if (ga != null)
        {
          try
          {
            val = ga.extractTextInRectangle(Xcoord, pdfTop, right, pdfBottom, pagenumber, inBytes, textOnly);
          }
          catch (PdfException e)
          {
            env.getLogger().log("PdfException occurred while extracting text", e);
          }

          if (val == null)
          {
            env.getLogger().log("No text found");
          }
          else
          {
            if (xmlMode)
            {
              String _vr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
              // Place the tags around this to allow it to be parsed as XML
              val = _vr + "\n" + "<TEXT>\n" + val + "\n" + "</TEXT>\n";
            }
          }
        }
        decoderObj.decoder.flushObjectValues(false);
      }
      finally
      {
        // Any Throwable is logged and null is returned, so a failed extraction looks the same as a
        // page with no text.
        lock.unlock();
      }
    }
    catch (Throwable thr)
    {
      env.getLogger().log("An exception occurred while extracting text", thr);
    }
    return val;
  }

  /**
   * Returns the text line rectangles of the given page, sorted from top to bottom and left to right. They are worked out on first request.
   */
  @Override
  public ArrayList<TextRectangle> getTextAreasForPage(int pagenumber, boolean textSelectionMode)
  {
    // A page whose setup failed has no entry, so it is retried on every call and may still return
    // null.
    if (textRectanglesForPages.get(pagenumber) == null)
    {
      setTextAreasForPage(pagenumber, textSelectionMode);
    }
    return textRectanglesForPages.get(pagenumber);
  }

  /**
   * decodes the given page, logging the images used
   * 
   * @param pagenumber
   * @throws Exception
   */
  private void decodePage(int pagenumber) throws Exception
  {
    try
    {
      // Set up a callback so we can see which images are used
      MyImageCallback callback = new MyImageCallback();
      // imageDecoder is only created when the environment supplies an embedded image decoder, so
      // it may be null.
      if (imageDecoder != null)
        imageDecoder.setImageLogger(callback);
      decoderObj.decoder.decodePage(pagenumber);
    }
    finally
    {
      // The logger is cleared even when decoding throws, so a later decode never reports into a
      // stale callback.
      if (imageDecoder != null)
        imageDecoder.clearImageLogger();
    }
  }

  /**
   * Works out the text line rectangles of the given page.
   * 
   * @param pageNumber
   * @param textSelectionMode
   */
  public void setTextAreasForPage(int pageNumber, boolean textSelectionMode)
  {
    // if there is already an entry for this page return
    if (textRectanglesForPages.containsKey(pageNumber))
    {
      return;
    }

    try
    {
      ArrayList<TextRectangle> entry = new ArrayList();
      decodePage(pageNumber);
      // Each row holds x, y, width and height in PDF space, and the writing modes below are
      // indexed in the same order.
      int[][] coords = decoderObj.decoder.getTextLines().getLineAreasAs2DArray(pageNumber);

      if (coords != null)
      {
        // Now convert into Rectangles
        Rectangle[] rectangles = new Rectangle[coords.length];
        for (int i = 0; i < rectangles.length; i++)
        {
          rectangles[i] = new Rectangle(coords[i][0], coords[i][1], coords[i][2], coords[i][3]);
        }
        int[] temp = decoderObj.decoder.getTextLines().getLineWritingMode(pageNumber);
        if (rectangles != null)
        {
          for (int loop = 0; loop != rectangles.length; loop++)
          {
            TextRectangle tempTxt = new TextRectangle();
            Rectangle r = rectangles[loop];

            {
              // y value for PDF is from bottom left when
              // processing TextRectangles y value is from top left
              int pageY = (int) getPageHeight(pageNumber);
              // Flips to a top-left origin. Example: with page height 792, a line at y=700 with
              // height 12 becomes y = 792 - 712 = 80.
              r.y = pageY - (r.y + r.height);
            }
            tempTxt.setRectangle(r);
            tempTxt.setTextDirection(temp[loop]);
            boolean added = false;
            int tempLoop = 0;

            // compare the new txt rectangle to the txt rectangles
            // already in the ArrayList and insert it in the correct
            // position
            while (tempLoop < entry.size())
            {
              TextRectangle otherTxtRectangle = entry.get(tempLoop);
              Rectangle otherRectangle = otherTxtRectangle.getRectangle();
              int otherX = otherRectangle.x;
              int otherY = otherRectangle.y;

              if (r.y < otherY)
              {
                // Add the new rectangle above the current
                // rectangle in the list
                entry.add(tempLoop, tempTxt);
                added = true;
                break;
              }
              else if ((r.y == otherY) && (r.x < otherX))
              {
                // Add the new rectangle to the left of the
                // current rectangle in the list
                entry.add(tempLoop, tempTxt);
                added = true;
                break;
              }
              tempLoop++;
            }
            // If the new rectangle wasn't added to the list
            // add it to the end of the list
            if (added == false)
            {
              entry.add(tempTxt);
            }
          }
        }
      }
      // The list is cached even when empty, so a page with no text is not decoded again.
      textRectanglesForPages.put(pageNumber, entry);
    }
    catch (Throwable thr)
    {
      env.getLogger().log("An exception occurred while setting text areas", thr);
    }
  }

  /**
   * Are we the kind of file that can be displayed by this object?
   * 
   * @param access
   *          the jiRandomAccess object
   * 
   * @return the result code of the PDF test
   */
  @Override
  public int isValidFileType(jiRandomAccess access)
  {
    return isPDF(access, env.getLogger());
  }

  /**
   * Tests if the given file looks like a PDF file. This is a quick test and is not guaranteed to find all corrupted files.
   * 
   * @param access
   *          the file to test
   * @param logger
   *          the logger to use
   * @return 6 if no header was found, 2 if the header but no footer was found, 1 if header and footer were found, 0 if the file is too small to hold a footer
   */
  private static int isPDF(jiRandomAccess access, jiLogger logger)
  {
    final String LOG_PREFIX = "PDFFilter: ";

    // Only the first 1024 bytes are searched for the "%PDF-" header and the last 1024 bytes for the "%%EOF" footer.
    int retVal = 6;
    try
    {
      // Position ourself at the start of the file
      access.seek(0);

      logger.log(LOG_PREFIX + "Test for PDF File");
      int testBufferSize = 1024;
      // Short files are read whole. The same buffer is reused for the footer, which relies on it
      // being at least bytesToQuery long.
      if (access.length() < testBufferSize)
      {
        testBufferSize = (int) access.length();
      }
      int bytesRead = 0;
      byte[] buf = new byte[testBufferSize];
      bytesRead = access.read(buf);
      // Bytes become text using the platform default charset, which is enough for finding ASCII
      // markers.
      String startOfFileAsStr = new String(buf, 0, bytesRead);
      boolean result;
      if (startOfFileAsStr.indexOf("%PDF-") != -1)
      {
        logger.log(LOG_PREFIX + "PDF Test Found Header");
        retVal = FILETYPE_MAYBE;
        // Test for Footer
        // Search for "%%EOF"
        long bytesLeft = access.length();
        // Only Test the 1024 bytes at the bottom of the file.
        int bytesToQuery = (int) Math.min(bytesLeft, 1024);
        // Files of 10 bytes or less cannot hold a footer and return 0. Reads are assumed to fill
        // the buffer in one call.
        if (bytesToQuery > 10)
        {
          // Only query if the file is big enough to hold the substring to be queried
          // Position ourself at the start of the file bytes to query
          access.seek(bytesLeft - bytesToQuery);
          bytesRead = access.read(buf);
          String endOfFileAsStr = new String(buf, 0, bytesRead);
          result = endOfFileAsStr.indexOf("%%EOF") != -1;
          logger.log(LOG_PREFIX + "PDF Test Footer Found: " + result);
          if (result)
          {
            retVal = FILETYPE_VALID;
          }
        }
        else
        {
          logger.log(LOG_PREFIX + "PDF Test No Footer");
          retVal = FILETYPE_INVALID;
        }
      }
    }
    catch (Exception e)
    {
      logger.log("", e);
    }
    // This is logged on every path, including success. The real result is retVal.
    logger.log(LOG_PREFIX + "PDF Test Failure");
    return retVal;
  }

  /**
   * This will search for a property called useCustomRenderer
   * 
   * @return true if the property is set to true
   */
  public boolean useCustomImageRenderer()
  {
    return getBooleanProperty("useCustomRenderer");
  }

  /**
   * This will search for a property called useCustomRendererAlways
   * 
   * @return true if the property is set to true
   */
  public boolean useCustomImageRendererAlways()
  {
    return getBooleanProperty("useCustomRendererAlways");
  }

  /**
   * This will search for a property called useCustomDecoder
   * 
   * @return true if the property is set to true
   */
  public boolean useCustomDecoder()
  {
    return getBooleanProperty("useCustomDecoder");
  }

  /**
   * Reads a boolean property, false unless it is set to "true" (ignoring case)
   * 
   * @param key
   * @return true | false
   */
  private boolean getBooleanProperty(String key)
  {
    boolean result = false;

    // Expects init to have set properties. A null map throws here.
    if (properties.containsKey(key) && "true".equalsIgnoreCase(properties.get(key)))
    {
      result = true;
    }
    return result;
  }

  /**
   * Splits a comma separated property into its values.
   * 
   * @param propertyName
   *          the name of the property
   * @return the values of the property, empty if it is not set
   */
  private Vector<String> getKeyValueSetProperty(String propertyName)
  {
    Vector<String> result = new Vector<String>();

    if (properties != null && properties.containsKey(propertyName))
    {
      String prop = properties.get(propertyName);

      String[] subs = prop.split(",");
      for (int i = 0; i < subs.length; i++)
      {
        String fontName = subs[i];
        // Empty pieces between commas are kept. addFontAliases skips them.
        if (fontName != null)
        {
          result.add(fontName);
        }
      }
    }

    return result;
  }

  /**
   * Records the specified font as having been used
   * 
   * @param name
   *          The name of the font
   * @param filePath
   *          the path of the file that the font has been substituted with or null if there was no substitute
   */
  @Override
  public void addFontUsed(String name, String filePath)
  {
    // Create the list of fonts used if this is the first one
    if (fontsUsed == null)
    {
      fontsUsed = new Hashtable<String, String>();
    }
    // And a font isn't already recorded, add it to the list
    if (name != null && !(fontsUsed.containsKey(name)))
    {
      fontsUsed.put(name, filePath);
    }
  }

  /**
   * Get a list of the fonts used in the current decoded document if supported
   * 
   * @return a Hashtable containing all the font names used. key=description value = path. Null if no font has been recorded.
   */
  @Override
  public Hashtable<String, String> getFontsUsed()
  {
    return fontsUsed;
  }

  /**
   * Not supported by this decoder
   */
  @Override
  public boolean addFontSubstitute(String registryNamePart, String ordering, String fontName, int fontWeight)
  {
    // Reports success without recording anything.
    return true;
  }

  /**
   * Not supported by this decoder
   */
  @Override
  public Hashtable getFontSubstitutes()
  {
    return null;
  }

  /**
   * Not supported by this decoder
   */
  @Override
  public String getUnsupportedFontsList()
  {
    return null;
  }

  /**
   * Not supported by this decoder
   */
  @Override
  public Hashtable getUnsupportedFonts()
  {
    return null;
  }

  @Override
  public void log(String s)
  {
    logger.log(s);
  }

  @Override
  public void log(String s, Throwable t)
  {
    logger.log(s, t);
  }

  /**
   * Returns true if the document contains annotations of a supported subtype that are not replies
   */
  @Override
  public boolean hasAnnotations()
  {
    boolean annotationsFound = false;
    Object[] objs;
    PdfDecoder pdfDecoder;

    pdfDecoder = decoderObj.decoder;
    FormObject formObj;
    objs = pdfDecoder.getFormRenderer().getFormComponents(null, ReturnValues.FORMOBJECTS_FROM_NAME, ALL_PAGES);

    if (objs != null)
    {
      for (int i = 0; i < objs.length && !annotationsFound; i++)
      {
        formObj = (FormObject) objs[i];

        // the IRT dictionary is set on replies to another annotation
        if (formObj != null && ((FormObject) objs[i]).getDictionary(PdfDictionary.IRT) == null)
        {
          // the annotation subtype
          int annotType = ((FormObject) objs[i]).getParameterConstant(PdfDictionary.Subtype);
          switch (annotType)
          {
          case PdfDictionary.Text:
          case PdfDictionary.Caret:
          case PdfDictionary.Highlight:
          {
            annotationsFound = true;
          }
          break;
          }
        }
      }
    }
    return annotationsFound;
  }

  /**
   * try to read any annotations from the document
   * 
   * @param file
   *          the jiFileRead instance
   * @param va
   *          receives the jiExternalAnnotation's that have been read in
   * @param hInfo
   *          the size of the page image
   * @param pageno
   *          the page number of the render
   * @throws Exception
   *           if there is a problem getting the annotations
   */
  @Override
  public void getAnnotations(jiFileRead file,
      jiExternalAnnotations va,
      jiImageHeaderInterface hInfo,
      int pageno)
      throws Exception
  {
    Dimension pageSize;
    float scaleH;
    float scaleW;
    float pageWidth = hInfo.getWidth();
    float pageHeight = hInfo.getHeight();
    float origPageHeight = hInfo.getOriginalHeight();
    float origPageWidth = hInfo.getOriginalWidth();
    pageSize = new Dimension((int) pageWidth,
        (int) pageHeight);
    // Ratio of the rendered size to the original size, used to map annotation coordinates onto the
    // page image.
    scaleH = pageHeight / origPageHeight;
    scaleW = pageWidth / origPageWidth;

    // Set up note annotation
    jiExternalAnnotationFactory annotationFactory = env.getAnnotationFactory();
    final String PDF_DATE_FORMAT = "'D:'yyyyMMddHHmmss";

    float xNote = 0.0f, yNote = 0.0f;

    FormObject formObj;
    Object[] objs;
    PdfDecoder pdfDecoder;

    pdfDecoder = decoderObj.decoder;

    objs = pdfDecoder.getFormRenderer().getFormComponents(null, ReturnValues.FORMOBJECTS_FROM_NAME, pageno);
    // getFormComponents may return null for a page, as also allowed in hasAnnotations.
    for (int m = 0; objs != null && m < objs.length; m++)
    {
      if (objs[m] != null)
      {
        float h, w;

        String content = null;
        String user = null;
        String modDate = null;
        Date date = null; /** date of modification */

        formObj = (FormObject) objs[m];
        // the annotation subtype
        int annotType = formObj.getParameterConstant(PdfDictionary.Subtype);

        // the IRT dictionary is set on replies, which are added to the annotation they answer
        if (((FormObject) objs[m]).getDictionary(PdfDictionary.IRT) == null)
        {
          if (debug)
          {
            System.out.println("~~~~~~~~~~~~~ Object " + m + " ~~~~~~~~~~~~~~");
            System.out.println("Object Type=" + annotType + " " + PdfDictionary.showAsConstant(annotType));
            System.out.println("Object ID " + ((PdfObject) objs[m]).getObjectRefAsString());
          }

          // rectangle of the annotation
          float[] rect = formObj.getFloatArray(PdfDictionary.Rect);
          if (debug)
            System.out.println("Note co-ordinates from rect= (x1)" + rect[0] + ", " + "(y1)" + rect[1] + ", " + "(x3)" + rect[2] + ", " + "(y3)" + rect[3]);

          int rotation = pdfDecoder.getPdfPageData().getRotation(pageno);
          float g = 0;
          float f = 0;
          w = rect[2] - rect[0];
          h = rect[3] - rect[1];
          // Enforces a minimum size of 55 wide by 50 high, so tiny annotation boxes still place a
          // visible note.
          if (h < 50)
          {
            h = 50;
          }
          if (w < 55)
          {
            w = 55;
          }
          if (debug)
            System.out.println("Document rotation= " + rotation);
          // Moves the annotation corner onto the page image for each page rotation. The 270 case
          // mixes scaleH into x and uses unscaled rect[2] for y.
          switch (rotation)
          {
          case 90:
            xNote = (rect[1] * scaleW);
            yNote = (rect[2] * scaleH);
            break;
          case 180:
            xNote = ((pageWidth - (rect[0] * scaleW)));
            yNote = (rect[3] * scaleH);
            break;
          case 270:
            xNote = (pageWidth - (rect[1] * scaleH) - (h / 2));
            yNote = pageHeight - rect[2] - w;
            break;
          default:
            xNote = ((rect[0] * scaleW) + (w / 2));
            yNote = (pageHeight - ((rect[3] * scaleH))) + (h / 2);
            break;
          }

          // Positions outside the page are pulled back inside, with 50 pixels of margin.
          if (xNote > pageWidth)
          {
            xNote = pageWidth - (w + 50);
          }
          if (xNote < 0)
          {
            xNote = 50;
          }
          if (yNote > pageHeight)
          {
            yNote = pageHeight - (h + 50);
          }
          if (yNote < 0)
          {
            yNote = 50;
          }

          switch (annotType)
          {
          case PdfDictionary.Text:
          {
            // shown as a note
            if (debug)
              System.out.println("Annotation Place Holder= (x)" + (xNote) + ", (y)" + (yNote) + ", (h)" + (defaultNoteHeight) + ", (w)"
                  + (defaultNoteWidth));

            // The note is placed at the clamped position, with the default size rather than the
            // annotation's own rect.
            Rectangle note = new Rectangle((int) xNote, (int) yNote, defaultNoteHeight, defaultNoteWidth);

            content = formObj.getTextStreamValue(PdfDictionary.Contents);
            user = formObj.getTextStreamValue(36);
            modDate = formObj.getTextStreamValue(29);

            try
            {
              // format the date of mod
              if (modDate != null && modDate.length() > 0)
              {
                SimpleDateFormat sdf = new SimpleDateFormat(PDF_DATE_FORMAT);
                date = sdf.parse(modDate);
              }
            }
            catch (Exception e)
            {
            }

            // Reply text is appended under each parent whose object reference matches the reply's
            // target. The content starts as null if the parent has no text.
            if (formObj.getDictionary(PdfDictionary.IRT) == null)
            {
              // append the replies to this annotation
              for (int i = 0; i < objs.length; i++)
              {
                if (i != m && objs[i] != null && ((FormObject) objs[i]).getDictionary(PdfDictionary.IRT) != null)
                {
                  FormObject reply = (FormObject) ((FormObject) objs[i]).getDictionary(PdfDictionary.IRT);
                  if (reply != null && new String(reply.getUnresolvedData()).equals(((FormObject) objs[m]).getObjectRefAsString())
                      && ((FormObject) objs[i]).getTextStreamValue(PdfDictionary.Contents) != null)
                  {
                    content += "\n\n ********************* \n Reply: " + ((FormObject) objs[i]).getTextStreamValue(36) + "\n"
                            + ((FormObject) objs[i]).getTextStreamValue(PdfDictionary.Contents);
                  }
                }
              }
            }

            jiExternalNoteAnnotation cava = null;

            cava = annotationFactory.createNote(note, content);

            cava.setBorder(false);
            cava.setTransparent(false);
            cava.setSource(jiExternalNoteAnnotation.SOURCE_PDF);
            cava.setPageNumber(pageno);
            cava.setDate(date, user);
            cava.setTitle(user);
            cava.setOriginalPageSize(pageSize);

            va.addAnnotation(cava);
            break;
          }
          case PdfDictionary.Caret:
          {
            // shown as a call-out below the position
            if (debug)
              System.out.println("Annotation Place Holder= (x)" + (xNote + 20) + ", (y)" + (yNote + 50) + ", (h)" + (defaultNoteHeight - 10)
                  + ", (w)" + (defaultNoteWidth - 10));

            // Call-out box offset below the position, sized at a quarter of the note defaults.
            Rectangle noteCallOut = new Rectangle((int) (xNote), (int) (yNote + (defaultNoteHeight / 2)), (defaultNoteHeight / 4), (defaultNoteWidth / 4));

            content = formObj.getTextStreamValue(PdfDictionary.Contents);
            user = formObj.getTextStreamValue(36);
            modDate = formObj.getTextStreamValue(29);

            try
            {
              // format the date of mod
              SimpleDateFormat sdf = new SimpleDateFormat(PDF_DATE_FORMAT);
              date = sdf.parse(modDate);
            }
            catch (Exception e)
            {
            }

            if (formObj.getDictionary(PdfDictionary.IRT) == null)
            {
              // append the replies to this annotation
              for (int i = 0; i < objs.length; i++)
              {
                if (i != m && objs[i] != null && ((FormObject) objs[i]).getDictionary(PdfDictionary.IRT) != null)
                {
                  FormObject reply = (FormObject) ((FormObject) objs[i]).getDictionary(PdfDictionary.IRT);
                  if (reply != null && new String(reply.getUnresolvedData()).equals(((FormObject) objs[m]).getObjectRefAsString())
                      && ((FormObject) objs[i]).getTextStreamValue(PdfDictionary.Contents) != null)
                  {
                    content += "\n\n *********************\n Reply: " + ((FormObject) objs[i]).getTextStreamValue(36) + "\n"
                            + ((FormObject) objs[i]).getTextStreamValue(PdfDictionary.Contents) + "\n";
                  }
                }
              }
            }

            jiExternalNoteAnnotation cava = null;

            cava = annotationFactory.createCallOut(noteCallOut, content);
            cava.setDate(date, user);
            cava.setTitle(user);
            va.addAnnotation(cava);
            break;
          }
          case PdfDictionary.Highlight:
          {
            // shown as a call-out above the position
            if (debug)
              System.out.println("Annotation Place Holder= (x)" + (xNote) + ", (y)" + (yNote) + ", (h)" + (defaultNoteHeight - 10)
                  + ", (w)" + (defaultNoteWidth - 10));

            // Call-out box offset above the position by half the height.
            Rectangle noteCallOut = new Rectangle((int) (xNote), (int) (yNote - (h / 2)), (defaultNoteHeight / 4), (defaultNoteWidth / 4));

            content = formObj.getTextStreamValue(PdfDictionary.Contents);
            user = formObj.getTextStreamValue(36);
            modDate = formObj.getTextStreamValue(29);

            try
            {
              // format the date of mod
              SimpleDateFormat sdf = new SimpleDateFormat(PDF_DATE_FORMAT);
              date = sdf.parse(modDate);
            }
            catch (Exception e)
            {
            }

            if (formObj.getDictionary(PdfDictionary.IRT) == null)
            {
              // append the replies to this annotation
              for (int i = 0; i < objs.length; i++)
              {
                if (i != m && objs[i] != null && ((FormObject) objs[i]).getDictionary(PdfDictionary.IRT) != null)
                {
                  FormObject reply = (FormObject) ((FormObject) objs[i]).getDictionary(PdfDictionary.IRT);
                  if (reply != null && new String(reply.getUnresolvedData()).equals(((FormObject) objs[m]).getObjectRefAsString())
                      && ((FormObject) objs[i]).getTextStreamValue(PdfDictionary.Contents) != null)
                  {
                    content += "\n\n *********************\n Reply: " + ((FormObject) objs[i]).getTextStreamValue(36) + "\n"
                            + ((FormObject) objs[i]).getTextStreamValue(PdfDictionary.Contents) + "\n";
                  }
                }
              }
            }

            jiExternalNoteAnnotation cava = null;

            cava = annotationFactory.createCallOut(noteCallOut, content);
            cava.setDate(date, user);
            cava.setTitle(user);
            cava.setOriginalPageSize(pageSize);
            va.addAnnotation(cava);
            break;
          }
          default:
            break;
          }

          if (debug)
            System.out.println("Note content =>" + content + "<");
          if (debug)
            System.out.println("Note author =>" + user + "<");
          if (debug)
            System.out.println("Note date =>" + modDate + "<");
        }
      }
    }

    // Resets the form components of this page after reading them.
    pdfDecoder.getFormRenderer().getCompData().resetComponents(0, pageno, false);
  }

  /**
   * add any aliases specified in the configuration
   */
  private void addFontAliases()
  {
    // Resets the replacements before applying the configured aliases, so aliases from an earlier
    // call are not merged with this one.
    FontMappings.setFontReplacements();
    Vector<String> aliases = getKeyValueSetProperty("fontAliases");
    if (aliases != null && aliases.size() > 0)
    {
      log("Loading font aliases:");
      Map<String, String> fontMapping = new HashMap<String, String>();
      for (Iterator<String> iterator = aliases.iterator(); iterator.hasNext();)
      {
        String element = iterator.next();
        if (element.length() > 0)
        {
          String[] fonts = element.split("=");
          // Entries are "real=alias". A font that has no "=" is skipped, and any text after a
          // second "=" is ignored.
          if (fonts.length > 1 && fonts[0] != null && fonts[1] != null)
          {
            String realFontName = fonts[0];
            String fontAlias = fonts[1];
            log(fontAlias + " will be used as an alias for " + realFontName);
            if (fontMapping.containsKey(fontAlias))
            {
              // Font alias already exists, so we concatenate the new one to it as earlier
              // mappings should take preference over later ones.
              String aliasList = fontMapping.get(fontAlias);
              // Real names for the same alias keep their configuration order. Example: "A=X,B=X"
              // maps X to A then B.
              fontMapping.put(fontAlias, aliasList + "," + realFontName);
            }
            else
            {
              // First time the font alias has been seen, so just insert it.
              fontMapping.put(fontAlias, realFontName);
            }
          }
        }
      }
      for (Map.Entry<String, String> entry : fontMapping.entrySet())
      {
        FontMappings.setSubstitutedFontAliases(entry.getKey(), entry.getValue().split(","));
      }
    }
  }

  public boolean[] getPdfFilePermissionsForFlag()
  {

    int[] flags = new int[32];
    // The bit positions checked in the permission flags. Result slot i matches toCheck[i], for
    // example slot 0 is bit 3, value 4.
    int[] toCheck = { 3, 4, 5, 6, 9, 10, 11, 12 };
    boolean[] permitted = null;

    if (decoderObj.decoder != null)
    {

      // encryption dictionary of the document
      PdfObject encryptObj = decoderObj.decoder.getIO().getPDFObject(PdfDictionary.Encrypt);
      if (encryptObj != null)
      {
        // permission flags
        int P = encryptObj.getInt(32);
        // Returns null when the file has no decoder, no encryption dictionary, or a P value of -1.
        if (P != -1)
        {

          permitted = new boolean[8];

          int k = 1;
          for (int i = 0; i < 32; i++)
          {
            flags[i] = k;
            // After 31 doublings the last entry is Integer.MIN_VALUE, which is bit 31, because of
            // int overflow.
            k *= 2; /* this is the same as 2^i */
          }

          // check the bits listed in toCheck
          int len = toCheck.length;

          for (int index = 0; index < len; index++)
          {
            int idx = toCheck[index] - 1;
            if ((P & flags[idx]) == flags[idx])
              permitted[index] = true;
            else
              permitted[index] = false;
          }
        }
      }
    }
    return permitted;
  }

  /**
   * initiates an abort on the decoder
   */
  @Override
  public void abort()
  {
    aborted.set(true);
    if (imageDecoder != null)
    {
      imageDecoder.abort();
    }
  }

  /**
   * clears all abort requests outstanding
   */
  @Override
  public void clearAbort()
  {
    aborted.set(false);
    if (imageDecoder != null)
    {
      imageDecoder.clearAbort();
    }
  }

  /**
   * get whether a decoder has been aborted.
   */
  @Override
  public boolean isAborted()
  {
    return aborted.get();
  }

  /**
   * No delayed page count is provided by this decoder.
   */
  @Override
  public DelayedPageCountProvider getDelayedPageCountProvider()
  {
    return null;
  }

  @Override
  public ViewoneFontFinder getFontFinder()
  {
    return fontFinder;
  }

  /**
   * Return the major version the filter
   * 
   * @return the major version the filter
   */
  @Override
  public int getMajorVersion()
  {
    return 1;
  }

  /**
   * Return the minor version the filter
   * 
   * @return the minor version the filter
   */
  @Override
  public int getMinorVersion()
  {
    return 0;
  }

  /**
   * Get a description of the access the viewable has to the decoded document.
   */
  @Override
  public DocumentAccessInfo getDocumentAccessInfo()
  {
    if (documentAccessInfo == null)
    {
      boolean notViewable = !decoderObj.decoder.isFileViewable();

      boolean extractionAllowed = decoderObj.decoder.isExtractionAllowed();

      // Computed once per open file and cached. openFile and close clear it.
      documentAccessInfo = new DocumentAccessInfo(false, notViewable, true, extractionAllowed);
    }
    return documentAccessInfo;
  }

  /**
   * Render control passed to the image decoder. It only carries the colour transform adjuster.
   */
  public class MyRenderControlCallback implements RenderControl
  {
    ColorTransformAdjuster cta = null;

    @Override
    public ColorTransformAdjuster getColorTransformAdjuster()
    {
      return cta;
    }

    @Override
    public boolean isAborted()
    {
      // Never reports an abort, so image decoding through this callback is not stopped by the
      // decoder's abort flag.
      return false;
    }

    @Override
    public void setColorTransformAdjuster(ColorTransformAdjuster cta)
    {
      this.cta = cta;
    }
  }

  /**
   * Records the distinct images decoded on a page
   */
  private class MyImageCallback implements jiJPDFImageDecoder.ImageCallback
  {
    List<Integer> images = new ArrayList<Integer>();
    Dimension size;

    /**
     * Logs an image
     */
    @Override
    public void logImage(BufferedImage im)
    {
      if (im != null)
      {
        // Images are told apart by object identity, so the same image decoded twice counts once,
        // and equal copies count separately.
        int hashCode = System.identityHashCode(im);
        if (!images.contains(hashCode))
        {
          size = new Dimension(im.getWidth(), im.getHeight());
          images.add(hashCode);
        }
      }
    }

    public Dimension getImageSize()
    {
      return size;
    }

    @Override
    public int getImageId(int index)
    {
      // The id is derived from documentId plus the index. It is stable for one document but can
      // collide across documents.
      return (documentId + index).hashCode();
    }

    public int getImageCount()
    {
      return images.size();
    }
  }

  /**
   * Holds the JPDF decoder
   */
  private class PdfDecoderObject
  {
    /**
     * The JPedal decoder of the open PDF file.
     */
    PdfDecoder decoder;
  }

  /**
   * jiObjectStore that keeps images in memory up to a limit.
   */
  public class jiObjectStore extends ObjectStore
  {
    private Map<String, BufferedImage> cachedImages = new HashMap<String, BufferedImage>();
    private AtomicLong memoryUsage = new AtomicLong();

    public synchronized boolean saveCachedImage(String imgPath, BufferedImage image, boolean optimisedImage)
    {
      // Work out how much memory it will use
      boolean galranixImage = image.getProperty("galranixGenerated") instanceof Boolean;
      // Images flagged "galranixGenerated" count as zero bytes, so they never push the cache past
      // TOTAL_IMAGE_MEMORY_LIMIT. Other images count height*width*components, e.g. 1000x1000 RGB =
      // 3,000,000 of the 67,108,864 allowed.
      long imageMemory = galranixImage ? 0 : (long) image.getHeight() * image.getWidth() * image.getColorModel().getNumColorComponents();
      // Only use our memory cache while the memory limit is not reached
      if (imgPath.startsWith("galranix-") || imageMemory == 0 || imageMemory + memoryUsage.get() < TOTAL_IMAGE_MEMORY_LIMIT)
      {
        if (!galranixImage)
        {
          memoryUsage.addAndGet(imageMemory);
        }
        cachedImages.put(imgPath, image);
        // Returns false when the image is kept in the in-memory map instead of being handed to the
        // superclass.
        return false;
      }
      else
      {
        return super.saveStoredImageAsBytes(imgPath, image, optimisedImage);
      }
    }

    public synchronized BufferedImage loadCachedImage(String imgPath)
    {
      BufferedImage bi = cachedImages.get(imgPath);
      // Either look up in memory or on file system
      if (bi == null && !imgPath.startsWith("galranix-"))
      {
        bi = super.loadStoredImage(imgPath);
      }
      return bi;
    }

    /**
     * Release the resources held by this JPDF object store
     */
    public void releaseResources()
    {
      // Iterate images releasing them
      for (Iterator<Map.Entry<String, BufferedImage>> i = cachedImages.entrySet().iterator(); i.hasNext();)
      {
        BufferedImage image = i.next().getValue();
        if (image != null)
        {
          // Each cached image goes back to the embedded image decoder. This assumes
          // embeddedImageDecoder is set whenever the cache holds images.
          embeddedImageDecoder.releaseImage(image);
        }
        i.remove();
      }
      cachedImages.clear();
      // The memory count is reset with the map, so the limit applies again from zero for the next
      // page.
      memoryUsage.set(0);
    }
  }

  /**
   * Sends library log messages to this decoder's logger. It is installed on the static LogWriter,
   * so the most recently opened decoder receives all messages.
   */
  private static class jiJPDFLogScanner implements LogScanner
  {
    private jiLogger logger;

    public jiJPDFLogScanner(jiLogger logger)
    {
      this.logger = logger;
    }

    @Override
    public void message(String txt)
    {
      logger.log(txt);
    }
  }
}
