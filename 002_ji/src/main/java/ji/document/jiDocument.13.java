package ji.document;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import ji.annotate.jiAnnotationException;
import ji.annotate.jiAnnotations;
import ji.awt.jiAWTUtils;
import ji.document.datasource.FileBasedDocumentSource;
import ji.document.datasource.LocalDocumentSource;
import ji.document.datasource.jiDocumentDS;
import ji.filter.jiFilterContext;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiUpdatePanel;
import ji.image.jiImageHeader;
import ji.io.jiBOMInputStream;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileRead;
import ji.io.jiInputStreamWrapper;
import ji.logging.jiLogger;
import ji.net.jiNetCache;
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
import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

/**
 * Panel that opens documents from local sources, strings, URLs, byte arrays and file lists.
 * originalDoc holds the value each open was given and serves as the document id.
 */
public class jiDocument extends jiPanel implements ActionListener, jiPageListener, jiStatusListener, jiDisplayListener, jiClipListener, jiJavaScriptListener, jiCleanUp, ItemListener, jiDispatchListener, jiDocumentListener, jiUpdatePanel, jiJavaScriptFirer, jiSearchCallback, jiSearchListener, jiDocumentDS, jiFilterContext, jiLogger
{
  protected final jiDocHandler document;
  private Object originalDoc;
  private boolean stopping;
  private boolean docLoaded;
  private String strOpenError;
  private URL filebase;
  private boolean closing;
  private boolean stopped;
  private boolean isURLList;
  private URL urlList;
  private Object annotationsSource;
  private static int origCount;
  String parentId;
  private boolean resetFocusOnOopen;
  private boolean docIsLocal;
  private boolean appletParamsProcessed;
  private jiAnnotations annotations;

  /**
   * Sets the frame title from the current object, or from the filename when there is none. The
   * title is left alone when it already equals the source, ignoring case.
   */
  private final void checkTitleBar()
  {
    try
    {
      if(document != null)
      {
        jiImageHeader ih = document.getImageHeader();

        if(ih != null)
        {
          String strTitleSource;

          if(ih.currentObject != null)
          {
            strTitleSource = ih.currentObject.toString();
          }
          else
          {
            strTitleSource = ih.filename;
          }

          Frame f = jiAWTUtils.getFrame(this);

          if(f != null)
          {
            String strTitle = f.getTitle();

            if(strTitle != null)
            {
              if(!strTitle.toLowerCase().equals(strTitleSource.toLowerCase()))
              {
                f.setTitle(jiUtil.getDisplayableFilename(strTitleSource));
              }
            }
            else
            {
              f.setTitle(jiUtil.getDisplayableFilename(strTitleSource));
            }
          }
        }
      }
    }
    catch(Exception e)
    {
      jiLogManager.handleException(parentId, e);
    }
  }

  /**
   * Failures are logged so a status update never interrupts the caller's work.
   */
  private final void showPercent(int p)
  {
    try
    {
      showStatus(new jiStatusEvent(this, 4, p));
    }
    catch(Exception e)
    {
      jiLogManager.handleException(parentId, e);
    }
  }

  /**
   * Returns null once stopped, even though originalDoc still holds the last value.
   */
  public final Object getOriginalDocument()
  {
    if(!stopped)
    {
      return originalDoc;
    }
    else
    {
      return null;
    }
  }

  @Override
  public Object getDocumentId()
  {
    return getOriginalDocument();
  }

  protected final void setOriginalDocument(Object in)
  {
    originalDoc = in;
  }

  public static final String getImageError () { return jiUtil2.getImageError(); }

  public void open(LocalDocumentSource in, int rotation) throws Exception {
    openLocalWithMimetype(in, null, in.getMimeType(), rotation, null);
  }

  public void openLocalWithMimetype(LocalDocumentSource in, String optMimeType, String displayMimeType, int rotation, jiDocumentListener documentListener1) throws Exception
  {
    docLoaded = false;
    originalDoc = in;
    jiUtil2.setImageOK(true);
    strOpenError = null;
    openLocalWithMimetypeDoc(in, optMimeType, displayMimeType, rotation, documentListener1);
  }

