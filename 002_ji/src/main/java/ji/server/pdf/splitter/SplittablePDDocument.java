/*
 * Extends a PDF document with per-page splitting: it reads its options from Properties, can
 * decrypt itself and answer permission queries, and hands out PDFSplitPageProxy pages from a
 * cache. processAllPageResources goes through every page and, for the XObject, Font, ColorSpace,
 * ExtGState and Shading dictionaries of its resources, runs a reference rewriter. All pages share
 * one rewrite map, so a resource used by many pages becomes one virtual object with a use count,
 * and the keys of those objects are gathered into a caller-supplied set. savePage takes a page
 * from the cache, splitting it on first use, and writes it.
 */
package ji.server.pdf.splitter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import ji.conversation.control.jiInputRequiredException;
import ji.document.DocumentAccessInfo;
import ji.logging.jiLogger;
import ji.metrics.jiMajorMinorTaskEstimator;
import ji.server.pdf.splitter.scratchfile.ScratchFileProvidable;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.splitter.jiSplitPage;

import pdf.cos.COSArray;
import pdf.cos.COSBase;
import pdf.cos.COSDictionary;
import pdf.cos.COSDocument;
import pdf.cos.COSName;
import pdf.cos.COSObject;
import pdf.exceptions.CryptographyException;
import pdf.io.RandomAccess;
import pdf.pdmodel.PDDocument;
import pdf.pdmodel.PDPage;
import pdf.pdmodel.PDResources;
import pdf.pdmodel.encryption.AccessPermission;
import pdf.pdmodel.encryption.BadSecurityHandlerException;
import pdf.pdmodel.encryption.SecurityHandler;
import pdf.pdmodel.encryption.StandardDecryptionMaterial;
import pdf.pdmodel.encryption.StandardProtectionPolicy;
import pdf.pdmodel.encryption.StandardSecurityHandler;
import pdf.persistence.util.COSObjectKey;
import pdf.splitter.VirtualCOSObject;

public class SplittablePDDocument extends PDDocument implements Serializable {

	private static final long serialVersionUID = -4840116523434239347L;

	private boolean decrypted = false;
	private boolean preProcess;
	private boolean stripResources;
	boolean preProcessedAllResources;
    boolean removeEncryption;
    /**
     * Reset to DEFAULT_TOKEN_PARSING_TIMEOUT by setOptions when the option is missing, unparsable
     * or negative.
     */
    long tokenParsingTimeout = DEFAULT_TOKEN_PARSING_TIMEOUT;


	 final Set<COSObjectKey> reservedKeys = new HashSet<COSObjectKey>();

    boolean onlySplitWhenNeeded;
	/**
	 * Keyed by the page number passed to savePage. Only successfully split pages are stored.
	 */
	private final Map<Integer, jiSplitPage> cachedPages = new HashMap<Integer, jiSplitPage>();
	private static final long DEFAULT_TOKEN_PARSING_TIMEOUT = 1000;
    /**
     * perm and enc stay null until decryptDocument has run on an encrypted document.
     */
    AccessPermission perm;
    SecurityHandler enc;
	final jiLogger logger;

	 private boolean calculatePixelDepth;

	private final ScratchFileProvidable scratchFileProvider;

	public SplittablePDDocument(COSDocument doc, jiLogger logger, ScratchFileProvidable scratchFileProvider) {
        super(doc);
		this.logger = logger;
		this.scratchFileProvider = scratchFileProvider;
	}

	RandomAccess createScratchFile() throws IOException {
		return scratchFileProvider.createScratchFile();
	}

	void log(String s) {
		if (logger != null) logger.log(s);
	}

	void log(String s, Throwable thr) {
		if (logger != null) logger.log(s, thr);
	}

