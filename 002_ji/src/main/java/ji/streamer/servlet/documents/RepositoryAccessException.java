/*
 * An IOException for repository access failures that also carries a numeric error code and a flag
 * marking authorisation errors. Both values are fixed at construction.
 */
package ji.streamer.servlet.documents;

import java.io.IOException;

public class RepositoryAccessException extends IOException {

	private static final long serialVersionUID = 1L;
	
	private final boolean authError;
	private final int errorCode;

	public RepositoryAccessException(int code, String message, boolean authError) {
		super(message);
		this.authError = authError;
		this.errorCode = code;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	public boolean isAuthorisationError() {
		return authError;
	}
}
