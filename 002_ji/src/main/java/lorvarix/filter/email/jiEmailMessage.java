package lorvarix.filter.email;

import com.ibm.dv.email.EmailContentType;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

import ji.document.datasource.LocalDocumentSource;
import ji.document.jiAttachmentData;
import ji.document.jiAttachmentSource;
import ji.filter.jiFilterContext;
import ji.v1event.jiStatusListener;

/**
 * A parsed email message (EML or MSG): its headers, body, inline images and attachments.
 */
public interface jiEmailMessage extends Closeable, jiAttachmentSource {

	/** The message format, such as EML or MSG. */
	String getFormat();

	String getParentId();

	/** The value of a header, or null. */
	String getHeader(String name);

	/** All internet headers as text. */
	String getInternetHeader();

	/**
	 * Reads the body and attachment details, which the constructor leaves out; the lock is the
	 * one callers share for this message.
	 */
	void fullyInitialize(Object fullyInitLock, jiStatusListener listener) throws Exception;

	/**
	 * Parses the headers ahead of getHeader and getInternetHeader.
	 */
	void setupMailHeaders() throws Exception;

	/** The body, written to a temporary document. */
	LocalDocumentSource getMessage() throws Exception;

	/** The MIME type of the body. */
	String getMimeType();

	EmailContentType getContentFormat();

	String getCharEncoding();

	String getContentTransferEncoding();

	/** The path of the inline image with this content id or name. */
	String getImagePath(String name) throws Exception;

	LocalDocumentSource getImageFile(String imageName) throws IOException;

	/** Ids of the images the body shows inline, which are then not listed as attachments. */
	void setEmbeddedImageIdSet(Collection<String> set);

	boolean isAttachmentAvailable();

	/**
	 * With externalOnly true, only attachments marked external are returned.
	 */
	jiAttachmentData[] getAttachmentData(boolean externalOnly) throws Exception;

	/**
	 * attachmentInfo is one of the entries that getAttachmentData returned.
	 */
	void streamAttachment(jiAttachmentData attachmentInfo, OutputStream outputStream) throws Exception;

	boolean isSaveable();

	String getSaveFilename();

	/**
	 * Sets the context and document id that later configuration lookups and logging use. The email
	 * filter calls it before fullyInitialize.
	 */
	void setCacheId(jiFilterContext parent, String parentId);

	/** Drops the message's temporary files. */
	@Override
	void close();
}
