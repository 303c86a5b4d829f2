package ji.filter;

import java.awt.Component;
import java.util.Locale;

import ji.decode.jiDecodeText;
import ji.document.datasource.LocalDocumentSource;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.io.jiFileRead;
import ji.util.jiUtil;
import ji.v1event.jiStatusListener;

/**
 * Plain text documents (and the generated text pages that report errors): the text decoder
 * measures the text and draws it, page by page at form feeds, inside a fixed border.
 */
public class jiFilterText extends jiAbstractFilter {

	private static final int BORDER = 20;

	private jiDecodeText decoder;

	@Override
	public String getFilterName() {
		return "jiFilterText";
	}

	@Override
	public boolean isDefinitelySupportedMimeType(String mimeType) {
		return "text/plain".equalsIgnoreCase(mimeType);
	}

	/**
	 * A sure match for text declared as such (text/plain or .txt) whose content reads as text, a
	 * likely one for other content that reads as text.
	 */
	@Override
	public int isFileType(jiFileRead fileRead, String mimeType, String format, jiFilterContext context,
			boolean allowLoadImageHeaderCalls, String fileName, LocalDocumentSource localDocumentSource,
			jiStatusListener statusListener, boolean allowMetadataCheck) {
		if (!createDecoder().isText(fileRead)) {
			return 0;
		}
		boolean declared = "text/plain".equalsIgnoreCase(mimeType)
				|| "txt".equalsIgnoreCase(format)
				|| (fileName != null && fileName.toLowerCase(Locale.ENGLISH).endsWith(".txt"));
		return declared ? 1 : 2;
	}

	private jiDecodeText createDecoder() {
		jiDecodeText text = new jiDecodeText(parentId, 1.0, 1.0, 0, 1.0, 24, null, true,
				jiDecodeText.FIRSTLINE_TREAT_AS_NORMAL_TEXT, false);
		text.setBorders(BORDER, BORDER, BORDER, BORDER);
		return text;
	}

	@Override
	protected jiImageHeader loadImageHeaderInternal(jiFilterHeader header) throws Exception {
		if (decoder == null) {
			decoder = createDecoder();
		}
		jiImageHeader imageHeader = new jiImageHeader();
		imageHeader.filename = header.filename;
		imageHeader.format = "TEXT";
		imageHeader.mimeType = "txt";
		imageHeader.fullMimeType = "text/plain";
		imageHeader.filterMimeType = imageHeader.mimeType;
		imageHeader.filterFullMimeType = imageHeader.fullMimeType;
		imageHeader.fileLength = header.ras.length();
		imageHeader.setXResolution(jiUtil.defaultResolution);
		imageHeader.setYResolution(jiUtil.defaultResolution);
		imageHeader.pixelDepth = 24;

		Component component = header.parent == null ? null : header.parent.getComponent();
		decoder.isText(header.ras);
		decoder.getWidthHeight(imageHeader, header.ras, component, header.statusListener, true,
				Math.max(1, header.pageNumber), true, false);
		imageHeader.setNumPages(Math.max(1, decoder.getNumPages()));
		imageHeader.pageNumber = Math.max(1, Math.min(header.pageNumber, decoder.getNumPages()));
		return imageHeader;
	}

	@Override
	public jiDIBWrite fillDibInternal(jiDIBWrite dib, jiFilterHeader header) throws Exception {
		if (decoder == null) {
			decoder = createDecoder();
		}
		decoder.fillDibInternal(header.ras, dib, header.imageHeader, header.statusListener, header.parent);
		return dib;
	}

	@Override
	public void abortInternal(jiImageHeader header) {
		super.abortInternal(header);
		if (decoder != null) {
			decoder.abort();
		}
	}

	@Override
	public void close(jiImageHeader header, jiFilterContext context) {
		if (decoder != null) {
			decoder.close(header);
			decoder = null;
		}
	}

	@Override
	public int[] getPalette(jiFileRead fileRead, jiImageHeader header, String forImageFormat) throws Exception {
		// drawn as 24 bit colour
		return null;
	}
}
