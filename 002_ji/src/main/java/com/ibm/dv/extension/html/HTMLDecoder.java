/*
 * Adapts an HTML renderer to the viewer's decoder interface. init stores the environment, font
 * finder and page listener, and hooks the listener to the page counter's pagination model.
 * openFile needs init to have run first; it builds an object factory and a renderer, makes the
 * page counter the renderer's status listener, opens the stream and takes the page size the
 * renderer reports. render then hands drawing to the renderer, and close unhooks the listener and
 * frees the factory's images. The aborted and loaded flags are atomic booleans shared between
 * these calls.
 */
package com.ibm.dv.extension.html;

import com.ibm.dv.filter.html.api.HTMLRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ji.annotate.api.jiExternalAnnotations;
import ji.document.datasource.LocalDocumentSource;
import ji.filter.DelayedPageCountProvider;
import ji.filter.ViewoneFontFinder;
import ji.filter.jiDecoder;
import ji.filter.jiDecoderEnvironment;
import ji.filter.pagination.PaginationModelListener;
import ji.image.jiImageHeaderInterface;
import ji.io.jiFileRead;
import ji.io.jiRandomAccess;

public class HTMLDecoder implements jiDecoder {
	/** Current page width in points */
  private float pageWidth = 595f;
  /** Current page height in points */
  private float pageHeight = 842f;

  private jiDecoderEnvironment env;
  private ViewoneFontFinder fontFinder;
  private PaginationModelListener pageListener;
  /**
   * Receives the abort and clearAbort calls whenever it is not null.
   */
  private HTMLImageDecoder imageDecoder;

  private final AtomicBoolean aborted = new AtomicBoolean();

  private HTMLRenderer renderer;
  private final PageCounter pageCounter = new PageCounter();
  private ViewONEObjectFactoryImpl factory;
  /**
   * Set by a successful openFile and cleared by close; while it is set, openFile returns true
   * without opening the stream again.
   */
  private final AtomicBoolean loaded = new AtomicBoolean();

  public void abort()
  {
    this.aborted.set(true);
    if (imageDecoder != null) {
      imageDecoder.abort();
    }
  }

  public void clearAbort()
  {
    this.aborted.set(false);
    if (imageDecoder != null) {
      imageDecoder.clearAbort();
    }
  }

  public boolean isAborted() {
    return this.aborted.get();
  }

  public void init(jiDecoderEnvironment env, Map<String, String> parameters,
   ViewoneFontFinder fontFinder, PaginationModelListener pageListener)
    throws Exception
  {
     this.env = env;
     this.fontFinder = fontFinder;
    this.pageListener = pageListener;

    if ((this.pageCounter != null) && (pageListener != null))
    {
      // The listener now hears changes to the pagination model, such as the page count that
      // PageCounter stores when pagination ends.
      this.pageCounter.getPaginationModel().addPageModelListener(pageListener);
    }
  }

  /**
   * Gets the decoder environment passed into the init call.
   * Will return null if the init method has not yet been called.
   */
  public jiDecoderEnvironment getDecoderEnvironment()
  {
    return this.env;
  }

  public int render(Graphics2D g2, int pageIndex, float scaleFactor, Rectangle clipRect)
    throws Exception
  {
    Graphics2D newGraphics = null;
    try {
      newGraphics = (Graphics2D)g2.create();

      // With no clip there is nothing to clear, so the renderer draws straight onto the caller's
      // graphics.
      if (clipRect == null)
      {
        return this.renderer.render(g2, pageIndex, scaleFactor, clipRect);
      }

      // The white fill goes on a scaled copy, so clipRect is in page units; with scale 2, a 10 by
      // 10 clip at (5,5) covers device pixels 10 to 30. The renderer itself still draws on g2.
      newGraphics.setColor(Color.white);
      newGraphics.scale(scaleFactor, scaleFactor);
      newGraphics.fillRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
      return this.renderer.render(g2, pageIndex, scaleFactor, clipRect);
    }
    finally
    {
      // The copy is disposed on every path, including the early return for a null clip.
      if (newGraphics != null) {
        newGraphics.dispose();
      }
    }
  }


  /**
   * Every page has the same size, so pageIndex is ignored here and in getPageWidth.
   */
  public float getPageHeight(int pageIndex) {
    return this.pageHeight;
  }

  public float getPageWidth(int pageIndex) {
    return this.pageWidth;
  }

  public int getPageCount() {
    return this.pageCounter.getPageCount();
  }

  public String getName() {
    return "HTML";
  }

