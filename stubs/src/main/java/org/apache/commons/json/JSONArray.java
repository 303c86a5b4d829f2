// Stand-in for the JSON4J JSON library (org.apache.commons.json), which is not served: only the
// members the project calls, with parsing handed on to gson.
package org.apache.commons.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

/**
 * A JSON array parsed from text by gson.
 */
public class JSONArray {

	private final JsonArray array;

	JSONArray(JsonElement element) throws JSONException {
		if (element == null || !element.isJsonArray()) {
			throw new JSONException("JSON value is not an array");
		}
		array = element.getAsJsonArray();
	}

	public JSONObject getJSONObject(int index) throws JSONException {
		if (index < 0 || index >= array.size()) {
			throw new JSONException("JSONArray[" + index + "] not found");
		}
		return new JSONObject(array.get(index));
	}
}
