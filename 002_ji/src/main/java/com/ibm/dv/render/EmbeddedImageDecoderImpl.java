/*
 * Decodes images embedded in a document into BufferedImages. A stream is first spooled to an
 * encrypted temp file keyed by document, parent id and image index, and is optionally buffered in
 * memory up to a configured limit; images that fit are decoded from the bytes and larger ones from
 * the file. Every path ends in the LocalDocumentSource overload, which opens a FilterData for the
 * source, reads its DIB and hands it to the renderer. The inherited aborted flag and the reader
 * reference let abort and clearAbort reach the filter and renderer at work, and expire deletes the
 * temp files gathered in filesToDelete.
 */
package com.ibm.dv.render;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import ji.decode.AbstractEmbeddedImageDecoder;
import ji.document.datasource.FileLocalDocumentSource;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocumentConfig;
import ji.filter.RenderControl;
import ji.image.jiDIBRead;
import ji.image.jiImageHeader;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileUtils;
import ji.io.jiIOUtil;
import ji.io.jiOutputStreamWrapper;
import ji.logging.jiLogManagerProxy;
import ji.logging.jiLogger;
import ji.net.multipart.jiMimeTypes;
import ji.nio.LimitedMemoryOutputStream;
import ji.util.jiUtil;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

public class EmbeddedImageDecoderImpl extends AbstractEmbeddedImageDecoder{

  private final jiLogger logger;
  private final SimpleFilterContext context;
  private final Renderer renderer;
  private final String logPrefix;
  /**
   * Holds the FilterData while it is under its read lock, and null otherwise, so abort can reach
   * the active filter.
   */
  private AtomicReference<FilterData> reader = new AtomicReference<FilterData>(); 

  public EmbeddedImageDecoderImpl(
    String logPrefix,
    jiLogger logger, 
    String parentId, 
    SimpleFilterContext context) {
    super(parentId, context.getDocumentConfig());
    // Messages go through a proxy tagged with the filter trace parameter, and the log methods
    // prefix each one with logPrefix.
    this.logger = new jiLogManagerProxy(logger,
        new jiLogManager.TraceParameter[]{jiLogManager.TraceParameter.TRACE_FILTER});
    this.context = context;
    this.logPrefix = logPrefix;
    int maxMemoryPerImage = context.getDocumentConfig().getInt(jiDocumentConfig.MAX_MEMORY_PER_EMBEDDED_IMAGE);
    renderer = new RendererImpl(parentId, null, maxMemoryPerImage, context.getTemporaryFileCreator());
  }
  
  public void log(String s) {
    logger.log(this.logPrefix + ":" + s);
  }
  
  public void log(String s, Throwable e) {
    logger.log(this.logPrefix + ":" + s, e);
  }

  @Override
  public BufferedImage getBufferedImage(
    final InputStream stream, 
    final int index, 
    String mimeType)
    throws Exception {
    // Cleared at the start of each call, so an abort left from an earlier image does not cancel
    // this one.
    this.aborted.set(false);
    // The result serves as a file extension: null becomes "tmp", a value with a slash is mapped to
    // an extension or kept whole when no mapping exists, and any other value is taken as an
    // extension already.
    if (mimeType == null)
    {
      mimeType = "tmp";
    }
    else if (mimeType.contains("/"))
    {
      String _mimeType = mimeType;
      mimeType = jiMimeTypes.getFileExtension(_mimeType);
      if (mimeType == null)
      {
        mimeType = _mimeType;
      }
    }
    // Zero or less means no in-memory buffer, so the image is always decoded from the file.
    final int limit = context.getDocumentConfig().getInt(jiDocumentConfig.IMAGE_DECODE_MEMORY_LIMIT);
    final long longParentId = jiUtil.getKey(context.getDocumentId());
    // The file name joins the document key, the parent id with each tilde turned into a hyphen,
    // and the index; for parent id a~b and index 3 the suffix is -a-b-3, so each image of a
    // document maps to one file.
    final String id = parentId.replace('~', '-');
    final String tempFileLocation = jiCacheFile.getCacheFile(this.parentId).getTempFilename(
        mimeType, true, longParentId, "-" + id + "-" + index);
    File localFile = new File(tempFileLocation);
    // An existing file is reused as it is, and the stream is not read at all.
    if (!localFile.exists())
    {
      if (stream == null)
      {
        return null;
      }
      final jiFile tempFile = jiFileFactory.get().createInstance(tempFileLocation, true, false, 0, this.parentId);
      tempFile.setEncryptedTempState(true);
      OutputStream outputStream = new jiOutputStreamWrapper(tempFile);
      if(limit > 0)
      {
        // The file stream stays underneath, so content beyond the limit still reaches disc.
        outputStream = new LimitedMemoryOutputStream(limit,outputStream);
      }
      boolean complete = false;
      try {
        // Copies in 10240-byte chunks and stops once the aborted flag is set.
        jiIOUtil.pipe(stream, outputStream, 
            10240, false, null, new jiIOUtil.AbortRequest(){
          public boolean isAborted()
          {
            return aborted.get();
          }
        });
        complete = !aborted.get();
      }
      finally
      {
        // Tracked even when the copy fails, so expire removes it later.
        filesToDelete.add(tempFile);
        try {
          outputStream.close();
        }
        catch(Exception e)
        {
          jiLogManager.handleException(this.parentId, e);
        }
        // An incomplete file is removed so a later call reads the stream again.
        if (!complete)
        {
          localFile.delete();
        }
      }
      this.log("Image spooled to disc as file: " + tempFileLocation);
      if (outputStream instanceof LimitedMemoryOutputStream)
      {
        // As the log text below states, null bytes means the limit ran out and the file is used
        // instead.
        final byte[] bytes = ((LimitedMemoryOutputStream)outputStream).getBytes();
        if (bytes == null)
        {
          jiLogManager.logText(this.parentId, "Ran out of space in LimitedMemoryOutputStream so used file.");
        }
        else
        {
          // The bytes hold the whole image, so the disc copy is dropped and decoding runs from
          // memory.
          if (localFile.delete())
          {
            filesToDelete.remove(localFile);
          }
          return !this.aborted.get() ? this.getBufferedImage(bytes, index, mimeType, null) : null;
        }
      }
    }
    // In file from local disc.
    FileLocalDocumentSource docSource = new FileLocalDocumentSource(tempFileLocation, null, true); 
    return !this.aborted.get() ? this.getBufferedImage(docSource, index, mimeType, null) : null;
  }

