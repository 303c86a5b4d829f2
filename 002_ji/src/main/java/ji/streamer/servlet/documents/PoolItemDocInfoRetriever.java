/*
 * Fills render information from a splittable document pool item borrowed from the servlet's pool
 * manager. It acquires the DOCUMENT source and builds split criteria from the request and render
 * info. It borrows an item, then under the doc info lock reads the image header, saves attachments
 * and derives render details. Non-splittable or badly formatted documents only mark the rendering
 * as not renderable. ServiceException propagates unchanged, and other failures are wrapped in
 * jiSplitPageGenerationException. The finally blocks release the document source and return the
 * borrowed item in that order.
 */
package ji.streamer.servlet.documents;

import java.io.IOException;

import ji.image.jiImageHeader;
import ji.image.jiImageHeaderInterfaceExt;
import ji.io.jiFileFormatException;
import ji.pool.jiPoolItem;
import ji.server.repository.jiRepositoryResourceFactory;
import ji.streamer.cache.DocCache;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.ResourceKey;
import ji.streamer.client.DocumentRequest;
import ji.streamer.client.RequestType;
import ji.streamer.client.jiViewONERequest;
import ji.streamer.servlet.AuthenticatedCookies;
import ji.streamer.servlet.RenderInformation;
import ji.streamer.servlet.jiAbstractStreamerServlet;
import ji.streamer.servlet.jiDocumentHandlingServlet;
import ji.streamer.splitter.jiNonSplittableDocumentException;
import ji.streamer.splitter.jiSplitPageGenerationException;
import ji.streamer.splitter.jiSplittableDocPoolItemCriteria;
import ji.streamer.splitter.jiSplittableDocumentPoolItem;
import ji.util.ServiceException;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

/**
 * This class implements the {@link DocInfoRetriever} interface using a jiSplittableDocumentPoolItem.
 *
 * It is responsible for populating the document information from a splittable document pool item.
 *
 *
 */
public class PoolItemDocInfoRetriever extends DocInfoRetrieverBase {

	/**
	 * Supplies the pool manager and the per-request license.
	 */
	private final jiDocumentHandlingServlet poolProvider;

	public PoolItemDocInfoRetriever(jiRepositoryResourceFactory jirRepoFactory,
			String parentId, DocCache cache, long docPollInterval, jiDocumentHandlingServlet poolProvider, AuthenticatedCookies auth,
			long serverPollInterval, boolean isAltCache) {
		super(jirRepoFactory, parentId, cache, docPollInterval,auth,serverPollInterval,isAltCache);
		this.poolProvider=poolProvider;
	}
	
	/**
	 * Expires the pool items matching the render document id and the request's render hash, then
	 * runs the base release.
	 */
	@Override
	protected void releaseDocument(DocumentRequest request, RenderInformation renderInfo) {
		jiSplittableDocPoolItemCriteria splitCriteria = new jiSplittableDocPoolItemCriteria(renderInfo.getRenderDocId(),request.getRenderHash());
		poolProvider.getPoolManager().expirePoolItems(splitCriteria);
		super.releaseDocument(request);
	}
	
