package ji.server.burner;

import com.ibm.dv.server.uploader.Uploader;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import ji.annotate.jiAnnotations;
import ji.conversation.control.jiInputRequiredException;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.io.Entitlement;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileUtils;
import ji.io.jiIOUtil;
import ji.logging.jiLogger;
import ji.parser.xml.jiParser;
import ji.pool.jiPoolItem;
import ji.streamer.cache.DocumentProcessingMetadataKey;
import ji.streamer.cache.DocumentProcessingState;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.client.jiViewONEBurnerRequest;
import ji.streamer.servlet.RenderInformation;
import ji.streamer.servlet.StandaloneRedactionWorkerServlet;
import ji.streamer.servlet.UploadServletMetadata;
import ji.streamer.servlet.documents.DocInfoRetrieverBase;
import ji.streamer.servlet.documents.RepositoryAccessException;
import ji.streamer.splitter.jiSplittableDocPoolItemCriteria;
import ji.streamer.splitter.jiSplittableDocumentPoolItem;
import ji.toolkit.jiToolkit;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;
import valritor.util.jiResourceLocationBaseUtils;

/**
 * Carries out one permanent redaction: reads the annotations of the burnspec, burns them into the
 * requested document (PDF stays PDF where the configuration allows it, every other format becomes
 * TIFF), hands the result to the uploader and records its name, type and download URL in the
 * worker's processing state.
 */
public class RedactionWorker
{
	private static final String PDF_MIMETYPE = "application/pdf";
	private static final String TIFF_MIMETYPE = "image/tiff";

	private final StandaloneRedactionWorkerServlet servlet;
	private final Uploader output;
	private final jiLogger logger;

	private volatile boolean cancelled;
	private volatile jiToolkit activeToolkit;

	public RedactionWorker(StandaloneRedactionWorkerServlet servlet, Uploader output, jiLogger logger)
	{
		this.servlet = servlet;
		this.output = output;
		this.logger = logger;
	}

	/**
	 * Stops the redaction; doBurn then fails.
	 */
	public void cancel()
	{
		// Set before stopping the toolkit, so a run that has not yet opened one still fails at its
		// next checkpoint.
		cancelled = true;
		// Read once into a local because doBurn may clear activeToolkit between the null check and
		// stop().
		jiToolkit toolkit = activeToolkit;
		if (toolkit != null)
		{
			toolkit.stop(true);
		}
	}

