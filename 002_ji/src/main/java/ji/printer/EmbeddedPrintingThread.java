/*
 * Produces the print PDF by reusing the document's own PDF pages instead of rendering every page,
 * uploads it, and otherwise falls back to the inherited render-based print. print runs the steps
 * in order: build the combined PDF through EmbeddedPDFHelper, splice in rendered pages through a
 * callback, stamp headers and footers, drop unselected pages, embed annotations, attach an
 * auto-print script, save and upload. Worker state goes to STARTED before building and to FINISHED
 * only after the upload; a CancellationException is rethrown rather than falling back.
 */
package ji.printer;

import com.ibm.dv.server.uploader.Uploader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.io.jiFile;
import ji.logging.TraceLogger;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.servlet.RenderInformation;
import ji.streamer.servlet.StandalonePrintWorkerServlet;
import ji.streamer.servlet.UploadServletMetadata;
import ji.streamer.servlet.ViewONEPrintingCreationRequest;
import ji.streamer.servlet.WorkerState;
import ji.streamer.servlet.WorkerThreadId;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDJavascriptNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;

import valritor.logging.jiLogManager;

public class EmbeddedPrintingThread extends jiPrintingThread
{
	/**
	 * Created afresh on each embedded attempt and used again in the finally block to clear
	 * resources.
	 */
	private EmbeddedPDFHelper embeddedPdfHelper = null;
	private TraceLogger embeddedPrintLogger;

	public EmbeddedPrintingThread(ViewONEPrintingCreationRequest ajaxRequest, StandalonePrintWorkerServlet servlet,
			WorkerThreadId threadId, Uploader uploader, TraceLogger embedPrintLogger)
	{
		super(ajaxRequest, servlet, threadId, uploader);
		this.embeddedPrintLogger = embedPrintLogger;
		
	}

