// Stand-in for the JSON4J JSON library (org.apache.commons.json), which is not served: only the
// members the project calls, with parsing handed on to gson.
package org.apache.commons.json;

import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A JSON object parsed from text by gson.
 */
public class JSONObject {

	private final JsonObject object;

	public JSONObject(String text) throws JSONException {
		this(parse(text));
	}

	JSONObject(JsonElement element) throws JSONException {
		if (element == null || !element.isJsonObject()) {
			throw new JSONException("JSON text is not an object");
		}
		object = element.getAsJsonObject();
	}

	static JsonElement parse(String text) throws JSONException {
		if (text == null) {
			throw new JSONException("null JSON text");
		}
		try {
			return JsonParser.parseString(text);
		} catch (RuntimeException e) {
			throw new JSONException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the names of the members of the given object in their order, or null if it has none.
	 */
	public static String[] getNames(JSONObject json) {
		if (json == null || json.object.size() == 0) {
			return null;
		}
		String[] names = new String[json.object.size()];
		int i = 0;
		for (Map.Entry<String, JsonElement> entry : json.object.entrySet()) {
			names[i++] = entry.getKey();
		}
		return names;
	}

	private JsonElement get(String key) throws JSONException {
		JsonElement element = object.get(key);
		if (element == null || element.isJsonNull()) {
			throw new JSONException("JSONObject[" + key + "] not found");
		}
		return element;
	}

	/**
	 * Returns a member as a string; an object or array member gives its JSON text.
	 */
	public String getString(String key) throws JSONException {
		JsonElement element = get(key);
		return element.isJsonPrimitive() ? element.getAsString() : element.toString();
	}

	public int getInt(String key) throws JSONException {
		return (int) getDouble(key);
	}

	public double getDouble(String key) throws JSONException {
		JsonElement element = get(key);
		try {
			if (element.isJsonPrimitive()) {
				return element.getAsJsonPrimitive().isNumber() ? element.getAsDouble()
						: Double.parseDouble(element.getAsString().trim());
			}
		} catch (RuntimeException e) {
			throw new JSONException("JSONObject[" + key + "] is not a number", e);
		}
		throw new JSONException("JSONObject[" + key + "] is not a number");
	}

	public JSONObject getJSONObject(String key) throws JSONException {
		return new JSONObject(get(key));
	}

	public JSONArray getJSONArray(String key) throws JSONException {
		return new JSONArray(get(key));
	}
}