	public void setOptions(Properties options) {
		//boolean options default to false when missing
		String p = (String)options.get("preProcess");
		if (p != null) {
			if(p.equalsIgnoreCase("true"))
				preProcess = true;
			else
				preProcess = false;
		}
		else
			preProcess = false;

		p = (String)options.get("stripResources");
		if (p != null) {
			if(p.equalsIgnoreCase("true"))
				stripResources = true;
			else
				stripResources = false;
		}
		else
			stripResources = false;

		p = (String)options.get("calculatePixelDepth");
		if (p != null) {
			if(p.equalsIgnoreCase("true"))
				calculatePixelDepth = true;
			else
				calculatePixelDepth = false;
		}
		else
			calculatePixelDepth = false;

		p = (String)options.get("onlySplitWhenNeeded");
		if (p != null) {
			if(p.equalsIgnoreCase("true"))
				onlySplitWhenNeeded = true;
			else
				onlySplitWhenNeeded = false;
		}
		else
			onlySplitWhenNeeded = false;

		p = (String)options.get("removeEncryption");
		if (p != null) {
			if(p.equalsIgnoreCase("true"))
				removeEncryption = true;
			else
				removeEncryption = false;
		}
		else
			removeEncryption = false;

        p = (String)options.get("tokenParsingTimeout");
        if (p != null) {
            try {
                // For example, "-5" is replaced by the 1000 default, as is "abc" through the
                // catch.
                tokenParsingTimeout = Long.parseLong(p);
                if(tokenParsingTimeout < 0)
                    tokenParsingTimeout = DEFAULT_TOKEN_PARSING_TIMEOUT;
            } catch (NumberFormatException ex) {
                tokenParsingTimeout = DEFAULT_TOKEN_PARSING_TIMEOUT;
            }
        }
        else
            tokenParsingTimeout = DEFAULT_TOKEN_PARSING_TIMEOUT;

	}

	/**
	 * Rewrites the resource references of every page.
	 *
	 * @param estimator progress estimator, may be null
	 * @param reservedKeys receives the keys of the rewritten objects, may be null
	 * @throws InterruptedException if the thread is interrupted
	 */
	void processAllPageResources(jiMajorMinorTaskEstimator estimator, Set<COSObjectKey> reservedKeys) throws InterruptedException {
		// Whether or not an estimator is given, the run's total time is measured and logged at the
		// end.
		long startTime = System.currentTimeMillis();
		long halfWayEstimate = -1;
		// One map for the whole document, so a reference reached from several pages is rewritten
		// only once, and later pages only raise its use count.
		HashMap<COSBase, VirtualCOSObject> rewritten = new HashMap<COSBase, VirtualCOSObject>();
		List<PDPage> pages = getDocumentCatalog().getAllPages();

		int numPages = getNumberOfPages();
		if(estimator!=null){
			// Six minor steps per page, matching the setMinorProgress calls 1 to 6 in processPage.
			estimator.setProgressMax(numPages, 6);
		}

		for (int i = 0; i < pages.size(); i++) {

			// Thread.interrupted clears the flag as it tests it. An interruption leaves the pages
			// done so far rewritten and preProcessedAllResources false.
			if (Thread.interrupted()) {
					throw new InterruptedException();
			}

			processPage(pages.get(i), rewritten, reservedKeys, estimator);
			if(estimator!=null){
				estimator.setMajorProgress(i + 1);
			}
			// With 10 pages, numPages/2 is 5, so the estimate is taken after the sixth page (index
			// 5) has been processed.
			if(estimator!=null && i == numPages/2){
				halfWayEstimate = estimator.estimateRemainingTime();
			}
		}

		rewritten.clear();

		long timeTaken = System.currentTimeMillis() - startTime;
		log("Document resource processing " + timeTaken + "ms");
		if(halfWayEstimate > -1){
			log("Document resource processing half way estimate " + halfWayEstimate + "ms");
		}

		// Set only after every page completed without interruption.
		preProcessedAllResources = true;
	}

