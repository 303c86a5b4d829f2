/*
 * Reports a multipart value that is missing or invalid. The constructor is private, so
 * invalidValue and missingValue are the only ways to build one, and each stores the kind code that
 * isMissing and isInvalidValue test.
 */
package ji.net.multipart;

public class MultipartException extends Exception {

	private static final long serialVersionUID = -5025623471609055687L;

	private static final int MISSING_VALUE = 0,
													INVALID_VALUE = 1;
	
	private int exceptionType;
	
	public static MultipartException invalidValue(String mesg) {
		return new MultipartException(INVALID_VALUE, mesg);
	}
	
	public static MultipartException missingValue(String mesg) {
		return new MultipartException(MISSING_VALUE, mesg);
	}
	
	private MultipartException(int exceptionType, String mesg) {
		super(mesg);
		this.exceptionType = exceptionType;
	}
	
	public boolean isMissing() {
		return exceptionType == MISSING_VALUE;
	}
	
	public boolean isInvalidValue() {
		return exceptionType == INVALID_VALUE;
	}

}
