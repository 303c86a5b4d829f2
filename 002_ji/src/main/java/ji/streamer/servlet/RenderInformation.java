package ji.streamer.servlet;

import java.io.Serializable;
import java.util.List;

import ji.document.HasPageCount;
import ji.filter.pagination.PaginationModelListener;
import ji.streamer.cache.ResourceHandler;

/**
 * Allows render information to be retrieved. Supports merging of page count
 * information from incrementally rendered model.
 * <p>
 * 
 */
public interface RenderInformation extends PaginationModelListener, HasPageCount, Serializable {
	
	public String getRenderDocId();
	public jiDocInfo getDocInfo();
	public ResourceHandler getResourceHandler();
	
	/**
	 * Page information is stored by page number through addPageInfo.
	 */
	public jiPageInfo getPageInfo(int pagenum);
	
	/**
	 * False while pages are still being counted incrementally through the pagination listener.
	 */
	public boolean isPageCountComplete();
	
	public boolean isSplittable();
	public boolean isRenderable();
	public boolean isSearchable();
	public boolean isTransformable();
	
	public String getOriginalMimeType();
	public String getOriginalFilter();
	public String getOriginalModule();
	public String getOriginalFormat();
	public String getOriginalFilterId();
	public String getOriginalFilterVersion();
	public String getOriginalFilterUserVisibleVersion();
	public List<String> getOriginalFilterConfigs();
	
	public void addPageInfo(int pagenum, jiPageInfo pageInfo);
	
	public int getMessageCode();

	/**
	 * Returns an array of message arguments or null if no message arguments are available.
	 * 
	 * @return
	 */
	public String[] getMessageArgs();
	
	/**
	 * 
	 * @return
	 * true if editing of native annotations is allowed
	 */
	public boolean isAnnotationEditSupported();
	
	/**
	 * 
	 * @return
	 * true if the document has native annotations
	 */
	public boolean hasNativeAnnotations();

	/**
	 * Returns the filter mime type for the document based on its filename extension
	 * @return
	 */
	public String getOriginalMimeTypeForfileExt();
}
