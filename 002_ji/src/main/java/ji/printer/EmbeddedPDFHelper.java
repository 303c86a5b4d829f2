/*
 * Builds a PDF for printing, either from one source PDF or from a list of pages drawn from several
 * sources. It can add annotations and interleave separately rendered pages, then writes the result
 * to a temporary file. The working PDDocument and every stream and source opened are kept in
 * fields, so calls must follow an order. For multipart input, getMultiSourceArray comes before
 * contructPDFDocument. contructPDFDocument must come before embeddedAnnotations, combineDocuments,
 * removeMetaData and saveFile. getOutPutFile returns the written file, and clearResources closes
 * everything and deletes that file, so the output must be used before clearResources runs.
 */
package ji.printer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ji.decoder.pdf.io.jiPdfRandomAccess;
import ji.document.datasource.LocalDocumentSource;
import ji.document.datasource.jiDocumentDataSource;
import ji.document.jiDocument;
import ji.io.jiFile;
import ji.io.jiFileUtils;
import ji.io.jiIOUtil;
import ji.io.jiOutputStreamWrapper;
import ji.logging.TraceLogger;
import ji.printer.annotations.AnnotationFontFinderHelper;
import ji.printer.annotations.AnnotationInputFormatHelper;
import ji.printer.annotations.EmbeddedPrintSupportHelper;
import ji.printer.annotations.ImageStampUrlResolver;
import ji.printer.annotations.PdfNativeAnnotationTranslator;
import ji.streamer.cache.DocumentSourceIterable;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.ResourceKey;
import ji.streamer.client.jiViewONERequest;
import ji.streamer.servlet.WorkerServlet;
import ji.util.jiURLFragmentUtil;
import ji.util.jiUtil;
import ji.util.jiViewerEnvironment;

import org.apache.pdfbox.io.ScratchFile;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdfwriter.COSWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

/**
 * This class is responsible for helping to embed the
 * newly rendered PDF Pages into the original, or printable PDF document.
 */
public class EmbeddedPDFHelper
{
	/**
	 * Working document; combineDocuments replaces it with a new document holding the interleaved
	 * pages.
	 */
	private PDDocument doc = null;
	private jiFile tempFileBuilder = null;
	private COSWriter writer = null;
	private WorkerServlet servlet = null;
	private jiViewONERequest request = null;
	private DocumentSourceIterable iterable = null;
	private jiPdfRandomAccess access = null;
	private TraceLogger logger = null;
	/**
	 * Page locators set by getMultiSourceArray. When non-null, contructPDFDocument assembles the
	 * document page by page instead of loading the single source.
	 */
	private jiDocument.PageLocator[] pages = null;
	/**
	 * Parsed source documents, indexed like pages. Entries for non-PDF pages stay null, and pages
	 * from the same source share one instance.
	 */
	private PDDocument[] docs = null;
	private LocalDocumentSource localDocSrc = null;
	private BufferedOutputStream builderOutStream;
	/**
	 * Kept so clearResources can close both the rendered document and the document that
	 * combineDocuments replaced.
	 */
	private PDDocument renderedDoc = null;
	private PDDocument embeddedDoc = null;
	private LocalDocumentSource combiningLD = null;
	private AnnotationFontFinderHelper annotationFontFinderCallback = null;


	/**
	 * Constructor for EmbeddedPDFHelper
	 */
	public EmbeddedPDFHelper(WorkerServlet servletValue, jiViewONERequest requestValue, TraceLogger loggerValue) {
		servlet = servletValue;
		request = requestValue;
		logger = loggerValue;
	}