	/**
	 * Redacts the document of the request and reports progress and outcome to the listener.
	 *
	 * @param config the redaction request with its burnspec.
	 * @param listener receives progress, the outcome and requests for user input.
	 * @param license the entitlement to open the document with.
	 * @throws jiBurnFailedException the redaction failed.
	 */
	public void doBurn(jiViewONEBurnerRequest config, RedactionWorkerListener listener, Entitlement license) throws jiBurnFailedException
	{
		final String parentId = servlet.getParentId();
		BurnSpecParser burnSpec = new BurnSpecParser();
		jiPoolItem poolItem = null;
		jiToolkit toolkit = null;
		String outputPath = null;
		try
		{
			String xml = config.getXMLRequest();
			if (jiUtil.isEmpty(xml))
			{
				throw new jiBurnFailedException("No redaction specification in the request");
			}
			jiParser.parse(burnSpec, new StringReader(xml));
			// Progress runs 5, 30 and 90 at the checkpoints, and the listener's completion call
			// ends it.
			listener.burnUpdate(new jiBurnerEvent(this, null, 5));
			checkCancelled();

			DocInfoRetrieverBase.DocRetrieverFilter filter = servlet.createDocRetrievalFilter(config.getDocumentDataSource());
			RenderInformation renderInfo;
			try
			{
				renderInfo = servlet.getDocInfos().getRenderInfo(config, filter);
			}
			catch (RepositoryAccessException e)
			{
				// A missing document is reported to the listener with the repository's error code
				// and ends the run normally instead of throwing.
				jiLogManager.handleException(parentId, e);
				listener.setCompletedFailure(e.getErrorCode(), "Document not available");
				return;
			}
			ResourceHandler resourceHandler = renderInfo.getResourceHandler();
			String mimeType = renderInfo.getOriginalMimeType();
			jiDocumentConfig docConfig = config.getDocumentConfig();
			boolean pdfOutput = isPdfOutput(mimeType, docConfig);

			jiSplittableDocPoolItemCriteria criteria = new jiSplittableDocPoolItemCriteria(renderInfo, resourceHandler, false, false,
					config.getRenderHash(), config.getDocumentDataSource());
			poolItem = servlet.getDocPoolItem(criteria, -1);
			jiSplittableDocumentPoolItem item = (jiSplittableDocumentPoolItem)poolItem;
			// Only a negative resolution means "use the default": -1 gives
			// jiUtil.defaultResolution, while 0 is passed on as given.
			int resolution = config.getRenderXResolution() > -1 ? config.getRenderXResolution() : jiUtil.defaultResolution;
			item.getDocument(license, docConfig, resolution, true, renderInfo, mimeType, config.getLanguage());
			toolkit = item.getItem();
			if (toolkit == null || !toolkit.isDocOpened())
			{
				throw new jiBurnFailedException("Unable to open the document for redaction");
			}
			// Published only once the document is open; a cancel before this point sets the flag
			// that checkCancelled reads.
			activeToolkit = toolkit;
			listener.burnUpdate(new jiBurnerEvent(this, null, 30));
			checkCancelled();

			// burn the annotations of the burnspec into every page
			jiFile tempFile = jiFileUtils.createTemporaryFile(parentId, pdfOutput ? "pdf" : "tif", 10240L, false);
			// Only the path of the temporary file is used; it is closed at once so the save can
			// write there, and the finally block deletes it.
			outputPath = tempFile.getFilename();
			jiIOUtil.closeQuietly(tempFile);
			boolean saved;
			try
			{
				saved = burn(toolkit, burnSpec.getAnnotationData(), outputPath, getSaveProperties(pdfOutput), parentId);
			}
			finally
			{
				// Cleared before the toolkit goes back to the pool, so a late cancel cannot stop
				// it while another request holds it.
				activeToolkit = null;
			}
			// Checked before the save result, so a save cut short by cancel is reported as
			// cancelled and not as a save error.
			checkCancelled();
			if (!saved || toolkit.getSaveError() != null)
			{
				throw new jiBurnFailedException("Unable to burn the annotations: " + toolkit.getSaveError());
			}
			listener.burnUpdate(new jiBurnerEvent(this, null, 90));

			String filename = getOutputFilename(burnSpec, renderInfo, pdfOutput);
			String contentType = pdfOutput ? PDF_MIMETYPE : TIFF_MIMETYPE;
			upload(config, renderInfo, outputPath, filename, contentType);
			// Recorded before completion is signalled, so the name, type and download URL are in
			// place once success is reported.
			saveOutputState(listener, filename, contentType);
			listener.setCompletedSuccessfully();
		}
		catch (jiBurnFailedException e)
		{
			// Failures raised here pass through unchanged instead of being wrapped a second time.
			throw e;
		}
		catch (Exception e)
		{
			// If any cause in the chain asks for user input and the listener accepts the request,
			// the run ends without a failure.
			if (sendInputRequired(listener, e))
			{
				return;
			}
			throw new jiBurnFailedException(cancelled ? "Redaction cancelled" : "Redaction failed", e);
		}
		finally
		{
			// Runs on every path, including the early return, so the pool item is given back and
			// the temporary output is deleted.
			servlet.returnToPool(poolItem);
			if (outputPath != null)
			{
				deleteQuietly(outputPath);
			}
		}
	}

