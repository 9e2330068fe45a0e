/*
 * Parses and writes JSON with a recursive-descent reader over one string, whose cursor `at` only
 * moves forward. parse() reads one value and then requires that only whitespace follows it. Every
 * syntax fault throws IllegalArgumentException, which the dispatcher answers with 400. Numbers
 * stay as text, so "1.50" is read back as "1.50", and write() emits such a value quoted as a
 * string.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in servers' small JSON reader and writer (plain JDK). Objects read as LinkedHashMap,
 * arrays as ArrayList, strings and numbers as String, true/false as Boolean, null as null.
 */
final class Json {

	private final String text;
	private int at;

	private Json(String text) {
		this.text = text;
	}

	static Object parse(String text) {
		Json json = new Json(text);
		Object value = json.value();
		json.skip();
		if (json.at != text.length()) {
			throw json.error();
		}
		return value;
	}

	/** A JSON object's map, or an empty map for anything else (a missing key, a string, ...). */
	@SuppressWarnings("unchecked")
	static Map<String, Object> obj(Object value) {
		return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object value) {
		return value instanceof List ? (List<Object>) value : Collections.emptyList();
	}

	/** The value under key as text, "" when it is absent or null. */
	static String str(Map<String, Object> map, String key) {
		Object value = map.get(key);
		return value == null ? "" : String.valueOf(value);
	}

	/** An object from key, value, key, value, ... in that order. */
	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	static String write(Object value) {
		StringBuilder out = new StringBuilder();
		write(out, value);
		return out.toString();
	}

	private static void write(StringBuilder out, Object value) {
		if (value instanceof Map) {
			out.append('{');
			String comma = "";
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				out.append(comma);
				comma = ",";
				write(out, String.valueOf(entry.getKey()));
				out.append(':');
				write(out, entry.getValue());
			}
			out.append('}');
		} else if (value instanceof List) {
			out.append('[');
			String comma = "";
			for (Object item : (List<?>) value) {
				out.append(comma);
				comma = ",";
				write(out, item);
			}
			out.append(']');
		} else if (value instanceof String) {
			out.append('"');
			for (char c : ((String) value).toCharArray()) {
				if (c == '"' || c == '\\') {
					out.append('\\').append(c);
				} else if (c < 0x20) {
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
			}
			out.append('"');
		} else {
			out.append(value);
		}
	}

	private Object value() {
		if (eat('{')) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			if (eat('}')) {
				return map;
			}
			do {
				skip();
				if (!eat('"')) {
					throw error();
				}
				String key = string();
				expect(':');
				map.put(key, value());
			} while (eat(','));
			expect('}');
			return map;
		}
		if (eat('[')) {
			List<Object> list = new ArrayList<Object>();
			if (eat(']')) {
				return list;
			}
			do {
				list.add(value());
			} while (eat(','));
			expect(']');
			return list;
		}
		if (eat('"')) {
			return string();
		}
		int start = at;
		while (at < text.length() && "{}[],:\" \t\r\n".indexOf(text.charAt(at)) < 0) {
			at++;
		}
		String word = text.substring(start, at);
		if (word.equals("null")) {
			return null;
		} else if (word.equals("true") || word.equals("false")) {
			return Boolean.valueOf(word);
		} else if (word.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?")) {
			// Unlike common JSON readers, which give a number, the word is kept as its text, so
			// 1e3 stays "1e3".
			return word;
		}
		throw error();
	}

	/** The rest of a string whose opening quote is read. */
	private String string() {
		StringBuilder out = new StringBuilder();
		while (true) {
			if (at >= text.length()) {
				throw error();
			}
			char c = text.charAt(at++);
			if (c == '"') {
				return out.toString();
			}
			if (c == '\\') {
				char e = text.charAt(at++);
				switch (e) {
				case 'n': out.append('\n'); break;
				case 't': out.append('\t'); break;
				case 'r': out.append('\r'); break;
				case 'b': out.append('\b'); break;
				case 'f': out.append('\f'); break;
				case 'u': out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
				default: out.append(e);
				}
			} else {
				out.append(c);
			}
		}
	}

	private void skip() {
		while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
			at++;
		}
	}

	private boolean eat(char c) {
		skip();
		if (at < text.length() && text.charAt(at) == c) {
			at++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!eat(c)) {
			throw error();
		}
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("Bad JSON at " + at + ": " + text);
	}
}
