/*
 * Makes the office filter handle PowerPoint documents in both the older binary format and the XML
 * package format. It decides whether it supports a document in one of two ways: statically, from
 * the MIME type or else the extension, or by reading the file type that isFileType gets from the
 * content. Decoding goes through a jiPptxBandDecoder created on demand. A child filter made by
 * createChild reuses the parent's decoder and lock, so parent and child work on one decoded
 * document under one lock. Licensing, enablement and the fallback filter each come from their own
 * configuration check keyed by the licence key.
 */
package ji.filter.office.san.pptx;

import java.util.concurrent.locks.Lock;

import ji.annotate.jiAnnotations;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocument;
import ji.filter.jiAbstractFilter;
import ji.filter.jiChildFilter;
import ji.filter.jiChildFilterProvider;
import ji.filter.jiEmbeddedImageDecoder;
import ji.filter.jiFilter;
import ji.filter.jiFilterContext;
import ji.filter.jiFilterFactory;
import ji.filter.jiFilterVersion;
import ji.filter.office.jiFilterOffice;
import ji.filter.office.jiOfficeDecoder;
import ji.image.jiImageHeader;
import ji.image.jiImageHeaderInterface;
import ji.io.jiFileRead;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;

public class jiFilterPptX extends jiFilterOffice implements jiFilterVersion, jiChildFilterProvider {
	
	static final String logPrefix = "[MSPowerPoint] ";
	
	public static final String moduleName = "Microsoft PowerPoint";
	
	public static final String formatPpt = "Microsoft PowerPoint 1997-2003";
	public static final String formatPptx = "Microsoft PowerPoint 2007";
	
	public static final String mimeTypePpt = "ppt";
	public static final String mimeTypePptx = "pptx";
	
	public static final String fullMimeTypePpt = "application/vnd.ms-powerpoint";
	public static final String fullMimeTypePptNonStd = "application/mspowerpoint";
	public static final String fullMimeTypePptx = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
	/**
	 * Matched by prefix in isStaticDefinitelySupportedExtension, so "ppt" already covers "pptx"
	 * and any longer extension starting with "ppt".
	 */
	private static final String[] arSupportedExtensions = {mimeTypePpt, mimeTypePptx};
	private static final String[] arSupportedMimeTypes = {fullMimeTypePpt, fullMimeTypePptNonStd,fullMimeTypePptx};
	
	/**
	 * parentId is stored for logging, filter id lookup and decoder creation, and the context goes
	 * to the office base filter.
	 */
	public jiFilterPptX(String parentId, jiFilterContext context) {
		super(context);
		this.parentId = parentId;
	}

	public String getLogPrefix() { return logPrefix; }

	@Override
	public String getFilterName() {
		return "jiFilterPptX " + getUserVisibleVersion();
	}

	@Override
	public String getUserVisibleFilterName(String licKey) {
		return moduleName + " " + this.getUserVisibleVersion();
	}

	@Override
	public int getPageEntity() {
		return 3; 
	}


	@Override
	public String getAnnotationsFilterId() {
		return jiFilterFactory.getFilterId(14, parentId);
	}

	@Override
	public boolean isLicensed(String licKey) {
		return jiUtil2.isMSPowerpointLicAvailable(licKey);
	}
	
	@Override
	public boolean isEnabled(String licKey)	{
		return jiConfig.isSet(jiConfig.SAN_PPTX_FILTER_ENABLED, licKey);
	}

	/**
	 * Returns universalviewing filter's index
	 */
	@Override
	public int getFallbackFilterIndex() {
		return 23;
	}

	@Override
	public boolean isFallbackFilterLicensed(String licKey) {
		return jiUtil2.isUniversalViewingLicAvailable(licKey);
	}	
	