  protected void openLocalWithMimetypeDoc(LocalDocumentSource in, String optMimeType, String displayMimeType, int rotation, jiDocumentListener documentListener1) throws Exception
  {
    docLoaded = false;
    originalDoc = in;
    jiUtil2.setImageOK(true);
    strOpenError = null;
    openLocalWithMimetypeAction(in, optMimeType, displayMimeType, rotation, documentListener1);
  }

  public void open(String in) throws Exception
  {
    open(in, 1);
  }

  /**
   * Each open entry point resets the load flag, original document, image flag and error text
   * before delegating. The protected openDoc methods repeat the reset, so an override or direct
   * caller starts from the same state.
   */
  public final void open(String in, int rotation) throws Exception
  {
    docLoaded = false;
    originalDoc = in;
    jiUtil2.setImageOK(true);
    docLoaded = false;
    strOpenError = null;
    openDoc(in, rotation);
  }

  public final void setAppletParamsProcessed(boolean in)
  {
    appletParamsProcessed = in;
  }

  public final String getTemporaryFilename()
  {
    return jiCacheFile.getCacheFile(parentId).getTempFilename();
  }

  public final void open(byte[] b, int rotation)
  {
    openAction(b, rotation);
  }

  /**
   * Exceptions are logged rather than thrown, so callers of open(byte[], int) see no failure
   * directly.
   */
  public final void openAction(byte[] b, int rotation)
  {
    docLoaded = false;

    try
    {
      String strTempFile;
      strTempFile = jiCacheFile.getCacheFile(parentId).getTempFilename();
      jiFile os = jiFileFactory.get().createInstance(strTempFile, true, false, 0, false, this.parentId);
      os.write(b);
      // The file is closed before openDoc, so all bytes are written before the filename is handed
      // on. originalDoc then names the temporary file, not the array.
      os.close();
      originalDoc = strTempFile;
      jiUtil2.setImageOK(true);
      strOpenError = null;
      openDoc(strTempFile, rotation);
    }
    catch(Exception e)
    {
      jiLogManager.handleException(parentId, e);
    }
  }

  protected void openDoc(String in, int rotation) throws Exception
  {
    docLoaded = false;
    originalDoc = in;
    jiUtil2.setImageOK(true);
    strOpenError = null;
    openAction(in, rotation);
  }

  private void openAction(String in, int rotation) throws Exception
  {
    openAction(in, null, rotation);
  }

  private void openLocalWithMimetypeAction(LocalDocumentSource con, String optMimeType, String displayMimeType, int rotation, jiDocumentListener documentListener1) throws Exception
  {
    openDocument(con, optMimeType, displayMimeType, rotation, null, null, null, documentListener1);
  }

  private void openAction(String in, String in2, int rotation) throws Exception
  {
    strOpenError = null;
    Object obj = jiUtil.getURL(null, in, this.parentId);
    Object obj2 = jiUtil.getURL(null, in2, this.parentId);

    // Both values open as URLs only when the first resolves to a URL and the second is absent or
    // also a URL. On this path open errors are logged here; on the string path they propagate to
    // the caller.
    if((obj instanceof URL) && ((obj2 == null) || (obj2 instanceof URL)))
    {
      try
      {
        openDocument(obj, null, null, rotation, null, obj2, null);
      }
      catch(Exception e1)
      {
        jiLogManager.handleException(parentId, e1);
      }
    }
    else
    {
      openDocument(in, null, null, rotation, null, (in2 == null) ? null : in2, null);
    }
  }

  public final void open(String in, String in2, int rotation) throws Exception
  {
    docLoaded = false;
    originalDoc = in;
    jiUtil2.setImageOK(true);
    strOpenError = null;
    openDoc(in, in2, rotation);
  }

  protected void openDoc(String in, String in2, int rotation) throws Exception
  {
    docLoaded = false;
    originalDoc = in;
    jiUtil2.setImageOK(true);
    strOpenError = null;
    openAction(in, in2, rotation);
  }

  public final void open(URL in) throws Exception
  {
    open(in, 1);
  }

  public final void open(URL in, int rotation) throws Exception
  {
    docLoaded = false;
    originalDoc = in;
    jiUtil2.setImageOK(true);
    strOpenError = null;
    docLoaded = false;
    openDoc(in, rotation);
  }

