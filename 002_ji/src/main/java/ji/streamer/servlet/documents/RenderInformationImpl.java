/*
 * Holds the render-time state of one document: its doc info, resource handler, original format and
 * filter details, capability flags, message code and a per-page cache of page information. The
 * page count grows through paginationChanged events until a non-adjusting event marks it complete,
 * and that saves the doc info. needsPopulating stays true until setPopulated has been called and
 * the page count is complete. Access to the page cache is guarded by the doc info lock, while the
 * page count uses this object's monitor and volatile fields.
 */
package ji.streamer.servlet.documents;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import ji.filter.pagination.PaginationModelEvent;
import ji.io.Entitlement;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.servlet.RenderInformation;
import ji.streamer.servlet.jiPageInfo;
import ji.streamer.splitter.jiSplittableDocumentPoolItem;

public class RenderInformationImpl implements RenderInformation {
	
	private static final long serialVersionUID = 1L;
	
	private final DocInfoInternal docInfo;
	/**
	 * Transient, so it is not written if this object is serialized.
	 * setResourceHandlerForDeserialization puts it back, and getRenderDocId throws
	 * NullPointerException while it is null.
	 */
	private transient ResourceHandler resourceHandler;
	private final AtomicBoolean populated = new AtomicBoolean();
	/**
	 * Keyed by page number. ConcurrentHashMap rejects null values, so calling addPageInfo with a
	 * null pageInfo throws NullPointerException.
	 */
	private final Map<Integer,jiPageInfo> pages = new ConcurrentHashMap<Integer, jiPageInfo>();
	private boolean noCache;
	
	private String originalMimeType;
	private String originalModule;
	private String originalFormat;
	private String originalFilter;
	private String originalFilterId;
	private String originalFilterVersion;
	private String originalFilterUserVisibleVersion;
	private List<String> originalFilterConfigs;
	
	private boolean transformable;
	private boolean renderable;
	private boolean searchable;
	/**
	 * The largest page count seen so far. It is volatile and is also written under this object's
	 * monitor.
	 */
	private volatile int numPages;
	private volatile boolean pageCountComplete;
    private int msgCode;
    private String[] msgArgs;
	private boolean hasNativeAnnotations;
	private String OriginalMimeTypeForfileExt;

	public RenderInformationImpl(DocInfoInternal docInfo,
			ResourceHandler resourceHandler) {
		this.docInfo = docInfo;
		this.resourceHandler = resourceHandler;
	}

	public DocInfoInternal getDocInfo() {
		return docInfo;
	}

	public ResourceHandler getResourceHandler() {
		return resourceHandler;
	}

	public String getRenderDocId() {
		// Concatenates the document id and the render hash with no separator; for example, id doc1
		// and hash 7f give doc17f.
		return this.docInfo.getDocumentId() + this.resourceHandler.getRenderHash();
	}

	public boolean needsPopulating() {
		// The populated flag and a complete page count are both required before the doc info's own
		// answer is used. Until then this always reports that populating is needed.
		if(this.populated.get() && this.pageCountComplete){
			return this.docInfo.needsPopulating();
		}
		return true;
	}

	public void setOriginalFilterId(String originalFilterId) {
		this.originalFilterId = originalFilterId;
	}

	public void setOriginalFilter(String originalFilter) {
		this.originalFilter = originalFilter;
	}

	public void setOriginalFilterVersion(String originalFilterVersion) {
		this.originalFilterVersion = originalFilterVersion;
	}

	public void setSearchable(boolean searchable) {
		this.searchable = searchable;
	}

	public void setTransformable(boolean transformable) {
		this.transformable = transformable;
	}

	public void setOriginalMimeType(String originalMimeType) {
		this.originalMimeType = originalMimeType;
	}

	public void setOriginalModule(String originalModule) {
		this.originalModule = originalModule;
	}

	public void setOriginalFormat(String originalFormat) {
		this.originalFormat = originalFormat;
	}

	public void setNoCache(boolean b) {
		this.noCache = b;
	}
	
	public boolean isNoCache() {
		return this.noCache;
	}

	public boolean isSplittable() {
		// Decided by the doc info's content type alone, not by any flag set on this object.
		return jiSplittableDocumentPoolItem.isSplittableMimeType(docInfo.getContentType());
	}

	public boolean isRenderable() {
		return renderable;
	}

	public boolean isSearchable() {
		return this.searchable;
	}

