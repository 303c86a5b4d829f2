package ji.filter;

import java.awt.Component;
import java.util.Locale;

import ji.decode.jiDecodeText;
import ji.document.datasource.LocalDocumentSource;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileRead;
import ji.util.jiUtil;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;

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
	 * likely one for other content that holds no control characters but white space.
	 */
	@Override
	public int isFileType(jiFileRead fileRead, String mimeType, String format, jiFilterContext context,
			boolean allowLoadImageHeaderCalls, String fileName, LocalDocumentSource localDocumentSource,
			jiStatusListener statusListener, boolean allowMetadataCheck) {
		// A fresh decoder, so the decoder kept for the loaded document is not disturbed by type
		// checks.
		jiDecodeText text = createDecoder();
		if (!text.isText(fileRead)) {
			return 0;
		}
		// Returns 1, a sure match, when the MIME type, format or file name says text; otherwise 2,
		// a likely match, only when no control character but tab, line feed, carriage return or
		// form feed appears.
		boolean declared = "text/plain".equalsIgnoreCase(mimeType)
				|| "txt".equalsIgnoreCase(format)
				|| (fileName != null && fileName.toLowerCase(Locale.ENGLISH).endsWith(".txt"));
		if (declared) {
			return 1;
		}
		for (char c : text.getText().toCharArray()) {
			// Form feed is allowed because it separates pages.
			if (c < 32 && c != '\t' && c != '\n' && c != '\r' && c != '\f') {
				return 0;
			}
		}
		return 2;
	}

	private jiDecodeText createDecoder() {
		jiDecodeText text = new jiDecodeText(parentId, 1.0, 1.0, 0, 1.0, 24, null, true,
				jiDecodeText.FIRSTLINE_TREAT_AS_NORMAL_TEXT, false);
		text.setBorders(BORDER, BORDER, BORDER, BORDER);
		return text;
	}

	@Override
	protected jiImageHeader loadImageHeaderInternal(jiFilterHeader header) throws Exception {
		// Created lazily and kept until close, because fillDibInternal draws with the same
		// decoder.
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

		// Pages are counted at form feeds across the whole file before one page is cut out.
		int numPages = decoder.getNumPages(header.ras);
		// error pages are asked for at the page of the document that failed
		int page = Math.max(1, Math.min(header.pageNumber, numPages));
		// The page file is a temporary copy and is closed here whatever the measuring does.
		jiFileRead pageFile = getPage(header.ras, page);
		try {
			Component component = header.parent == null ? null : header.parent.getComponent();
			decoder.getWidthHeight(imageHeader, pageFile, component, header.statusListener, true, 1, false, false);
		} finally {
			pageFile.close();
		}
		imageHeader.setNumPages(numPages);
		imageHeader.pageNumber = page;
		return imageHeader;
	}

	@Override
	public jiDIBWrite fillDibInternal(jiDIBWrite dib, jiFilterHeader header) throws Exception {
		if (decoder == null) {
			decoder = createDecoder();
		}
		// A page number below 1 is drawn as page 1.
		jiFileRead pageFile = getPage(header.ras, Math.max(1, header.imageHeader.pageNumber));
		try {
			// the decoder draws the page as it last measured it
			Component component = header.parent == null ? null : header.parent.getComponent();
			// Measured again before drawing, since the decoder may have last measured another page
			// or may be new after a close.
			decoder.getWidthHeight(null, pageFile, component, header.statusListener, true, 1, false, false);
			decoder.fillDibInternal(pageFile, dib, header.imageHeader, header.statusListener, header.parent);
		} finally {
			pageFile.close();
		}
		return dib;
	}

	/**
	 * The text of one form-feed separated page, in a temporary file of its own: the decoder
	 * measures and draws a whole file.
	 */
	private jiFileRead getPage(jiFileRead ras, int page) throws Exception {
		// The returned file must be closed by the caller; both callers close it in a finally
		// block.
		String name = jiCacheFile.getCacheFile(parentId).getTempFilename();
		jiFile out = jiFileFactory.get().createInstance(name, true, false, 0, false, parentId);
		try {
			byte[] buffer = new byte[8192];
			// current is the 1-based page being scanned; each form feed ends it and is itself
			// never copied. For "a\fb\fc", page 2 gives "b". A page past the last form feed gives
			// an empty file.
			int current = 1;
			ras.seek(0);
			// Reading stops as soon as the wanted page has been passed.
			for (int n = ras.read(buffer, 0, buffer.length); n > 0 && current <= page;
					n = ras.read(buffer, 0, buffer.length)) {
				int start = 0;
				for (int i = 0; i < n && current <= page; i++) {
					if (buffer[i] == '\f') {
						if (current == page) {
							out.write(buffer, start, i - start);
						}
						current++;
						start = i + 1;
					}
				}
				// The rest of the buffer belongs to the wanted page when no form feed ended it
				// there.
				if (current == page && start < n) {
					out.write(buffer, start, n - start);
				}
			}
		} finally {
			out.close();
		}
		return jiFileFactory.get().createInstance(name, false, true, 0, false, parentId);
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
		// Dropping the decoder makes the next load start from a fresh one.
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
