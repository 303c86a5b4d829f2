/*
 * Wraps another RenderInformation and forwards nearly every query to it unchanged. It adds a
 * servlet and a request so that page information missing from the wrapped object can be generated
 * on demand. getPageInfo is the only method that uses the servlet and the request. All page
 * counts, metadata and cached pages live in the wrapped object, so changes made through either
 * reference show up in both.
 */
package ji.streamer.servlet.documents;

import com.ibm.dv.server.docbuilder.StandaloneDocBuilderRequest;

import java.util.List;

import ji.filter.pagination.PaginationModelEvent;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.servlet.RenderInformation;
import ji.streamer.servlet.WorkerServlet;
import ji.streamer.servlet.jiPageInfo;
import ji.util.ServiceException;

import valritor.logging.jiLogManager;

public class RenderInformationDelegate implements RenderInformation {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The wrapped render information that every method reads from. It is set by the constructor
	 * and is expected to be non-null; otherwise each forwarding call throws NullPointerException.
	 */
	RenderInformation renderInfo;
	WorkerServlet servlet;
	StandaloneDocBuilderRequest ajaxRequest;
	
	public RenderInformationDelegate(WorkerServlet servlet,StandaloneDocBuilderRequest ajaxRequest, RenderInformation renderInfo) {
		this.renderInfo = renderInfo;
		this.servlet = servlet;
		this.ajaxRequest = ajaxRequest;
	}

	/**
	 * Narrows the wrapped result to DocInfoInternal. If the wrapped object's doc info is of
	 * another type, this throws ClassCastException.
	 */
	public DocInfoInternal getDocInfo() {
		return (DocInfoInternal) renderInfo.getDocInfo();
	}

	public ResourceHandler getResourceHandler() {
		return renderInfo.getResourceHandler();
	}

	public String getRenderDocId() {
		return renderInfo.getRenderDocId();
	}

	public boolean isSplittable() {
		return renderInfo.isSplittable();
	}

	public boolean isRenderable() {
		return renderInfo.isRenderable();
	}

	public boolean isSearchable() {
		return renderInfo.isSearchable();
	}

	public boolean isTransformable() {
		return renderInfo.isTransformable();
	}

	public boolean isPageCountComplete() {
		return renderInfo.isPageCountComplete();
	}

	/**
	 * Forwards the pagination information to the wrapped render information.
	 * @param newEvent The new pagination information supplied by the renderer
	 */
	public void paginationChanged(PaginationModelEvent newEvent) {
		renderInfo.paginationChanged(newEvent);
	}

	/**
	 * The lock taken here is this delegate's own monitor. Any locking of the wrapped object
	 * happens only inside its own getNumPages.
	 */
	public synchronized int getNumPages() {
		return renderInfo.getNumPages();
	}

	public String getOriginalMimeType() {
		return renderInfo.getOriginalMimeType();
	}

	public String getOriginalFilter() {
		return renderInfo.getOriginalFilter();
	}

	public String getOriginalModule() {
		return renderInfo.getOriginalModule();
	}

	public String getOriginalFormat() {
		return renderInfo.getOriginalFormat();
	}

	public String getOriginalFilterId() {
		return renderInfo.getOriginalFilterId();
	}

	public String getOriginalFilterVersion() {
		return renderInfo.getOriginalFilterVersion();
	}

	public String getOriginalFilterUserVisibleVersion() {
		return renderInfo.getOriginalFilterUserVisibleVersion();
	}

	public List<String> getOriginalFilterConfigs() {
		return renderInfo.getOriginalFilterConfigs();
	}

	/**
	 * Returns the cached page information, generating it through the servlet if absent.
	 */
	public jiPageInfo getPageInfo(int pageNum) {
		// Looks in the wrapped object's page cache first. Only a null result triggers generation
		// through the servlet, using the stored request and the page number.
		jiPageInfo pageInfo = renderInfo.getPageInfo(pageNum);
		if(pageInfo == null){
			try {
				pageInfo = servlet.generatePageInfo(renderInfo,pageInfo,ajaxRequest,pageNum);
			} catch (ServiceException e) {
				// A generation failure is logged under the servlet's parent id and is not
				// rethrown. The caller then receives null and must handle that case itself.
				jiLogManager.handleException(servlet.getParentId(), e);
			}
		}
		return pageInfo;
	}
	
	public void addPageInfo(int pageNumber, jiPageInfo pageInfo){
		renderInfo.addPageInfo(pageNumber, pageInfo);
	}
	
	@Override
	public int getMessageCode() {
		return renderInfo.getMessageCode();
	}

	@Override
	public String[] getMessageArgs() {
		return renderInfo.getMessageArgs();
	}

	public boolean isAnnotationEditSupported() {
		return renderInfo.isAnnotationEditSupported();
	}

	@Override
	public boolean hasNativeAnnotations() {
		return renderInfo.hasNativeAnnotations();
	}

	@Override
	public String getOriginalMimeTypeForfileExt() {
		return renderInfo.getOriginalMimeTypeForfileExt();
	}
	
}
