package ji.document;

import java.io.OutputStream;

/**
 * Something that holds attachments and can write one of them out, such as a filter of a
 * document with attachments or a parsed e-mail message. The net cache reads an attachment from
 * here when it caches it.
 */
public interface jiAttachmentSource {

    /** Writes the content of the attachment to the stream. */
    void streamAttachment(jiAttachmentData attachment, OutputStream out) throws Exception;
}
