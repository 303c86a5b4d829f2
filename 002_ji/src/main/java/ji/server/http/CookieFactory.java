package ji.server.http;

import javax.servlet.http.Cookie;

/**
 * Factory for neutralising inputs (e.g. user input) prior to setting any cookies.<br>
 * All use cases that set cookies using input values should consider using <code>CookieFactory</code>
 * to manufact cookie objects.
 */
public class CookieFactory {

	/**
	 * Creates a <code>Cookie</code> after performing a neutralisation of the given params.
	 * @param name the cookie's name
	 * @param value the cookie's value
	 * @return a <code>Cookie</code> with its input values neutralised
	 */
	public Cookie createNeutralizedCookie(String name, String value) {
		// The array is filled in place by neutralizeInput; index 0 holds the name and index 1 the
		// value.
		String[] input = new String[2];
		String[] neutralized = neutralizeInput(input, name, value);
		return new Cookie(neutralized[0], neutralized[1]);
	}

	private String[] neutralizeInput(String[] result, String name, String value) {
		result[0] = neutralizeString(name);
		result[1] = neutralizeString(value);
		return result;
	}

	/**
	 * Strips line breaks and their percent-encoded forms so the result cannot split a header line.
	 * Matching of "%0d" and "%0a" is case-sensitive, so "%0D" passes through. A null input throws
	 * NullPointerException.
	 */
	private String neutralizeString(String input) {
		return input.replaceAll("\n|\\n", "")
				.replaceAll("\r|\\r", "")
				.replaceAll("%0d", "")
				.replaceAll("%0a", "");
	}
}
