package com.ibm.dv.server.docbuilder;

import com.ibm.dv.docbuilder.model.DocBuilderDocument;
import com.ibm.dv.docbuilder.model.DocBuilderPage;
import com.ibm.dv.docbuilder.model.DocumentSource;
import com.ibm.dv.docbuilder.model.HasDocumentPageCount;
import com.ibm.dv.docbuilder.model.HasDocumentSource;
import com.ibm.dv.server.docbuilder.exception.DocBuilderException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import ji.decoder.pdf.io.jiPdfRandomAccess;
import ji.document.DefaultDocumentProgressListener;
import ji.document.DocumentProgressListener;
import ji.document.datasource.LocalDocumentSource;
import ji.io.jiFile;
import ji.io.jiFileRead;
import ji.io.jiFileUtils;
import ji.io.jiIOUtil;
import ji.io.jiOutputStreamWrapper;
import ji.io.jiRandomAccessExtended;
import ji.logging.jiLogger;
import ji.server.pdf.splitter.PDFParserXRefSplittable;
import ji.server.pdf.splitter.SplittablePDDocument;
import ji.server.pdf.splitter.resourceremover.ResourceRemover;
import ji.server.pdf.splitter.scratchfile.ScratchFileProvidable;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.ResourceKey;
import ji.streamer.servlet.ProcessInterruptProvider;
import ji.streamer.servlet.RenderInformation;
import ji.util.Rotation;

import pdf.cos.COSArray;
import pdf.cos.COSBase;
import pdf.cos.COSDictionary;
import pdf.cos.COSName;
import pdf.cos.COSString;
import pdf.exceptions.COSVisitorException;
import pdf.io.RandomAccess;
import pdf.pdmodel.PDDocument;
import pdf.pdmodel.PDPage;
import pdf.pdmodel.PDPageNode;
import pdf.pdmodel.PDResources;
import pdf.pdmodel.common.PDDestinationOrAction;
import pdf.pdmodel.common.PDStream;
import pdf.pdmodel.interactive.action.type.PDAction;
import pdf.pdmodel.interactive.action.type.PDActionGoTo;
import pdf.pdmodel.interactive.action.type.PDActionJavaScript;
import pdf.pdmodel.interactive.annotation.PDAnnotation;
import pdf.pdmodel.interactive.annotation.PDAnnotationLink;
import pdf.pdmodel.interactive.documentnavigation.destination.PDDestination;
import pdf.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import pdf.splitter.optstream.OptStreamWalker;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

/**
 * Assembles a new document based on the specified model.
 * This class is not thread safe.
 *
 */
public class PDFDocBuilder {
	private final DocBuilderDocument model;
	private final String parentId;
	private final Map<DocumentSource, RenderInformation> infoMap;
	private final jiLogger logger;
	private final DocumentProgressListener statusListener;
	private int pagesProcessed = 0;
	private ProcessInterruptProvider processInterruptProvider;

	/**
	 *
	 * @param model
	 *            a description of the document to be built
	 * @param parentId
	 *            a key used for logging and debugging purposes to associate all log entries for this operation
	 * @param infoMap
	 *            maps from a DocumentSource to information about that source and it's cached file handlers
	 * @param logger
	 *            a logger for recording events and errors
	 * @param statusListener
	 *            receives the number of processed pages; a stub listener is used when null
	 * @param processInterruptProvider
	 *            checked between steps to interrupt the build when required
	 */
	public PDFDocBuilder(DocBuilderDocument model, String parentId, Map<DocumentSource, RenderInformation> infoMap, jiLogger logger, DocumentProgressListener statusListener, ProcessInterruptProvider processInterruptProvider) {
		// Both checks run before any field is assigned, so a rejected builder never holds a
		// partial state; the missing logger is not checked and may be null.
		if (model == null)
			throw new NullPointerException("No model provided");
		if (processInterruptProvider == null)
			throw new IllegalStateException("No ProcessInterrrupt provider");

		this.logger = logger;
		// A null listener is replaced by the stub so addPages can report progress without null
		// checks.
		if (statusListener == null)
			this.statusListener = DefaultDocumentProgressListener.getStubListener();
		else
			this.statusListener = statusListener;

		this.model = model;
		this.parentId = parentId;
		this.infoMap = infoMap;
		this.processInterruptProvider = processInterruptProvider;
	}

