package ji.filter.output;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import ji.image.jiImageUtils;

import valritor.io.jiCacheFile;

/**
 * An image output filter that writes the contents to the specified
 * output stream in JPEG image format.
 */
public class jiJPEGWriterCore extends jiAbstractImageIOWriter implements jiImageOutputFilter
{
	/** This value indicates if the writer accepts alpha channel images. */
	private boolean alphaSupported = true;

	/** Create an <code>jiJPEGWriterCore</code> instance tagged with <code>filterId</code>. */
	public jiJPEGWriterCore(String filterId)
	{
		super(filterId);
	}

	/** Sets parameters for the operation of this writer. */
	public void setImageOutputParams(Properties params)
	{
		super.setImageOutputParams(params);

		// Only an explicit Boolean.FALSE turns alpha off. A missing key, a null or the string
		// "false" all leave it enabled.
		this.alphaSupported = !Boolean.FALSE.equals(params.get("imageWriteAlpha"));
	}

	protected String getSaveFormat() { return "jpeg"; }

	/** Returns the file extension to be used for files when saving with this filter. */
	public String getSaveExtension() { return "jpg"; }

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
		// The stream is built over the caller's stream with a cache directory taken from the
		// parent's cache file. It is closed in the outer finally even if writing fails.
		ImageOutputStream outImageStream
			= jiImageUtils.createImageOutputStream(outputStream, true, new File(jiCacheFile.getCacheFile(parentId).getCachePath()));

		try
		{
			ImageWriter writer = jiImageUtils.getWriter(image, getSaveFormat());
			writer.setOutput(outImageStream);

			try
			{
				// Writes a single image, which matches supportsMultiPage returning false.
				writer.write(image);
			}
			finally
			{
				// The writer is disposed and the caller's stream flushed even when the write
				// throws. The caller's stream is left open.
				writer.dispose();
				outputStream.flush();
			}

			// Success is reported only when no exception escapes. Failures surface as exceptions
			// rather than false.
			return true;
		}
		finally
		{
			outImageStream.close();
		}
	}

	/** Returns true if this writer accepts images with alpha channel. */
	public boolean isAlphaSupported() { return alphaSupported; }
}