	private void processPage(PDPage page, HashMap<COSBase, VirtualCOSObject> rewritten, Set<COSObjectKey> reservedKeys, jiMajorMinorTaskEstimator estimator) throws InterruptedException {

		if(page == null) return;
		ArrayList<COSObjectKey> resourcesDone = new ArrayList<COSObjectKey>();

		// When getResources gives null, findResources is tried, and its result is stored on the
		// page so that the rewriting below edits that dictionary.
		PDResources resources = page.getResources();
		if (resources == null) {
			PDResources foundResources = page.findResources();
			if ((foundResources != null)) {
                page.setResources(foundResources);
                resources = foundResources;
			}
		}
		if (resources != null) {

            if (resources.getCOSDictionary() != null) {
                COSBase b = resources.getCOSObject();
                if (b instanceof COSObject) {
                    COSObjectKey key = new COSObjectKey((COSObject)b);
                	if (resourcesDone.contains(key)) {
                		return;
                	}
                	resourcesDone.add(key);
                }
            }


			if(estimator!=null){
				estimator.setMinorProgress(1);
			}
	        COSDictionary res = resources.getCOSDictionary();
	        // The same "image" type string is used for XObjects, colour spaces, graphics states
	        // and shadings; only fonts get "font", which selects FontReferenceRewriter in
	        // rewriteRefs.
	        rewriteRefs(reservedKeys, res, "image", COSName.XOBJECT, COSName.IMAGE, rewritten);

			if(estimator!=null){
				estimator.setMinorProgress(2);
			}
	        rewriteRefs(reservedKeys, res, "font", COSName.FONT, null, rewritten);

			if(estimator!=null){
				estimator.setMinorProgress(3);
			}
	        rewriteRefs(reservedKeys, res, "image", COSName.COLORSPACE, null, rewritten);

			if(estimator!=null){
				estimator.setMinorProgress(4);
			}
	        rewriteRefs(reservedKeys, res, "image", COSName.EXT_G_STATE, null, rewritten);

			if(estimator!=null){
				estimator.setMinorProgress(5);
			}
	        rewriteRefs(reservedKeys, res, "image", COSName.SHADING, null, rewritten);

			if(estimator!=null){
				estimator.setMinorProgress(6);
			}
		}

    }

	void rewriteRefs(Set<COSObjectKey> reservedKeys, COSDictionary res, String type,
					 COSName name, COSName convertTo,
                     Map<COSBase, VirtualCOSObject> rewritten) throws InterruptedException {
		// Checked once per category, so an interruption is noticed between the five categories of
		// one page.
		if(Thread.interrupted())
			throw new InterruptedException();
		if (res != null) {
			// getDictionaryObject may still return a reference, which is resolved here. Anything
			// that does not end up as a dictionary, a missing entry included, is skipped without
			// rewriting.
			COSBase base = res.getDictionaryObject(name);
			if (base instanceof COSObject) {
            	base = ((COSObject)base).getObject();
			}
			if (base instanceof COSDictionary) {
				COSDictionary efInner = (COSDictionary)base;
				ReferenceRewriter visitor;
				if ("font".equals(type)) {
					visitor = new FontReferenceRewriter(logger, type, efInner, convertTo, rewritten);
				}
				else {
					visitor = new ReferenceRewriter(logger, type, efInner, convertTo, rewritten);
				}
    			visitor.process();
				// The used keys are copied before close, and they include every entry in the
				// shared map, not only those created for this category.
				Set<COSObjectKey> virt = new HashSet<COSObjectKey>(visitor.getUsed());
				visitor.close();
				if (reservedKeys != null) reservedKeys.addAll(virt);
			}
    	}
	}

