package ji.lzw;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ji.encode.jiEncoderResult;
import ji.image.jiImageHeader;
import ji.io.jiFile;
import ji.v1event.jiStatusListener;

/**
 * Encodes an image as one TIFF LZW strip (MSB-first codes of 9 to 12 bits, clear code 256, end
 * code 257). Images of 8 bits or less are written as 8 bit grey, the others as interleaved RGB.
 */
public final class jiLZWEncoder {

	private static final int CLEAR = 256;
	private static final int EOI = 257;
	private static final int FIRST = 258;
	private static final int MAX_CODE = 4095;

	private jiLZWEncoder() {
	}

	/**
	 * @param labelLeft text drawn at the top left corner, or null
	 * @param labelRight text drawn at the top right corner, or null
	 */
	public static void encode(Image imageIn, jiFile file, String parentId, int copyMergeFlags,
			jiStatusListener statusListener, String labelLeft, String labelRight, List<Integer> copyPages,
			int maxPixelDepth, jiEncoderResult result, jiImageHeader decoderHeader) throws Exception {
		boolean grey = maxPixelDepth <= 8;
		BufferedImage image = toRaster(imageIn, grey ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR,
				labelLeft, labelRight);
		byte[] pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
		if (!grey) {
			// the raster holds B,G,R; TIFF wants R,G,B
			for (int i = 0; i + 2 < pixels.length; i += 3) {
				byte b = pixels[i];
				pixels[i] = pixels[i + 2];
				pixels[i + 2] = b;
			}
		}
		byte[] data = compress(pixels);
		file.write(data, 0, data.length);
		result.pixelDepthOut = grey ? 8 : 24;
		result.palette = null;
	}

	/**
	 * LZW compression as TIFF defines it.
	 */
	public static byte[] compress(byte[] in) {
		BitWriter out = new BitWriter();
		Map<Integer, Integer> table = new HashMap<Integer, Integer>();
		int bits = 9;
		int maxCode = (1 << bits) - 1;
		int next = FIRST;
		out.put(CLEAR, bits);
		if (in.length == 0) {
			out.put(EOI, bits);
			return out.toByteArray();
		}
		int prefix = in[0] & 0xFF;
		for (int i = 1; i < in.length; i++) {
			int c = in[i] & 0xFF;
			int key = (prefix << 8) | c;
			Integer code = table.get(key);
			if (code != null) {
				prefix = code;
				continue;
			}
			out.put(prefix, bits);
			prefix = c;
			table.put(key, next++);
			if (next == MAX_CODE - 1) {
				out.put(CLEAR, bits);
				table.clear();
				bits = 9;
				maxCode = (1 << bits) - 1;
				next = FIRST;
			} else if (next > maxCode) {
				bits++;
				maxCode = (1 << bits) - 1;
			}
		}
		out.put(prefix, bits);
		next++;
		if (next == MAX_CODE - 1) {
			out.put(CLEAR, bits);
			bits = 9;
		} else if (next > maxCode) {
			bits++;
		}
		out.put(EOI, bits);
		return out.toByteArray();
	}

	/**
	 * The image drawn on white into a raster of the given type, with the labels drawn at the top
	 * corners.
	 */
	public static BufferedImage toRaster(Image imageIn, int type, String labelLeft, String labelRight) {
		javax.swing.ImageIcon loader = new javax.swing.ImageIcon(imageIn);
		int width = Math.max(1, loader.getIconWidth());
		int height = Math.max(1, loader.getIconHeight());
		BufferedImage image = new BufferedImage(width, height, type);
		Graphics2D g = image.createGraphics();
		try {
			g.setColor(Color.white);
			g.fillRect(0, 0, width, height);
			g.drawImage(loader.getImage(), 0, 0, null);
			if (labelLeft != null || labelRight != null) {
				g.setColor(Color.black);
				g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(10, height / 80)));
				FontMetrics fm = g.getFontMetrics();
				int y = fm.getAscent() + 2;
				if (labelLeft != null) {
					g.drawString(labelLeft, 2, y);
				}
				if (labelRight != null) {
					g.drawString(labelRight, width - fm.stringWidth(labelRight) - 2, y);
				}
			}
		} finally {
			g.dispose();
		}
		return image;
	}

	private static final class BitWriter {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		private int buffer;
		private int count;

		void put(int code, int bits) {
			buffer = (buffer << bits) | code;
			count += bits;
			while (count >= 8) {
				bytes.write((buffer >> (count - 8)) & 0xFF);
				count -= 8;
			}
			buffer &= (1 << count) - 1;
		}

		byte[] toByteArray() {
			if (count > 0) {
				bytes.write((buffer << (8 - count)) & 0xFF);
				count = 0;
				buffer = 0;
			}
			return bytes.toByteArray();
		}
	}
}
