/*
 * A checked exception that carries only a message, with no cause or code.
 */
package ji.streamer.splitter;

public class jiNonSplittableDocumentException extends Exception {

	public jiNonSplittableDocumentException(String message) {
		super(message);
	}

}