  public boolean openFile(LocalDocumentSource source, String documentId) {
    try {
      if (this.loaded.get())
      {
        return true;
      }

      env.getLogger().log("openFile: " + source + " document ID: " + documentId + " env: " + env);
      RenririxHTMLFontFinderImpl adaptedFinder = new RenririxHTMLFontFinderImpl(this.fontFinder);

      env.getLogger().log("Font finder used: " + this.fontFinder.toString());

      // Resource and image lookups made by the factory go through a resolver bound to the source's
      // original location.
      this.factory = new ViewONEObjectFactoryImpl(env.getEmbeddedImageDecoder(), env.getResourceResolver(source.getOriginalSource()), env.getLogger());
      env.getLogger().log("Created objectFactory");
      this.renderer = new HTMLRenderer(this.factory);
      this.renderer.setFontFinder(adaptedFinder);
      // The page counter gets the renderer's pagination events and turns them into the page count.
      this.renderer.addStatusListener(this.pageCounter);
      this.renderer.setPageSize(this.pageWidth, this.pageHeight);
      env.getLogger().log("renderer created with width=" + this.pageWidth + " height=" + this.pageHeight);
      InputStream in = source.getInputStream();
      try {
        int status = this.renderer.openHTML(in);
        // The renderer may change the size set above, so the decoder reads back the size it
        // actually used.
        this.pageWidth = this.renderer.getPageWidth();
        this.pageHeight = this.renderer.getPageHeight();
        env.getLogger().log( "Opened HTML with status:" + status );
        // Only status 0 marks the document as loaded. Any other status returns false, and a later
        // openFile call will try again.
        switch (status)
        {
        case 0:
          this.loaded.set(true);
          return true;
        }
        return false;
      }
      finally
      {
        if (in != null)
          in.close();
      }
    }
    catch (Throwable t)
    {
      // Any Throwable, including Errors, is logged here and makes openFile return false.
      env.getLogger().log("Exception caught", t);
    }
    return false;
  }

  public int getRotation(int pageIndex)
  {
    return 0;
  }

  public String getMimeExtension() {
    return "html";
  }

  public String getMimeType() {
    return "text/html";
  }

  public String getFormatName() {
    return "HTML";
  }

  public void close() {
    this.loaded.set(false);

    if ((this.pageCounter != null) && (this.pageListener != null))
    {
      this.pageCounter.getPaginationModel().removePageModelListener(this.pageListener);
    }

    // Clearing the listener stops a second close from removing it twice.
    this.pageListener = null;

    if (this.factory != null) {
      this.factory.releaseResources();
    }
  }

  public int isValidFileType(jiRandomAccess access) {
    // Looks for an <html> tag within the first 256 bytes
    try {
      access.seek(0L);
      // At most 256 bytes are read; a 100-byte file reads all 100.
      byte[] bytes = new byte[access.length() > 256L ? 256 : (int) access.length()];
      int read = access.read(bytes);
      String htmlData = new String(bytes, 0, read, Charset.forName("UTF-8")).replace(" ", "");
      // Spaces are stripped and the text is lowercased, so "< HTML >" matches. "<html lang=en>"
      // does not, because it becomes "<htmllang=en>".
      return htmlData.toLowerCase(Locale.ENGLISH).indexOf("<html>") == -1 ? 0 : 1;
    } catch (IOException ioe) {
      env.getLogger().log("HTML Validation Failed", ioe);
    } finally {
      try {
        // The stream is rewound whether or not detection worked, so the next reader starts at byte
        // 0. A failed seek is ignored.
        access.seek(0L);
      }
      catch (IOException e)
      {
      }
    }

    return 0;
  }

  /**
   * No per-render setup or teardown is needed, so renderStart and renderEnd do nothing.
   */
  public void renderStart(int pageIndex, float scaleFactor)
    throws Exception
  {
  }

  public void renderEnd()
  {
  }

  /**
   * HTML documents carry no annotations here, so getAnnotations adds nothing.
   */
  public boolean hasAnnotations() {
    return false;
  }

  public void getAnnotations(jiFileRead fileRead, jiExternalAnnotations annotations, jiImageHeaderInterface header, int pageIndex)
    throws Exception
  {
  }

  public DelayedPageCountProvider getDelayedPageCountProvider()
  {
    // The same page counter that listens to the renderer answers delayed page-count queries.
    return this.pageCounter;
  }

  public ViewoneFontFinder getFontFinder() {
    return this.fontFinder;
  }

  /**
   * These match the constants in HTMLDecoderVersion.
   */
  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 220;
  }
}
