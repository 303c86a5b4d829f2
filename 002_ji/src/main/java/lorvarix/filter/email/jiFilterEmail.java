package lorvarix.filter.email;

import com.ibm.dv.email.EmailContentType;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.OutputStream;

import ji.document.datasource.LocalDocumentSource;
import ji.document.jiAttachmentData;
import ji.document.jiDocumentConfig;
import ji.filter.DelayedPageCountProvider;
import ji.filter.RenriRixHTMLDecoderDefinition;
import ji.filter.ViewoneFontFinder;
import ji.filter.external.DecoderEnv;
import ji.filter.external.WritableLocalDocumentSourceFactoryImpl;
import ji.filter.jiAbstractFilter;
import ji.filter.jiAttachmentProviderFilter;
import ji.filter.jiDecoder;
import ji.filter.jiFilterContext;
import ji.filter.jiFilterHeader;
import ji.filter.jiFilterVersion;
import ji.filter.output.DirectRenderFilter;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.io.jiFileRead;
import ji.logging.jiLogger;
import ji.net.jiNetCache;

import valritor.logging.jiLogManager;

/**
 * Shared base of the email filters (EML, MSG): the subclass parses the message; this class picks
 * the renderer the document asks for (emailRenderer 1: the Java HTML editor kit, for HTML and
 * RTF bodies; 2: the external HTML decoder), lays the message out in pages and serves its
 * attachments.
 */
