/*
 * An image header that can also write itself out as a new image to a stream, using a resource
 * handler.
 */
package ji.streamer.splitter;

import java.io.OutputStream;

import ji.image.jiImageHeaderInterfaceExt;
import ji.streamer.cache.ResourceHandler;

public interface jiSplitPage extends jiImageHeaderInterfaceExt {

	public void saveAsNewImage(OutputStream outputStream, ResourceHandler resourceHandler) throws Exception;

}
