package ji.server.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocumentConfig;
import ji.io.Entitlement;
import ji.io.jiIOUtil;
import ji.logging.TraceLogger;
import ji.logging.jiLogManagerProxy;
import ji.net.jiInvalidClientRequestException;
import ji.pool.jiPoolItem;
import ji.server.repository.jiDefaultURLRepositoryDocumentManager;
import ji.server.request.PayLoadSizeException;
import ji.server.util.InvalidPrototypeConfigurationException;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.ResourceKey;
import ji.streamer.client.ViewoneRequestResponseServerUtil;
import ji.streamer.client.jiViewONERequest;
import ji.streamer.servlet.ClientDocumentFetchRequest;
import ji.streamer.servlet.RenderInformation;
import ji.streamer.servlet.documents.RepositoryAccessException;
import ji.streamer.servlet.jiAbstractHTMLViewerServlet;
import ji.streamer.splitter.jiSplittableDocPoolItemCriteria;
import ji.streamer.splitter.jiSplittableDocumentPoolItem;
import ji.streamer.splitter.jiToolkitWrapper;
import ji.util.AutoRedactionException;
import ji.util.ServiceException;
import ji.util.jiURLFragmentUtil;
import ji.util.jiUtil;
import ji.util.jiUtilSimple;

import valritor.logging.TraceLoggerImpl;
import valritor.logging.jiLogManager;

/**
 * Servlet that supports the transfer of documents to the viewer in order for them to be rendered client-side.
 */
public class FilterServlet extends jiAbstractHTMLViewerServlet {

   private static final long serialVersionUID = 1L;

   private static final Charset UTF8 = Charset.forName("UTF-8");

   private TraceLogger logger = new TraceLoggerImpl(new jiLogManagerProxy(parentId), "", jiLogManager.TraceParameter.TRACE_NET);

   /**
    * Only PDF documents are supported for client-side rendering.
    */
   public static boolean isMimeTypeSupportedForClientRendering(String originalMimeType) {
      return "application/pdf".equals(originalMimeType);
   }

   @Override
   protected String getVersionLabel() {
      return null;
   }

   @Override
   protected String getServerLicenseName() {
      return "Filter Service";
   }

   @Override
   protected void handleRequestInternal(HttpServletRequest servletRequest,
      HttpServletResponse servletResponse, jiViewONERequest imgRequest) 
               throws jiInvalidClientRequestException, ServletException, ServiceException, IOException,
                  InvalidPrototypeConfigurationException {

      String subop = servletRequest.getParameter("sub_op");

      if ("info".equals(subop)) {
         sendInfo(servletResponse, imgRequest);
      } else if("document".equals(subop)) {
         sendDocument(servletResponse, imgRequest);
      } else {
         throw new jiInvalidClientRequestException("info sub_op has not been specified");
      }
   }

   @Override
   public void log(String message) {
      logger.traceLog( () -> message );
   }