  protected void openDoc(URL in, int rotation) throws Exception
  {
    docLoaded = false;
    originalDoc = in;
    jiUtil2.setImageOK(true);
    strOpenError = null;
    openAction(in, rotation);
  }

  private void openAction(URL in, int rotation) throws Exception
  {
    strOpenError = null;
    openDocument(in, null, null, rotation, null, null, null);
  }

  public final void open(URL in, URL in2, int rotation) throws Exception
  {
    docLoaded = false;
    originalDoc = in;
    jiUtil2.setImageOK(true);
    strOpenError = null;
    openDoc(in, in2, rotation);
  }

  protected void openDoc(URL in, URL in2, int rotation) throws Exception
  {
    docLoaded = false;
    originalDoc = in;
    jiUtil2.setImageOK(true);
    strOpenError = null;
    openAction(in, in2, rotation);
  }

  private void openAction(URL in, URL in2, int rotation) throws Exception
  {
    strOpenError = null;
    openDocument(in, null, null, rotation, null, in2, null);
  }

  // get&set Description

  public void setDescription(String in)
  {
    try
    {
      if(document != null)
      {
        document.setDescription(in);
      }
    }
    catch(Exception e)
    {
      jiLogManager.handleException(parentId, e);
    }
  }

  public String getDescription()
  {
    try
    {
      if(document == null)
      {
        return null;
      }
      else
      {
        return document.getDescription();
      }
    }
    catch(Exception e)
    {
      jiLogManager.handleException(parentId, e);
    }

    return null;
  }

  public String getPageDescription()
  {
    try
    {
      if(document == null)
      {
        return null;
      }
      else
      {
        return document.getPageDescription();
      }
    }
    catch(Exception e)
    {
      jiLogManager.handleException(parentId, e);
    }

    return null;
  }

  public void openList(URL in, int rotation)
  {
    originalDoc = in;
    jiUtil2.setImageOK(true);
    strOpenError = null;
    openListAction(in, rotation);
  }

  /**
   * Reopens the last URL list with rotation 1, and does nothing if no URL list has been opened.
   */
  public final void reloadList()
  {
    if(urlList != null)
    {
      openList(urlList, 1);
    }
  }

  public final void reloadAnnotations()
  {
    reloadAnnotationsAction();
  }

  public final void reloadAnnotationsAction()
  {
    try
    {
      if(annotationsSource != null)
      {
        // The reload runs only in reading modes other than 1. Current annotations are removed
        // first, then pages 0 through the current page are parsed again.
        if(jiUtil.getAnnotationReadingMode(docIsLocal, parentId) != 1)
        {
          jiAnnotations anns = (jiAnnotations)getAnnotations();

          if(anns != null)
          {
            anns.removeAll();  // zap current
          }

          int firstPage, lastPage;

          firstPage = 0;
          lastPage = getPage();

          // On failure the focus is restored once, the pending flag is cleared, and the error is
          // raised.
          if(!parseAnnotationFile(annotationsSource, firstPage, lastPage))
          {
            if(resetFocusOnOopen)
            {
              jiUtil2.restoreFocus();
              resetFocusOnOopen = false;
            }

            throw new jiAnnotationException("Failed to parse annotations");
          }

          document.redraw(true);

        }
      }
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Error e)
    {
      throw e;
    }
    catch(Throwable e)
    {
      throw new RuntimeException(e);  // so callers don't have to declare checked exceptions
    }
  }