	/**
	 * Closes the supplied document and notifies the cache that it no longer needs the local file.
	 *
	 * @param doc
	 *            the document to close
	 * @param ds
	 *            the source for the document
	 * @param infoMap
	 *            a map from DocumentSource to {@link RenderInformation}
	 * @param logger
	 *            a destination for trace information
	 */
	private static void cleanupDocument(SplittablePDDocument doc, DocumentSource ds, Map<DocumentSource, RenderInformation> infoMap, jiLogger logger) {
		// The cache release sits in finally so the local file is handed back even when closing the
		// document throws.
		try {
			if (doc != null) {
				doc.close();
			}
		} catch (IOException e) {
			logger.log("A Cached document could not be closed", e);
		} finally {
			// A source with no entry in the map has nothing to release; errors from the release
			// are ignored so they cannot mask the close result.
			RenderInformation ri = infoMap.get(ds);
			if (ri != null) {
				ResourceHandler resourceHandler = ri.getResourceHandler();
				try {
					resourceHandler.releaseDocumentSource(ResourceKey.DOCUMENT);
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Adjust the document so that all links within the document use the page number to reference other locations in the document
	 * instead of the page object.
	 *
	 * @param doc
	 *            the document to update
	 * @throws IOException
	 *             if the reading of the page fails
	 */
	@SuppressWarnings("unchecked")
	private static void rewritePageReferencesAsPageNumber(SplittablePDDocument doc) throws IOException
	{
		// Pages are numbered by their index in this list, so a link to the third page becomes page
		// number 3.
		List<PDPage> docPages = doc.getDocumentCatalog().getAllPages();
		for (int i = 0; i < docPages.size(); ++i)
		{
			List<PDAnnotation> annotations = docPages.get(i).getAnnotations();
			for (PDAnnotation annot : annotations)
			{
				// page links and go-to actions
				if (annot instanceof PDAnnotationLink)
				{
					PDAnnotationLink l = (PDAnnotationLink) annot;
					PDAction action = l.getAction();
					PDDestination dest;
					if (action instanceof PDActionGoTo)
					{
						dest = ((PDActionGoTo) action).getDestination();
					}
					else
					{
						dest = l.getDestination();
					}
					if (dest instanceof PDPageDestination)
					{
						// The page object is cleared even when it is not found in this document;
						// such a destination keeps no page at all and is later dropped by
						// updateLinksUsingPageReference, which skips negative page numbers.
						int pageNo = docPages.indexOf(((PDPageDestination) dest).getPage());
						((PDPageDestination) dest).setPage(null);
						if (pageNo >= 0)
						{
							((PDPageDestination) dest).setPageNumber(pageNo + 1); // page number count starts at 1, not 0
						}
					}
				}
			}
		}
	}

	/**
	 * The output file starts as a temporary file keyed by parentId; the caller receives only a
	 * read-only copy.
	 */
	public jiFileRead build() throws DocBuilderException, IOException, InterruptedException, TimeoutException{
		final jiFile outputFile = jiFileUtils.createTemporaryFile(parentId,
				"docbuilder_out", 10 * 1024, false);
		jiOutputStreamWrapper stream = new jiOutputStreamWrapper(outputFile);
		final COSWriterDocBuilder cosWriter = new COSWriterDocBuilder(stream);

		final ScratchFileProviderJiPdf scratchFileProvider = new ScratchFileProviderJiPdf(parentId);
		final PDDocumentDocBuilder finalDoc = new PDDocumentDocBuilder(
				scratchFileProvider.createScratchFile(), cosWriter);

		try {
			try {
				// On an I/O failure the partial output file is deleted before the error is
				// rethrown as DocBuilderException.
				saveDocument(finalDoc, cosWriter, scratchFileProvider);
			} catch (IOException e) {
				outputFile.delete(parentId);
				throw new DocBuilderException(e.getMessage(), e);
			} finally {
				// The stream is closed before readOnlyCopy so the copy sees all written bytes.
				jiIOUtil.closeQuietly(stream);
			}
			return outputFile.readOnlyCopy();
		} finally {
			// Writer, document and scratch files are released on every path, including success,
			// after the read-only copy exists.
			cosWriter.close();
			finalDoc.close();
			scratchFileProvider.releaseResources();
		}
	}

	/**
	 * This will take our document structure and create the final target
	 * document.
	 *
	 * @param finalDoc
	 * @param cosWriter
	 * @param scratchFileProvider
	 * @throws IOException
	 * @throws DocBuilderException
	 * @throws TimeoutException
	 * @throws InterruptedException
	 */
	private void saveDocument(final PDDocumentDocBuilder finalDoc,
			final COSWriterDocBuilder cosWriter,
			final ScratchFileProviderJiPdf scratchFileProvider)
			throws IOException, DocBuilderException, InterruptedException, TimeoutException {
		// The order follows the PDF file layout: header and info, then page bodies, then
		// encryption and catalog, and last the cross-reference table and trailer, which need the
		// offsets of everything written before them.
		try {
			cosWriter.doWriteHeader(finalDoc.getDocument());
			cosWriter.writeBodyInfo();
			processContent(finalDoc, cosWriter, scratchFileProvider);
			cosWriter.writeBodyEncrypt();
			cosWriter.writeBodyCatalog();
			cosWriter.doWriteXRef(finalDoc.getDocument());
			cosWriter.doWriteTrailer(finalDoc.getDocument());
		} catch (COSVisitorException e) {
			throw new DocBuilderException(e.getMessage(), e);
		}
	}

	/**
	 * Update the links in the finalDoc.
	 *
	 * @param finalDoc
	 *            document to update
	 * @param finalPageNumber
	 *            page in document to update
	 * @param replacement
	 *            for the notification mapping
	 * @param sourceForPage
	 *            document from which the replacement page came
	 * @throws IOException
	 *             if the reading of the page fails
	 */
	@SuppressWarnings("unchecked")
	private void updateLinksUsingPageReference(PDDocument finalDoc, int finalPageNumber,
			Map<PageSource, Integer> replacement, DocumentSource sourceForPage) throws IOException
	{
		// finalPageNumber is 1-based, so page 1 is index 0.
		PDPage newPage = (PDPage) finalDoc.getDocumentCatalog().getAllPages().get(finalPageNumber - 1);
		List<PDAnnotation> annotations = newPage.getAnnotations();
		List<PDAnnotation> newAnnotationList = null;

		// An empty annotation list is cleared to null rather than left as an empty array.
		if (annotations.isEmpty()) {
			// Nothing to change, might as well exit.
			newPage.setAnnotations(null);
			return;
		} else {
			newAnnotationList = new ArrayList<PDAnnotation>();
		}

		for (PDAnnotation annot : annotations)
		{
			if (annot instanceof PDAnnotationLink) {
				PDAnnotationLink pdLink = (PDAnnotationLink) annot;
				PDAction action = pdLink.getAction();
				PDDestination dest;
				if (action instanceof PDActionGoTo)
				{
					dest = ((PDActionGoTo) action).getDestination();
				}
				else
				{
					dest = pdLink.getDestination();
				}
				if (dest instanceof PDPageDestination) {
					int pageNumber = ((PDPageDestination) dest).getPageNumber();
					// Keys use the page number set by rewritePageReferencesAsPageNumber in the
					// source document; a negative number means the target was outside that
					// document.
					Integer changedPage = pageNumber < 0 ? null : replacement.get(new PageSource(sourceForPage, pageNumber));
					if (changedPage != null) {
						// Copy the destination so the old one is left untouched
						COSArray badArray = new COSArray();
						badArray.addAll(((PDPageDestination) dest).getCOSArray());

						COSArray updatedCOSArray = badArray;
						// The destination is copied so the source document's link objects are not
						// changed when they are shared.
						PDDestination updatedDest = PDPageDestination.create(updatedCOSArray);

						// find the updated page in the built document
						PDPage updatedPage = (PDPage) finalDoc.getDocumentCatalog().getAllPages().get(changedPage - 1);
						((PDPageDestination) updatedDest).setPage(updatedPage);

						// The link dictionary is copied too, and so is the go-to action below,
						// because both can carry the destination.
						COSDictionary copy1 = new COSDictionary(pdLink.getDictionary());
						PDAnnotationLink newLink = new PDAnnotationLink(copy1);
						newLink.setDestination(updatedDest);

						if (action instanceof PDActionGoTo)
						{
							COSDictionary actionCopy = new COSDictionary(action.getCOSDictionary());
							PDActionGoTo newAction = new PDActionGoTo(actionCopy);
							newAction.setDestination(updatedDest);
							newLink.setAction(newAction);
						}
						newAnnotationList.add(newLink);
					}
					// otherwise the target page is not part of the built document, so the link is dropped
				} else {
					// Non-page link, we have nothing to do
					newAnnotationList.add(pdLink);
				}
			}
			else
			{
				// Non-link annotations, leave untouched
				newAnnotationList.add(annot);
			}
		}
		// If every link was dropped the page gets no annotation array instead of an empty one.
		if (newAnnotationList.isEmpty()) {
			newPage.setAnnotations(null);
		} else {
			newPage.setAnnotations(newAnnotationList);
		}
	}

	/**
	 * Determine if the PDF is a printable one.
	 *
	 * @param doc
	 *            the document to check
	 * @return a {@code boolean} that states if the document is printed
	 * @throws IOException
	 */
	private boolean isPrintedPDF(PDDocument doc) throws IOException {
		// The document counts as a print document when its open action, or any JavaScript string
		// found by JSPrintCOSVisitor, contains "this.print".
		boolean printDoc = false;

		// fast track
		PDDestinationOrAction openAction = doc.getDocumentCatalog().getOpenAction();
		if (openAction != null && openAction instanceof PDActionJavaScript) {
			PDActionJavaScript js = (PDActionJavaScript) openAction;
			printDoc = js.getAction().getAsString().contains("this.print");
		}

		if (!printDoc) {
			try {
				Object copied = doc.getDocument().accept(new JSPrintCOSVisitor());

				if (copied != null && copied instanceof COSString) {
					printDoc = copied.toString().contains("this.print");
				}
			} catch (COSVisitorException e) {
				throw new IOException(e.getMessage(), e);
			}
		}
		return printDoc;
	}

	private void processContent(PDDocumentDocBuilder finalDoc, COSWriterDocBuilder cosWriter, ScratchFileProviderJiPdf scratchFileProvider) throws IOException, InterruptedException, TimeoutException {
		List<HasDocumentSource> pageList = new ArrayList<HasDocumentSource>();
		flattenDocumentPages(model, infoMap, pageList);
		DocBuilderPagesHelper pageHelper = new DocBuilderPagesHelper(pageList);
		// Each page in flattened order maps to its 1-based position in the built document, so
		// links can be redirected to wherever their target page ended up.
		Map<PageSource, Integer> pagePositionChangeMap = buildPositionChangeMap(pageList);

		boolean printedPDF = false;
		pagesProcessed = 0;
		for (Iterator<DocumentSource> documentSourceIterator = pageHelper.getDocumentSources(); documentSourceIterator.hasNext();)
		{
			DocumentSource nextSource = documentSourceIterator.next();
			SplittablePDDocument subDoc = getSplittablePDDocument(nextSource, scratchFileProvider);
			try {
				// Once one source is a print document the whole result is; later sources are not
				// checked again.
				printedPDF = printedPDF == true ? true : isPrintedPDF(subDoc);
				List<HasDocumentSource> pagesBySource = pageHelper.getPagesBySource(nextSource);
				List<Integer> pagePositionsInBuiltDocumentBySource = pageHelper.getPagePositionsInBuiltDocumentBySource(nextSource);

				List<PDPage> addedPages = addPages(finalDoc, pagesBySource, pagePositionsInBuiltDocumentBySource, subDoc.getDocumentCatalog().getAllPages());

				// Pages are added before links are updated because the link targets must already
				// exist in the final document.
				processInterruptProvider.interruptIfRequired();

				updateLinkReferences(pagePositionsInBuiltDocumentBySource, finalDoc, pagesBySource, pagePositionChangeMap);

				for (PDPage doc : addedPages) {
					// Pages are written to the output as soon as their links are set, so each
					// source document can be closed before the next is loaded.
					cosWriter.writeBodyPage(doc.getCOSObject());
				}

				processInterruptProvider.interruptIfRequired();
			} catch (DocBuilderException e) {
				//Unwrap, rethrow
				throw new IOException(e.getMessage(), e);
			} finally {
				cleanupDocument(subDoc, nextSource, infoMap, logger);
			}
		}// for all docs to be pulled from
		// Filler pages left after every source has been processed mean a position was never
		// filled; the build fails instead of writing an incomplete document.
		if (finalDoc.fillerPagesExists()) {
			throw new IOException("There was an error adding pages to the document. Some pages were not correctly added to the target document.");
		}
		if (printedPDF) {
			PDActionJavaScript openAction = new PDActionJavaScript("this.print({bUI: true,bSilent: false,bShrinkToFit: true});");
			finalDoc.getDocumentCatalog().setOpenAction(openAction);
		}
	}

	/**
	 * Adds the requested pages of one source document to the built document.
	 *
	 * @param finalDocument
	 * @param pagesBySource
	 * @param pagePositionsInBuiltDocumentBySource
	 * @param allPages
	 * @return the pages that were added
	 * @throws IOException
	 * @throws TimeoutException
	 * @throws InterruptedException
	 * @throws DocBuilderException
	 */
	private List<PDPage> addPages(final PDDocumentDocBuilder finalDocument, List<HasDocumentSource> pagesBySource, List<Integer> pagePositionsInBuiltDocumentBySource, List<PDPage> allPages)
			throws IOException, DocBuilderException, InterruptedException, TimeoutException {
		final List<PDPage> addedPages = new ArrayList<PDPage>();
		int pageIndex = 0;

		for (Object objDoc : pagesBySource) {
			final DocBuilderPage currentPage = (DocBuilderPage) objDoc;
			// Original page numbers are 1-based; a number past the end of the source is rejected,
			// but a number below 1 is not checked here.
			final int pageNumber = currentPage.getOriginalPageNumber() - 1;
			if (pageNumber >= allPages.size())
				throw new DocBuilderException(jiMsgConstants.docBuilderInvalidPageRange, "Invalid page index");

			final PDPage docPage = allPages.get(pageNumber);
			final PDPage pdPage = new PDPage(new COSDictionary(docPage.getCOSDictionary()));
			PDPageNode parent = pdPage.getParent();
			// Parent is null when you are dealing with the root node, the resources are owned locally otherwise
			PDResources resources = parent == null || pdPage.getResources() != null ? null:parent.findResources();

			if (resources != null) {
				resources = copyResources(resources);
			}

			PDStream contents = pdPage.getContents();

			// Unused resources are pruned only when the page carries inherited resources and has
			// content to scan.
			if (contents != null && resources != null) {
				OptStreamWalker glyphWalker = new OptStreamWalker(contents.getStream(), 1000);
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DOC_BUILDER) && logger != null) {
					logger.log("Removing unused resources");
				}
				long startTime = System.currentTimeMillis();
				new ResourceRemover(resources, glyphWalker, logger).removeUnusedResources();
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DOC_BUILDER) && logger != null) {
					logger.log("Finished removing unused resources: " + (System.currentTimeMillis() - startTime) + "ms");
				}
			}

			if (resources != null) {
				pdPage.setResources(resources);
			}

			Rotation newRotation = handleRotation(currentPage, pdPage);

			// With no combined rotation but an explicit request, any rotation left on the page is
			// reset to 0.
			if (newRotation != null) {
				pdPage.setRotation(newRotation.getDegrees());
			} else if (currentPage.getRotation() != null) {
				if (pdPage.getRotation().intValue() != 0) {
					pdPage.setRotation(0);
				}
			}

			// Positions are 1-based and given in the same order as pagesBySource, so pageIndex
			// walks both lists together.
			finalDocument.addPage(pdPage, pagePositionsInBuiltDocumentBySource.get(pageIndex++) - 1);
			addedPages.add(pdPage);
			pagesProcessed++;
			statusListener.setProgress(pagesProcessed);
			processInterruptProvider.interruptIfRequired();
		}
		return addedPages;
	}