	public boolean isTransformable() {
		return transformable;
	}

	public void setOriginalFilterUserVisibleVersion(String version) {
		this.originalFilterUserVisibleVersion = version;
	}

	public void setOriginalFilterConfig(List<String> originalFilterConfigs) {
		this.originalFilterConfigs = originalFilterConfigs;
	}

	public boolean isPageCountComplete() {
		return pageCountComplete;
	}

	public void setPageCountComplete(boolean pageCountComplete) {
		this.pageCountComplete = pageCountComplete;
		// Every call with true saves the doc info again, including repeated calls. A call with
		// false only clears the flag.
		if(this.pageCountComplete){
			this.docInfo.save(null);
		}
	}

	/**
	 * Overwrites the count unconditionally, unlike paginationChanged, which only raises it. It
	 * shares the monitor used by getNumPages and by the update in paginationChanged.
	 */
	public synchronized void setPageCount(int pageCount) {
		this.numPages = pageCount;
	}

	public void setRenderable(boolean b) {
		this.renderable = b;
	}

	public void setPopulated() {
		this.populated.set(true);
	}

	public void paginationChanged(PaginationModelEvent event) {
		// Don't bother updating page count as document rendering is complete
		if(this.pageCountComplete){
			return;
		}
		// Always ignore if we're multi-file
		if(this.docInfo.isMultiFile()){
			return;
		}
		// Keep the largest page count reported so far
		final int nPages = event.getPageCount();
		synchronized(this){
			// A count of -1 means no count was reported. The count only rises: with 5 stored, an
			// event of 3 leaves 5, while an event of 8 makes it 8.
			if(nPages != -1 && nPages > numPages) {
				numPages = nPages;
			}
		}
		// A non-adjusting event completes the count even when it reported -1. After that, later
		// events return early.
		if(!event.isAdjusting()){
			// We've finished traversing the document so we can assume the page
			// count to be correct
			this.setPageCountComplete(true);
		}
	}

	public synchronized int getNumPages() {
		return numPages;
	}

	public String getOriginalMimeType() {
		return originalMimeType;
	}

	public String getOriginalFilter() {
		return originalFilter;
	}

	public String getOriginalModule() {
		return originalModule;
	}

	public String getOriginalFormat() {
		return originalFormat;
	}

	public String getOriginalFilterId() {
		return originalFilterId;
	}

	public String getOriginalFilterVersion() {
		return originalFilterVersion;
	}

	public String getOriginalFilterUserVisibleVersion() {
		return originalFilterUserVisibleVersion;
	}

	public List<String> getOriginalFilterConfigs() {
		return originalFilterConfigs;
	}

	public jiPageInfo getPageInfo(int pageNum) {
		// Holding the doc info lock makes page cache reads and writes wait for any other holder of
		// that lock, in addition to the map's own thread safety.
		docInfo.lock();
		try{
			return this.pages.get(pageNum);
		}finally{
			docInfo.unlock();
		}
	}
	
	public void addPageInfo(int pageNumber, jiPageInfo pageInfo){
		docInfo.lock();
		try{
			this.pages.put(pageNumber, pageInfo);
		}finally{
			docInfo.unlock();
		}
	}

	public void setResourceHandlerForDeserialization(
			ResourceHandler resourceHandler2) {
		this.resourceHandler = resourceHandler2;
	}
	
	public void setMessageInfo(int messageCode, String[] messageArgs){
		this.msgCode = messageCode;
		this.msgArgs = messageArgs;
	}

	@Override
	public int getMessageCode() {
		return this.msgCode;
	}

	@Override
	public String[] getMessageArgs() {
		return msgArgs;
	}

	public boolean isAnnotationEditSupported() {
		// Editing is refused only when the filter id equals the PDFRE module code. A null filter
		// id returns true.
		return !Entitlement.Module.PDFRE.getCode().equals(originalFilterId);
	}

	@Override
	public boolean hasNativeAnnotations() {
		return this.hasNativeAnnotations;
	}

	public void setHasNativeAnnotations(boolean hasNativeAnnotations) {
		this.hasNativeAnnotations = hasNativeAnnotations;
	}

	@Override
	public String getOriginalMimeTypeForfileExt() {
		return OriginalMimeTypeForfileExt;
	}

	public void setOriginalMimeTypeForfileExt(String fileExt) {
		this.OriginalMimeTypeForfileExt =  fileExt ;
	}
	

}
