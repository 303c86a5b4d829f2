/*
 * Module exception whose constructor only passes its message to jiModuleException.
 */
package lorvarix.filter.email;

import ji.io.jiModuleException;

public class jiAttachmentContentException extends jiModuleException {

    public jiAttachmentContentException(String message) {
        super(message);
    }
}