	/**
	 * Sets the proper references for the given pages
	 *
	 * @param pagePositionsInBuiltDocumentBySource
	 * @param finalDocument
	 * @param pagesBySource
	 * @param pagePositionChangeMap
	 * @throws IOException
	 */
	private void updateLinkReferences(List<Integer> pagePositionsInBuiltDocumentBySource, final PDDocumentDocBuilder finalDocument, List<HasDocumentSource> pagesBySource,
			Map<PageSource, Integer> pagePositionChangeMap) throws IOException {
		int pageIndex = 0;
		for (Object objDoc : pagesBySource) {
			final DocBuilderPage currentPage = (DocBuilderPage) objDoc;
			final DocumentSource originalSource = currentPage.getOriginalSource();
			// Each page's links are resolved against its own original source, because the map keys
			// pair a source with a page number.
			updateLinksUsingPageReference(finalDocument, pagePositionsInBuiltDocumentBySource.get(pageIndex++), pagePositionChangeMap, originalSource);
		}
	}

	/**
	 * This sets up our map for updating links with page references
	 *
	 * @param pageList
	 * @return
	 */
	private Map<PageSource, Integer> buildPositionChangeMap(List<HasDocumentSource> pageList) {
		final Map<PageSource, Integer> pagePositionChangeMap = new HashMap<PageSource, Integer>();
		// Positions start at 1, matching the page numbers used in PDF page destinations.
		int i = 1;
		for (HasDocumentSource doc : pageList) {
			DocBuilderPage docBuilderPage = (DocBuilderPage) doc;
			pagePositionChangeMap.put(new PageSource(docBuilderPage), i);
			i++;
		}
		return pagePositionChangeMap;
	}

