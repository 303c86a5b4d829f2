package ji.filter;

import ji.image.jiImageHeader;

/**
 * An extension interface for a Filter that has the ability to retrieve ImageHeaders
 * which are attachments of a filter transaction.
 */
public interface jiAttachmentProviderFilter extends jiFilter {

    /**
     * Used to load attachments for the specified FilterHeader entity.  If there is not an attachment
     * available this method should return null.  An error is thrown if the object was expecting to
     * be able to retrieve an attachment for the specified FilterHeader.
     */
    jiImageHeader loadImageHeaderAttachment(jiFilterHeader filterHeader) throws Exception;

}
