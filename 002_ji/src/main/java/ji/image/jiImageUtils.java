/*
 * Utility routines for viewing, converting, reading and writing images. showContent copies an
 * image onto a yellow background, so transparent areas show yellow, and shows it in a scrollable
 * window. Two helpers size band buffers from a byte offset, and toRGB converts CMYK values to
 * packed RGB. The stream helpers query the default IIORegistry directly so a caller can choose the
 * cache directory. read builds such a stream, then picks a reader, preferring plugins whose vendor
 * equals the running JVM's java.vendor, as getWriter does for writers.
 */
package ji.image;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageInputStreamSpi;
import javax.imageio.spi.ImageOutputStreamSpi;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import ji.io.jiFileUtils;

import valritor.io.jiCacheFile;

public class jiImageUtils {
	public static class DebugAdapter extends WindowAdapter {
		private List<JFrame> debugWindows;

		public DebugAdapter() {
			debugWindows = new ArrayList<>();
		}

		/**
		 * Disposes every frame registered through add.
		 */
		public void windowClosing(WindowEvent evt) {
			super.windowClosing(evt);
			for (int i = 0; i < debugWindows.size(); ++i)
				debugWindows.get(i).dispose();
		}

		public void add(JFrame frame) {
			debugWindows.add(frame);
		}
	}

	public static class ImagePanel extends JPanel {
		private static final boolean noScaling = false;
		private Image img;

		public ImagePanel(Image img) throws IOException {
			this.img = img;
		}

		/**
		 * Draws the image unscaled at the panel's top-left corner; nothing is painted when no
		 * image was given.
		 */
		public void paint(Graphics gr) {
			if (img != null) {
				if (noScaling) {
					Image r = img;
					gr.drawImage(r, 0, 0, this);
				} else {
					gr.drawImage(img, 0, 0, this);
				}
			}
		}
	}

	public static void showContent(Image img, int width, int height, String title) {
		try {
			// Image.getWidth(null) returns -1 while the size is unknown, which makes this
			// constructor throw; the catch below then only prints the trace.
			BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null),
					BufferedImage.TYPE_INT_ARGB);
			Graphics g = bi.getGraphics();
			g.setColor(Color.YELLOW);
			g.fillRect(0, 0, img.getWidth(null), img.getHeight(null));
			g.drawImage(img, 0, 0, null);

			final JFrame f = new JFrame(title);
			f.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

			DebugAdapter da = new DebugAdapter();
			da.add(f);

			JPanel ip = new ImagePanel(bi);
			JScrollPane sp = new JScrollPane();
			sp.getViewport().setLayout(new BorderLayout());
			sp.getViewport().add(ip, BorderLayout.CENTER);
			f.getContentPane().add(sp, BorderLayout.CENTER);
			f.pack();
			// A width or height of -1 means the copied image's own size.
			if (width == -1) {
				width = bi.getWidth();
			}
			if (height == -1) {
				height = bi.getHeight();
			}

			// The insets are read after pack so the frame's content area, not its outer border,
			// comes out as width by height.
			Insets in = f.getInsets();
			f.setBounds(810, 50, width + in.left + in.right, height + in.top + in.bottom);
			f.validate();
			f.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void showContent(Image img, String title) {
		showContent(img, -1, -1, title);
	}

	/**
	 * Buffer length is bandNum times a chunk count, where the count is how many whole
	 * bandNum*bandStride steps fit in offset, clamped to 1..bandSize. Example: offset 1000,
	 * bandNum 3, bandStride 100 gives floor(3.33)=3, so 9 entries if bandSize is at least 3.
	 */
	public static int[] getBandInts(long offset, int bandNum, int bandSize, long bandStride) {
		// align to band stride
		double chunkNum = Math.floor((double) offset / (bandNum * bandStride));
		// A zero stride with offset 0 gives NaN, which fails both tests below and casts to 0; a
		// zero stride with a positive offset gives Infinity, which clamps to bandSize.
		int chunkSize = 0;
		if (chunkNum >= bandSize)
			chunkSize = bandSize;
		else if (chunkNum <= 0)
			chunkSize = 1;
		else
			chunkSize = (int) chunkNum;
		return jiFileUtils.allocateIntBuffer(bandNum * chunkSize, bandNum, 4);
	}

	public static byte[] getBandBytes(long offset, int bandNum, int bandSize, long bandStride, String msg) {
		// align to band stride
		double chunkNum = Math.floor((double) offset / (bandNum * bandStride));
		int chunkSize = 0;
		if (chunkNum >= bandSize)
			chunkSize = bandSize;
		else if (chunkNum <= 0)
			chunkSize = 1;
		else
			chunkSize = (int) chunkNum;
		return jiFileUtils.allocateByteBuffer(bandNum * chunkSize, bandNum, 1, msg);
	}

	/**
	 * Packs the channels as 0xRRGGBB with no alpha byte.
	 */
	public static int toRGB(float C, float M, float Y, float K) {
		int rgba[] = toRGBArray(C, M, Y, K);
		return (rgba[0] << 16) | (rgba[1] << 8) | rgba[2];
	}

	/**
	 * Inputs are on a 0-255 scale; each channel is (255-K)(255-X)/255. Example: C=0, M=255, Y=255,
	 * K=0 gives red 255, green 0, blue 0; K=255 gives black whatever the other inks are.
	 */
	public static int[] toRGBArray(float C, float M, float Y, float K) {
		int[] rgba = new int[3];
		float k = 255 - K;
		float c = 255 - C;
		float y = 255 - Y;
		float m = 255 - M;
		rgba[0] = inRange((k * c) / 255);
		rgba[1] = inRange((k * m) / 255);
		rgba[2] = inRange((k * y) / 255);
		return rgba;
	}