  final void openListAction(URL in, int rotation)
  {
    strOpenError = null;
    jiNetCache nc = null;

    try
    {
      // The URL is recorded before fetching, so reloadList can repeat this request even when the
      // fetch fails.
      isURLList = true;
      urlList = in;
      jiUtil2.setRetrievalText(false, null);  // remove any message that was displayed via getDocument, if any
      jiUtil2.setRetrievalText(null);
      nc =  new jiNetCache(parentId);
      nc.addjiStatusListener(this);
      nc.setAlwaysShowProgress(true);

      LocalDocumentSource con2;
      // Status events from the fetch reach this panel through the listener added above. The
      // finally block removes that listener and releases the cache.
      con2 = nc.getFile(9, in, true, false, null, this, this, this);

      if(con2 != null)
      {
        if(con2 instanceof FileBasedDocumentSource)
        {
          openList(in, ((FileBasedDocumentSource)con2).getFileDocumentSourceFilename(), rotation);
        }
        else  // non-file based - should not occur, but just in case copy to file:
        {
          // The list parser reads by filename, so a source that is not file based is first copied
          // to a temporary cache file.
          String strFilename = jiCacheFile.getCacheFile(parentId).getTempFilename();
          con2.copyToFilesystem(strFilename, parentId, true);
          openList(in, strFilename, rotation);
        }
      }
    }
    catch(Exception e)
    {
      if((!closing) && (!stopping))
      {
        jiLogManager.handleException(parentId, e);
      }
      else
      {
        jiLogManager.handleException(parentId, e);
      }

      showStatus("");
    }
    finally
    {
      if(nc != null)
      {
        nc.setAlwaysShowProgress(false);
      }

      try
      {
        if(nc != null)
        {
          nc.removejiStatusListener(this);

          if(nc != null)
          {
            nc.releaseResources();
          }
        }
      }
      catch(Exception e2)
      {
        jiLogManager.handleException(parentId, e2);  // can't do much
      }
    }
  }

  public void openList(String in, int rotation)
  {
    openList(in, in, rotation);
  }

  public void openList(Object con, String in, int rotation)
  {
    originalDoc = in;
    jiUtil2.setImageOK(true);
    strOpenError = null;
    openListAction(con, in, rotation);
  }

  public void setFileBase(URL in)
  {
    filebase = in;
  }

  /**
   * Falls back to the code base when no file base was set. List entries are resolved against this
   * value.
   */
  public URL getFileBase()
  {
    if(filebase != null)
    {
      return filebase;
    }
    else
    {
      return jiUtil2.getCodeBase(parentId);
    }
  }

  private void openListAction(String in, int rotation)
  {
    openListAction(in, in, rotation);
  }

