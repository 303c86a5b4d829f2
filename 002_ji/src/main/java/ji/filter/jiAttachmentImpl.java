package ji.filter;

/**
 * An implementation of jiAttachment that provides for the setting
 * and retrieving attachment specific information. Also provides
 * convenience methods for retrieving specific information about the
 * attachment such as the attachment file extension.
 */
@SuppressWarnings("WeakerAccess")
public class jiAttachmentImpl implements jiAttachment {

    private String filename;
    private String mimeType;


    // empty constructor
    @SuppressWarnings("unused")
    public jiAttachmentImpl() {
        // Fields start as empty strings rather than null, so the getters return "" and both
        // extension methods return "" until a setter is called.
        this("", "");
    }

    /** Set the attachment filename and mime type */
    @SuppressWarnings("unused")
    public jiAttachmentImpl(String filename, String mimeType) {
        this.filename = filename;
        this.mimeType = mimeType;
    }

    /** Set the attachment filename */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /** Return the attachment filename */
    @Override
    public String getFilename() {
        return filename;
    }

    /** Set the attachment mime type */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /** Return the attachment mime type */
    @Override
    public String getMimeType() {
        return mimeType;
    }

    /**
     * Return the extension based on extension part of
     * attachment file name. If there is no extension or
     * the filename is <code>null</code> then an empty string
     * is returned.
     */
    @Override
    public String getExtension() {
        String sFileExt = "";

        if (filename != null) {
            // The +1 skips the dot itself: "a.tar.gz" has its last '.' at 5, so this is 6 and
            // gives "gz". "file." gives 5 = length, so it returns "". ".profile" gives "profile".
            int iFileExt = filename.lastIndexOf(".") + 1;
            // iFileExt is 0 when the filename contains no '.'
            if (iFileExt != 0 && iFileExt != filename.length()) {
                sFileExt = filename.substring(iFileExt);
            }
        }

        return sFileExt;
    }

    /**
     * Return the attachment file extension in the form
     * '.extension'. If there is no extension or the filename
     * is <code>null</code> then an empty string is returned.
     */
    @Override
    public String getFileExtension() {
        String sFileExt = "";

        if (filename != null) {
            int iFileExt = filename.lastIndexOf(".");
            // Unlike getExtension the dot is kept: "a.tar.gz" gives ".gz", and ".profile" gives
            // the whole name.
            if (iFileExt != -1 && iFileExt != filename.length()) {
                sFileExt = filename.substring(iFileExt);
            }
        }

        return sFileExt;
    }

    /** Return whether another jiAttachmentImpl is equal to this one */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        // Exact class match, so a subclass instance is never equal to a plain jiAttachmentImpl,
        // even with equal fields.
        if (getClass() != o.getClass())
            return false;

        final jiAttachmentImpl other = (jiAttachmentImpl) o;

        // A null filename equals only another null filename. Mime type is compared the same way
        // below.
        if (filename == null) {
            if (other.filename != null) {
                return false;
            }
        }
        else if (!filename.equals(other.filename)) {
            return false;

        }

        if (mimeType == null) {
            if (other.mimeType != null) {
                return false;
            }
        }
        else if (!mimeType.equals(other.mimeType)) {
            return false;

        }

        return true;
    }

    /** Return a hash code consistent with equals */
    @Override
    public int hashCode() {
        int result = filename == null ? 0 : filename.hashCode();
        result = 31 * result + (mimeType == null ? 0 : mimeType.hashCode());
        return result;
    }

    /** Overridden to_string method */
    @Override
    public String toString() {
        // A null field is appended as the text "null".
        StringBuffer sb = new StringBuffer(getClass().getName());
        sb.append(":  filename=");
        sb.append(filename);
        sb.append("; mimeType=");
        sb.append(mimeType);

        return sb.toString();
    }
}
