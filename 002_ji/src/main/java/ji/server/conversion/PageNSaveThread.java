/*
 * Converts a document to a PDF file, trying an embedded path first and rendering as the fallback.
 * If the helper allows it, the embedded path builds a PDDocument from the source, merges in
 * rendered output for non-PDF pages, strips metadata and saves. If the document has eSignatures,
 * the result is null or any step throws other than by cancellation, every page is rendered into a
 * PDF through jiPrintPdfNonThread instead. The helpers and the document stay in fields so
 * clearResources can release them once the caller has used the file. The class is also the print
 * job's progress listener and records page counts.
 */
package ji.server.conversion;

import java.io.OutputStream;
import java.util.concurrent.CancellationException;

import ji.document.DocumentProgressListener;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.io.jiFile;
import ji.io.jiIOUtil;
import ji.logging.TraceLogger;
import ji.printer.EmbeddedPDFHelper;
import ji.printer.HeaderFooterWorker;
import ji.printer.RenderedPrintHelper;
import ji.printer.annotations.EmbeddedPrintSupportHelper;
import ji.printer.jiPrintPdfNonThread;
import ji.res.PrintSettings;
import ji.res.jiPaper;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.client.jiViewONERequest;
import ji.streamer.servlet.RenderInformation;
import ji.streamer.servlet.WorkerServlet;
import ji.streamer.servlet.WorkerThreadId;
import ji.streamer.splitter.jiSplittableDocument;
import ji.toolkit.jiToolkit;
import ji.util.jiUtilSimple;

import org.apache.pdfbox.pdmodel.PDDocument;

import valritor.logging.TraceLoggerImpl;
import valritor.logging.jiLogManager;

public class PageNSaveThread implements DocumentProgressListener {

	private WorkerThreadId id = null;
	private WorkerServlet servlet = null;
	private TraceLogger conversionLogger = null;
	private EmbeddedPrintSupportHelper conversionHelper = null;
	private jiViewONERequest request = null;
	private EmbeddedPDFHelper embeddedPdfHelper = null;
	private RenderedPrintHelper renderedPdfHelper = null;
	/**
	 * Holds the document last built on the embedded path, even when that path is abandoned, so
	 * clearResources can close it.
	 */
	private PDDocument doc = null;
	
	/**
	 * This field and the next are written only by the DocumentProgressListener callbacks that the
	 * print job reports to.
	 */
	private Integer numPagesToOutput;
	private Integer pagesProcessed;
	
	public PageNSaveThread(WorkerServlet servlet, jiViewONERequest request, WorkerThreadId id) {
		this.servlet = servlet;
		this.request = request;
		this.id = id;

		conversionLogger = new TraceLoggerImpl (servlet, "PageNSave -: ", jiLogManager.TraceParameter.TRACE_PRINT);
		conversionHelper = new EmbeddedPrintSupportHelper(request.getDocumentConfig(), servlet, conversionLogger);
	}
	
	/**
	 * @return
	 * 		The converted PDF file.
	 */
	public jiFile multiSourceConversionWorker(String fileName, ResourceHandler resourceHandler, RenderInformation docInfo, String password,	boolean allowEmbedded) {
		
		// When embedded saving is not supported, control goes straight to the full rendered save
		// at the end.
		if (conversionHelper.isPrintWithEmbeddedSupported(docInfo, getSettings(), fileName, request.getDocumentDataSource(), request.getParentId(), password, allowEmbedded, servlet)) {

				log("Attempting to Save PageN document  to PDF via embeddedPdfCreation.");

				embeddedPdfHelper = new EmbeddedPDFHelper(servlet, request, conversionLogger);
				// This runs outside the try, so an exception here leaves the method instead of
				// falling back to rendering.
				jiDocument.PageLocator[] multiSourceArray = embeddedPdfHelper.getMultiSourceArray(resourceHandler, request.getDocumentDataSource());
				try{
					doc = embeddedPdfHelper.contructPDFDocument(resourceHandler);

					if (embeddedPdfHelper.documentContainsESignatures(doc)) {
						log("Embedded PDF saving mechanism is not supported for PDF documents containing eSignatures.");
					}
					else {
						// A non-null result flags the non-PDF pages; only then are those pages
						// rendered and merged into the embedded document.
						boolean[] getNonPdfPages = conversionHelper.isArrayMixed(multiSourceArray);

						if (getNonPdfPages != null) {
							doc = embeddedPdfHelper.combineDocuments(getNonPdfPages, new EmbeddedPDFHelper.ConstructRenderedDocumentCallback() {

								/* (non-Javadoc)
								 * @see ji.printer.EmbeddedPDFHelper.ConstructRenderedDocumentCallback#constructRendered()
								 */
								@Override
								public jiFile constructRendered() {
									// The mask becomes the pages to print, so only the flagged
									// pages are rendered; for example, {false, true} renders just
									// the second page.
									ConversionPrintSettings settings = getSettings(getNonPdfPages);
									return contructRenderedPDF(resourceHandler, docInfo, settings);
									
								}
							});
						} 

						// A null document here falls through to the full rendered save below.
						if (doc != null) {
							embeddedPdfHelper.removeMetaData();
							embeddedPdfHelper.saveFile();
							return embeddedPdfHelper.getOutPutFile();
						}
					}

				}
				catch (CancellationException e) {
					// Cancellation is rethrown so an aborted job stops instead of starting the
					// slower rendered fallback.
					throw e;
				}
				catch (Exception e) {
					// Any other failure is only logged, and the method goes on to the rendered
					// fallback.
					if (e instanceof IllegalStateException) {
						log("The PDF could be encrypted. ");
					}
					log("Embedded PDF save failed, falling back to render-based saving mechanism");
				}
		}

		// The settings here have a null mask, so isPrintAllPages is true and every page is
		// rendered.
		return contructRenderedPDF(resourceHandler, docInfo, getSettings());
	}