	@Override
	protected void print(final ResourceHandler resHandler, final RenderInformation renderInfo)
	{
		boolean printSuccessfull = false;

		// When the support check fails, printSuccessfull stays false and control goes straight to
		// the render-based fallback at the end.
		if (getEmbeddedPrintHelper().isPrintWithEmbeddedSupported(renderInfo,ajaxRequest.getPrintSettings(), ajaxRequest.getAnnotationData(),
				ajaxRequest.getDocumentDataSource(), ajaxRequest.getParentId(), ajaxRequest.getUserId(), ajaxRequest.isUserAdmin(), servlet))
		{
			PDDocument combinedPDDoc = null;
			log("Attempting to print to PDF via embedded print.");
			jiDocumentConfig docConfig = ajaxRequest.getDocumentConfig();


			embeddedPdfHelper = new EmbeddedPDFHelper(servlet, ajaxRequest, embeddedPrintLogger);
			//Build The PageLocator array which resolves pages to page numbers+ pdf+file locations
			final jiDocument.PageLocator[] pageLocatorArray = embeddedPdfHelper.getMultiSourceArray(resHandler,
					ajaxRequest.getDocumentDataSource());

			try
			{

				updateState(WorkerState.STARTED, 0, null); // Start state just means
				// that the thread has been successfully started now
				combinedPDDoc = embeddedPdfHelper.contructPDFDocument(resHandler);
				String annotationData = ajaxRequest.getAnnotationData();

				// Documents with eSignatures skip embedding entirely, leaving printSuccessfull
				// false so the fallback renders them.
				if (!embeddedPdfHelper.documentContainsESignatures(combinedPDDoc) )
				{
					//Build the Boolean array for which pages should be rendered
					boolean[] pageIsPdfArray = getEmbeddedPrintHelper().isArrayMixed(pageLocatorArray);

					// A null flag array leaves the constructed PDF as it is; otherwise the flagged
					// pages are rendered through the callback and merged into a new combined
					// document.
					if(pageIsPdfArray != null)
					{
						//Construct a rendered document callback
						EmbeddedPDFHelper.ConstructRenderedDocumentCallback constructRenderedDocumentCallback = new EmbeddedPDFHelper.ConstructRenderedDocumentCallback()
						{
							@Override
							public jiFile constructRendered() throws Exception
							{
								jiPrintSettings printSettings = ajaxRequest.getPrintSettings();
								try
								{
									// The override limits rendering to the pages in
									// pageIsPdfArray; clearing it in finally leaves the shared
									// print settings unchanged if the fallback print runs later.
									printSettings.setPagesOverride(pageIsPdfArray);
									return printRenderedDocument(resHandler, renderInfo, printSettings, false);

								}
								finally
								{
									//make sure we unset this override to parent print settings
									printSettings.setPagesOverride(null);
								}
							}
						};

						//combine the PDF pages with the rendered pages
						combinedPDDoc = embeddedPdfHelper.combineDocuments(pageIsPdfArray, constructRenderedDocumentCallback);

					}

					// Now the doc has been constructed, set the headers
					// and footers
					if (combinedPDDoc != null)
					{
						log("Adding Print headers and footers.");

						// Headers and footers are drawn before any pages are removed, so the
						// numbers and page count are those of the full combined document.
						addPDFBoxHeadersFooters(combinedPDDoc, docConfig);
						boolean[] removedPages = null;
						// removedPages stays null when every page is printed; otherwise it flags,
						// by original page index, the pages deleted from the PDF, and the
						// annotation step receives it.
						if(!ajaxRequest.getPrintSettings().isPrintAllPages())
						{
							removedPages = handlePageRange(renderInfo, combinedPDDoc);
						}
						
						boolean is_FILENET = ajaxRequest.getDocumentConfig().isSet(jiDocumentConfig.FILENET);
						int filenetConfig = ajaxRequest.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM);
						embeddedPdfHelper.embeddedAnnotations(annotationData, getEmbeddedPrintHelper(), ajaxRequest.getUserId(),
								ajaxRequest.isUserAdmin(), is_FILENET, filenetConfig, removedPages);

						// Registers a document-level named script that asks the PDF viewer to open
						// its print dialog with shrink-to-fit; existing named scripts are kept and
						// only the PrintJavascriptAction entry is set or replaced.
						PDActionJavaScript autoFireAction = new PDActionJavaScript("this.print({bUI: true,bSilent: false,bShrinkToFit: true})");
						PDDocumentNameDictionary apNames = combinedPDDoc.getDocumentCatalog().getNames();
						if(apNames == null)
						{
							apNames =  new PDDocumentNameDictionary(combinedPDDoc.getDocumentCatalog());
						}
						PDJavascriptNameTreeNode jstree = apNames.getJavaScript();
						Map<String,PDActionJavaScript> javaScriptAppActionMap = null;
						if (jstree == null)
						{
							jstree = new PDJavascriptNameTreeNode();
							javaScriptAppActionMap =  new HashMap<String,PDActionJavaScript>();
						}
						else
						{
							javaScriptAppActionMap = jstree.getNames();
						}
						javaScriptAppActionMap.put("PrintJavascriptAction", autoFireAction);
						jstree.setNames(javaScriptAppActionMap);
						apNames.setJavascript(jstree);

						//remove meta data
						embeddedPdfHelper.removeMetaData();

						//Save the PDF to disk
						embeddedPdfHelper.saveFile();

						// A cancel or error recorded while the PDF was being built skips the
						// upload, so printSuccessfull stays false.
						if (workerStateProvider.notState(WorkerState.CANCELLED, WorkerState.ERROR_OCCURRED))
						{
							// Send to upload servlet
							log("Embedded print should be completed, uploading");
							UploadServletMetadata metadata = new UploadServletMetadata(uploader.getUploadTicket(),
									servlet.getDownloadFilename(id), servlet.getDownloadContentType(id),
									UploadServletMetadata.NO_AUTO_REDACTION_URI, null, null, this.ajaxRequest.getRawConfig());

							// The state becomes FINISHED with the download URL only after this
							// upload returns.
							uploader.upload(embeddedPdfHelper.getOutPutFile(), servlet.getDocInfos(), metadata,
									servlet);
							log("Upload complete");
							updateState(WorkerState.FINISHED, getPageProgress(), uploader.getDownloadURL());
							log("Finish state set");
							printSuccessfull = true;
						}
					}
				}
				else
				{
					log("Embedded printing mechanism is not supported for PDF documents containing eSignatures.");
				}
			}
			catch (CancellationException e)
			{
				// Cancellation propagates out of print, so no fallback render follows it.
				throw e;
			}
			catch (Exception e)
			{
				// Any other failure is only logged; printSuccessfull remains false and the
				// render-based path below takes over.
				if (e instanceof IllegalStateException)
				{
					log("The PDF could be encrypted. ");
				}
				log("Embedded printing failed, falling back to render-based printing mechanism");
			}
			finally
			{
				// Helper and thread resources are released on both success and failure, before any
				// fallback runs.
				embeddedPdfHelper.clearResources(resHandler);
				releaseResources();
				if(combinedPDDoc != null)
				{
					try
					{
						combinedPDDoc.close();
					}
					catch (Exception e)
					{
						// A close failure goes to the exception handler instead of being thrown,
						// so it cannot replace an earlier exception or block the fallback.
						jiLogManager.handleException(servlet.getParentId(),e);
					}
				}
			}
		}