	@Override
	protected jiOfficeDecoder createDecoderInternal(jiEmbeddedImageDecoder filter, jiFilterContext context) throws Exception {
		// Called by the base class when it needs a decoder, so a new band decoder is built per
		// call and bound to this filter and the given embedded image decoder.
		return new jiPptxBandDecoder(parentId, context, this, filter);
	}
	
	
	/**
	 * Checks if the mime type or extension of the document is a PowerPoint file type
	 */
	public static final boolean isDefinitelySupportedMimeTypeOrExtension(String extension, String mimeType, boolean isthumbSearch){
		
		// A thumbnail search is never claimed as definite support, whatever the type.
		if (isthumbSearch)
			return false;
		
		// When the helper reports no usable MIME type, the extension decides. Otherwise the MIME
		// type alone decides and the extension is ignored.
		if ( !jiUtil.isMimetypeDefinedNotExtension(mimeType))
			return isStaticDefinitelySupportedExtension(extension);
		
		return isStaticDefinitelySupportedMimeType(mimeType);
	
	}
	/**
	 * Checks if the extension of the document is a PowerPoint file type
	 */
	private static boolean isStaticDefinitelySupportedExtension(String extension){
		
		// A null extension cannot match, so it counts as unsupported instead of throwing.
		if ( extension == null)
			return false;
		
		for (int i = 0; i < arSupportedExtensions.length; i++) {
			String sExt = arSupportedExtensions[i];
			// The prefix test is case-sensitive, so "PPT" does not match, while "pptm" matches
			// through the "ppt" entry.
			if (extension.startsWith(sExt)) return (true);
		}	
					
		return(false);
	
	}
	/**
	 * Checks if the mime type of the document is a PowerPoint file type
	 */
	private static boolean isStaticDefinitelySupportedMimeType(String mimeType){
		return jiUtil.isSuppliedMimeType(mimeType, arSupportedMimeTypes);
	
	}

	//---------------------------------------------------------------------------
	// jiFilterAPI
	//---------------------------------------------------------------------------
	@Override
	public final int isFileType(jiFileRead fr,
			String docName,
			String docMimeType,
			jiFilterContext contextFilter,
			boolean isthumbSearch,
			String password,
			LocalDocumentSource localDoc,
			jiStatusListener statusRil, boolean isCarePrimary) { 
		// Result codes: 0 means not PowerPoint, 1 means recognised, and 6 means the type check
		// threw.
		int status = 0;
		try {
			
			// The type comes from the file reader's content, not from docName or docMimeType,
			// which this method does not read.
			int fileType = getFileType(fr);
			
			// 4 and 5 are the PowerPoint file types
			if (fileType == 4 ||
				fileType == 5) {
				status = 1;
				
			}
			
		} catch (Exception e) {
			// The exception is logged under the parent id and swallowed, so callers see only
			// status 6.
			jiLogManager.handleException(parentId, e);
			status = 6;
		}
		
		return status;
		
	} // end of method isFileType
	
	@Override
	public boolean migrateAnnotations(jiAnnotations annots, jiImageHeader[] ifh,
			String filePath, String sParsedMime, boolean isthumbSearch, Object param, boolean annotateMode, int index) {
		// Always reports that no annotations were migrated for this format.
		return false;
	} //	 end of method migrateAnnotations
	
	//---------------------------------------
	// functions inherited from jiAbstractFilter
	//---------------------------------------
	protected jiImageHeaderInterface.ImageType getImageType() {
		return jiImageHeaderInterface.ImageType.PPTX;
	}

	
	//-------------------------------------------------------------
	// jiChildFilterProvider Implementation
	//-------------------------------------------------------------
	@Override
	public jiFilter createChild() {
		// The inherited parent field is passed as the child's context, and this filter becomes the
		// child's parent filter for locking.
		jiFilterPptXChild child = new jiFilterPptXChild(parentId, parent, this);
		// Sharing the decoder lets the child render the parent's already decoded document without
		// opening it again.
		child.decoder = this.decoder;
		return child;
	}
	
	//-------------------------------------------------------------
	private class jiFilterPptXChild extends jiFilterPptX implements jiChildFilter {

		private final jiAbstractFilter parentFilter;
		
		public jiFilterPptXChild(String parentId, jiFilterContext context, jiAbstractFilter parentFilter) {
			super(parentId, context);
			this.parentFilter = parentFilter;
		}

		/**
		 * Ignores every argument and returns the shared decoder. If the parent has none yet, this
		 * returns null.
		 */
		protected jiOfficeDecoder getOrCreateDecoder(String filePath, String mimeType, jiStatusListener stll, String docPassword, jiDocument ji) throws Exception {
			return this.decoder;
		}
		
		@Override
		public Lock getLock() {
			// Delegating the lock makes the child and its parent serialise on the same lock while
			// they use the shared decoder.
			return parentFilter.getLock();
		}

		@Override
		public String getLogPrefix() { return "[MSPowerPointT]"; }
		
		
	} // end of class jiFilterPptXChild
	

}