  void openListAction(Object con, String in, int rotation)
  {
    strOpenError = null;

    try
    {
      jiFileRead is = jiFileFactory.get().createInstance(in, false, false, 0, this.parentId);
      byte[] b = null;
      String strListEncoding = null;

      if(isSet(jiDocumentConfig.FILELIST_PROCESS_BOM))
      {
        jiInputStreamWrapper isw = new jiInputStreamWrapper(is);

        jiBOMInputStream bomis = new jiBOMInputStream(isw);

        try
        {
          // When a byte order mark is found, its encoding decodes the list and the mark is skipped
          // so it does not end up in the first entry.
          if(bomis.getBOM() != jiBOMInputStream.BOM.NONE)
          {
            strListEncoding = bomis.getBOM().encoding();
            bomis.skipBOM();
          }

          // If reading fails here, b stays null and the String constructor below throws, which the
          // outer catch logs.
          b = new byte[bomis.available()];
          bomis.read(b);
        }
        catch(Exception e2)
        {
          jiLogManager.handleException(parentId, e2);
        }
        finally
        {
          if(bomis != null)
          {
            try
            {
              bomis.close();
            }
            catch(IOException e)
            {
            }
          }
        }
      }
      else
      {
        // The whole file is read in one call into a buffer sized by getLengthExcludingExtension.
        b = new byte[(int)is.getLengthExcludingExtension()];
        is.read(b);
        is.close();
      }

      String strList = null;

      if(strListEncoding == null)
      {
        // Without a detected mark the bytes are decoded with the platform default charset.
        strList = new String(b);
      }
      else
      {
        strList = new String(b, strListEncoding);
      }

      int iLen = strList.length();

      List v = new ArrayList();
      List a2 = new ArrayList();
      String s = "";
      String s2 = "";
      int iLine = 0;
      int iCount = 0;
      // Progress is reported every iLen/25 characters, so 1000 characters give an update every 40.
      // Under 25 characters i1 is 0, the counter goes negative at once and no intermediate update
      // is shown.
      int i1 = iLen / 25;
      int i2 = i1;
      boolean bTEVs = false;
      char c;
      showPercent(0);
      showStatus(strRes(280) + "...");

      // parse for filename=
      boolean bFilenameSupplied = false;

      for(iCount = 0; iCount < iLen; iCount++)
      {
        c = strList.charAt(iCount);

        // Every control character ends a line, tab included, so a tab inside an entry splits it in
        // two. CR LF yields one entry because the second break comes while iLine is 0 and is
        // skipped.
        if(c < ' ')  // new line
        {
          if(iLine > 0)
          {
            // Only the emptiness test trims. The stored entry keeps any leading or trailing
            // spaces.
            if(!jiUtil.isEmpty(s.trim()))
            {
              try
              {
                // Handle single file specification (via filename=).
                if (s.startsWith("filename="))
                {
                  if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                    jiLogManager.logText(this.parentId, "Detected filelist filename marker");

                  // Only allowed at first entry of the filelist.
                  if (v.size() == 0)
                  {
                    v.add(s.substring("filename=".length()));
                    bFilenameSupplied = true;
                    break;
                  }
                  else
                  {
                    // After this message the line still goes through the prefix test below and,
                    // lacking "t ", is added to v as written.
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                      jiLogManager.logText(this.parentId, "Marker is invalid as files have already been supplied, ignoring");
                  }
                }

                // A line shorter than two characters makes substring throw, and the catch below
                // keeps it as an ordinary entry. The "t " prefix matches in any case, so "T "
                // counts too.
                if(s.substring(0, 2).toLowerCase().equals("t "))
                {
                  bTEVs = true;
                  String t = s.substring(2);
                  a2.add(t);
                }
                else
                {
                  v.add(s);
                }
              }
              catch(Exception e)
              {
                v.add(s);
              }
            }

            s = "";
            iLine = 0;
          }
        }
        else
        {
          s = s + c;
          iLine++;
        }

        i2--;

          if( i2 == 0 )
        {
          i2 = i1;
          showPercent(100*iCount/iLen);
          showStatus(strRes(280) + " " + v.size() + " " + strRes(281) + "...");
        }
      }

      showStatus(strRes(280) + " " + v.size() + " " + strRes(281) + "...");

      // The bFilenameSupplied test keeps the filename line, still held in s after the break, from
      // being added a second time.
      if((iLine > 0) && (!bFilenameSupplied))
      {
        if(!jiUtil.isEmpty(s.trim()))
        {
          try
          {
            // Handle single file specification (via filename=).
            if (s.startsWith("filename="))
            {
              if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                jiLogManager.logText(this.parentId, "Detected filelist filename marker");

              // Only allowed at first entry of the filelist.
              if (v.size() == 0)
              {
                v.add(s.substring("filename=".length()));
                bFilenameSupplied = true;
              }
              else
              {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                  jiLogManager.logText(this.parentId, "Marker is invalid as files have already been supplied, ignoring");
              }
            }

            if(s.substring(0, 2).toLowerCase().equals("t "))
            {
              bTEVs = true;
              String t = s.substring(2);
              a2.add(t);
            }
            else
            {
              v.add(s);
            }
          }
          catch(Exception e)
          {
            v.add(s);
          }
        }

        s = "";
        s2 = "";
        iLine = 0;
      }

      if(v.size() > 0)
      {
        // Progress is reported every tenth of the entries, with a floor of one. 250 entries update
        // every 25; 7 entries update on every entry.
        int m = v.size() / 10;
        int m2 = m;

        if(m2 == 0)
        {
          m2 = 1;
        }

        Object[] a = new Object[v.size()];
        Object[] aTEVs = null;

        if(bTEVs)
        {
          aTEVs = new Object[a2.size()];
        }

        showPercent(0);
        showStatus(strRes(282) + "...");

        for(int i = 0; i < v.size(); i++)
        {
          String o = (String)v.get(i);
          String oTEV = null;

          // Text entries pair by position: the i-th "t " line goes with the i-th other line,
          // wherever each stands in the file. When there are fewer text lines, get throws and is
          // logged, and that aTEVs slot stays null.
          if(bTEVs)
          {
            try
            {
              oTEV = (String)a2.get(i);
            }
            catch(Exception e)
            {
              jiLogManager.handleException(parentId, e);
            }
          }

          a[i] = getListEntry(getFileBase(), o);

          if(oTEV != null)
          {
            aTEVs[i] = getListEntry(getFileBase(), oTEV);
          }

          m2--;

          if( m2 == 0 )
          {
            m2 = m;

            if(m2 == 0)
            {
              m2 = 1;
            }

            showPercent(100*i/v.size());
            showStatus(strRes(282) + " " + (i+1) + " " + strRes(281) + "...");
          }
        }

        showStatus("");
        showPercent(0);

        if(bFilenameSupplied == false)
        {
          if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
            jiLogManager.logText(this.parentId, "Opening multiple files (pageN) via filelist");

          if(aTEVs != null)
          {
            openDoc(con, a, aTEVs, rotation);
          }
          else
          {
            openDoc(con, a, rotation);
          }
        }
        else
        {
          // Open single file.
          if (a.length > 0)
          {
            Object obj = a[0];
            Object objTEV = null;

            if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
              jiLogManager.logText(this.parentId, "Opening single file via filelist");

            if((aTEVs != null) && (aTEVs.length > 0))
            {
              objTEV = aTEVs[0];
            }

            // the text entry is not passed on when a single file is opened
            if(obj instanceof URL)
            {
              if(objTEV != null)
              {
                openDoc((URL) obj, rotation);
              }
              else
              {
                openDoc((URL)obj, rotation);
              }
            }
            else if(obj instanceof String)
            {
              if(objTEV != null)
              {
                openDoc((String) obj, rotation);
              }
              else
              {
                openDoc((String)obj, rotation);
              }
            }
            else
            {
              if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                jiLogManager.logText(this.parentId, "Unable to open file, unknown object");
            }
          }
          else
          {
            if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
              jiLogManager.logText(this.parentId, "Unable to open file, no files sent");
          }
        }
      }
    }
    catch(Exception e)
    {
      showStatus("");
      jiLogManager.handleException(parentId, e);
      showStatus("");
    }
  }

