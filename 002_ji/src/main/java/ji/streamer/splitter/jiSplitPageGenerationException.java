/*
 * A ServiceException for page generation failures. The shorthand constructors default the code to
 * pageRetrievalFailed, and the four-argument form lets subclasses and callers choose the code and
 * message arguments.
 */
package ji.streamer.splitter;

import ji.util.ServiceException;
import valritor.res.jiMsgConstants;

public class jiSplitPageGenerationException extends ServiceException {
	
	private static final long serialVersionUID = 1L;
	
	public jiSplitPageGenerationException(String message){
		super(jiMsgConstants.pageRetrievalFailed,null,message,null);
	}
	
	public jiSplitPageGenerationException(Throwable cause){
		// Uses the two-argument ServiceException constructor, so the message for a cause-only
		// failure is decided by ServiceException.
		super(jiMsgConstants.pageRetrievalFailed,cause);
	}

	public jiSplitPageGenerationException(String message, Throwable cause){
		super(jiMsgConstants.pageRetrievalFailed,null,message,cause);
	}

	public jiSplitPageGenerationException(int code, String[] messageArgs, String message, Throwable cause) {
		super(code, messageArgs, message, cause);
	}
}
