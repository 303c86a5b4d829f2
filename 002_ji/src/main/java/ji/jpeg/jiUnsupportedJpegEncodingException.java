/*
 * A jiJpegException subtype, so a handler for jiJpegException also catches it.
 */
package ji.jpeg;

public class jiUnsupportedJpegEncodingException extends jiJpegException {

	public jiUnsupportedJpegEncodingException() {
		super();
	}

	public jiUnsupportedJpegEncodingException(String s) {
		super(s);
	}

}