	/**
	 * Handle rotation methodology for pages. The rotation requested for the
	 * page is combined with the rotation already set on the PDF page.
	 *
	 * @param currentPage
	 *            - we need the info for compensating the affected page
	 * @param pdPage
	 *            - and the PDPage we are meant to be rotating.
	 * @return
	 */
	private Rotation handleRotation(DocBuilderPage currentPage, PDPage pdPage) {
		Rotation requestRotation = currentPage.getRotation();
		Integer pageRotationObj = pdPage.getRotation();
		// A page with no rotation entry counts as 0 degrees.
		int pageRotationInt = pageRotationObj == null ? 0 : pageRotationObj;
		Rotation pageRotation = Rotation.fromDegrees(pageRotationInt);

		Rotation output = Rotation.combine(requestRotation, pageRotation);

		return output;
	}

	/**
	 * Convert a documentSource into a document provided by the
	 * PDFParserXRefSplitable
	 *
	 * @param ds
	 * @return
	 * @throws IOException
	 */
	private SplittablePDDocument getSplittablePDDocument(DocumentSource ds, ScratchFileProviderJiPdf scratchFileProvider) throws IOException {
		// Throws NullPointerException when infoMap has no entry for ds.
		LocalDocumentSource subDocSource = infoMap.get(ds).getResourceHandler().getDocumentSource(ResourceKey.DOCUMENT);
		SplittablePDDocument subDocument = null;
		boolean success = false;
		try {
			jiRandomAccessExtended event = subDocSource.getRandomAccess();
			subDocument = PDFParserXRefSplittable.load(new jiPdfRandomAccess(event), scratchFileProvider, logger);

			rewritePageReferencesAsPageNumber(subDocument);
			success = true;
			return subDocument;
		} finally {
			// Any failure, including a runtime exception, closes and releases what was loaded and
			// is reported as an IOException.
			if (!success) {
				cleanupDocument(subDocument, ds, infoMap, logger);
				throw new IOException("Unable to load document for document building.");
			}
		}
	}

