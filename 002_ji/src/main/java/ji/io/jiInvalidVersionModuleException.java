package ji.io;

/**
 * Class used to capture information about a module requested that doesn't have the requested version
 */
public class jiInvalidVersionModuleException extends jiModuleException {
	
	/**
	 * Carries only the message about the module version.
	 */
	public jiInvalidVersionModuleException(String msg) {
		super(msg);
	}
}
