package ji.filter.output;

import com.bridalix.image.PngEncoder;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderContext;
import java.awt.image.renderable.RenderableImage;
import java.awt.image.renderable.RenderableImageProducer;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * An image output filter that writes the contents to the specified
 * output stream in PNG image format.
 */
public class jiPNGWriterCore extends jiAbstractImageIOWriter implements jiImageOutputFilter
{
	/** Create an <code>jiPNGWriterCore</code> instance tagged with <code>filterId</code>. */
	public jiPNGWriterCore(String filterId)
	{
		super(filterId);
	}

	protected String getSaveFormat() { return "png"; }

	/** Returns the file extension to be used for files when saving with this filter. */
	public String getSaveExtension() { return "png"; }

	/** Returns true if this writer supports multiple pages. This form always returns false. */
	public boolean supportsMultiPage() { return false; }

	/**
	 * Writes the supplied image to the specified output stream.
	 *
	 * @param image the image to write to the stream
	 * @param outputStream the output stream to write the image data to
	 * @return true if the image was saved successfully
	 */
	protected boolean saveImage(RenderedImage image, OutputStream outputStream) throws IOException
	{
		final PngEncoder encoder = new PngEncoder();

		// A BufferedImage goes to the encoder directly. Any other RenderedImage is wrapped first.
		if (image instanceof BufferedImage)
		{
			encoder.encode((BufferedImage)image, outputStream);
			outputStream.flush();
		}
		else
		{
			// Wrap the rendered image as an AWT image so the encoder can pull its pixels
			encoder.encode(
				new Image()
				{
					public Graphics getGraphics() { return null; }
					public int getHeight(ImageObserver obs) { return image.getHeight(); }
					public Object getProperty(String name, ImageObserver obs) { return null; }
					public ImageProducer getSource()
					{
						return new RenderableImageProducer(
							new RenderableImage()
							{
								// The default rendering hands back the image unchanged. Scaled and
								// context renderings return null, so the producer is only expected
								// to use the default rendering.
								public RenderedImage createDefaultRendering() { return image; }
								public RenderedImage createRendering(RenderContext renderContext) { return null; }
								public RenderedImage createScaledRendering(
									int w,
	   								int h,
	    							RenderingHints hints)
								{ return null; }
								public float getHeight() { return image.getHeight(); }
								// The origin is fixed at 0,0 whatever the image's own minX and
								// minY, with width and height taken straight from the image.
								public float getMinX() { return 0; }
								public float getMinY() { return 0; }
								public Object getProperty(String name) { return null; }
								public String[] getPropertyNames() { return new String[0]; }
								public Vector getSources() { return null; }
								public float getWidth() { return image.getWidth(); }
								public boolean isDynamic() { return false; }
							}, null);
					}
					// The size is reported synchronously and the observer is ignored, since the
					// wrapped image is already fully available.
					public int getWidth(ImageObserver obs) { return image.getWidth(); }
					// Nothing is cached here, so there is nothing to release.
					public void flush() {}
					}, outputStream);
		}

		return true;
	}

	/**
	 * PNG output always keeps the alpha channel, and unlike the JPEG writer this cannot be
	 * switched off by parameters.
	 */
	public boolean isAlphaSupported() { return true; }
}