	/**
	 * @return
	 * 		The converted PDF file.
	 */
	private jiFile contructRenderedPDF(ResourceHandler handler, RenderInformation information, ConversionPrintSettings settings) {

		final float RENDERED_SCALE = 10;
		
		renderedPdfHelper = new RenderedPrintHelper(information, handler, request, servlet);

		OutputStream outputStream = null;
		try {
			jiSplittableDocument splittableDoc = renderedPdfHelper.getSplittableDoc();

			log("Rendered PDF retrieved, preparing for save.");

			jiToolkit toolKit = renderedPdfHelper.getToolKit (splittableDoc);
			jiUtilSimple.resetNoteCounter(toolKit.getParentId());
			renderedPdfHelper.setAnnotations (null, null, false);

			renderedPdfHelper.setVisualProperties (0 , false);
			// The stream is closed in the finally block whether or not rendering succeeds.
			outputStream = renderedPdfHelper.openOutputStream ("pageNSavetemp");	
			jiDocumentConfig documentConfig = request.getDocumentConfig();
			
			// Headers and labels are switched off in the request's document config before the
			// HeaderFooterWorker below reads it.
			documentConfig.setBoolean(jiDocumentConfig.ALLOW_PRINT_HEADER, false);
			documentConfig.setBoolean(jiDocumentConfig.PRINT_LABELS, false);
			HeaderFooterWorker test = new HeaderFooterWorker(documentConfig,null, toolKit.getNumPages(true), RENDERED_SCALE);

			
			// Passing this makes the print job report page counts through setNumPages and
			// setProgress.
			jiPrintPdfNonThread printThread = new jiPrintPdfNonThread(outputStream, settings, test, this, toolKit.getNumPages(true) );
			toolKit.setShowAnnots(false);
			// With no mask, getPagesToPrint supplies an empty array and isPrintAllPages is true.
			renderedPdfHelper.printUsingThread(toolKit, printThread, true, settings.getPagesToPrint(), false);

			log("Page N document saved as rendered output. ");

			return renderedPdfHelper.getOutputFile();

		} catch (Exception e) {
			// A failed render returns null, which is then the result of
			// multiSourceConversionWorker.
			log ("Rendered Save failed.");
			return null;
		}
		finally {
			jiIOUtil.closeQuietly(outputStream);
		}
	}

	/**
	 * Releases only what a conversion created: each helper is skipped if its path never ran, and a
	 * close failure is logged rather than thrown.
	 */
	public void clearResources(ResourceHandler handler) {
		
		if (this.embeddedPdfHelper != null) {
			this.embeddedPdfHelper.clearResources(handler);
		}
		if (this.renderedPdfHelper != null) {
			this.renderedPdfHelper.releaseResources();
		}
		if (this.doc != null) {
			try {
				this.doc.close();
			} catch (Exception e) {
				jiLogManager.handleException(servlet.getParentId(), e);
			}
		}
	}

	private void log(String message) {	
		conversionLogger.log(message);

	}


		private ConversionPrintSettings getSettings() {
		return new ConversionPrintSettings(null);
	}

		private ConversionPrintSettings getSettings(boolean[] pagestoPrint) {
		return new ConversionPrintSettings(pagestoPrint);
	}

	@Override
	public void setNumPages(int numPages) {
		this.numPagesToOutput = numPages;
		
	}

	/* (non-Javadoc)
	 * @see ji.document.DocumentProgressListener#setProgress(int)
	 */
	@Override
	public void setProgress(int amountProcessed) {
			this.pagesProcessed = amountProcessed;
	
	}

	/**
	 * Fixed settings for a saved file: zero margins, A4 paper, one copy, original size and output
	 * to file; only the page mask varies.
	 */
	private class ConversionPrintSettings  implements PrintSettings {	
		private boolean[] pagesToPrint;

		public ConversionPrintSettings(boolean[] pages) {
			this.pagesToPrint = pages;
		}
		public float getMarginTop() {
			return 0;
		}

		public float getMarginBottom() {
			return 0;
		}

		public float getMarginLeft() {
			return 0;
		}

		public float getMarginRight() {
			return 0;
		}

		public boolean[] getPagesToPrint() {
				// A null mask yields an empty array rather than null; isPrintAllPages then reports
				// true.
				if (pagesToPrint != null) {
					return pagesToPrint;
				}
				else {
					return new boolean[0];
				}
			
		}
		public jiPaper getPaper() {
			return jiPaper.A4;
		}
		public int getNumCopies() {
			return 1;
		}
		public boolean getPrintOriginalSize() {
			return true;
		}
		public boolean isPrintToFile() {
			return true;
		}
		public int getOrientation() {
			return 1;
		}
		public boolean isPrintAllPages() {
				if (pagesToPrint != null) {
					return false;
				}
				else {
					return true;
				}
			
		}
	}

}