	public static void tidyAnnotationReferences(PDPage page, jiLogger logger) {
		try {
			// A ClassCastException from any cast below, for example a direct dictionary in Annots,
			// ends the whole method through the catch at the bottom, with the changes made so far
			// kept.
			COSArray annots = (COSArray)page.getCOSDictionary().getDictionaryObject(COSName.ANNOTS);
			List<COSObject> lks = new ArrayList<COSObject>();
			if (annots != null) {
				Map<COSDictionary, List<COSObject>> kidMap = new HashMap<COSDictionary, List<COSObject>>();
				for (int i = 0; i < annots.size(); i++) {
				    COSObject annot = (COSObject)annots.get(i);
				    if (annot == null) continue;

					//group annotations by their parent
					COSObject parOb = (COSObject)annot.getItem(COSName.PARENT);
					if (parOb != null) {
						COSDictionary par = (COSDictionary)parOb.getObject();
						if (par != null) {
							List<COSObject> kids = kidMap.get(par);
							if (kids == null) {
								kids = new ArrayList<COSObject>();
								kidMap.put(par, kids);
							}
							kids.add(annot);
						}
					}
				}

				//make sure all kids are in a Kids array for parent
				for (Map.Entry<COSDictionary, List<COSObject>> ent : kidMap.entrySet()) {
					COSDictionary par = ent.getKey();
					List<COSObject> kids = ent.getValue();
					COSArray k = new COSArray();
					for (COSObject o : kids) {
						k.add(o);
					}
					// The parent's Kids is replaced by only the annotations on this page, so kids
					// of that parent that sit on other pages are dropped from it.
					par.setItem(COSName.KIDS, k);
				}

				for (int i = 0; i < annots.size(); i++) {
					COSObject annot = (COSObject)annots.get(i);
					if (annot == null) continue;
					COSDictionary an = (COSDictionary)annot.getObject();
					if (an == null) {
						logger.log("Invalid annotation dict");
						continue;
					}
					//collect link annotations for removal and drop GoTo actions
                    COSBase st = an.getItem(COSName.SUBTYPE);
					if ((st instanceof COSName) && (COSName.getPDFName("Link").equals(st))) {
						lks.add(annot);
					}
					COSBase ac = an.getItem(COSName.A);
					if (ac != null) {
						if (ac instanceof COSObject) ac = ((COSObject)ac).getObject();
						if (ac instanceof COSDictionary) {
							COSDictionary ad = (COSDictionary)ac;
							COSName so = (COSName)ad.getItem(COSName.S);
							if (COSName.getPDFName("GoTo").equals(so)) {
								an.removeItem(COSName.A);
							}
						}
					}
				}
				// Link annotations are removed only after the scan, so removing them does not
				// shift the indices the scanning loop relies on.
				for (int i = 0; i < lks.size(); i++) {
					Object o = lks.get(i);
					if (o instanceof COSBase) {
						annots.remove((COSBase)o);
					}
				}
			}
			// The page's B entry is removed only when it is an array.
			if (page.getCOSDictionary().getDictionaryObject(COSName.B) instanceof COSArray) {
				page.getCOSDictionary().removeItem(COSName.B);
			}

		}
		catch (Exception e) {
			logger.log("", e);
		}
	}

	public jiSplitPage splitPage(int page) {
		// Only the upper bound is checked; any page number beyond the document's page count gives
		// null.
		if (page <= getNumberOfPages()) {
			return new PDFSplitPageProxy(this, page, preProcess, stripResources, calculatePixelDepth, logger);
		}
		else {
			return null;
		}
	}

	public void releaseResources(){
		try{
			// A failure while closing is logged rather than thrown.
			this.close();
		}catch(Exception e){
			if(logger != null){
				logger.log(e.getMessage(), e);
			}
		}
	}

	public void savePage(int page, OutputStream out, ResourceHandler rh) throws Exception {
		jiSplitPage spage = getCachedPage(page);
		// The logged time covers only saveAsNewImage, not the split or the cache lookup.
		long startTime = System.currentTimeMillis();
		spage.saveAsNewImage(out, rh);
		long timeTaken = System.currentTimeMillis() - startTime;
		log("Total time taken to process and serve page " + (page) + ": " + timeTaken + "ms");
	}

