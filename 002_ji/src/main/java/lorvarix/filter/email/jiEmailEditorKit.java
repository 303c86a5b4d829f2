package lorvarix.filter.email;

import javax.swing.text.Document;

/**
 * This interface provides support for the mail message header.
 */
public interface jiEmailEditorKit {

	/**
	 * Create a new Document.
	 * @return the new document
	 */
	public Document createDefaultDocument();

	/**
	 * Construct the mail header info.
	 *
	 * @param msg the mail message
	 * @param addAttachmentInfo true if the attachments information is to be included
	 * @return the header text
	 * @throws Exception if a problem occurs
	 */
	public String createMailHeader(jiEmailMessage msg, boolean addAttachmentInfo)
	throws Exception ;

	/**
	 * Releases any resources held by the kit.
	 */
	public void close();

	/**
	 * Page size for the paginated layout, by page index.
	 */
	public int getPageWidth(int pageIndex);

	public int getPageHeight(int pageIndex) ;

	/**
	 * True when the whole message is laid out as a single page.
	 */
	public boolean isSinglePageLayout();
}
