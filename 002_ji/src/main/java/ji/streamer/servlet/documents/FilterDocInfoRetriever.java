/*
 * Fills render information by opening the document through the filter cache of a TileServlet. It
 * takes the DOCUMENT source from the handler and builds a filter context from it. It then gets the
 * filter data in a locked state and reads an image header. Under the doc info lock it saves any
 * attachments and passes the header to getDocInfoFromImageHeader. Failures inside that work are
 * logged and mark the rendering as not renderable instead of propagating. releaseDocument first
 * drops the document's filter cache entry and then runs the base release; purgeResources drives
 * this with an id-only request.
 */
package ji.streamer.servlet.documents;

import com.ibm.dv.render.FilterData;
import com.ibm.dv.render.SimpleFilterContext;
import com.ibm.dv.server.virtual.FilterKey;
import com.ibm.dv.server.virtual.TileServlet;

import java.io.IOException;

import ji.document.datasource.LocalDocumentSource;
import ji.document.jiAttachmentData;
import ji.image.jiImageHeader;
import ji.server.repository.jiRepositoryResourceFactory;
import ji.streamer.cache.DocCache;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.ResourceKey;
import ji.streamer.client.DocumentRequest;
import ji.streamer.servlet.AuthenticatedCookies;
import ji.streamer.splitter.jiSplitPageGenerationException;

import valritor.logging.jiLogManager;

public class FilterDocInfoRetriever extends DocInfoRetrieverBase {

	/**
	 * Supplies the filter cache, the filter context and the license for each request.
	 */
	private final TileServlet cacheGetter;

	public FilterDocInfoRetriever(jiRepositoryResourceFactory jirRepoFactory,
			String parentId, DocCache cache, long docPollInterval, AuthenticatedCookies jixAuthCookies, long serverPollInterval, boolean isAltCache, TileServlet cacheGetter) {
		super(jirRepoFactory, parentId, cache, docPollInterval, jixAuthCookies,serverPollInterval,isAltCache);
		this.cacheGetter=cacheGetter;
	}

	@Override
	protected void releaseDocument(DocumentRequest request) {
		// The entry is keyed on the document id alone, then the base release runs.
		cacheGetter.getFilterCache().remove(new FilterKey(request.getDocumentId()));
		super.releaseDocument(request);
	}
	
	@Override
	protected void getDocInfoFromDocument(ResourceHandler resourceHandler,DocumentRequest docRequest,String mimeType,RenderInformationImpl renderInfo) throws IOException, jiSplitPageGenerationException {
		// Timing is logged when either network or time tracing is on.
		boolean time = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)||jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME);
		long start = 0;
		if (time) {
			start = System.currentTimeMillis();
		}
		// Acquired before the try block, so an exception here propagates. Once acquired, the
		// source is released in the finally block below on every path.
		LocalDocumentSource docSource = resourceHandler.getDocumentSource(ResourceKey.DOCUMENT);
		FilterData filterData=null;
		try {
			SimpleFilterContext ctx = getServerFilterContext(false, renderInfo, docRequest, resourceHandler, docSource, mimeType);
			jiAttachmentData[] attachmentData=null;
			// The data comes back locked and must be unlocked in the finally block, or the cache
			// entry stays held.
			filterData = cacheGetter.getFilterCache().getLockedFilterData(ctx, 1);
			jiImageHeader imgHdr = filterData.getAnyHeader();
			if (time) {
				long duration = System.currentTimeMillis()-start;
				log(docRequest,"Time taken to open file: "+duration+"ms");
			}
			// Attachments are read only when both the header and its file filter exist; otherwise
			// attachmentData stays null and nothing is saved.
			if (imgHdr != null && imgHdr.fileFilter != null) {
				attachmentData=imgHdr.fileFilter.getAttachmentData();
			}
			// Held so that the attachments and the header-derived values reach the document info
			// together.
			renderInfo.getDocInfo().lock();
			try {
				if (attachmentData!=null) {
					saveAttachmentData(renderInfo.getDocInfo(),attachmentData);
				}
				getDocInfoFromImageHeader(resourceHandler,docRequest, imgHdr, renderInfo,cacheGetter.getLicense(docRequest));
			} finally {
				renderInfo.getDocInfo().unlock();
			}
		} catch (Exception e) {
			logger.log(null, e);
			renderInfo.setRenderable(false);
		} finally {
			// Only try to release it if we got it... otherwise we may get a null pointer exception.
			if (filterData!=null) {
				filterData.unlock();
			}
			resourceHandler.releaseDocumentSource(ResourceKey.DOCUMENT);			
		}
	}

	private SimpleFilterContext getServerFilterContext(boolean bTestOnly, RenderInformationImpl renderInfo,
			DocumentRequest docRequest, ResourceHandler resourceHandler, LocalDocumentSource documentSource, String mimeType) throws Exception {
		return cacheGetter.getServerFilterContext(bTestOnly, renderInfo, docRequest, resourceHandler, documentSource, mimeType);
	}


	/**
	 * Only the document id is known here, so the release runs with a request whose other fields
	 * are null.
	 */
	@Override
	public void purgeResources(String documentId) {		
		releaseDocument(new PurgeDocumentRequest(documentId));		
	}


}
