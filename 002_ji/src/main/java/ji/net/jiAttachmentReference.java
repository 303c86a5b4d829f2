package ji.net;

import java.util.Map;
import java.util.StringTokenizer;

import ji.document.jiDocumentConfig;
import ji.util.jiURLFragmentUtil;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

/**
 * Class that represents an attachment reference. Attachments
 * can reference attachments that are included inside the same document
 */
public class jiAttachmentReference {

	/**
	 * Top-level file name, without the fragment.
	 */
	private final String filename;
	/**
	 * One reference number per nesting level, outermost first; attachmentIndex is the current
	 * level.
	 */
	private final int [] attachmentRef;
	private int attachmentIndex;
	/**
	 * Allocated per level but never read or written beyond that.
	 */
	private final boolean [] fileCached;
	private final int pageNumber;
        
	private jiAttachmentReference(String filename, int [] attachmentRef, int pageNumber) {
		this.pageNumber = pageNumber;
		this.attachmentRef = attachmentRef;
		this.filename = filename;
		this.fileCached = new boolean[attachmentRef.length];
	}
	
	public String getFilename() {
		return filename;
	}

	public int getAttachmentRef() {
		return attachmentRef[attachmentIndex];
	}
	
	/**
	 * True while levels remain; getAttachmentRef fails with an index error once this is false.
	 */
	public boolean hasNext() {
		return attachmentIndex < attachmentRef.length;
	}
	
	public void setNext() {
		if (attachmentIndex == attachmentRef.length) {
			throw new IllegalStateException();
		}
		attachmentIndex++;
	}
	

	public void setCached() {

	}

	/**
	 * Path up to and including the current level, such as "doc#attach=3.1" at level 1 of [3, 1,
	 * 4]. The page number is only added once the index is past the last level, where the loop
	 * stops at the last level.
	 */
	public String getAttachmentPath() {
		StringBuffer sb = new StringBuffer(filename + "#attach=");
		for (int i = 0; i <= attachmentIndex && i < attachmentRef.length; i++) {
			if (i > 0) {
				if (i > 0) {
					sb.append(".");
				}
			}
			sb.append(attachmentRef[i]);						
		}
		if (attachmentIndex == attachmentRef.length && pageNumber != -1) {
			sb.append("&pageNumber=").append(pageNumber);			
		}
		 
		return sb.toString();
	}
	
	public static jiAttachmentReference createAttachmentReference(String path, String parentId) {
		if (path.indexOf('#') == -1) {
			// no fragment, so no attachment reference
			return null;
		}
                String attachments = null;
		try {
                  int pageNumber = -1;
		  Map map = jiURLFragmentUtil.extractFragmentParametersFromURL(path);
                  // A missing or unparsable page number leaves -1, which means no page.
                  attachments = (String) map.get("pageNumber");
                  if (attachments != null) {
                    pageNumber = jiUtil.parseInt(attachments, -1);
                  }
                  attachments = (String) map.get(jiDocumentConfig.ATTACHMENT_PARAMETER_NAME.getTypedDefault());
		  map = null;
		  if (attachments == null) {
		  	return null;
		  }
  		  // The dot-separated list becomes one int per level, so "3.1.4" gives [3, 1, 4]. A
  		  // non-numeric token makes the whole reference null.
  		  StringTokenizer st = new StringTokenizer(attachments, ".");	
                  int index = st.countTokens()-1;
  		  int [] refList = new int[index+1];
  		  index = 0;
  		  while (st.hasMoreTokens()) {
  		  	String ref = st.nextToken();
  		  	refList[index++] = Integer.parseInt(ref);
  		  }
  		  return new jiAttachmentReference(path.substring(0, path.indexOf('#')), refList, pageNumber);
		} catch (NumberFormatException nfe) {
                  jiLogManager.logText(parentId, "Invalid attachment reference: " + attachments);
		  return null;
		}
	}
	
}
