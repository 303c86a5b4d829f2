/*
 * Serves image tiles and page information from FilterData kept in the shared FilterCache, so
 * repeated requests for a document reuse one loaded filter. Each render path builds a fresh
 * SimpleFilterContext, fetches read-locked data from the cache, and unlocks it in a finally block.
 * The cache comes from the shared instance when the servlet is initialised and is emptied on
 * destroy or on an emptyCache sub-operation. setupPool only records the servlet document
 * configuration, which getServerFilterContext later merges into each context.
 */
package com.ibm.dv.server.virtual;

import com.ibm.dv.render.FilterData;
import com.ibm.dv.render.RendererImpl;
import com.ibm.dv.render.ServerAnnotationHandler;
import com.ibm.dv.render.SimpleFilterContext;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.annotate.api.jiAnnotationItem;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocumentConfig;
import ji.image.ImageOutputStreamGetter;
import ji.image.jiDIBRead;
import ji.image.jiImageHeader;
import ji.io.jiMemoryPrefs;
import ji.io.jiPrefs;
import ji.logging.jiLogger;
import ji.net.jiInvalidClientRequestException;
import ji.pool.jiPoolItemFactory;
import ji.server.repository.AutoRedactionManager;
import ji.server.repository.RepositoryAnnotations;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.ResourceKey;
import ji.streamer.client.DocumentRequest;
import ji.streamer.client.jiViewONERequest;
import ji.streamer.servlet.AbstractHTMLViewerStreamerRequest;
import ji.streamer.servlet.RenderInformation;
import ji.streamer.servlet.TileStreamerServlet;
import ji.streamer.servlet.jiPageInfo;
import ji.streamer.splitter.jiSplitPageGenerationException;
import ji.streamer.splitter.jiSplittableDocumentDefaults;
import ji.streamer.splitter.jiSplittableDocumentPoolItem;
import ji.util.ServiceException;
import ji.util.jiConfig;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public class TileServlet extends TileStreamerServlet {
  private static final long serialVersionUID = 1L;
  private FilterCache cache;
  private Map<String, String> servletDocConfig;

  @Override
  public void initSubParameters(ServletConfig config) throws Exception {
    jiLogger logger = jiLogManager.isServerInitTracing() ? jiLogManager.getLogger(parentId) : null;
    super.initSubParameters(config);
    // getFilterCache returns a process-wide instance, so every TileServlet shares this cache and
    // its configuration comes from whichever caller created it first.
    cache = FilterCache.getFilterCache(getConfigurationProperties(), logger);
  }

  @Override
  protected void handleRequestInternal(HttpServletRequest req, HttpServletResponse resp, jiViewONERequest ir)
          throws jiInvalidClientRequestException, ServletException, ServiceException, IOException {
    // The emptyCache sub-operation drains the shared cache and answers in plain text without
    // passing the request to the parent handler.
    if ("emptyCache".equals(req.getParameter("subop"))) {
      cache.fullyEmptyCache();
      resp.setContentType("text/plain; charset=UTF-8");
      resp.getOutputStream().write("Cache Emptied".getBytes());
      return;
    }
    super.handleRequestInternal(req, resp, ir);
  }
  
  @Override
  public void destroy() {
    super.destroy();
    // Empties the shared cache, which closes filters that other servlet instances may also be
    // using.
    cache.fullyEmptyCache();
  }
  
  @Override
  protected jiPageInfo getPageInfo(RenderInformation ri, jiPageInfo pageInfo, DocumentRequest docRequest, boolean doFullDocumentSplit, 
          int page, boolean ignoreRequestedPage) throws Exception {
    // If splitting the document active get the pages as usual.
    if(doFullDocumentSplit){
      return super.getPageInfo(ri, pageInfo, docRequest, doFullDocumentSplit, page, ignoreRequestedPage);        
    }
    
    String docId = docRequest.getDocumentId();
    FilterData data = null;
    
    // The outer finally releases the read lock taken by getLockedFilterData.
    try {
      ResourceHandler resourceHandler = ri.getResourceHandler();
      jiImageHeader header;
      LocalDocumentSource file;
      try {
        file = resourceHandler.getDocumentSource(ResourceKey.DOCUMENT);
        SimpleFilterContext context = getServerFilterContext(false, ri, docRequest, resourceHandler, file, ri.getDocInfo().getContentType());
        data = cache.getLockedFilterData(context, page);
        header = data.getImageHeader(page);
      } finally {
        // The document source is released as soon as the data and the header are obtained; the
        // header is then used while the data's read lock is still held.
        resourceHandler.releaseDocumentSource(ResourceKey.DOCUMENT);
      }
      if (header == null) {
        log("Unable to retrieve image header for page " + page);
        throw new jiSplitPageGenerationException("Unable to retrieve image header for page " + page);
      }
      return populateNewPageInfo(pageInfo, page, docRequest, header);
    } catch (jiSplitPageGenerationException e) {
      throw e;
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
      String message = "******* there was a problem saving the page as a new image " + docId + " page " + page;
      log(message);
      throw new jiSplitPageGenerationException(message);
    } finally {
      if(data != null) {
        data.unlock();
      }
    }
  }

  @Override
  protected void streamImageTile(ImageOutputStreamGetter osg, AbstractHTMLViewerStreamerRequest request, RenderInformation ri, ResourceHandler resourceHandler, LocalDocumentSource file, double reduction,
          int page, Rectangle selectedArea, boolean autoRedact) throws Exception {
    if (file == null) {
      throw new jiInvalidClientRequestException("Document file is null from the resourceHandler:" + resourceHandler);
    }

    final boolean trace = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER);
    String docId = request.getDocumentId();
    if (trace) {
      log("Opening document with docID: " + docId);
    }
    jiDocumentConfig docConfig = request.getDocumentConfig();
    SimpleFilterContext context = getServerFilterContext(autoRedact, ri, request, resourceHandler, file, ri.getDocInfo().getContentType());
    // The returned data is read-locked and is unlocked in the finally block at the end of this
    // method.
    FilterData data = cache.getLockedFilterData(context, page);
    try {
      // On a cache hit the data carries the context from the request that loaded it, so the
      // context just built is replaced by that stored one.
      context = data.getContext();
      jiImageHeader header = data.getImageHeader(page);
      boolean invert = request.getInvert();

      ServerAnnotationHandler annotHandler = null;
      
      if (autoRedact) {
        if (!allowAutoRedactAllTypes) {
          String mimeType = ri.getOriginalMimeType();
          // Without allowAutoRedactAllTypes, only MIME types in SUPPORTED_AUTOREDACT_TYPES may be
          // auto-redacted.
          if (!AutoRedactionManager.SUPPORTED_AUTOREDACT_TYPES.contains(mimeType)) {
            throw new jiInvalidClientRequestException("This document type is not supported for role based redaction.");
          }
        }
        RepositoryAnnotations a = getDocInfos().getRepositoryDocumentManager().getAutoRedactionManager().getAutoRedactionAnnotations(request);
        if(a != null){
          
          String[] lines = jiUtil.convertToLines(a.getContent());
          annotHandler = new ServerAnnotationHandler(context, context.isUserAdmin(), context.getUserId(), lines, "UTF-8", invert, false);
          //Check if the .annotInfo file matches the actual filter.
          jiAnnotationItem item = annotHandler.getAnnotations(header, page).getAnnotationByLabel("ANNOTINFO");
          if(item != null){
            String filterId = ri.getOriginalFilterId();
            String filterInfoId = item.getCustomLine("FILTERID");
            if(filterInfoId == null || !filterInfoId.equals(filterId)){
              throw new jiInvalidClientRequestException("A different filter was specified in the annotInfo"
                  + " than the filter being used to redact the document. AnnotFilter:" + filterInfoId + ", filterId:" + filterId);
            }
          }
        }
      }

      String fullMimeType = header.fullMimeType;
      if (trace) {
        log("File Type Found:" + fullMimeType);
      }
      // Before we continue we get the request parameters
      int scaleX = request.getImageWidth();
      int scaleY = request.getImageHeight();

      // If no size was requested, use the selected area
      if (scaleX == 0 && scaleY == 0) {
        scaleX = selectedArea.width;
        scaleY = selectedArea.height;
      }

      Dimension newFileSize = new Dimension(scaleX, scaleY);

      // If either side is still zero, for example a 200x0 request, the page's full header size is
      // used instead.
      if (newFileSize.height == 0 ||
          newFileSize.width == 0) {
        newFileSize = new Dimension(header.width,
            header.height);
      }

      if (trace) {
        log("New file size: " + (newFileSize == null ? "(null)" : newFileSize));
      }

      int enhance = request.getEnhanceMode();
      // Only enhance modes 1, 2 and 3 are kept; anything else falls back to 0
      if (docConfig != null && enhance != 1 && enhance != 2 && enhance != 3) {
        enhance = 0;
      }

      Color fill = jiBaseUtil.getColor(request.getParameter("tcolor"), null);

      // Gets the page's DIB through the cached data, keyed by that page's DIB key.
      jiDIBRead dib = data.getDib(page, header, data.getDibKey(page), true);

      //if the docConfig has a setting in it to not allow jpegtiles,
      //disable the jpeg tile feature
      Integer cqual = null;
      if (docConfig.isSet(jiDocumentConfig.ALLOW_JPEG_TILES)) {
        cqual = docConfig.getInt(jiDocumentConfig.JPEG_COMPRESSION_PERCENT);
      }
      int maxMemory = docConfig.getInt(jiDocumentConfig.MAX_MEMORY_FOR_24BIT_CONVERSION);
      new RendererImpl(parentId, cqual, maxMemory, ((jiSplittableDocumentDefaults) defaults).getTempFileCreator())
              .streamImageTile(osg, dib, header, selectedArea, newFileSize, fill, enhance, invert, annotHandler);
    } finally {
      data.unlock();
    }
  }
  

  @Override
  protected synchronized void setupPool(final jiPoolItemFactory factory, Map<String, String> servletDocConfig) {
    // No pool is built here; the configuration is stored only for getServerFilterContext to merge
    // into each new context.
    this.servletDocConfig = servletDocConfig;
  }

  public SimpleFilterContext getServerFilterContext(boolean autoRedact, final RenderInformation ri, DocumentRequest request, ResourceHandler resourceHandler, LocalDocumentSource input,
      String contentType) throws Exception {
    // A fresh UUID per call gives each context its own document configuration id.
    String contextId = UUID.randomUUID().toString();

    jiConfig docConfig = jiDocumentConfig.createNew(contextId, false);
    int xres = jiUtil.defaultResolution;
    // The default resolution is kept only when the request reports a value below zero, such as -1;
    // zero and above override it.
    if(request.getRenderXResolution() > -1){
      xres = request.getRenderXResolution();
    }
    jiPrefs prefs = jiMemoryPrefs.FACTORY.createPrefs();
    // Merges the request's document configuration and the stored servlet configuration into the
    // new config and prefs, using the chosen resolution.
    jiSplittableDocumentPoolItem.updateConfig(docConfig, request.getDocumentConfig(), this.servletDocConfig, prefs, xres, true);
    String userId = request.getDocumentConfig().getStr(jiDocumentConfig.USERID);
    boolean isAdmin = request.getDocumentConfig().isSet(jiDocumentConfig.USER_ADMIN);

    return new SimpleFilterContext(autoRedact, input, docConfig, this, getLogWriter(), ri, ri, contextId, request.getDocumentId(), contentType, getDefaults().getTempFileCreator(),
        getLicense(request), getDefaults().getCachePath(), isAdmin, userId, null, null, prefs);
  }

  @Override
  public boolean isTraceModule() {
    return jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TILE_SERVICE);
  }
  
  public FilterCache getFilterCache() {
    return cache;
  }
  
  public jiSplittableDocumentDefaults getDefaults() {
    return (jiSplittableDocumentDefaults) defaults;
  }
}