	private jiSplitPage getCachedPage(int page) {

		if (cachedPages.containsKey(page)) {
			return cachedPages.get(page);
		}
		else {
			// Any Throwable from splitting is logged and null is returned. Nothing is cached in
			// that case, so the next call tries to split again.
			try {
				jiSplitPage pg = splitPage(page);
				if (pg != null) {
					cachedPages.put(page, pg);
				}
				return pg;
			}
			catch (Throwable s) {
				if (logger != null) {
					logger.log(s.getMessage(), s);
				}
			}
		}
		return null;
	}
	public boolean saveThumbnail(int page, OutputStream out, ResourceHandler whForScale, int rotation) {
		throw new UnsupportedOperationException("saveThumbnail");
	}
	public boolean isRenderable() {
		return false;
	}

	public boolean isModifyPermitted(String password) throws BadSecurityHandlerException, IOException, CryptographyException {
		boolean isModifyPermitted = true;
		// An unencrypted document always allows modification; otherwise the permission comes from
		// a handler prepared with the given password, and its exceptions reach the caller.
		if (isEncrypted()) {
			StandardDecryptionMaterial sdm = new StandardDecryptionMaterial(password);
			isModifyPermitted = new CustomSecurityHandler(sdm).getCurrentAccessPermission().canModify();
		}
		return isModifyPermitted;

	}

	public void decryptDocument() throws BadSecurityHandlerException, IOException, CryptographyException, jiInputRequiredException {
		// Tries the empty string as the password.
		this.decryptDocument("");
	}

	public void decryptDocument(String password) throws BadSecurityHandlerException, IOException, CryptographyException, jiInputRequiredException {
		// The decrypted flag makes this run at most once per document, even with a different
		// password.
		if (isEncrypted() && !decrypted) {
			openProtection(new StandardDecryptionMaterial(password));
			enc = getSecurityHandler();
			perm = getCurrentAccessPermission();
			// Builds a policy with null passwords, the document's current permissions and the
			// original key length; enc is replaced by a handler built from it only when the
			// original handler is a StandardSecurityHandler.
			StandardProtectionPolicy spp = new StandardProtectionPolicy(null, null,
																		perm);
			spp.setEncryptionKeyLength(enc.getKeyLength());
			if (enc instanceof StandardSecurityHandler) {
				enc = new StandardSecurityHandler(spp);
			}
			decrypted = true;
		}
	}


	private class CustomSecurityHandler extends StandardSecurityHandler {
		public CustomSecurityHandler() {
		}

		CustomSecurityHandler(StandardDecryptionMaterial material) throws IOException, CryptographyException {
			// Binds the handler to the enclosing document and prepares decryption from its
			// encryption dictionary, document ID and the given material. The no-argument
			// constructor does none of this.
			document = SplittablePDDocument.this;
			prepareForDecryption(getEncryptionDictionary(), getDocument().getDocumentID(), material);
		}

		public boolean isPasswordRequired() {
			// True while the document is encrypted and no encryption key was derived from the
			// material.
			return (document.isEncrypted() && encryptionKey == null);
		}
	}

	public DocumentAccessInfo getDocumentAccessInfo() throws IOException {
		try {
			if (!isEncrypted()) {
				return new DocumentAccessInfo();
			}
			// Reads the permissions with a null password; any IOException reaches the caller.
			CustomSecurityHandler handler = new CustomSecurityHandler(new StandardDecryptionMaterial(null));
			AccessPermission p = handler.getCurrentAccessPermission();

			// Rotation is allowed when either assembling or modifying the document is permitted.
			boolean canRotate = p.canAssembleDocument() || p.canModify();

			return new DocumentAccessInfo(canRotate, handler.isPasswordRequired(), p.canPrint(), p.canExtractContent());

		}
		catch (CryptographyException c) {
			//invalid password
			return new DocumentAccessInfo(false, true, false, false);
		}
	}

    void debug(String s) {
    }

}
