// Part of the stand-in for the app's servers (no real service; see StandIn.java): a small JSON reader/writer.
// Values are Map (LinkedHashMap), List, String, Long, Double, Boolean and null.

import java.time.*;
import java.time.temporal.*;
import java.util.*;

final class Json {
    @SuppressWarnings("serial")
    static final class Bad extends RuntimeException {
        Bad(String m) { super(m); }
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    static String str(Map<String, Object> m, String k) {
        return m.get(k) == null ? null : String.valueOf(m.get(k));
    }

    static long num(Map<String, Object> m, String k, long def) {
        Object v = m.get(k);
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return v == null ? def : Long.parseLong(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            throw new Bad(k + " must be a number");
        }
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> m, String k) {
        return m.get(k) instanceof List ? (List<Object>) m.get(k) : List.of();
    }

    // ---- reading: a recursive descent over the text; p is the position
    private final String s;
    private int p;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String text) {
        Json j = new Json(text);
        Object v = j.value();
        if (j.skip() != text.length()) throw new Bad("trailing characters at " + j.p);
        return v;
    }

    private int skip() {
        while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
        return p;
    }

    private boolean eat(char c) {
        if (skip() < s.length() && s.charAt(p) == c) { p++; return true; }
        return false;
    }

    private void expect(char c) {
        if (!eat(c)) throw new Bad("'" + c + "' expected at " + p);
    }

    private Object value() {
        if (skip() >= s.length()) throw new Bad("unexpected end of JSON");
        if (eat('{')) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (eat('}')) return m;
            do {
                if (skip() >= s.length() || s.charAt(p) != '"') throw new Bad("key expected at " + p);
                String k = string();
                expect(':');
                m.put(k, value());
            } while (eat(','));
            expect('}');
            return m;
        }
        if (eat('[')) {
            List<Object> l = new ArrayList<>();
            if (eat(']')) return l;
            do l.add(value()); while (eat(','));
            expect(']');
            return l;
        }
        if (s.charAt(p) == '"') return string();
        for (String word : new String[] {"true", "false", "null"}) {
            if (s.startsWith(word, p)) {
                p += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        // Any run of sign, digit, dot and exponent characters is taken as a number, so +1 gives
        // 1.0 and 007 gives 7, while strict JSON rejects both. An optional minus with 1 to 18
        // digits becomes a Long, and anything else a Double.
        int start = p;
        while (p < s.length() && "+-0123456789.eE".indexOf(s.charAt(p)) >= 0) p++;
        String n = s.substring(start, p);
        try {
            return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        } catch (NumberFormatException e) {
            throw new Bad("bad value at " + start);
        }
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        p++;
        while (p < s.length()) {
            char c = s.charAt(p++);
            if (c == '"') return b.toString();
            if (c != '\\') { b.append(c); continue; }
            // Raw control characters are copied into the value, and an escape other than n, t, r,
            // b, f or u yields the escaped character itself (\x gives x), while strict JSON
            // rejects both.
            char e = p < s.length() ? s.charAt(p++) : '?';
            if (e == 'u' && p + 4 <= s.length()) {
                b.append((char) Integer.parseInt(s.substring(p, p + 4), 16));
                p += 4;
            } else b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
        }
        throw new Bad("unterminated string");
    }

    // ---- writing
    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v == null) b.append("null");
        else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            b.append(Double.isFinite(d) ? String.valueOf(d) : "null");
        } else if (v instanceof Number || v instanceof Boolean) b.append(v);
        else if (v instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append(sep.equals("{") ? "{}" : "}");
        } else if (v instanceof Iterable || v instanceof Object[]) {
            String sep = "[";
            for (Object o : v instanceof Object[] ? Arrays.asList((Object[]) v) : (Iterable<?>) v) {
                b.append(sep);
                write(b, o);
                sep = ",";
            }
            b.append(sep.equals("[") ? "[]" : "]");
        } else quote(b, v.toString());
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c == '\r') b.append("\\r");
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }
}