  private Object getListEntry(URL github, String entry) throws MalformedURLException
  {
    String tempFile = entry;
    Object a;

    // With original entry processing, entries judged to be URLs become URL objects and the rest
    // stay strings; new URL may throw for such an entry. Otherwise the entry goes through
    // jiUtil.getURL with github as the first argument.
    if(isSet(jiDocumentConfig.FILELIST_ORIGINAL_ENTRY_PROCESSING))
    {
      if(jiUtil.isURL(entry))
      {
        // absolute
        a = new URL(entry);
      }
      else
      {
        // relative
        a = entry;
      }
    }
    else
    {
      a = jiUtil.getURL(github, entry, true, this.parentId);

      // prevent bad URLs

      int iIdx1 = a.toString().indexOf(":");

      if(iIdx1 >= 0)
      {
        int iIdx2 = a.toString().indexOf(":", iIdx1+1);

        if(iIdx2 >= 0)
        {
          int iIdx3 = a.toString().indexOf(":", iIdx2+1);

          if(iIdx3 >= 0)
          {
            a = entry;
          }
        }
      }
    }

    return a;
  }

  public final void openPages(Object[] in, int rotation) throws Exception
  {
    openPages(null, in, rotation);
  }

  public final void openPages(Object con, Object[] in, int rotation) throws Exception
  {
    docLoaded = false;
    originalDoc = createOriginalDocValue(con, in, rotation);
    jiUtil2.setImageOK(true);
    strOpenError = null;
    openDoc(con, in, rotation);
  }

  private Object createOriginalDocValue(Object con, Object[] in, int rotation)
  {
    Object o = null;

    if(con != null)
    {
      o = con;
    }
    else if(in != null)
    {
      // rotation serves here as a 1-based index and must be below in.length. With rotation 2 and
      // three pages the key is in[1], while rotation 3 falls through to a generated name.
      if((rotation > 0) && ((rotation < in.length)))
      {
        o = in[rotation-1];
      }
      else
      {
        // origCount is static, so generated keys such as "pages0" and "pages1" differ across all
        // instances.
        o = "pages" + origCount++;
      }
    }
    else
    {
      o = "pages" + origCount++;
    }

    return o;
  }

  /**
   * Unlike the other openDoc overloads this leaves originalDoc unchanged; openPages sets it
   * beforehand through createOriginalDocValue.
   */
  protected void openDoc(Object con, Object[] in, int rotation) throws Exception
  {
    docLoaded = false;
    strOpenError = null;
    openAction(in, rotation);
  }

}
