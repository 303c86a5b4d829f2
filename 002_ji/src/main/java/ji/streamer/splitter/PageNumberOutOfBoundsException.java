package ji.streamer.splitter;

/**
 * Split-page failure for page numbers out of range; the short constructors use the same code 1873
 * as the parent class.
 */
public class PageNumberOutOfBoundsException extends jiSplitPageGenerationException {

	private static final long serialVersionUID = 1L;

	public PageNumberOutOfBoundsException(String message){
		super(1873,null,message,null);
	}
	
	public PageNumberOutOfBoundsException(Throwable cause){
		super(1873,null,null,cause);
	}
	
	public PageNumberOutOfBoundsException(String message, Throwable cause){
		super(1873,null,message,cause);
	}
	
	public PageNumberOutOfBoundsException(int code, String[] messageArgs, String message, Throwable cause) {
		super(code, messageArgs, message, cause);
	}
}
