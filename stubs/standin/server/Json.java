// Stand-in for the app's servers: a small JSON reader and writer, so the stand-in needs nothing
// but the JDK.
package standin.server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON text (with // comment lines allowed) into Map (in key order), List, String, Double,
 * Boolean and null, and writes such values back as text.
 */
final class Json {
	private final String myText;
	private int myPos;

	private Json(String text) {
		myText = text;
	}

	static Object parse(String text) {
		Json p = new Json(text);
		Object value = p.readValue();
		p.skipSpace();
		if (p.myPos != text.length()) throw p.error("text after the value");
		return value;
	}

	static String write(Object value) {
		StringBuilder s = new StringBuilder();
		write(value, s);
		return s.toString();
	}

	/**
	 * An ordered object from name, value pairs; a null value leaves its name out.
	 */
	static Map<String, Object> obj(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] != null) map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/**
	 * {"value": value}, the way the weather node wraps its values.
	 */
	static Map<String, Object> value(Object value) {
		return obj("value", value);
	}

	@SuppressWarnings("unchecked")
	private static void write(Object value, StringBuilder s) {
		if (value == null) s.append("null");
		else if (value instanceof String) quote((String) value, s);
		else if (value instanceof Boolean) s.append(value);
		else if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) s.append("null");
			else s.append(BigDecimal.valueOf(d).stripTrailingZeros().toPlainString());
		}
		else if (value instanceof Number) s.append(value);
		else if (value instanceof Map) {
			s.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
				if (!first) s.append(',');
				first = false;
				quote(e.getKey(), s);
				s.append(':');
				write(e.getValue(), s);
			}
			s.append('}');
		}
		else if (value instanceof List) {
			s.append('[');
			List<Object> list = (List<Object>) value;
			for (int i = 0; i < list.size(); i++) {
				if (i != 0) s.append(',');
				write(list.get(i), s);
			}
			s.append(']');
		}
		else throw new IllegalArgumentException("not a JSON value: " + value.getClass());
	}

	private static void quote(String text, StringBuilder s) {
		s.append('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"' || c == '\\') s.append('\\').append(c);
			else if (c == '\n') s.append("\\n");
			else if (c < 0x20) s.append(String.format("\\u%04x", (int) c));
			else s.append(c);
		}
		s.append('"');
	}

	private Object readValue() {
		skipSpace();
		if (myPos >= myText.length()) throw error("value expected");
		char c = myText.charAt(myPos);
		if (c == '{') return readObject();
		if (c == '[') return readArray();
		if (c == '"') return readString();
		if (myText.startsWith("true", myPos)) {
			myPos += 4;
			return Boolean.TRUE;
		}
		if (myText.startsWith("false", myPos)) {
			myPos += 5;
			return Boolean.FALSE;
		}
		if (myText.startsWith("null", myPos)) {
			myPos += 4;
			return null;
		}
		int start = myPos;
		while (myPos < myText.length() && "+-0123456789.eE".indexOf(myText.charAt(myPos)) != -1) myPos++;
		if (start == myPos) throw error("unexpected character");
		return Double.valueOf(myText.substring(start, myPos));
	}

	private Map<String, Object> readObject() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		myPos++;
		skipSpace();
		if (peek() == '}') {
			myPos++;
			return map;
		}
		while (true) {
			skipSpace();
			if (peek() != '"') throw error("name expected");
			String name = readString();
			skipSpace();
			expect(':');
			map.put(name, readValue());
			skipSpace();
			if (peek() == ',') myPos++;
			else {
				expect('}');
				return map;
			}
		}
	}

	private List<Object> readArray() {
		List<Object> list = new ArrayList<Object>();
		myPos++;
		skipSpace();
		if (peek() == ']') {
			myPos++;
			return list;
		}
		while (true) {
			list.add(readValue());
			skipSpace();
			if (peek() == ',') myPos++;
			else {
				expect(']');
				return list;
			}
		}
	}

	private String readString() {
		StringBuilder s = new StringBuilder();
		myPos++;
		while (true) {
			if (myPos >= myText.length()) throw error("unterminated string");
			char c = myText.charAt(myPos++);
			if (c == '"') return s.toString();
			if (c != '\\') {
				s.append(c);
				continue;
			}
			char e = myText.charAt(myPos++);
			switch (e) {
				case 'n': s.append('\n'); break;
				case 't': s.append('\t'); break;
				case 'r': s.append('\r'); break;
				case 'b': s.append('\b'); break;
				case 'f': s.append('\f'); break;
				case 'u':
					s.append((char) Integer.parseInt(myText.substring(myPos, myPos + 4), 16));
					myPos += 4;
					break;
				default: s.append(e);
			}
		}
	}

	private char peek() {
		return myPos < myText.length() ? myText.charAt(myPos) : 0;
	}

	private void expect(char c) {
		if (peek() != c) throw error("'" + c + "' expected");
		myPos++;
	}

	/**
	 * Skips white space and whole-line comments that start with //.
	 */
	private void skipSpace() {
		while (myPos < myText.length()) {
			if (Character.isWhitespace(myText.charAt(myPos))) myPos++;
			else if (myText.startsWith("//", myPos)) {
				int end = myText.indexOf('\n', myPos);
				myPos = end == -1 ? myText.length() : end + 1;
			}
			else return;
		}
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException("JSON: " + message + " at " + myPos);
	}
}
