/*
 * Declares the single decode call of an image decoder, which takes the input reader, status
 * listener, decoder object, byte-order flag, header and DIB writer.
 */
package ji.filter;

import ji.image.jiDIBWrite;
import ji.io.jiFileRead;
import ji.v1event.jiStatusListener;

/**
 * An adapter interface for image decoders.
 */
public interface JGDecoderInterface {
	public void decodeImage(
			jiFileRead ras,
			jiStatusListener statusListener,
			Object imageObj,
			boolean isNativeOrder,
			jiFilterHeader filterHeader,
			jiDIBWrite diBWrite)
			throws Exception;
}
