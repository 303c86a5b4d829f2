package ji.util;

import java.util.regex.Pattern;

public class RegexInputValidator implements InputValidator {

	/**
	 * The whole input must match; a null input throws.
	 */
	public boolean isValid(String input, String regex) {
		return Pattern.matches(regex, input);
	}

}