public abstract class jiFilterEmail extends jiAbstractFilter
		implements jiFilterVersion, jiAttachmentProviderFilter, DirectRenderFilter {

	/** Page layout, in 72 dpi units: A4 with a 28 unit margin. */
	private static final int PAGE_WIDTH = 597;
	private static final int PAGE_HEIGHT = 842;
	private static final int MARGIN = 28;
	/**
	 * At 200 dpi a page 597 units wide comes to about 1658 pixels (597 * 200 / 72).
	 */
	private static final int RENDER_RESOLUTION = 200;

	private final String formatName;
	protected final int filterId;

	protected jiEmailMessage message;
	protected jiEmailDecoder decoder;
	/** 2 until the file test runs: then 1 for a sure match, 0 for no match. */
	protected int fileValidStatus = 2;

	/**
	 * There is one lock per filter, handed to fullyInitialize, so concurrent header loads
	 * initialise the message only once.
	 */
	private final Object fullyInitLock = new Object();

	protected jiFilterEmail(String formatName, int filterId) {
		this.formatName = formatName;
		this.filterId = filterId;
	}

	/** Parses the message of the file in the header. */
	protected abstract jiEmailMessage createEmailMessage(jiFilterHeader header) throws Exception;

	protected abstract String getFileExtension();

	protected abstract String getFullMimeType();

	@Override
	public String getUserVisibleFilterName(String forImageFormat) {
		return formatName + " " + getUserVisibleVersion();
	}

	@Override
	public boolean isDefinitelySupportedMimeType(String mimeType) {
		return getFullMimeType().equals(mimeType);
	}

	/** True when the message is rendered by the external decoder. */
	public boolean isExternalEmailDecoder() {
		return decoder instanceof EmailDecoderAdaptor;
	}

	@Override
	protected jiImageHeader loadImageHeaderInternal(jiFilterHeader header) throws Exception {
		// The message is parsed once and kept for later pages until close.
		if (message == null) {
			message = createEmailMessage(header);
		}
		// This is set on every load, before fullyInitialize, so the message uses this filter's
		// current context and parentId.
		message.setCacheId(header.parent, parentId);
		message.fullyInitialize(fullyInitLock, header.statusListener);

		// The decoder is made after fullyInitialize because createDecoder asks the message for its
		// body format.
		if (decoder == null) {
			decoder = createDecoder(header);
		}

		jiImageHeader imageHeader = new jiImageHeader();
		imageHeader.filename = header.filename;
		header.imageHeader = imageHeader;
		imageHeader.format = getFileExtension().toUpperCase();
		imageHeader.mimeType = getFileExtension();
		imageHeader.fullMimeType = getFullMimeType();
		imageHeader.filterMimeType = imageHeader.mimeType;
		imageHeader.filterFullMimeType = imageHeader.fullMimeType;
		imageHeader.imageIsTransparent = false;
		imageHeader.setXResolution(RENDER_RESOLUTION);
		imageHeader.setYResolution(RENDER_RESOLUTION);
		imageHeader.preferredResolution = RENDER_RESOLUTION;
		// The layout is in 72 dpi units; scaleFactor takes it to the render resolution.
		imageHeader.xOrigResolution = 72;
		imageHeader.yOrigResolution = 72;
		imageHeader.fileLength = header.ras.length();
		// 200 / 72 is about 2.78.
		double scaleFactor = RENDER_RESOLUTION / 72.0;

		try {
			// The decoder is sized and scaled before it takes the content, and page sizes are
			// asked for only after that.
			decoder.initialise(imageHeader, PAGE_WIDTH, PAGE_HEIGHT, MARGIN);
			decoder.setScaleFactor(scaleFactor);
			decoder.setContent(imageHeader, header.statusListener);

			// Page numbers start at 1; 0 or less stands for the first page.
			int page = Math.max(1, header.pageNumber);
			imageHeader.setOriginalSize(decoder.getWidth(page), decoder.getHeight(page));
			imageHeader.setScaledWidth(imageHeader.getOriginalWidth(), scaleFactor);
			imageHeader.setScaledHeight(imageHeader.getOriginalHeight(), scaleFactor);
			imageHeader.pixelDepth = 24;
			// A decoder that reports no pages still gives one page.
			imageHeader.setNumPages(Math.max(1, decoder.getPageCount()));
			imageHeader.pageNumber = page;
			imageHeader.validPage = page;
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
			// The decoder is told to abort before the exception goes on to the caller.
			abort(imageHeader);
			throw e;
		}
		return imageHeader;
	}

	/**
	 * The renderer of the document's emailRenderer setting: the external HTML decoder (2), or the
	 * editor kit for the message's body format.
	 */
	private jiEmailDecoder createDecoder(jiFilterHeader header) throws Exception {
		jiFilterContext context = header.parent;
		int renderer = jiDocumentConfig.getInt(parentId, jiDocumentConfig.EMAIL_RENDERER);
		// Any other setting falls back to an editor kit.
		if (renderer == jiDocumentConfig.EMAIL_RENDERER_RENRIRIX_HTML) {
			RenriRixHTMLDecoderDefinition definition = new RenriRixHTMLDecoderDefinition(context, parentId);
			DecoderEnv environment = new DecoderEnv(context.getEmbeddedImageDecoder(header.printing,
					getFileExtension()), getLogger(), context, parentId);
			return new EmailDecoderAdaptor(message, context, header, definition, environment);
		}
		// Only a plain RTF body goes to the RTF kit. HTML wrapped in RTF, HTML and plain text
		// bodies all go to the HTML kit.
		if (message.getContentFormat() == EmailContentType.MSG_RTF) {
			return new jiDecodeRTF(message, context);
		}
		return new jiDecodeHTML(message, context);
	}

	private jiLogger getLogger() {
		return new jiLogger() {
			public void log(String text) {
				// Plain messages are logged only while filter tracing is on.
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
					jiLogManager.logText(parentId, getFilterName() + ": " + text);
				}
			}

			public void log(String text, Throwable t) {
				log(text);
				// The exception is handed on even when tracing is off.
				jiLogManager.handleException(parentId, t);
			}
		};
	}

	@Override
	public jiDIBWrite fillDibInternal(jiDIBWrite dib, jiFilterHeader header) throws Exception {
		// No decoder means no header was loaded, so the bitmap comes back as it was passed in.
		if (decoder == null) {
			return dib;
		}
		// Clears an abort left over from an earlier page so this fill runs.
		decoder.clearAbort();
		return decoder.fillDibInternal(parentId, dib, header.imageHeader, header.statusListener, header.parent);
	}

	@Override
	public void abortInternal(jiImageHeader header) {
		super.abortInternal(header);
		if (decoder != null) {
			decoder.abort();
		}
	}

	@Override
	public void clearAbortInternal(jiImageHeader header, String forImageFormat) {
		super.clearAbortInternal(header, forImageFormat);
		if (decoder != null) {
			decoder.clearAbort();
		}
	}

	@Override
	public boolean isAbortedInternal(jiImageHeader header, String forImageFormat) {
		// Only the decoder's state counts; without a decoder this is false.
		return decoder != null && decoder.isAborted();
	}

	@Override
	public void close(jiImageHeader header, jiFilterContext context) {
		if (decoder != null) {
			// The decoder goes first since it was built on the message. Both are cleared so a
			// later header load makes new ones.
			decoder.close(header);
			decoder = null;
		}
		if (message != null) {
			message.close();
			message = null;
		}
	}

	@Override
	public int[] getPalette(jiFileRead fileRead, jiImageHeader header, String forImageFormat) throws Exception {
		// rendered as 24 bit colour
		return null;
	}

	/**
	 * Attachments are served from the message; an attachment is not shown as a page of its own.
	 */
	public jiImageHeader loadImageHeaderAttachment(jiFilterHeader filterHeader) throws Exception {
		// Always null.
		return null;
	}

	@Override
	public boolean isAttachmentAvailable() {
		return message != null && message.isAttachmentAvailable();
	}

	@Override
	public jiAttachmentData[] getAttachmentData() throws Exception {
		// Gives an empty array when no message is open.
		return message == null ? new jiAttachmentData[0] : message.getAttachmentData(true);
	}

	@Override
	public jiAttachmentData[] getAttachmentDataWithInlines() throws Exception {
		return message == null ? new jiAttachmentData[0] : message.getAttachmentData(false);
	}

	@Override
	public void streamAttachment(jiAttachmentData attachmentData, OutputStream outputStream) throws Exception {
		if (message == null) {
			throw new Exception(getFilterName() + ": no message is open");
		}
		message.streamAttachment(attachmentData, outputStream);
	}

	@Override
	public void saveAttachment(jiAttachmentData attachmentData, OutputStream outputStream, jiNetCache netCache)
			throws Exception {
		streamAttachment(attachmentData, outputStream);
	}

	@Override
	public boolean isSaveable() {
		return message != null && message.isSaveable();
	}

	@Override
	public String getSaveFilename() {
		return message == null ? null : message.getSaveFilename();
	}

	@Override
	public DelayedPageCountProvider getDelayedPageCountProvider() {
		return decoder == null ? null : decoder.getDelayedPageCountProvider();
	}

	// direct rendering, through the external decoder only

	private jiDecoder getExternalDecoder() {
		// Null unless the external decoder renders the message.
		return decoder instanceof EmailDecoderAdaptor ? ((EmailDecoderAdaptor) decoder).getDecoder() : null;
	}

	public boolean isDirectRenderSupported() {
		return getExternalDecoder() != null;
	}

	public float getPageWidth(int pageNum) {
		jiDecoder external = getExternalDecoder();
		// -1 means no direct rendering.
		return external == null ? -1 : external.getPageWidth(pageNum);
	}

	public float getPageHeight(int pageNum) {
		jiDecoder external = getExternalDecoder();
		return external == null ? -1 : external.getPageHeight(pageNum);
	}

	public int render(Graphics2D g, int pageNum, float zoomFactor, Rectangle visRect) {
		jiDecoder external = getExternalDecoder();
		if (external == null) {
			return -1;
		}
		try {
			return external.render(g, pageNum, zoomFactor, visRect);
		} catch (Throwable t) {
			jiLogManager.handleException(parentId, t);
			return -1;
		}
	}

	public ViewoneFontFinder getFontFinder() {
		return decoder == null ? null : decoder.getFontFinder();
	}

	/**
	 * The RTF body of a message converted to HTML by the RTF extension.
	 */
	public static LocalDocumentSource convertToHTML(jiEmailMessage message, String parentId, jiLogger logger)
			throws Exception {
		boolean asciiToIso = EmailUtil.isConvertASCIIEncodingToISOEncoding(message);
		boolean ignoreEmbeddedXML = jiDocumentConfig.isSet(parentId, jiDocumentConfig.EMAIL_IGNORE_EMBEDDED_XML);
		// All attachments, inline ones included, go to the converter.
		RTFtoHTMLConverter converter = new RTFtoHTMLConverter(null, parentId, logger, message.getAttachmentData(false),
				message.getCharEncoding(), asciiToIso, ignoreEmbeddedXML);
		return converter.convertToHTML(new WritableLocalDocumentSourceFactoryImpl(parentId), message.getMessage());
	}
}
