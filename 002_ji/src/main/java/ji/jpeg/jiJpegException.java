/*
 * Checked exception for the JPEG package, with or without a message.
 */
package ji.jpeg;

public class jiJpegException extends Exception {

	public jiJpegException() {
		super();
	}

	public jiJpegException(String s) {
		super(s);
	}

}
