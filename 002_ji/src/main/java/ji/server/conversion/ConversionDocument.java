/*
 * Declares what a document must offer to be converted: writing one page or the whole document to a
 * stream, saving all pages, fetching an attachment and reporting progress to a listener.
 */
package ji.server.conversion;

import java.io.OutputStream;

import ji.document.DocumentProgressListener;
import ji.document.datasource.LocalDocumentSource;
import ji.streamer.splitter.DocumentInterface;

public interface ConversionDocument extends DocumentInterface {
	public void transformTo(OutputStream os, int page) throws Exception;
	public void transformWholeDocTo(OutputStream os) throws Exception;
	public boolean saveAllPages(OutputStream os);
	public LocalDocumentSource getAttachmentFile(String docURI, LocalDocumentSource attachment) throws Exception;
	void setDocumentProgressListener(DocumentProgressListener listener);
}
