package lorvarix.filter.email;

import javax.swing.text.Document;

/**
 * Extends the default document to support mail headers.
 */
public interface jiEmailDocument extends Document {

	/**
	 * Insert the mail header info.
	 *
	 * @param str the header text
	 * @throws Exception if the insertion fails
	 */
	public void insertMessageHeader(String str) throws Exception;

	/**
	 * Insert any internal meta data.
	 *
	 * @param str the meta data text
	 * @throws Exception if the insertion fails
	 */
	public void insertMetaData(String str) throws Exception;
}
