/*
 * A page-generation exception for an out-of-range page number. The first three constructors fix
 * the code to pageRetrievalFailed with no message arguments; the fourth lets the caller choose the
 * code and arguments.
 */
package ji.streamer.splitter;

import valritor.res.jiMsgConstants;

public class PageNumberOutOfBoundsException extends jiSplitPageGenerationException {

	private static final long serialVersionUID = 1L;

	public PageNumberOutOfBoundsException(String message){
		super(jiMsgConstants.pageRetrievalFailed,null,message,null);
	}
	
	public PageNumberOutOfBoundsException(Throwable cause){
		// Passes a null message together with the cause, whereas the parent's cause-only
		// constructor goes through a different ServiceException constructor.
		super(jiMsgConstants.pageRetrievalFailed,null,null,cause);
	}
	
	public PageNumberOutOfBoundsException(String message, Throwable cause){
		super(jiMsgConstants.pageRetrievalFailed,null,message,cause);
	}
	
	public PageNumberOutOfBoundsException(int code, String[] messageArgs, String message, Throwable cause) {
		super(code, messageArgs, message, cause);
	}
}