	@Override
	protected void getDocInfoFromDocument(ResourceHandler resourceHandler,DocumentRequest docRequest,String mimeType,RenderInformationImpl renderInfo) throws IOException, ServiceException {
		boolean time = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)||jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME);
		// Controls the detailed messages, separately from the timing flags.
		boolean isDetailed = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER);
		long start = 0;
		if (time) {
			start = System.currentTimeMillis();
		}
		
		// The document source is initialized before the document pool item is created.
		resourceHandler.getDocumentSource(ResourceKey.DOCUMENT);
		
		// Stays null until an item is borrowed; the finally block returns it to the pool only when
		// it is non-null.
		jiPoolItem poolItem=null;
		try {
			// The page-count flag is true only for a jiViewONERequest whose type is
			// REQUEST_SPLIT_PAGE_WITH_PAGECOUNT; any other request passes false.
			jiSplittableDocPoolItemCriteria criteria = new jiSplittableDocPoolItemCriteria(renderInfo,
					resourceHandler,jiAbstractStreamerServlet.isThumbnail(docRequest),
                        	(docRequest instanceof jiViewONERequest) ? ((jiViewONERequest)docRequest).getRequestType() == RequestType.REQUEST_SPLIT_PAGE_WITH_PAGECOUNT : false,
					docRequest.getRenderHash(),
					docRequest.getDocumentDataSource()
					);
			// A null item ends the method with the render info untouched. The finally block still
			// releases the document source.
			poolItem = jiAbstractStreamerServlet.getDocPoolItem(criteria, null,
					poolProvider.getPoolManager(), logWriter);
			if (poolItem == null) {
				return;
			}

			// Held while attachments and header-derived values are written, and released in the
			// inner finally block.
			renderInfo.getDocInfo().lock();
			try {
				if (poolItem instanceof jiSplittableDocumentPoolItem) {
					jiSplittableDocumentPoolItem spDocPoolItem = (jiSplittableDocumentPoolItem) poolItem;
					// Any value above -1 is used as given, so 0 counts too; only negative values
					// fall back to the default. Example: 200 gives 200, -1 gives
					// defaultResolution.
					int resX=jiUtil.defaultResolution;
					if (docRequest.getRenderXResolution()>-1) {
						resX=docRequest.getRenderXResolution();
					}
                    jiImageHeaderInterfaceExt imgHdr = spDocPoolItem.getDocument(poolProvider.getLicense(docRequest), docRequest.getDocumentConfig(), resX, true, renderInfo, mimeType, docRequest.getLanguage()).getImageHeader(1);
                    //Save the attachment data
					saveAttachmentData(renderInfo.getDocInfo(), spDocPoolItem.getDocumentAttachments());

                    // Measured from method entry, so this covers acquiring the source, borrowing
                    // the item and opening the document.
                    if (time) {
						long duration = System.currentTimeMillis()-start;
						logger.log("Time taken to open file: "+duration+"ms");
					}
                    // The full-page file filter is attached only while getDocInfoFromImageHeader
                    // runs and is cleared right after it.
                    if (imgHdr instanceof jiImageHeader) {
						((jiImageHeader)imgHdr).fileFilter=poolItem.getItem().getFullPageFileFilter();
					}

					getDocInfoFromImageHeader(resourceHandler, docRequest, imgHdr, renderInfo, poolProvider.getLicense(docRequest));
					if (imgHdr instanceof jiImageHeader) {
						((jiImageHeader)imgHdr).fileFilter=null;
					}
				} else {
					// This is not a splittable document so don't display it.
					renderInfo.setRenderable(false);
					if (isDetailed) {
						logger.log("Document is not splittable.");
					}
				}
			} catch (Exception docErr) {
				// Every failure first marks the rendering as not renderable; the branches below
				// decide whether it is also logged, stored or thrown.
				renderInfo.setRenderable(false);
				if (docErr instanceof jiNonSplittableDocumentException) {
					if (isDetailed) {
						log(docRequest,docErr.getMessage());
					}
				} else if (docErr instanceof jiFileFormatException) {
					//A file format exception is not rethrown; its message is stored on the render information.
					if (isDetailed) {
						log(docRequest,"requested document "+docRequest.getDocumentId()+" can't analyze, due to file format exception: " + docErr.getMessage());
					}
					// The message code and arguments are kept on the render info so the reason can
					// be reported later.
					jiFileFormatException e = (jiFileFormatException)docErr;
					renderInfo.setRenderable(false);
					renderInfo.setMessageInfo(e.getMessageCode(), e.getMessageArgs());
				} else if (docErr instanceof ServiceException) {
					// This passes through the outer ServiceException handler unchanged.
					throw (ServiceException)docErr;
				} else {
					throw new jiSplitPageGenerationException(docErr);
				}				
			} finally {
				renderInfo.getDocInfo().unlock();
			}
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new jiSplitPageGenerationException(e);
		} finally {
			// Nested so that the pool item is still returned even if releasing the document source
			// throws.
			try {
				resourceHandler.releaseDocumentSource(ResourceKey.DOCUMENT);
			} finally {
				if (poolItem != null) {
					poolProvider.getPoolManager().returnToPool(poolItem);
					if (isDetailed || time) {
						logger.log("Return item to pool");
					}
				}
			}
		}
	}
	
	
	/**
	 * Calls the base release directly with an id-only request, so this path expires no pool items.
	 */
	@Override
	public void purgeResources(String documentId) {		
		super.releaseDocument(new PurgeDocumentRequest(documentId));		
	}

}
