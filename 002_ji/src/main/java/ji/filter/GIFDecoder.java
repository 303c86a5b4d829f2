package ji.filter;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;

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

	private byte[] getByteArray(jiFileRead resource) throws IOException {
       // Load the bitmap into a temporary buffer
	   byte[] buf = new byte[(int) resource.getLengthExcludingExtension()];
	   resource.read(buf);
	   return buf;
   }

}
