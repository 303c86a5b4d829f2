package ji.filter;

/**
 * An interface description that encapsulates the notion
 * of an attachment.
 *
 * Provides read-only access to the attachment information.
 */
public interface jiAttachment {
    /** Return the attachment mime type */
    String getMimeType();

    /** Return the attachment file name */
    String getFilename();

    /** Return the extension based on extension part of attachment file name */
    String getExtension();

    /** Return the attachment file extension in the form '.extension' */
    String getFileExtension();
}
