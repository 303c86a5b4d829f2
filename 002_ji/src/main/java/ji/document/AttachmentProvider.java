/*
 * Declares how a document reports whether attachments exist, lists them with or without inline
 * items, and writes a chosen attachment to a stream, directly or through a network cache.
 */
package ji.document;

import java.io.OutputStream;

import ji.net.jiNetCache;

public interface AttachmentProvider extends jiAttachmentSource {

	boolean isAttachmentAvailable();
	
	jiAttachmentData[] getAttachmentData() throws Exception;
	
	jiAttachmentData[] getAttachmentDataWithInlines() throws Exception;
	
	public void streamAttachment(jiAttachmentData attachment, OutputStream out) throws Exception;
	
	public void saveAttachment(jiAttachmentData attachment, OutputStream out, jiNetCache netCache) throws Exception;
	
}
