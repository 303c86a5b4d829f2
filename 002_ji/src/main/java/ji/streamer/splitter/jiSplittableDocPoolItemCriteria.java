/*
 * A key used to find pooled split-document items. Two criteria match when their rendered document
 * ids and config hashes are equal, and the hash code combines only those two values. The other
 * fields (document id, data source, resource handler and page-count flag) are carried for whoever
 * creates the item and do not affect matching. The id-only constructor leaves the document id,
 * data source and handler null and sets the page-count flag to true.
 */
package ji.streamer.splitter;

import ji.document.datasource.jiDocumentDataSource;
import ji.pool.jiPoolItemCriteria;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.servlet.RenderInformation;

public class jiSplittableDocPoolItemCriteria implements jiPoolItemCriteria {
	
	private final String docId;
	private final String renderedDocId;
	private final String configHash;
	private final jiDocumentDataSource dataSource;
	private final ResourceHandler resourceHandler;
	private final boolean includesPageCount;

	/**
	 * Restricted ctor for requesting by id only (not correct in most circumnstances)
	 * @param poolId
	 */
	public jiSplittableDocPoolItemCriteria(String poolId, String configHash){
		this.docId = null;
		this.renderedDocId = poolId;
		// Both constructors reject a null rendered id, so every instance has one to compare. Even
		// so, equals and hashCode still handle null.
		if(this.renderedDocId == null){
			throw new NullPointerException("renderedDocId cannot be null");
		}
		this.configHash= configHash;
		this.resourceHandler = null;
		this.dataSource = null;
		this.includesPageCount = true;
	}
	
	/**
	 * The document id and rendered id come from renderInfo. If renderInfo's doc info is null, this
	 * throws NullPointerException before the rendered id check is reached.
	 */
	public jiSplittableDocPoolItemCriteria(final RenderInformation renderInfo, final ResourceHandler resourceHandler, final boolean pdfUseViewer, final boolean includesPageCount, final String configHash, final jiDocumentDataSource dataSource){
		this.docId = renderInfo.getDocInfo().getDocumentId();
		this.renderedDocId = renderInfo.getRenderDocId();
		if(this.renderedDocId == null){
			throw new NullPointerException("docId cannot be null");
		}
		this.resourceHandler = resourceHandler;
		this.configHash= configHash;
		this.dataSource = dataSource;
		
		this.includesPageCount = includesPageCount;
	}

	public boolean includesPageCount(){
		return this.includesPageCount ;
	}

	/* (non-Javadoc)
	 * @see ji.pool.jiPoolItemCriteria#getDocIdCriteria()
	 */
	public String getDocIdCriteria() {
		return this.renderedDocId;
	}

	/* (non-Javadoc)
	 * @see ji.pool.jiPoolItemCriteria#getDocId()
	 */
	public String getDocId() {
		return this.docId;
	}

	public jiDocumentDataSource getDataSource() {
		return dataSource;
	}

	public ResourceHandler getResourceHandler() {
		return resourceHandler;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// For rendered id hash r and config hash c, this gives 31*(31+r)+c. A null config hash
		// counts as 0.
		result = prime * result + ((renderedDocId == null) ? 0 : renderedDocId.hashCode());
		result = prime * result + ((configHash == null) ? 0 : configHash.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so a subclass instance never equals a base-class instance, even
		// when both ids match.
		if (getClass() != obj.getClass())
			return false;
		jiSplittableDocPoolItemCriteria other = (jiSplittableDocPoolItemCriteria) obj;
		if (renderedDocId == null) {
			if (other.renderedDocId != null)
				return false;
		} else if (!renderedDocId.equals(other.renderedDocId))
			return false;
		if (configHash == null) {
			if (other.configHash != null)
				return false;
		} else if (!configHash.equals(other.configHash))
			return false;
		return true;
	}

}
