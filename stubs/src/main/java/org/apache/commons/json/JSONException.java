// Stand-in for the JSON4J JSON library (org.apache.commons.json), which is not served: only the
// members the project calls, with parsing handed on to gson.
package org.apache.commons.json;

/**
 * Thrown when a text is not valid JSON or a member is missing or of the wrong type.
 */
public class JSONException extends Exception {

	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}

	public JSONException(String message, Throwable cause) {
		super(message, cause);
	}
}