	/**
	 * Walk the DocumentModel and flatten all the pages defined within it in the
	 * list object passed in. We are keying off the HasDocumentSource interface
	 * and the DocBuilderPage notification. We are also filling out the pages in
	 * the HasPageCount interface, based on our access to the loaded document by
	 * reference.
	 *
	 * @param documentPages
	 *            -may we be passed recursively
	 * @param documentMap
	 *            -map of renderInformation (needed for page count)
	 * @param pageList
	 *            -out param, used to flatten the structure.
	 * @see HasDocumentSource
	 * @see com.ibm.dv.docbuilder.model.DocBuilderPage
	 * @see RenderInformation
	 */
	public static void flattenDocumentPages(HasDocumentPageCount documentPages, Map<DocumentSource, RenderInformation> documentMap, List<HasDocumentSource> pageList) {
		if (documentPages.getOriginalSource() != null) {
			DocumentSource ds = documentPages.getOriginalSource();
			RenderInformation renderInfo = documentMap.get(ds);
			// Record the page count of the original document
			documentPages.setNumberOfPagesInOriginalDocument(renderInfo.getNumPages());
		}

		for (HasDocumentSource doc : documentPages) {
			if (doc instanceof DocBuilderPage) {
				pageList.add(doc);
			} else {
				// Anything that is not a single page is treated as a nested group and flattened in
				// place, which keeps the page order.
				flattenDocumentPages(documentPages.getDocumentPageCounter(doc.getOriginalSource()), documentMap, pageList);
			}
		}
	}

