package ji.jpeg;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import ji.encode.jiEncoderResult;
import ji.image.jiImageHeader;
import ji.io.jiFile;
import ji.lzw.jiLZWEncoder;
import ji.v1event.jiStatusListener;

/**
 * Encodes an image as a baseline JPEG stream (the data of a JPEG compressed TIFF strip) at the
 * given quality, through the ImageIO JPEG writer. Images of 8 bits or less are written as grey,
 * the others as YCbCr colour.
 */
public final class jiJpegEncoder {

	private jiJpegEncoder() {
	}

	/**
	 * @param jpegLevel quality from 0 to 1
	 * @param labelLeft text drawn at the top left corner, or null
	 * @param labelRight text drawn at the top right corner, or null
	 */
	public static void encode(Image imageIn, jiFile file, String parentId, Float jpegLevel, int copyMergeFlags,
			jiStatusListener statusListener, String labelLeft, String labelRight, List<Integer> copyPages,
			int maxPixelDepth, jiEncoderResult result, jiImageHeader decoderHeader) throws Exception {
		boolean grey = maxPixelDepth <= 8;
		BufferedImage image = jiLZWEncoder.toRaster(imageIn, grey ? BufferedImage.TYPE_BYTE_GRAY
				: BufferedImage.TYPE_INT_RGB, labelLeft, labelRight);

		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
		if (!writers.hasNext()) {
			throw new jiUnsupportedJpegEncodingException("No JPEG writer available");
		}
		ImageWriter writer = writers.next();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(bytes);
		try {
			writer.setOutput(stream);
			ImageWriteParam param = writer.getDefaultWriteParam();
			if (jpegLevel != null) {
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionQuality(Math.max(0f, Math.min(1f, jpegLevel.floatValue())));
			}
			writer.write(null, new IIOImage(image, null, null), param);
			stream.flush();
		} finally {
			writer.dispose();
			stream.close();
		}
		byte[] data = bytes.toByteArray();
		file.write(data, 0, data.length);

		result.pixelDepthOut = grey ? 8 : 24;
		result.palette = null;
	}
}