		if (!printSuccessfull)
		{
			log("The document to be printed does not pass the supported requirements of"
					+ " embedded print or an error occured. Will now attempt render-based printing.");
			super.print(resHandler, renderInfo);
		}
	}


	private void addPDFBoxHeadersFooters(PDDocument combinedPDDoc, jiDocumentConfig docConfig) throws IOException
	{


		int pageCount = combinedPDDoc.getNumberOfPages();
		// Identity mapping: the combined PDF still holds every page in order, so printed page n is
		// original page n.
		PrintPageNumberResolver pageNumResolver = new PrintPageNumberResolver()
		{
			@Override
			public int getOriginalPageNumber(int pageNum)
			{
				return pageNum;
			}
		};
		// pageLabels is an inherited field; the line spacing is fixed at 2.
		HeaderFooterWorker hfWorker = new HeaderFooterWorker(docConfig, pageLabels, pageCount, 2);
		PrintPDFBoxHeadersFooters pdfBoxHF = new PrintPDFBoxHeadersFooters(hfWorker);


		PDPageTree pages = combinedPDDoc.getPages();
		for (int i = 0; i < pageCount; i++)
		{
			PDPage currentPage = pages.get(i);

			PDRectangle pageSize = currentPage.getMediaBox();

			// APPEND keeps the page's existing content and draws on top of it; closing in finally
			// ensures a drawing failure does not leave the stream open.
			PDPageContentStream contentStream = new PDPageContentStream(combinedPDDoc, currentPage, PDPageContentStream.AppendMode.APPEND, true);
			try
			{
				pdfBoxHF.drawHeader(contentStream, pageSize, i + 1, currentPage.getRotation(), pageNumResolver, pageCount);
				pdfBoxHF.drawFooter(contentStream, pageSize, i + 1, currentPage.getRotation());
			}
			finally
			{
				contentStream.close();
			}
		}
	}
	
	/**
	 * Deletes unselected pages and returns one flag per page from before deletion, true where the
	 * page was removed. Each deletion shifts later pages down, so index i - pagesRemoved is
	 * removed, and pages beyond the selection array are removed too. Example: 4 pages with
	 * selection {true,false,true} removes index 1, keeps index 2, then removes 3 - 1 = 2,
	 * returning {false,true,false,true} and leaving 2 pages. An empty selection removes nothing
	 * and returns all false.
	 */
	private boolean[] handlePageRange(RenderInformation renderInfo, PDDocument pdfboxDoc)
	{
		boolean[] pagesToPrint = ajaxRequest.getPrintSettings().getPagesToPrint();
		boolean[] pageRemoved = new boolean[pdfboxDoc.getNumberOfPages()];
		
		if(pagesToPrint.length > 0)
		{
			int pagesRemoved = 0;
			int pageCount = pdfboxDoc.getNumberOfPages();
			for(int i = 0; i < pageCount; i++)
			{
				if(i < pagesToPrint.length)
				{
					if(!pagesToPrint[i])
					{
						pdfboxDoc.removePage(i - pagesRemoved);
						pageRemoved[i] = true;
						pagesRemoved++;
					}
					else
					{
						pageRemoved[i] = false;
					}
				}
				else
				{
					if(i < pageCount)
					{
						pdfboxDoc.removePage(i - pagesRemoved);
					}
					pageRemoved[i] = true;
					pagesRemoved++;
				}
			}

			log(pagesRemoved + " pages have beem removed for print page selection.");
		}
		return pageRemoved;
	}
}