	/**
	 * Clamps to 0..255 before rounding, so 254.6 becomes 255.
	 */
	private static int inRange(double val) {
		if (val > 255)
			return 255;
		if (val < 0)
			return 0;
		return (int) Math.round(val);
	}

	/**
	 * Uses a ImageOutputStreamSpi to construct an ImageOutputStream for an
	 * output stream, using a given cache directory.
	 * 
	 * If no suitable output stream exists, null is returned.
	 * 
	 * If useCache is true, temporary files will be written to cacheDir.
	 * 
	 * @param output
	 *            an OutputStream to create an ImageOutputStream for.
	 * @param useCache
	 *            true to use a cache file.
	 * @param cacheDir
	 *            a File to use for the cache directory.
	 * @return an ImageOutputStream, or null.
	 * 
	 * @exception IIOException
	 *                if a cache file is needed but cannot be created.
	 */

	public static ImageOutputStream createImageOutputStream(OutputStream output, boolean useCache, File cacheDir)
			throws IIOException {
		Iterator<ImageOutputStreamSpi> iter;
		IIORegistry registry = IIORegistry.getDefaultInstance();
		// The default registry can throw IllegalArgumentException here, and that case is reported
		// as null, the same as finding no provider.
		try {
			iter = registry.getServiceProviders(ImageOutputStreamSpi.class, true);
		} catch (IllegalArgumentException e) {
			return null;
		}

		while (iter.hasNext()) {
			ImageOutputStreamSpi spi = iter.next();
			// The first provider whose output class accepts this stream wins; later ones are not
			// tried.
			if (spi.getOutputClass().isInstance(output)) {
				try {
					return spi.createOutputStreamInstance(output, useCache, cacheDir);
				} catch (IOException e) {
					throw new IIOException("Can't create cache file", e);
				}
			}
		}
		return null;
	}

	/**
	 * Works like createImageOutputStream: the first matching provider is used, null means none
	 * matched, and a creation failure is rethrown as IIOException.
	 */
	public static ImageInputStream createImageInputStream(Object input, boolean useCache, File cacheDir)
			throws IOException {
		Iterator<ImageInputStreamSpi> iter;
		IIORegistry registry = IIORegistry.getDefaultInstance();
		try {
			iter = registry.getServiceProviders(ImageInputStreamSpi.class, true);
		} catch (IllegalArgumentException e) {
			return null;
		}

		while (iter.hasNext()) {
			ImageInputStreamSpi spi = iter.next();
			if (spi.getInputClass().isInstance(input)) {
				try {
					return spi.createInputStreamInstance(input, useCache, cacheDir);
				} catch (IOException e) {
					throw new IIOException("Can't create cache file", e);
				}
			}
		}
		return null;
	}

	private static final String preferredPluginVendor;
	static {
		// Stays null if the property is absent or reading it throws; the plugin choosers then take
		// the first candidate.
		String vendor = null;
		try {
			vendor = System.getProperty("java.vendor");
		} catch (Throwable e) { // NOSONAR ignored
		}
		preferredPluginVendor = vendor;
	}

	public static ImageWriter getWriter(RenderedImage rendInput, String preferredFormat) {
		ImageWriter ret = null;
		ImageWriter secRet = null;
		ImageTypeSpecifier its = ImageTypeSpecifier.createFromRenderedImage(rendInput);
		for (Iterator<ImageWriter> it = ImageIO.getImageWriters(its, preferredFormat); it.hasNext();) {
			ImageWriter temp = it.next();
			// ret follows every candidate, so when no vendor matches it ends on the last writer.
			// secRet holds the first, but it is non-null only when ret is too.
			ret = temp;
			if (preferredPluginVendor == null)
				break;
			if (secRet == null) {
				secRet = temp;
			}
			if (preferredPluginVendor.equals(temp.getOriginatingProvider().getVendorName())) {
				break;
			}
		}
		if (ret == null) {
			if (secRet == null) {
				return null;
			}
			ret = secRet;
		}
		return ret;
	}
	
	public static BufferedImage read(InputStream input, String key)
			throws IOException {
		// The cache directory comes from the cache entry for key; the stream may spill temporary
		// data there.
		final ImageInputStream iis = jiImageUtils.createImageInputStream(input, true, new File(jiCacheFile.getCacheFile(key).getCachePath()));
		ImageReader reader = getReader(iis);
		if (reader == null)
			return null;
		ImageReadParam param = reader.getDefaultReadParam();
		// The stream is set seek-forward-only and metadata is ignored, since only the first image,
		// index 0, is decoded.
		reader.setInput(iis, true, true);
		try {
			return reader.read(0, param);
		} finally {
			// Runs on success and failure alike, so the reader is released and the stream closed.
			reader.dispose();
			iis.close();
		}
	}
	
	/**
	 * Same selection rule as getWriter: the matching-vendor reader if found, else the last one
	 * seen, else null.
	 */
	private static ImageReader getReader(ImageInputStream iis) {
		ImageReader ret = null;
		ImageReader secRet = null;
		for (Iterator<ImageReader> it = ImageIO.getImageReaders(iis); it.hasNext();) {
			ImageReader temp = it.next();
			ret = temp;
			if (preferredPluginVendor == null)
				break;
			if (secRet == null) {
				secRet = temp;
			}
			if (preferredPluginVendor.equals(temp.getOriginatingProvider().getVendorName())) {
				break;
			}
		}
		if (ret == null) {
			if (secRet == null) {
				return null;
			}
			ret = secRet;
		}
		return ret;
	}


}
