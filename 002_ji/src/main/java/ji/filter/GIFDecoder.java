package ji.filter;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

import ji.io.jiFileRead;

/**
 * A simple GIF decoder using the Java toolkit.
 */
public class GIFDecoder {

	protected String parentId;

	public GIFDecoder(String parentId) {
		this.parentId = parentId;
	}

	/**
	 * Use Java to decode the GIF image.
	 */
	public Image decodeImage(jiFileRead resource) throws Exception {

	   byte[] tempBuffer = getByteArray(resource);
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		// The toolkit may load the image asynchronously, so the returned Image need not be fully
		// decoded yet.
		return toolkit.createImage(tempBuffer, 0, tempBuffer.length);
	}

	/**
	 * Decodes one frame (0 based) of the GIF through the toolkit's decoder: frames are delivered
	 * one after the other onto the logical screen, each over those before it, so the frame comes
	 * out as it is shown. Null when the file has fewer frames.
	 */
	public BufferedImage decodeFrame(jiFileRead resource, int frame) throws Exception {
		FrameGrabber grabber = new FrameGrabber(decodeImage(resource).getSource(), frame);
		grabber.producer.startProduction(grabber);
		grabber.done.await();
		return grabber.result;
	}

	/**
	 * Collects the pixels of the frames on the logical screen until the wanted frame is complete.
	 */
	private static final class FrameGrabber implements ImageConsumer {

		private final ImageProducer producer;
		private final int frame;
		private final CountDownLatch done = new CountDownLatch(1);
		private int width;
		private int[] pixels;
		private int completed;
		private BufferedImage result;

		FrameGrabber(ImageProducer producer, int frame) {
			this.producer = producer;
			this.frame = frame;
		}

		public void setDimensions(int width, int height) {
			this.width = width;
			pixels = new int[width * height];
			result = null;
		}

		public void setProperties(Hashtable<?, ?> props) {
		}

		public void setColorModel(ColorModel model) {
		}

		public void setHints(int hints) {
		}

		public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] data, int off, int scansize) {
			for (int row = 0; row < h; row++) {
				for (int col = 0; col < w; col++) {
					pixels[(y + row) * width + x + col] = model.getRGB(data[off + row * scansize + col] & 0xFF);
				}
			}
		}

		public void setPixels(int x, int y, int w, int h, ColorModel model, int[] data, int off, int scansize) {
			for (int row = 0; row < h; row++) {
				for (int col = 0; col < w; col++) {
					pixels[(y + row) * width + x + col] = model.getRGB(data[off + row * scansize + col]);
				}
			}
		}

		public void imageComplete(int status) {
			boolean frameDone = status == SINGLEFRAMEDONE || status == STATICIMAGEDONE;
			if (frameDone && completed++ == frame) {
				result = new BufferedImage(width, pixels.length / width, BufferedImage.TYPE_INT_ARGB);
				result.setRGB(0, 0, width, pixels.length / width, pixels, 0, width);
			}
			if (result != null || status != SINGLEFRAMEDONE) {
				producer.removeConsumer(this);
				done.countDown();
			}
		}
	}

	private byte[] getByteArray(jiFileRead resource) throws IOException {
       // Load the bitmap into a temporary buffer
	   byte[] buf = new byte[(int) resource.getLengthExcludingExtension()];
	   resource.read(buf);
	   return buf;
   }

}