   @Override
   public boolean isTraceModule() {
      return jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET);
   }

   @Override
   protected boolean isLicensed(Entitlement entitlement) {
      return true;
   }

   protected void sendInfo(HttpServletResponse response, jiViewONERequest request) 
         throws ServiceException, IOException, InvalidPrototypeConfigurationException, jiInvalidClientRequestException {

      log("[Clientside Rendering (FilterServlet)] Client is requesting document info");

      response.addHeader("Cache-Control", "no-cache");
      if (request.getDocumentDataSource() == null || request.getDocumentDataSource().getDocumentSource() == null
         || request.getDocumentDataSource().getDocumentSource().get(0) == null) {
         log("[Clientside Rendering (FilterServlet)] No file was sent as part of the request parameters");
         response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
         throw new jiInvalidClientRequestException("No document was supplied in the request.");
      }

      String mimeType = "unknown";
      try {
         jiDefaultURLRepositoryDocumentManager repositoryDocumentManager =
            (jiDefaultURLRepositoryDocumentManager) docInfoManager.getRepositoryDocumentManager();
         mimeType = repositoryDocumentManager.isPDFDocument(request) ? "application/pdf" : "unknown";
      }
      catch (Exception e) {
         response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         throw new ServiceException("Failed to retrieve the document repository manager", e);
      }

      StringBuilder infoXml = new StringBuilder();
      infoXml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
         .append("<document ")
         .append("mimeType=\"").append(jiUtilSimple.strInsertEscapeCodes(mimeType)).append("\"")
         .append(">")
         .append("</document>");

      response.setStatus(HttpServletResponse.SC_OK);
      response.setContentType("text/xml; charset=UTF-8");

      try {
         OutputStream out = response.getOutputStream();
         out.write(infoXml.toString().getBytes(UTF8));
         out.flush();
         response.flushBuffer();
         log("[Clientside Rendering (FilterServlet)] Sent document info to the client: " + infoXml.toString());
      }
      catch (Exception e){
         logger.log("[Clientside Rendering (FilterServlet)] Failed to send document info to the client.", e);
         response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         throw new ServiceException("Failed to write the result xml to the response stream.", e);
      }
   }

   @Override
   public jiViewONERequest getViewONERequest(HttpServletRequest httpReq, HttpServletResponse httpResp) 
         throws jiInvalidClientRequestException, PayLoadSizeException {

      try {
         ClientDocumentFetchRequest viewoneRequest = new ClientDocumentFetchRequest(httpReq, httpResp, this, this, true);
         viewoneRequest.setTraceModule(isTraceModule());
         ViewoneRequestResponseServerUtil.configureResponseServer(this, viewoneRequest, httpReq, httpResp, this.getServletName());
         return viewoneRequest;
      }
      catch (PayLoadSizeException e) {
         throw e;
      }
      catch (IOException e) {
         throw new jiInvalidClientRequestException("Response output stream unavailable.");
      }
      catch (jiInvalidClientRequestException e) {
         throw e;
      }
      catch (Exception e) {
         jiLogManager.handleException(parentId, e);
         throw new jiInvalidClientRequestException("Invalid Filter servlet request");
      }
   }

   @Override
   protected void doOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      addCrossOriginResourceSharingHeaders(request, response, true);
      return;
   }

   protected void sendDocument(HttpServletResponse response, jiViewONERequest request) 
         throws ServiceException, IOException, InvalidPrototypeConfigurationException, jiInvalidClientRequestException {

      RenderInformation renderInfo = null;
      boolean docSent = false;
      boolean oldBurnPdfPref = request.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATION_BURN_PDF_TO_PDF);
      try {
         log("[Clientside Rendering (FilterServlet)] Client is requesting document for client-side rendering.");
         request.getDocumentConfig().setBoolean(jiDocumentConfig.ANNOTATION_BURN_PDF_TO_PDF, true);
         long startTime = System.currentTimeMillis();

         //all cache logic is in reality a call to generate a doc-info structure - this could come from the cache or a repository.
         log("[Clientside Rendering (FilterServlet)] Retrieving document from cache (will get from the repository if not present in cache)");
         renderInfo = getDocInfos().getRenderInfo(request, null);
         log("[Clientside Rendering (FilterServlet)] Retrieved document for sending to the response stream. Took " + (System.currentTimeMillis() - startTime ) + "ms");

         boolean isPdf = isMimeTypeSupportedForClientRendering(renderInfo.getOriginalMimeType());
         if (renderInfo != null && isPdf) {
            // we want to prevent client from trying to cache us
            response.addHeader("Cache-Control", "no-cache");

            String attachFrag = jiURLFragmentUtil.getFragment(renderInfo.getDocInfo().getOriginalDocURI().toString(), "attach");
            if (jiUtil.isEmpty(attachFrag)) {
               docSent = streamDocument(renderInfo, response);
            }
            else {
               docSent = streamAttachment(renderInfo, response, request);   
            }
         }

         if (!docSent) {
            String errorMessage = isPdf
               ? "Failed to get the docInfo when retrieving the document for client-side rendering."
               : "Only PDF documents can be retrieved. (this document mimetype: " + renderInfo.getOriginalMimeType() + ").";
            log("[Clientside Rendering (FilterServlet)] " + errorMessage);
            throw new RepositoryAccessException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage, false);
         }
      }
      finally {
         if (docSent) {
            log("[Clientside Rendering (FilterServlet)] Sent document (data is in the response stream, the time it takes the client to read it all will depend on the network.)");
         }
         else {
            log("[Clientside Rendering (FilterServlet)] Failed to send document to the response stream");
         }

         request.getDocumentConfig().setBoolean(jiDocumentConfig.ANNOTATION_BURN_PDF_TO_PDF, oldBurnPdfPref);
      }
   }

