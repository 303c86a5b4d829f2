package ji.document;

/**
 * One attachment of a document (for example a part of an e-mail message): where it sits in the
 * document, the names it is known by, its type, and the number under which it is offered to the
 * user. The local file name is set once the attachment has been cached.
 */
public class jiAttachmentData {

    /** Marks an external index that has not been given yet. */
    private static final int UNINITIALISED = Integer.MIN_VALUE;

    private final int index;
    private final String internalId;
    private final String attachmentId;
    private final String displayName;
    private final String storedFilename;
    private final String saveName;
    private final String mimetype;
    private final String fileExtension;
    private final String parentId;
    private boolean inline;
    private boolean showExternal;
    private int externalIndex = UNINITIALISED;
    private String localFilename;

    /**
     * @param index position of the attachment in its document
     * @param internalId the id the document uses for the part (for e-mail, the content id)
     * @param attachmentId the id under which the attachment is requested
     * @param displayName the name shown to the user
     * @param storedFilename the file name stored with the attachment
     * @param saveName the file name to save it under
     * @param mimetype its MIME type
     * @param fileExtension its file extension
     * @param inline true when it is shown inside the document rather than as an attachment
     * @param parentId the viewer id
     */
    public jiAttachmentData(int index, String internalId, String attachmentId, String displayName,
            String storedFilename, String saveName, String mimetype, String fileExtension,
            boolean inline, String parentId) {
        this.index = index;
        this.internalId = internalId;
        this.attachmentId = attachmentId;
        this.displayName = displayName;
        this.storedFilename = storedFilename;
        this.saveName = saveName;
        this.mimetype = mimetype;
        this.fileExtension = fileExtension;
        this.inline = inline;
        this.parentId = parentId;
    }

    public int getIndex() {
        return index;
    }

    public String getInternalId() {
        return internalId;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    /** The name by which the document's text refers to the attachment from outside its part. */
    public String getExternalId() {
        return storedFilename;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getStoredFilename() {
        return storedFilename;
    }

    public String getSaveName() {
        return saveName;
    }

    public String getMimetype() {
        return mimetype;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public String getParentId() {
        return parentId;
    }

    public boolean isInline() {
        return inline;
    }

    public void setInline(boolean inline) {
        this.inline = inline;
    }

    public void setShowExternal(boolean showExternal) {
        this.showExternal = showExternal;
    }

    /** True when the attachment is offered to the user: shown externally and not inline. */
    public boolean isExternal() {
        return showExternal && !inline;
    }

    public void setExternalIndex(int externalIndex) {
        this.externalIndex = externalIndex;
    }

    public int getExternalIndex() {
        return externalIndex;
    }

    public boolean isExternalIdUnitialised() {
        return externalIndex == UNINITIALISED;
    }

    public boolean isExternalIndex(int ref) {
        return externalIndex != UNINITIALISED && externalIndex == ref;
    }

    public String getLocalFilename() {
        return localFilename;
    }

    public void setLocalFilename(String localFilename) {
        this.localFilename = localFilename;
    }
}