	/**
	 * Load original PDF entire from handler or individual page objects from rendered pdf pages into a PDDocument
	 */
	public PDDocument contructPDFDocument(ResourceHandler handler) throws IOException
	{
		// The COSWriter is created here, so saveFile works only after this method has run.
		tempFileBuilder = jiFileUtils.createTemporaryFile(servlet.getParentId(), "pdfEmbedding_out_builder", 10240, false);
		builderOutStream = new BufferedOutputStream(new jiOutputStreamWrapper(tempFileBuilder));
		writer = new COSWriter(builderOutStream);
		
		// Without a page list from getMultiSourceArray, the whole document comes from the
		// handler's single document source.
		if (pages == null) {
			localDocSrc = handler.getDocumentSource(ResourceKey.DOCUMENT);
			pages = null;
		}
		else
		{
			localDocSrc = null;
		}
		
		// Parsers use scratch storage under this per-parent cache path.
		File cacheFile = new File(jiCacheFile.getCacheFile(servlet.getParentId()).getCachePath());

		if (localDocSrc != null)
		{
			access = new jiPdfRandomAccess(localDocSrc.getRandomAccess());
			PDFParser parser = new PDFParser(access.getApachePdfRandomAccess(), new ScratchFile(cacheFile));
			parser.parse();

			doc = parser.getPDDocument();

			log("PDF loaded");
		}
		else
		{
			doc = new PDDocument();

			docs = new PDDocument[pages.length];

			int dupIndex = -1;
			for (int i = 0; i < pages.length; i++)
			{
				if (!"application/pdf".equals(pages[i].getMimetype()))
				{//pages whose source is not a PDF are skipped
					continue;
				}
				LocalDocumentSource ld = pages[i].getDocumentSource();
				// When an earlier page has the same original source, its parsed document is reused
				// so the file is parsed only once. For example, with pages from a.pdf, b.pdf and
				// a.pdf, index 2 shares docs[0].
				dupIndex = lookForDuplicateSources(pages, ld.getOriginalSource(), i);//check for prior same resource
				if (dupIndex != -1)
				{
					docs[i] = docs[dupIndex];
				}
				else
				{
					access = new jiPdfRandomAccess(ld.getRandomAccess());
					PDFParser parser = new PDFParser(access.getApachePdfRandomAccess(), new ScratchFile(cacheFile));
					parser.parse();
					docs[i] = parser.getPDDocument();
				}
				log("Multipart - PDF [" + i + "] loaded");
				// pageNumber is one-based, so pageNumber 3 selects page index 2 of the source
				// document.
				doc.addPage(docs[i].getPage(pages[i].pageNumber - 1));
				// A reader opened for this page is closed once the page has been added. Resetting
				// access to null keeps a later reused page from closing it again.
				if (access != null)
				{
					try
					{
						access.close();
						access = null;
					}
					catch (Exception e)
					{
						jiLogManager.handleException(servlet.getParentId(), e);
					}
				}
			}
		}
		return doc;
	}

	/**
	 * Searches backwards from curIndex - 1 for the nearest earlier URI that equals originalSource
	 * once its fragment is stripped, and returns its index or -1. For [a.pdf#pageNumber=1, b.pdf,
	 * a.pdf#pageNumber=2] and index 2, it returns 0.
	 */
	private int lookForDuplicateSources(List<URI> docSources, String originalSource, int curIndex)
	{
		int dupIndex = -1;
		for (int i = curIndex - 1; i >= 0; i--)
		{
			String compare = jiURLFragmentUtil.stripFragment(docSources.get(i));
			if (originalSource.equals(compare))
			{
				dupIndex = i;
				break;
			}
		}
		return dupIndex;
	}

	/**
	 * Same backward search over page locators, comparing the original source of each locator's
	 * document source.
	 */
	private int lookForDuplicateSources(jiDocument.PageLocator[] docSources, String originalSource, int curIndex)
	{
		int dupIndex = -1;
		for (int i = curIndex - 1; i >= 0; i--)
		{
			if (originalSource.equals(docSources[i].getDocumentSource().getOriginalSource()))
			{
				dupIndex = i;
				break;
			}
		}
		return dupIndex;
	}

	/**
	 * Method to create PDF Annotations for a document
	 * 
	 * @param annData The annotation data
	 * @param annDataHelper decides whether printing with embedded annotations is allowed
	 * @param docsFolder the upload folder
	 * @param print passed on to the annotation translator
	 * @param forcePrint passed on to the annotation input format helper
	 * @param numPdfPages the number of PDF pages
	 * @param renderedPdfPages which pages are rendered
	 * @throws Exception
	 */
	public void embeddedAnnotations(String annData, EmbeddedPrintSupportHelper annDataHelper, 
			String docsFolder, boolean print, boolean forcePrint, int numPdfPages, boolean[] renderedPdfPages) throws Exception
	{
		// When annotations are present but embedding is not allowed, nothing is embedded and
		// nothing is logged.
		if (!jiUtil.isEmpty(annData))
		{
			if (annDataHelper.isPrintWithEmbeddedAllowed())
			{
				log("Annotations present, embedding annotations.");
				AnnotationInputFormatHelper helper = new AnnotationInputFormatHelper(forcePrint, numPdfPages, servlet.getParentId());
				// The font finder is created once and reused by later calls on this helper.
				if (annotationFontFinderCallback == null)
				{
					annotationFontFinderCallback = new AnnotationFontFinderHelper(servlet.getParentId());
				}

				PdfNativeAnnotationTranslator translator = new PdfNativeAnnotationTranslator(logger, request.getDocumentConfig());


				ImageStampUrlResolver resolver = new ImageStampUrlResolver(request.getDocumentConfig(),
						jiViewerEnvironment.getEnvironment(servlet.getParentId()), servlet);

				// Annotations are written into doc, so this must run after contructPDFDocument.
				// renderedPdfPages tells the translator which pages were rendered.
				translator.embedPDFAnnotations(doc, renderedPdfPages, annData, helper, annotationFontFinderCallback, resolver, docsFolder, print, servlet);
			}
		}
		else
		{
			log("Annotations are not present for this document. No annotations will be embedded.");
		}
	}