private boolean streamDocument(RenderInformation renderInfo, HttpServletResponse response) 
      throws ServiceException, IOException {

   boolean docSent = false;
   ResourceHandler resourcehandler = null;
   InputStream in = null;
   ServletOutputStream out = null;

   log("[Clientside Rendering (FilterServlet)] Sending document to the response stream.");

   try {
      resourcehandler = renderInfo.getResourceHandler();
      if (resourcehandler != null) {
         LocalDocumentSource docSource = resourcehandler.getDocumentSource(ResourceKey.DOCUMENT);
         if (docSource != null) {
            in = docSource.getInputStream();
            out = response.getOutputStream();
            jiIOUtil.pipe(in, out, 16384);
            docSent = true;
         }
      }
   }
   finally {
      if (in != null) {
         jiIOUtil.closeQuietly(in);
      }
      if (out != null) {
         jiIOUtil.closeQuietly(out);
      }
      if (resourcehandler != null) {
         resourcehandler.releaseDocumentSource(ResourceKey.DOCUMENT);
      }
   }

   return docSent;
}

private boolean streamAttachment(RenderInformation renderInfo, HttpServletResponse response, jiViewONERequest request) 
throws IOException, ServiceException {

   boolean attachmentSent = false;
   ResourceHandler resourcehandler = null;
   jiPoolItem poolItem = null;

   log("[Clientside Rendering (FilterServlet)] Retrieving attachment from the document.");

   try {
      resourcehandler = renderInfo.getResourceHandler();
      if (resourcehandler != null) {
         jiDocumentConfig config = request.getDocumentConfig();
         jiSplittableDocPoolItemCriteria criteria = new jiSplittableDocPoolItemCriteria(renderInfo, resourcehandler, false, false, request.getRenderHash(), request.getDocumentDataSource());
         poolItem = getDocPoolItem(criteria, Integer.valueOf(-1));

         jiToolkitWrapper doc = null;
         try {
            doc = (jiToolkitWrapper) ((jiSplittableDocumentPoolItem) poolItem).getDocument(getLicense(request), config,
                  jiUtil.defaultResolution, true, renderInfo, null, request.getLanguage());
         }
         catch (AutoRedactionException e) {
            throw e;
         }
         catch (Throwable e) {
            throw new ServiceException(e);
         }
         if (doc != null) {
            InputStream in = null;
            ServletOutputStream out = response.getOutputStream();

            LocalDocumentSource docSource = resourcehandler.getDocumentSource(ResourceKey.DOCUMENT);
            try {
               LocalDocumentSource attachmentSource = doc.getAttachmentFile(renderInfo.getDocInfo().getDocumentId(), docSource);
               // a null result means no attachment could be retrieved
               if (attachmentSource != null) {
                  log("[Clientside Rendering (FilterServlet)] Sending document attachment to the response stream...");
                  in = attachmentSource.getInputStream();
                  jiIOUtil.pipe(in, out, 16384);
                  attachmentSent = true;
               }
            }
            catch (AutoRedactionException e) {
               throw e;
            }
            catch (Exception e) {
               throw new ServiceException(e);
            }
            finally {
               if (in != null) {
                  jiIOUtil.closeQuietly(in);
               }
               if (out != null) {
                  jiIOUtil.closeQuietly(out);
               }
            }
         }
      }
   }
   finally {
      if (resourcehandler != null) {
         resourcehandler.releaseDocumentSource(ResourceKey.DOCUMENT);
      }
      if (poolItem != null) {
         returnToPool(poolItem);
      }
   }

   return attachmentSent;
}

}
