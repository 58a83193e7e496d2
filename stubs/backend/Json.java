/*
 * Stand-in for the app's JSON backend, which isn't here: part of the small local server in
 * package backend (see Backend). Not app code.
 */
package backend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads and writes JSON for the stand-in backend through org.json, the JSON library the app uses.
 * Read objects are LinkedHashMap (key order kept), arrays ArrayList, JSON null Java null. The
 * writer escapes every character outside ASCII, so an answer reads the same whatever charset the
 * client assumes.
 */
final class Json {

	private Json() {
	}

	static Object parse(String text) {
		try {
			return toJava(new JSONTokener(text).nextValue());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static Object toJava(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, toJava(object.get(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++)
				list.add(toJava(array.get(i)));
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}

	static String write(Object value) {
		String json = JSONObject.wrap(value).toString();
		StringBuilder ascii = new StringBuilder(json.length());
		for (char c : json.toCharArray()) {
			if (c < 128)
				ascii.append(c);
			else
				ascii.append(String.format("\\u%04x", (int) c));
		}
		return ascii.toString();
	}
}