	/**
	 * Burns the annotation lines of a burnspec into every page of the open document, saved to
	 * outputPath; the document keeps no annotations afterwards.
	 */
	static boolean burn(jiToolkit toolkit, String annotData, String outputPath, Properties props, String parentId)
			throws Exception
	{
		// With no annotation data, the document is burnt with whatever annotations it already
		// holds.
		if (annotData != null)
		{
			// Splitting on "\r?\n" accepts both Windows and Unix line endings.
			toolkit.setAnnotations(((jiDocument)toolkit).parseAnnotationLines(annotData.split("\r?\n"), -1, null));
			if (toolkit.getAnnotationParseError() != null)
			{
				throw new jiBurnFailedException(toolkit.getAnnotationParseError());
			}
		}
		toolkit.setBurning(true);
		try
		{
			return toolkit.saveAllPagesAs(outputPath, props);
		}
		finally
		{
			// Reset in finally so the pooled toolkit carries neither the burning flag nor these
			// annotations into its next request.
			toolkit.setBurning(false);
			toolkit.setAnnotations(new jiAnnotations(parentId));
		}
	}

	private void checkCancelled() throws jiBurnFailedException
	{
		if (cancelled)
		{
			throw new jiBurnFailedException("Redaction cancelled");
		}
	}

	private boolean sendInputRequired(RedactionWorkerListener listener, Exception e)
	{
		Throwable cause = e;
		// Walks the whole cause chain, because the input request may be wrapped several times.
		while (cause != null && !(cause instanceof jiInputRequiredException))
		{
			cause = cause.getCause();
		}
		if (cause == null)
		{
			return false;
		}
		try
		{
			return listener.sendInputRequired((jiInputRequiredException)cause);
		}
		catch (IOException io)
		{
			// If the request cannot be sent, it is logged and false is returned, so doBurn reports
			// an ordinary failure.
			jiLogManager.handleException(servlet.getParentId(), io);
			return false;
		}
	}

	/**
	 * PDF (and Word or PowerPoint documents where configured) are redacted into PDF, all other
	 * formats into TIFF.
	 */
	private static boolean isPdfOutput(String mimeType, jiDocumentConfig docConfig)
	{
		// Without a MIME type or configuration the output is always TIFF.
		if (mimeType == null || docConfig == null)
		{
			return false;
		}
		String mime = jiUtil.toLowerCase(mimeType);
		// startsWith also matches a type that carries parameters, such as "application/pdf;
		// charset=...".
		if (mime.startsWith(PDF_MIMETYPE))
		{
			return docConfig.isSet(jiDocumentConfig.ANNOTATION_BURN_PDF_TO_PDF);
		}
		if (mime.contains("wordprocessingml"))
		{
			return docConfig.isSet(jiDocumentConfig.ANNOTATION_BURN_DOCX_TO_PDF);
		}
		if (mime.contains("presentationml"))
		{
			return docConfig.isSet(jiDocumentConfig.ANNOTATION_BURN_PPTX_TO_PDF);
		}
		return false;
	}

	/**
	 * The TIFF settings of the redaction service, under the names of its configuration.
	 */
	private Properties getSaveProperties(boolean pdfOutput)
	{
		// Empty for PDF output; the TIFF settings apply only to TIFF.
		Properties props = new Properties();
		if (!pdfOutput)
		{
			props.setProperty("tiffSaveColor", String.valueOf(servlet.isTIFFSaveColor()));
			props.setProperty("tiffSaveMonoG4", String.valueOf(servlet.isTIFFSaveMonoG4()));
			props.setProperty("tiffSaveFormat", servlet.getTIFFSaveFormat());
			// The JPEG quality is set only when it is configured, so the save keeps its own
			// default otherwise.
			if (servlet.getTIFFJPEGWriteQuality() != null)
			{
				props.setProperty("tiffJpegWriteQuality", servlet.getTIFFJPEGWriteQuality());
			}
		}
		return props;
	}