	/**
	 * Provider for creating a scratch file output rather than a ByteArray. This
	 * should create temp files in the temporary location set up by
	 * {@link jiFileUtils}
	 */
	private static class ScratchFileProviderJiPdf implements ScratchFileProvidable {
		final List<jiFile> createdFiles;
		final String parentId;

		ScratchFileProviderJiPdf(String parentId) {
			// Synchronized because the splitter may ask for scratch files from other threads.
			this.createdFiles = Collections.synchronizedList(new ArrayList<jiFile>());
			this.parentId = parentId;
		}

		@Override
		public RandomAccess createScratchFile() throws IOException {
			final jiFile tmpFile = jiFileUtils.createTemporaryFile(parentId, "docbuilder_scratch2", 10 * 1024, false);
			createdFiles.add(tmpFile);
			return new jiPdfRandomAccess(tmpFile);
		}

		void releaseResources() { // cleanup
			for(final Iterator<jiFile> iterator = createdFiles.iterator(); iterator.hasNext();) {
				final jiFile nextFile = iterator.next();
				try {
					// A file that cannot be deleted is logged and still removed from the list, so
					// a second release does not retry it.
					nextFile.delete(parentId);
				} catch (IOException e) {
					jiLogManager.handleException(parentId, e);
				}
				iterator.remove();
			}
		}
	} // end of class ScratchFileProviderJiPdf

