package ji.decode;

import static org.junit.Assert.assertEquals;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import ji.render.IntGrabber;

/**
 * Drawing images through the optimized plotter, which copies rows into a strip buffer.
 */
public class AbstractEmbeddedImageDecoderTest
{
	/** An int buffer that hands its rows to the plotter as the project's file-backed buffers do. */
	private static final class GrabbingBuffer extends DataBuffer implements IntGrabber
	{
		private final int[] data;

		private final int width;

		GrabbingBuffer(int[] data, int width)
		{
			super(TYPE_INT, data.length);
			this.data = data;
			this.width = width;
		}

		@Override
		public int getElem(int bank, int i)
		{
			return data[i];
		}

		@Override
		public void setElem(int bank, int i, int val)
		{
			data[i] = val;
		}

		@Override
		public boolean isIntSupported()
		{
			return true;
		}

		@Override
		public boolean grabInts(int x, int y, int w, int h, int readStride, int[] r)
		{
			for (int row = 0; row < h; row++) {
				System.arraycopy(data, (y + row) * width + x, r, row * readStride, w);
			}
			return true;
		}
	}

	private static BufferedImage image(int width, int height, int rgb)
	{
		int[] data = new int[width * height];
		Arrays.fill(data, rgb);
		DirectColorModel cm = new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF);
		WritableRaster raster = Raster.createWritableRaster(
				new SinglePixelPackedSampleModel(DataBufferInt.TYPE_INT, width, height, cm.getMasks()),
				new GrabbingBuffer(data, width), null);
		return new BufferedImage(cm, raster, false, null);
	}

	@Test
	public void aWiderImageAfterTheFirstIsDrawnWhole() throws Exception
	{
		AbstractEmbeddedImageDecoder.OptimizedPlotterImpl plotter = new AbstractEmbeddedImageDecoder.OptimizedPlotterImpl(
				"AbstractEmbeddedImageDecoderTest", 1L << 20, new AtomicBoolean());
		BufferedImage target = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = target.createGraphics();
		plotter.drawImage(g, image(4, 4, 0x0000FF), 0, 0, 4, 4, 0, 0, 4, 4, null);
		plotter.drawImage(g, image(8, 4, 0xFF0000), 0, 0, 8, 4, 0, 0, 8, 4, null);
		g.dispose();
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 8; x++) {
				assertEquals("pixel " + x + "," + y, 0xFF0000, target.getRGB(x, y) & 0xFFFFFF);
			}
		}
	}
}
