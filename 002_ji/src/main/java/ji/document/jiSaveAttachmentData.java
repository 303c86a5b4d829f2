/*
 * Collects attachment data entries and a target directory for saving them. Entries stay until
 * clear is called, and getDirectoryData returns them in insertion order as a new array.
 */
package ji.document;

import java.io.File;
import java.util.Vector;

public class jiSaveAttachmentData
{
	private Vector attachmentDataList;
	private String directory;
	
	public jiSaveAttachmentData()
	{
		attachmentDataList = new Vector();
	}
	
	public void addDirectoryInfo(jiAttachmentData attachmentData)
	{
		attachmentDataList.add(attachmentData);
	}
	
	public jiAttachmentData[] getDirectoryData()
	{
		return (jiAttachmentData[]) attachmentDataList.toArray(new jiAttachmentData[attachmentDataList.size()]);
	}
	
	/**
	 * Makes the directory end with exactly one separator: on Unix "out" becomes "out/" and "out/"
	 * is kept. A null argument throws NullPointerException.
	 */
	public void setDirectory(String d)
	{
		if (d.endsWith(File.separator))
		{
			directory = d;
		}
		else
		{
			directory = d + File.separator;
		}
	}
	
	public String getDirectory()
	{
		return directory;
	}
	
	public void clear()
	{
		attachmentDataList.removeAllElements();
	}
}
