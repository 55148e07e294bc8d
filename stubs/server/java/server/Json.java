// Replacement of the app's web API server (a stand-in): a tiny JSON writer and reader.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private Json() {
	}

	static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	private static void write(StringBuilder b, Object v) {
		if (v == null) {
			b.append("null");
		} else if (v instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first)
					b.append(',');
				first = false;
				quote(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (v instanceof Iterable) {
			b.append('[');
			boolean first = true;
			for (Object o : (Iterable<?>) v) {
				if (!first)
					b.append(',');
				first = false;
				write(b, o);
			}
			b.append(']');
		} else if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			b.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d));
		} else if (v instanceof Number || v instanceof Boolean) {
			b.append(v);
		} else {
			quote(b, v.toString());
		}
	}

	private static void quote(StringBuilder b, String s) {
		b.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': b.append("\\\""); break;
			case '\\': b.append("\\\\"); break;
			case '\n': b.append("\\n"); break;
			case '\r': b.append("\\r"); break;
			case '\t': b.append("\\t"); break;
			default:
				if (c < 0x20)
					b.append(String.format("\\u%04x", (int) c));
				else
					b.append(c);
			}
		}
		b.append('"');
	}

	/** Parses JSON text into Map, List, String, Double, Boolean or null; throws IllegalArgumentException. */
	static Object read(String s) {
		int[] at = { 0 };
		Object v = value(s, at);
		skip(s, at);
		if (at[0] != s.length())
			throw new IllegalArgumentException("trailing text");
		return v;
	}

	private static void skip(String s, int[] at) {
		while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0])))
			at[0]++;
	}

	private static Object value(String s, int[] at) {
		skip(s, at);
		if (at[0] >= s.length())
			throw new IllegalArgumentException("end of text");
		char c = s.charAt(at[0]);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			at[0]++;
			skip(s, at);
			if (s.charAt(at[0]) == '}') {
				at[0]++;
				return m;
			}
			while (true) {
				skip(s, at);
				String k = string(s, at);
				skip(s, at);
				expect(s, at, ':');
				m.put(k, value(s, at));
				skip(s, at);
				if (s.charAt(at[0]++) == '}')
					return m;
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			at[0]++;
			skip(s, at);
			if (s.charAt(at[0]) == ']') {
				at[0]++;
				return l;
			}
			while (true) {
				l.add(value(s, at));
				skip(s, at);
				if (s.charAt(at[0]++) == ']')
					return l;
			}
		}
		if (c == '"')
			return string(s, at);
		for (String w : new String[] { "true", "false", "null" }) {
			if (s.startsWith(w, at[0])) {
				at[0] += w.length();
				return w.equals("null") ? null : Boolean.valueOf(w);
			}
		}
		int start = at[0];
		while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0)
			at[0]++;
		return Double.valueOf(s.substring(start, at[0]));
	}

	private static void expect(String s, int[] at, char c) {
		if (s.charAt(at[0]++) != c)
			throw new IllegalArgumentException("expected " + c);
	}

	private static String string(String s, int[] at) {
		expect(s, at, '"');
		StringBuilder b = new StringBuilder();
		while (true) {
			char c = s.charAt(at[0]++);
			if (c == '"')
				return b.toString();
			if (c == '\\') {
				char e = s.charAt(at[0]++);
				switch (e) {
				case 'n': b.append('\n'); break;
				case 'r': b.append('\r'); break;
				case 't': b.append('\t'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u': b.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16)); at[0] += 4; break;
				default: b.append(e);
				}
			} else {
				b.append(c);
			}
		}
	}
}
