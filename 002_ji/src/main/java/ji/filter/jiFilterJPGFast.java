package ji.filter;

import ji.decode.jiDecodeJPG;
import ji.document.datasource.LocalDocumentSource;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.io.jiFileRead;
import ji.v1event.jiStatusListener;
import valritor.res.jiMsgConstants;

/**
 * JPEG images: the header is parsed from the JPEG markers and the pixels are decoded in bands by
 * the TwelveMonkeys based decoder.
 */
public class jiFilterJPGFast extends jiAbstractFilter {

	@Override
	public String getFilterName() {
		return "jiFilterJPGFast";
	}

	@Override
	public boolean isDefinitelySupportedMimeType(String mimeType) {
		// These types put this filter first in candidate order.
		return "image/jpeg".equalsIgnoreCase(mimeType) || "image/jpg".equalsIgnoreCase(mimeType)
				|| "image/pjpeg".equalsIgnoreCase(mimeType);
	}

	/**
	 * A JPEG starts with the SOI marker followed by another marker.
	 */
	@Override
	public int isFileType(jiFileRead fileRead, String mimeType, String format, jiFilterContext context,
			boolean allowLoadImageHeaderCalls, String fileName, LocalDocumentSource localDocumentSource,
			jiStatusListener statusListener, boolean allowMetadataCheck) {
		try {
			byte[] head = new byte[3];
			fileRead.seek(0);
			// Seeking back to 0 leaves the file at its start for the next filter. Fewer than 3
			// bytes never match, and the bytes are masked because Java bytes are signed.
			int len = fileRead.read(head);
			fileRead.seek(0);
			return len == 3 && (head[0] & 0xFF) == jiDecodeJPG.PAD && (head[1] & 0xFF) == jiDecodeJPG.SOI
					&& (head[2] & 0xFF) == jiDecodeJPG.PAD ? 1 : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	protected jiImageHeader loadImageHeaderInternal(jiFilterHeader header) throws Exception {
		jiImageHeader imageHeader = new jiImageHeader();
		imageHeader.filename = header.filename;
		imageHeader.mimeType = "jpg";
		imageHeader.fullMimeType = "image/jpeg";
		imageHeader.filterMimeType = imageHeader.mimeType;
		imageHeader.filterFullMimeType = imageHeader.fullMimeType;
		imageHeader.fileLength = header.ras.length();
		header.ras.seek(0);
		// The parser returns the header to use, which may not be the object passed in.
		imageHeader = jiDecodeJPG.parseJpegHeader(header.ras, imageHeader, parentId, false);
		// A file whose markers give no size is refused here rather than when its pixels are
		// decoded.
		if (imageHeader.getWidth() <= 0 || imageHeader.getHeight() <= 0) {
			throw new ji.io.jiFileFormatException(jiMsgConstants.fhFileNotRec, header.filename, "No JPEG frame found", null, true);
		}
		return imageHeader;
	}

	@Override
	public jiDIBWrite fillDibInternal(jiDIBWrite dib, jiFilterHeader header) throws Exception {
		header.ras.seek(0);
		// The decoder asks the filter whether the page was aborted, so a cancelled page stops
		// decoding.
		JGTwelveMonkeysDecoder decoder = new JGTwelveMonkeysDecoder(parentId) {
			@Override
			public boolean isAborted(jiImageHeader imageHeader, String forImageFormat) {
				return jiFilterJPGFast.this.isAborted(imageHeader, forImageFormat);
			}
		};
		decoder.decodeImage(header.ras, header.statusListener, null, false, header, dib);
		return dib;
	}

	@Override
	public void close(jiImageHeader header, jiFilterContext context) {
		// each page is decoded by its own decoder; nothing stays open
	}

	@Override
	public int[] getPalette(jiFileRead fileRead, jiImageHeader header, String forImageFormat) throws Exception {
		// decoded as 24 bit colour
		return null;
	}
}