	/**
	 * The purpose of this class is to act as a key that references cross document links from their originating source and page,
	 * so that we can match against the final target document.
	 *
	 *
	 */
	private static class PageSource {
		private final DocumentSource doc;
		private final int page;

		/**
		 * Pages are keyed by source and 1-based original page number.
		 */
		PageSource(DocBuilderPage page) {
			this.doc = page.getOriginalSource();
			this.page = page.getOriginalPageNumber();
		}

		PageSource(DocumentSource doc, int page) {
			this.doc = doc;
			this.page = page;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((doc == null) ? 0 : doc.hashCode());
			result = prime * result + page;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			PageSource other = (PageSource) obj;
			if (doc == null) {
				if (other.doc != null)
					return false;
			} else if (!doc.equals(other.doc))
				return false;
			if (page != other.page)
				return false;
			return true;
		}
	}

	/**
	 * Copies a resource dictionary and each category dictionary in it (fonts, images, ...), so
	 * entries can be removed from the copy without touching the resources other pages share.
	 */
	private static PDResources copyResources(PDResources resources) {
		COSDictionary source = resources.getCOSDictionary();
		COSDictionary copy = new COSDictionary(source);
		for (COSName key : source.keySet()) {
			COSBase value = source.getDictionaryObject(key);
			if (value instanceof COSDictionary) {
				copy.setItem(key, new COSDictionary((COSDictionary) value));
			}
		}
		return new PDResources(copy);
	}

}