	/**
	 * Removes Metadata entries in the file
	 */
	public void removeMetaData()
	{
		// Drops the catalog's metadata stream from the working document; doc must already be
		// built.
		doc.getDocumentCatalog().setMetadata(null);
	}

	/**
	 * Output embedded PDF document to file
	 * 
	 * @throws IOException
	 */
	public void saveFile() throws IOException
	{
		// Writes whatever doc currently is, so calling this after combineDocuments saves the
		// combined pages. The flush pushes buffered bytes into the temporary file, while the
		// stream stays open until clearResources.
		writer.write(doc);
		builderOutStream.flush();
	}

	public jiFile getOutPutFile()
	{
		// Null before contructPDFDocument has run.
		return tempFileBuilder;
	}
	
	/**
	 * Clear all PDDocument holders and close external streams
	 */
	public void clearResources(ResourceHandler handler)
	{
		// The output file is closed and deleted first, so getOutPutFile must be consumed before
		// this call.
		if (tempFileBuilder != null)
		{
			jiIOUtil.closeQuietly(tempFileBuilder);
			try
			{
				tempFileBuilder.delete(servlet.getParentId());
			}
			catch (IOException e)
			{
				jiLogManager.handleException(servlet.getParentId(), e);
			}
		}
		if (access != null)
		{
			try
			{
				access.close();
			}
			catch (Exception e)
			{
				jiLogManager.handleException(servlet.getParentId(), e);
			}
		}
		if (writer != null)
		{
			try
			{
				writer.close();
			}
			catch (Exception e)
			{
				jiLogManager.handleException(servlet.getParentId(), e);
			}
		}
		if (builderOutStream != null)
		{
			try
			{
				builderOutStream.close();
			}
			catch (Exception e)
			{
				jiLogManager.handleException(servlet.getParentId(), e);
			}
		}
		// The single document source is released only on the single-source path; multipart sources
		// are released through the iterable below.
		if (localDocSrc != null)
		{
			try
			{
				handler.releaseDocumentSource(ResourceKey.DOCUMENT);
			}
			catch (Exception e)
			{
				jiLogManager.handleException(servlet.getParentId(), e);
			}
		}
		if (pages != null)
		{
			try
			{
				iterable.releaseAllDocumentSources();
			}
			catch (Exception e)
			{
				jiLogManager.handleException(servlet.getParentId(), e);
			}
		}
		// Every close has its own catch, so a failure is logged and the remaining resources are
		// still released.
		if (docs != null)
		{
			for (int i = 0; i < docs.length; i++)
			{
				try
				{
					if (docs[i] != null)
					{
						docs[i].close();
					}
				}
				catch (Exception e)
				{
					jiLogManager.handleException(servlet.getParentId(), e);
				}
			}
		}
		if (doc != null)
		{
			try
			{
				doc.close();
			}
			catch (Exception e)
			{
				jiLogManager.handleException(servlet.getParentId(), e);
			}
		}
		if (renderedDoc != null)
		{
			try
			{
				renderedDoc.close();
			}
			catch (Exception e)
			{
				jiLogManager.handleException(servlet.getParentId(), e);
			}
		}
		if (embeddedDoc != null) {
			try {
				embeddedDoc.close();
			} catch (Exception e) {
				jiLogManager.handleException(servlet.getParentId(), e);
			}
		}
		if (combiningLD != null) {
			try {
				combiningLD.delete(servlet.getParentId());
			} catch (Exception e) {
				jiLogManager.handleException(servlet.getParentId(), e);
			}
		}
	}
	
	/**
	 * Check source document to verify if it contains digital signatures
	 */
	public boolean documentContainsESignatures(PDDocument document)
	{
		List<?> dicts = null;
		try
		{
			dicts = document.getSignatureDictionaries();
		}
		catch (IOException e)
		{
		}
		// Returns false both when the document has no signature dictionaries and when reading them
		// fails with IOException.
		return dicts != null ? dicts.size() > 0 : false;
	}

	private void log(String msg)
	{
		logger.log(msg);
	}
	