	/**
	 * The name of the document (from the burnspec, else from the document info) with the
	 * extension of the output format.
	 */
	private static String getOutputFilename(BurnSpecParser burnSpec, RenderInformation renderInfo, boolean pdfOutput)
	{
		String name = renderInfo.getDocInfo().getFilename();
		if (jiUtil.isEmpty(name))
		{
			name = burnSpec.getFilename();
			if (!jiUtil.isEmpty(name))
			{
				// Handles both '/' and '\\' separators and drops any query, so
				// "docs/a/report.docx?v=2" becomes "report.docx".
				int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
				name = name.substring(slash + 1);
				int query = name.indexOf('?');
				if (query >= 0)
				{
					name = name.substring(0, query);
				}
			}
		}
		if (jiUtil.isEmpty(name))
		{
			name = "redacted";
		}
		return jiResourceLocationBaseUtils.getFileNameBodyOnly(name) + (pdfOutput ? ".pdf" : ".tif");
	}

	private void upload(jiViewONEBurnerRequest config, RenderInformation renderInfo, String outputPath, String filename, String contentType) throws Exception
	{
		final String parentId = servlet.getParentId();
		jiFile result = jiFileFactory.get().createInstance(outputPath, false, false, 0, false, parentId, false);
		try
		{
			URI docUri = null;
			List<?> sources = config.getDocumentDataSource().getDocumentSource();
			// The source URI is passed on only when the first document source is a URI; otherwise
			// it is null.
			if (sources != null && !sources.isEmpty() && sources.get(0) instanceof URI)
			{
				docUri = (URI)sources.get(0);
			}
			Map<String, String> rawConfig = config.getRawConfig();
			UploadServletMetadata metadata = new UploadServletMetadata(output.getUploadTicket(),
					filename, contentType, docUri, renderInfo.getOriginalMimeType(), null, rawConfig);
			output.upload(result, servlet.getDocInfos(), metadata, logger);
		}
		finally
		{
			jiIOUtil.closeQuietly(result);
		}
	}

	/**
	 * Records the name, type and download URL of the result, where the servlet looks them up.
	 */
	private void saveOutputState(RedactionWorkerListener listener, String filename, String contentType) throws IOException
	{
		ResourceHandler handler = servlet.getResourceHandler();
		DocumentProcessingMetadataKey key = new DocumentProcessingMetadataKey(listener.getThreadId());
		// An existing state is updated in place, so progress fields already stored under this
		// thread id are kept.
		DocumentProcessingState state = handler.getMetaData(key, servlet);
		if (state == null)
		{
			state = new DocumentProcessingState();
		}
		state.setFilename(filename);
		state.setContentType(contentType);
		state.setDownloadURL(output.getDownloadURL());
		handler.putMetaData(key, state, servlet);
	}

	private void deleteQuietly(String path)
	{
		try
		{
			jiFile file = jiFileFactory.get().createInstance(path, false, false, 0, false, servlet.getParentId(), false);
			try
			{
				// Closed before deleting; any failure is only logged, so cleanup cannot hide the
				// outcome of the run.
				file.close();
			}
			finally
			{
				file.delete(servlet.getParentId());
			}
		}
		catch (Exception e)
		{
			jiLogManager.handleException(servlet.getParentId(), e);
		}
	}

	/**
	 * Reads the annotations (as INI lines) and the document name of a burnspec.
	 */
	private final class BurnSpecParser extends BurnSpecXMLDocHandler
	{
		BurnSpecParser()
		{
			super(servlet, logger, jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_REDACTION));
		}

		/**
		 * A new document starts without annotations or document name.
		 */
		@Override
		public void startDocument()
		{
			// Each parse starts with no annotations and no name, even if the parser is reused.
			annotData = null;
			filename = null;
		}

		@Override
		public void setDocumentParameters(URL codebase, Map<String, String> map)
		{
			// the request has already applied the document configuration of the burnspec
		}

		String getAnnotationData()
		{
			return annotData;
		}

		String getFilename()
		{
			return filename;
		}
	}
}
