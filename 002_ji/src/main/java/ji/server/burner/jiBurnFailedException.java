/*
 * Checked exception for a failed burn, carrying a lost-socket flag and an error code that stays -1
 * unless setErrorCode is called.
 */
package ji.server.burner;

public class jiBurnFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * False unless setLostSocket(true) is called.
	 */
	boolean lostSocket;
	int errorCode = -1;
	public jiBurnFailedException(String message) {
		super(message);	
	}


	public jiBurnFailedException(String string, Throwable rte) {
		super(string, rte);	
	}


	public void setLostSocket(boolean b) {
		lostSocket = b;
		
	}


	public boolean isLostSocket() {
		return lostSocket;
	}


	public int getErrorCode() {
		return errorCode;
	}


	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