	/**
	 * Maps each part of a multipart source to a page locator. The page number comes from the
	 * pageNumber parameter of the URI fragment, defaulting to 1. If the source is not multipart or
	 * ds is null, pages is returned unchanged, so it stays null and contructPDFDocument loads the
	 * single document.
	 */
	public jiDocument.PageLocator[] getMultiSourceArray(ResourceHandler handler, jiDocumentDataSource ds)
	{
		iterable = new DocumentSourceIterable(handler);
		if (iterable.isMultipart() && (ds != null))
		{
			Iterator<LocalDocumentSource> it = iterable.iterator();
			int index = 0;
			final ArrayList<jiDocument.PageLocator> multiPageLocator = new ArrayList<jiDocument.PageLocator>();
			while (it.hasNext())
			{
				// The URI list is read at the same index as the iterator's current position.
				URI uri = ds.getDocumentSource().get(index);
				String pageParam = jiURLFragmentUtil.extractParameterFromURL(uri.toString(), "pageNumber", "1");
				int dupIndex = lookForDuplicateSources(ds.getDocumentSource(), jiURLFragmentUtil.stripFragment(uri), index);
				int pageNumber = jiUtil.parseInt(pageParam, 1);

				jiDocument.PageLocator locator = new jiDocument.PageLocator();
				// For a repeated source, the earlier locator's document source is reused, but the
				// iterator still advances to stay in step with index. For example,
				// a.pdf#pageNumber=1 then a.pdf#pageNumber=4 give two locators sharing one source
				// with pages 1 and 4.
				if (dupIndex != -1)
				{
					locator.ds = multiPageLocator.get(dupIndex).ds;
					it.next();
				}
				else
				{
					locator.ds = it.next();
				}
				locator.localMimetype = locator.ds.getMimeType();
				locator.pageNumber = pageNumber;
				multiPageLocator.add(locator);
				++index;
			}
			pages = multiPageLocator.toArray(new jiDocument.PageLocator[multiPageLocator.size()]);
		}
		return pages;
	}
	
	/**
	 * Interleaves pages from a separately rendered PDF with pages of the current document,
	 * following renderedPages. If the callback fails or returns null, it returns null and leaves
	 * doc unchanged. If loading or interleaving fails, doc is set to null and null is returned.
	 */
	public PDDocument combineDocuments(boolean[] renderedPages, ConstructRenderedDocumentCallback callback) throws IOException
	{
		jiPdfRandomAccess combiningRA = null;
		renderedDoc = null;
		// The previous document is kept in embeddedDoc so its pages stay available and
		// clearResources can close it.
		embeddedDoc = doc;
		jiFile renderedOutput = null;
		try
		{
			renderedOutput = callback.constructRendered();
		}
		catch (Exception e)
		{
			jiLogManager.handleException(servlet.getParentId(), e);
		}
		
		if (renderedOutput == null) {
			return null;
		}
		
		try
		{
			// The rendered file's source is kept so clearResources can delete it.
			combiningLD = renderedOutput.getDocumentSource();
			File cacheFile = new File(jiCacheFile.getCacheFile(servlet.getParentId()).getCachePath());
			combiningRA = new jiPdfRandomAccess(combiningLD.getRandomAccess());
			PDFParser parser = new PDFParser(combiningRA.getApachePdfRandomAccess(), new ScratchFile(cacheFile));
			parser.parse();

			renderedDoc = parser.getPDDocument();
			
			log("Rendered PDF loaded");
			
			// interleave the rendered pages with the pages of the embedded document
			doc = new PDDocument();
			int k = 0;//index into the rendered document
			int j = 0;//index into the embedded document
			// k and j advance independently. For renderedPages [true, false, true], the result is
			// rendered page 0, embedded page 0, then rendered page 1, so the rendered document
			// needs as many pages as there are true entries.
			for (int i = 0; i < renderedPages.length; i++)
			{
				if (renderedPages[i])
				{ //we have a rendered pdf page
					PDPage page = renderedDoc.getPage(k++);
					doc.addPage(page);
				}
				else
				{//take a page from the original document
					PDPage page = embeddedDoc.getPage(j++);
					doc.addPage(page);
				}
			}
		}
		catch (Exception e)
		{
			jiLogManager.handleException(servlet.getParentId(), e);
			doc = null;
		}
		finally
		{
			// Only the random-access reader is closed here; the parsed rendered document stays
			// open in renderedDoc until clearResources.
			if (combiningRA != null)
			{
				combiningRA.close();
			}
		}
		
		return doc;
	}
	
	public interface ConstructRenderedDocumentCallback
	{
		jiFile constructRendered() throws Exception;
	}
}
