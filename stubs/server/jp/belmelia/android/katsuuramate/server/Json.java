/*
 * Part of the stand-in for the app's server (see StubServer): a small JSON writer and reader, because
 * org.json is not on the class path outside Robolectric. Objects are LinkedHashMaps, arrays Lists,
 * numbers Long/Double (reader) or any Number (writer).
 */
package jp.belmelia.android.katsuuramate.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {

	private Json() {
	}

	/** An object from key/value pairs, in order. */
	public static Map<String, Object> o(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	public static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof String) {
			quote(sb, (String) v);
		} else if (v instanceof Boolean || v instanceof Integer || v instanceof Long) {
			sb.append(v);
		} else if (v instanceof Number) {
			double d = ((Number) v).doubleValue();
			sb.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d));
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				quote(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof Iterable) {
			sb.append('[');
			boolean first = true;
			for (Object o : (Iterable<?>) v) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else {
			quote(sb, v.toString());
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
				if (c < 0x20 || c == 0x2028 || c == 0x2029) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}

	/** Parses one JSON value (the seed file). */
	public static Object parse(String text) {
		Reader r = new Reader(text);
		r.ws();
		Object v = r.value();
		r.ws();
		if (r.pos < text.length()) {
			throw r.fail("trailing text");
		}
		return v;
	}

	private static final class Reader {
		final String s;
		int pos;

		Reader(String s) {
			this.s = s.startsWith("\uFEFF") ? s.substring(1) : s;
		}

		IllegalArgumentException fail(String why) {
			return new IllegalArgumentException("JSON: " + why + " at " + pos);
		}

		void ws() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
		}

		Object value() {
			if (pos >= s.length()) {
				throw fail("unexpected end");
			}
			char c = s.charAt(pos);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				pos++;
				ws();
				if (s.charAt(pos) == '}') {
					pos++;
					return m;
				}
				while (true) {
					ws();
					String k = string();
					ws();
					expect(':');
					ws();
					m.put(k, value());
					ws();
					if (s.charAt(pos) == ',') {
						pos++;
					} else {
						expect('}');
						return m;
					}
				}
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				pos++;
				ws();
				if (s.charAt(pos) == ']') {
					pos++;
					return l;
				}
				while (true) {
					ws();
					l.add(value());
					ws();
					if (s.charAt(pos) == ',') {
						pos++;
					} else {
						expect(']');
						return l;
					}
				}
			}
			if (c == '"') {
				return string();
			}
			if (s.startsWith("true", pos)) {
				pos += 4;
				return Boolean.TRUE;
			}
			if (s.startsWith("false", pos)) {
				pos += 5;
				return Boolean.FALSE;
			}
			if (s.startsWith("null", pos)) {
				pos += 4;
				return null;
			}
			int start = pos;
			while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) {
				pos++;
			}
			String n = s.substring(start, pos);
			if (n.isEmpty()) {
				throw fail("unexpected character");
			}
			if (n.contains(".") || n.contains("e") || n.contains("E")) {
				return Double.valueOf(n);
			}
			return Long.valueOf(n);
		}

		void expect(char c) {
			if (pos >= s.length() || s.charAt(pos) != c) {
				throw fail("expected " + c);
			}
			pos++;
		}

		String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (true) {
				if (pos >= s.length()) {
					throw fail("unterminated string");
				}
				char c = s.charAt(pos++);
				if (c == '"') {
					return sb.toString();
				}
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				char e = s.charAt(pos++);
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
					pos += 4;
					break;
				default: sb.append(e);
				}
			}
		}
	}
}
