/*
 * Turns JSON text into org.json values: a JSONObject or JSONArray for containers, or a Boolean,
 * Long or Double, String or null for a bare top-level value. On API 10 or lower, the text goes
 * straight to the JSONObject constructor. Otherwise a JsonReader streams tokens, and parseJson
 * peeks the first one to pick a parse method. parseObject and parseArray call each other for
 * nested containers, and each consumes its own brackets from the same reader.
 */
package com.quanero.iconnect.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses JSON text into org.json values using android.util.JsonReader.
 */
@TargetApi(11)
public class JsonParser {
	@SuppressWarnings("unchecked")
	public <T> T parseJson(String jsonData) throws JSONException {
		// On this branch the text must be a JSON object, because the JSONObject constructor
		// rejects anything else.
		if (Build.VERSION.SDK_INT <= 10) {
			return (T) new JSONObject(jsonData);
		} else {
			return (T) parseJson(new StringReader(jsonData));
		}
	}

	<T> T parseJson(Reader input) throws JSONException {
		JsonReader reader = new JsonReader(input);
		try {
			Object result = null;
			// peek does not consume the token, so the chosen parse method still sees the opening
			// bracket or value it has to read.
			JsonToken token = reader.peek();
			switch (token) {
			case BEGIN_ARRAY:
				result = parseArray(reader);
				break;
			case BEGIN_OBJECT:
				result = parseObject(reader);
				break;
			case BOOLEAN: {
				Boolean b = parseBoolean(reader);
				assertEnd(reader);
				result = b;
				break;
			}
			case NULL: {
				parseNull(reader);
				assertEnd(reader);
				result = null;
				break;
			}
			case NUMBER: {
				Number n = parseNumber(reader);
				assertEnd(reader);
				result = n;
				break;
			}
			case STRING:
				result = parseString(reader);
				assertEnd(reader);
				break;
			default:
				reader.close();
				throw new JSONException("Unknown token.");
			}
			return (T) result;
		} catch (IOException e) {
			// JsonReader reports malformed syntax as an IOException subclass, so bad input and
			// read failures both end up here.
			throw new JSONException("IO error.");
		} catch (JSONException je) {
			// Rethrow JSON errors unchanged.
			throw je;
		}
	}

	Object parseNull(JsonReader reader) throws IOException {
		reader.nextNull();
		return null;
	}

	Boolean parseBoolean(JsonReader reader) throws IOException {
		return reader.nextBoolean();
	}

	String parseString(JsonReader reader) throws IOException {
		return reader.nextString();
	}

	/**
	 * Integers without '.', 'e' or 'E' become Long, so "42" gives 42L while "4.2" and "1e3" give
	 * Double values 4.2 and 1000.0; an integer beyond the range of a long also gives a Double.
	 */
	Number parseNumber(JsonReader reader) throws IOException {
		// nextString returns a number token as its literal text, so the type can be chosen by
		// looking at its characters.
		String n = reader.nextString();
		try {
			return n.indexOf('.') == -1 && n.indexOf('e') == -1
					&& n.indexOf('E') == -1 ? (Number) new Long(
					n) : new Double(n);
		} catch (NumberFormatException e) {
			return new Double(n);
		}
	}

	JSONObject parseObject(JsonReader reader) throws IOException,
			JSONException {
		JSONObject jo = new JSONObject();
		// Holds the name read by the NAME case until the next value uses it. For {"a":1}, NAME
		// sets key to "a", NUMBER puts a=1 and resets key to null, and END_OBJECT then passes
		// assertNull.
		String key = null;
		reader.beginObject();
		boolean shouldContinue = true;
		while (shouldContinue) {
			JsonToken token = reader.peek();
			switch (token) {
			case BEGIN_ARRAY:
				// Every value case resets key to null afterwards, so two values without a name
				// between them fail assertNotNull.
				jo.put(assertNotNull(key), parseArray(reader));
				key = null;
				break;
			case BEGIN_OBJECT:
				jo.put(assertNotNull(key), parseObject(reader));
				key = null;
				break;
			case BOOLEAN:
				jo.put(assertNotNull(key), parseBoolean(reader));
				key = null;
				break;
			case END_ARRAY:
				throw new JSONException("Unexpected token: ]");
			case END_OBJECT:
				// A key still pending at the closing brace means a name had no value, which is
				// rejected here.
				assertNull(key);
				reader.endObject();
				shouldContinue = false;
				break;
			case NAME:
				key = reader.nextName();
				break;
			case NULL:
				jo.put(assertNotNull(key), parseNull(reader));
				key = null;
				break;
			case NUMBER:
				jo.put(assertNotNull(key), parseNumber(reader));
				key = null;
				break;
			case STRING:
				jo.put(assertNotNull(key), parseString(reader));
				key = null;
				break;
			default:
				reader.close();
				throw new JSONException("Unknown token.");
			}
		}
		return jo;
	}

	JSONArray parseArray(JsonReader reader) throws IOException, JSONException {
		JSONArray ary = new JSONArray();
		reader.beginArray();
		boolean shouldContinue = true;
		while (shouldContinue) {
			JsonToken token = reader.peek();
			switch (token) {
			case BEGIN_ARRAY:
				// The recursive call consumes the inner array through its ], so the loop continues
				// at the next element.
				ary.put(parseArray(reader));
				break;
			case BEGIN_OBJECT:
				ary.put(parseObject(reader));
				break;
			case BOOLEAN:
				ary.put(parseBoolean(reader));
				break;
			case END_ARRAY:
				reader.endArray();
				shouldContinue = false;
				break;
			case END_OBJECT:
				throw new JSONException("Unexpected token: }");
			case NAME:
				throw new JSONException("Unexpected token: name");
			case NULL:
				ary.put(parseNull(reader));
				break;
			case NUMBER:
				ary.put(parseNumber(reader));
				break;
			case STRING:
				ary.put(parseString(reader));
				break;
			default:
				reader.close();
				throw new JSONException("Unknown token.");
			}
		}
		return ary;
	}

	void assertEnd(JsonReader reader) throws IOException, JSONException {
		// Trailing content is not checked.
	}

	void assertNull(String s) throws JSONException {
		if (s != null) {
			throw new JSONException("String is not null.");
		}
	}

	/**
	 * Returns its argument so the check can wrap the key inline inside jo.put.
	 */
	String assertNotNull(String s) throws JSONException {
		if (s == null) {
			throw new JSONException("String is null.");
		}
		return s;
	}
}
