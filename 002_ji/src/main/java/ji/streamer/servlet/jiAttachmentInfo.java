/*
 * Holds the details of one document attachment: its display name, position index, file extension
 * and MIME type. These are set once in the constructor, kept in a serializable value and read back
 * through synchronized getters. The icon base is not stored but is worked out from the extension
 * each time it is asked for.
 */
package ji.streamer.servlet;

import java.io.Serializable;

import ji.net.multipart.jiMimeTypes;

public class jiAttachmentInfo implements Serializable
{
	private static final long serialVersionUID = 726759995195221163L;
    
    private String displayName;
	private int attachIndex;
	private String fileExtension;
	private String mimeType;


	public jiAttachmentInfo(String displayName, int index, String fileExtension, String mimeType)
	{
		this.displayName = displayName;
		this.attachIndex = index;
		this.fileExtension = fileExtension;
		this.mimeType = mimeType;
	}

	public synchronized String getDisplayName() {
		return this.displayName;
	}

	public synchronized String getFileExtension() {
		return this.fileExtension;
	}

	public synchronized String getMimeType() {
		return mimeType;
	}

	/**
	 * Looked up through jiMimeTypes from the stored extension on every call; nothing is cached in
	 * this object.
	 */
	public synchronized String getIconBase() {
        return jiMimeTypes.getIconBase( fileExtension );
	}

	public synchronized int getIndex()
	{
		return attachIndex;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer("displayName: " + this.displayName + ", ");
		sb.append(" - index:" + this.attachIndex + ", ");
		sb.append(" - extension:" + this.fileExtension + ", ");
		sb.append(" - mimeType:" + this.mimeType);
		return sb.toString();
	}

}
