package ji.io;

import java.io.IOException;

/**
 * Specific jiDataReceiver can decide what to do with the data, processing it,
 * writing it out etc.
 * 
 *
 */
public interface jiDataReceiver {
	/**
	 * Consumes nbytes bytes of buff starting at offset.
	 */
	void write(byte buff[], int offset, int nbytes) throws IOException;
}
