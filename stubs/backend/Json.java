/*
 * Stand-in for the app's JSON backend, which isn't here: part of the small local server in
 * package backend (see Backend). Not app code.
 */
package backend;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A tiny JSON reader and writer for the stand-in backend, so that it needs no library (org.json
 * is not on every class path the server may run on). Objects are LinkedHashMap (key order kept),
 * arrays ArrayList, numbers Long or BigDecimal, JSON null is Java null. The writer escapes every
 * character outside ASCII, so an answer reads the same whatever charset the client assumes.
 */
final class Json {

	private final String text;
	private int pos;

	private Json(String text) {
		this.text = text;
	}

	static Object parse(String text) {
		Json parser = new Json(text);
		parser.skipSpace();
		Object value = parser.readValue();
		parser.skipSpace();
		if (parser.pos != text.length())
			throw parser.error("trailing characters");
		return value;
	}

	private IllegalArgumentException error(String message) {
		int line = 1;
		for (int i = 0; i < pos && i < text.length(); i++)
			if (text.charAt(i) == '\n')
				line++;
		return new IllegalArgumentException("JSON: " + message + " at line " + line);
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private char peek() {
		if (pos >= text.length())
			throw error("unexpected end");
		return text.charAt(pos);
	}

	private void expect(char c) {
		if (peek() != c)
			throw error("expected '" + c + "'");
		pos++;
	}

	private Object readValue() {
		char c = peek();
		switch (c) {
		case '{':
			return readObject();
		case '[':
			return readArray();
		case '"':
			return readString();
		case 't':
			readWord("true");
			return Boolean.TRUE;
		case 'f':
			readWord("false");
			return Boolean.FALSE;
		case 'n':
			readWord("null");
			return null;
		default:
			if (c == '-' || (c >= '0' && c <= '9'))
				return readNumber();
			throw error("unexpected '" + c + "'");
		}
	}

	private void readWord(String word) {
		if (!text.startsWith(word, pos))
			throw error("expected " + word);
		pos += word.length();
	}

	private Map<String, Object> readObject() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		expect('{');
		skipSpace();
		if (peek() == '}') {
			pos++;
			return map;
		}
		while (true) {
			skipSpace();
			String key = readString();
			skipSpace();
			expect(':');
			skipSpace();
			map.put(key, readValue());
			skipSpace();
			if (peek() == ',') {
				pos++;
				continue;
			}
			expect('}');
			return map;
		}
	}

	private List<Object> readArray() {
		List<Object> list = new ArrayList<Object>();
		expect('[');
		skipSpace();
		if (peek() == ']') {
			pos++;
			return list;
		}
		while (true) {
			skipSpace();
			list.add(readValue());
			skipSpace();
			if (peek() == ',') {
				pos++;
				continue;
			}
			expect(']');
			return list;
		}
	}

	private String readString() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (true) {
			char c = peek();
			pos++;
			if (c == '"')
				return sb.toString();
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			char e = peek();
			pos++;
			switch (e) {
			case '"': sb.append('"'); break;
			case '\\': sb.append('\\'); break;
			case '/': sb.append('/'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'u':
				if (pos + 4 > text.length())
					throw error("bad \\u escape");
				sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
				pos += 4;
				break;
			default:
				throw error("bad escape");
			}
		}
	}

	private Object readNumber() {
		int start = pos;
		if (peek() == '-')
			pos++;
		while (pos < text.length() && "0123456789.eE+-".indexOf(text.charAt(pos)) >= 0)
			pos++;
		String number = text.substring(start, pos);
		if (number.indexOf('.') < 0 && number.indexOf('e') < 0 && number.indexOf('E') < 0)
			return Long.valueOf(number);
		return new BigDecimal(number);
	}

	// ---------------------------------------------------------------- writing

	static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof String) {
			quote(sb, (String) value);
		} else if (value instanceof Boolean) {
			sb.append(value.toString());
		} else if (value instanceof BigDecimal) {
			sb.append(((BigDecimal) value).stripTrailingZeros().toPlainString());
		} else if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			if (d == Math.rint(d) && Math.abs(d) < 1e15)
				sb.append((long) d);
			else
				sb.append(BigDecimal.valueOf(d).stripTrailingZeros().toPlainString());
		} else if (value instanceof Number) {
			sb.append(value.toString());
		} else if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				quote(sb, entry.getKey());
				sb.append(':');
				write(sb, entry.getValue());
			}
			sb.append('}');
		} else if (value instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object item : (List<Object>) value) {
				if (!first)
					sb.append(',');
				first = false;
				write(sb, item);
			}
			sb.append(']');
		} else {
			quote(sb, value.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			default:
				if (c < 0x20 || c > 0x7e)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		sb.append('"');
	}
}
