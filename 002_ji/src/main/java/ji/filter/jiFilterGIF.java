package ji.filter;

import java.awt.image.BufferedImage;

import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import ji.image.Compression;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.image.jiPixelGrabberToDIB;
import valritor.res.jiMsgConstants;

/**
 * GIF images: every frame is a page, shown on the image's logical screen as the GIF decoder
 * draws it. The frames are counted through ImageIO.
 */
public class jiFilterGIF extends jiImageIOFilter {

	public jiFilterGIF(String parentId) {
		super(parentId, null);
	}

	@Override
	public String getFilterName() {
		return "jiFilterGIF";
	}

	@Override
	protected String getFormatName() {
		return "gif";
	}

	@Override
	protected String getFullMimeType() {
		return "image/gif";
	}

	/**
	 * GIF87a or GIF89a.
	 */
	@Override
	protected boolean hasSignature(byte[] head, int length) {
		// Six bytes are needed, so a shorter head never matches.
		return length >= 6 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8'
				&& (head[4] == '7' || head[4] == '9') && head[5] == 'a';
	}

	/**
	 * The page is the logical screen, which the frames are drawn on.
	 */
	@Override
	protected jiImageHeader loadImageHeaderInternal(jiFilterHeader header) throws Exception {
		jiImageHeader imageHeader = super.loadImageHeaderInternal(header);
		if (imageHeader == null) {
			return null;
		}
		// A second reader is opened on the same file for the stream metadata, and it is disposed
		// whatever happens.
		ImageReader reader = createReader(header.ras);
		try {
			IIOMetadata metadata = reader.getStreamMetadata();
			if (metadata != null) {
				IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_gif_stream_1.0");
				// Without a logical screen descriptor, the size from the superclass header stays.
				if (root.getElementsByTagName("LogicalScreenDescriptor").getLength() > 0) {
					IIOMetadataNode screen = (IIOMetadataNode) root.getElementsByTagName("LogicalScreenDescriptor")
							.item(0);
					imageHeader.setWidth(Integer.parseInt(screen.getAttribute("logicalScreenWidth")));
					imageHeader.setHeight(Integer.parseInt(screen.getAttribute("logicalScreenHeight")));
				}
			}
		} finally {
			reader.dispose();
		}
		return imageHeader;
	}

	@Override
	public jiDIBWrite fillDibInternal(jiDIBWrite dib, jiFilterHeader header) throws Exception {
		jiImageHeader imageHeader = header.imageHeader;
		header.ras.seek(0);
		// Pages count from 1 and frames from 0, so page 3 is frame 2. A page number of 0 or less
		// reads frame 0.
		BufferedImage frame = new GIFDecoder(parentId).decodeFrame(header.ras, Math.max(0, imageHeader.pageNumber - 1));
		if (frame == null) {
			throw new ji.io.jiFileFormatException(jiMsgConstants.fhFileNotRec, header.filename, "No GIF frame " + imageHeader.pageNumber, null,
					true);
		}
		// Frames are converted to RGB so the grabber always fills a 24 bit page.
		BufferedImage page = toRGB(frame);
		dib.setSize(page.getWidth(), page.getHeight());
		dib.setCompressionFromPixelGrabber(Compression.C_24BIT, false);
		jiPixelGrabberToDIB grabber = new jiPixelGrabberToDIB(parentId, imageHeader, null, page, 0, 0,
				page.getWidth(), page.getHeight(), 0, dib, 1);
		grabber.grabPixels(0, true);
		return dib;
	}
}