  @Override
  public BufferedImage getBufferedImage(LocalDocumentSource docSource, 
      int index,
      String mimeType, 
      Dimension maxSize) throws Exception {
    return getBufferedImage(docSource, index, mimeType, maxSize, null);
  }
  
  @Override
  public BufferedImage getBufferedImage(LocalDocumentSource docSource, 
      int index,
      String mimeType, 
      Dimension maxSize, 
      RenderControl renderControl) throws Exception {
    this.aborted.set(false);
    // The context is narrowed to this source, with the mime type looked up from the extension.
    SimpleFilterContext subContext = this.context.withLocalDocumentSource(docSource, jiMimeTypes.getMimeType(mimeType));
    if (renderControl != null)
    {
      subContext = subContext.withRenderControl(renderControl);
    }
    final FilterData fd = new FilterDataCreator(subContext, 1).call();
    fd.readLock();
    try
    {
      reader.set(fd);
      final long longParentId = jiUtil.getKey(subContext.getCurrentDoc());
      final String p = parentId.replace('~', '-');
      // For document key 42, parent id a~b and index 3 this gives 42-a-b-3, the name under which
      // this image's DIB is read.
      final String id = longParentId + "-" + p + "-" + index;
      jiImageHeader imgHeader = fd.getImageHeader(0);
      // Standalone JPEG 2000 handling follows the embedded setting.
      subContext.getDocumentConfig().setBoolean(jiDocumentConfig.JPEG2000_STANDALONE, 
          subContext.getDocumentConfig().isSet(jiDocumentConfig.JPEG2000_EMBEDDED));
      final jiDIBRead resizedDIB = fd.getDib(1, null, id, true);
      // An abort during the read, or a missing DIB, yields null instead of a rendered image.
      if (this.aborted.get() ||  resizedDIB == null)
      {
        return null;
      }
      BufferedImage result = renderer.getBufferedImage(
        resizedDIB,
        null,
        maxSize,
        imgHeader,
        -1,
        false,
        false);
      return result;
    }
    finally
    {
      // Unlock precedes close, and the reader is cleared on every exit, including early returns
      // and exceptions.
      fd.unlock();
      fd.close();
      reader.set(null);
    }
  }

  @Override
  public void releaseImage(BufferedImage img) {
    renderer.releaseImage(img);
  }
  
  /**
   * Each tracked file is deleted and then removed from the list even when its delete throws, so
   * the list ends empty.
   */
  @Override
  public void expire() {
    Iterator iterator = filesToDelete.iterator();
    while (iterator.hasNext()) {
      try {
        ((jiFile) iterator.next()).delete(parentId);
      } catch (Throwable t) {
        log("Deleting temporary files.", t);
      }
      iterator.remove();
    }
  }

  @Override
  public BufferedImage getBufferedImage(byte[] imageBytes, int pageIndex,
      String mimeType, Dimension maxSize) throws Exception {
    return getBufferedImage(imageBytes, pageIndex, mimeType, maxSize, null);
  }

  @Override
  public BufferedImage getBufferedImage(byte[] imageBytes, int pageIndex,
      String mimeType, Dimension maxSize, RenderControl renderControl)
      throws Exception {
    
    // The bytes are wrapped in a local source named from the document id, this class name and the
    // page index, then decoded like any other source.
    return getBufferedImage(
        jiFileUtils.getLocalDocumentSourceFromByteArray(
            imageBytes,
            jiMimeTypes.getMimeType(mimeType),
            context.getDocId() + "_" + EmbeddedImageDecoderImpl.class.getSimpleName() + "_" + pageIndex),
        pageIndex, mimeType, maxSize, renderControl);
  }
  
  /**
   * Sets the flag first so the copy loop's abort check sees it, then aborts the active filter and
   * the renderer; reading the reader once into a local keeps a concurrent clear from nulling it
   * between the check and the call.
   */
  public void abort()
  {
    this.aborted.set(true);
    final FilterData fd = this.reader.get(); 
    if(fd != null) {
      fd.getFilter().abort(fd.getAnyHeader());
    }
    if(this.renderer != null) {
      this.renderer.abort();
    }
  }
  
  /**
   * Resets the flag, the active filter's abort state and the renderer's, mirroring abort.
   */
  public void clearAbort()
  {
    this.aborted.set(false);
    final FilterData fd = this.reader.get(); 
    if(fd != null) {
      fd.getFilter().clearAbort(fd.getAnyHeader(), fd.getParentId());
    }
    if(this.renderer != null) {
      this.renderer.clearAbort();
    }
  }
}
