// Part of the stand-in for the app's servers (no real service; see StandIn.java): one HTTP request as the
// stand-in saw it, with helpers for query, headers, bearer token, JSON body and path patterns.

import java.nio.charset.*;
import java.util.*;

final class Req {
    final String method, host, path, query;
    final boolean tls;
    final Map<String, String> headers;
    final byte[] body;
    final Map<String, List<String>> params = new LinkedHashMap<>();

    Req(String method, String host, String rawPath, String query, boolean tls, Map<String, String> headers, byte[] body) {
        this.method = method;
        this.host = host;
        String p = rawPath.replaceAll("/{2,}", "/");
        this.path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
        this.query = query;
        this.tls = tls;
        this.headers = headers;
        this.body = body;
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }
    }

    /** Form decoding ('+' is a space) that keeps a '%' not followed by two hex digits, as in wttr.in's "%c+%t". */
    static String decode(String s) {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            if (cp == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 3;
                continue;
            }
            b.writeBytes(cp == '+' ? new byte[] {' '} : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8));
            i += Character.charCount(cp);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    String q(String k) {
        List<String> v = params.get(k);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    int qi(String k, int def) {
        try { return Integer.parseInt(q(k).trim()); } catch (RuntimeException e) { return def; }
    }

    List<String> qs(String k) {
        return params.getOrDefault(k, List.of());
    }

    String header(String k) {
        return headers.get(k.toLowerCase(Locale.ROOT));
    }

    /** The bearer credential without its scheme, or null when there is none. */
    String bearer() {
        String a = header("authorization");
        if (a == null) return null;
        a = a.trim();
        if (a.regionMatches(true, 0, "Bearer ", 0, 7)) a = a.substring(7).trim();
        return a.isEmpty() ? null : a;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> json() {
        Object o = Json.parse(new String(body, StandardCharsets.UTF_8));
        if (!(o instanceof Map)) throw new Json.Bad("a JSON object is expected");
        return (Map<String, Object>) o;
    }

    /** Matches method and path against a pattern where * is one segment; returns the * segments or null. */
    String[] match(String m, String pattern) {
        if (!method.equals(m) && !(m.equals("GET") && method.equals("HEAD"))) return null;
        String[] want = pattern.split("/", -1), got = path.split("/", -1);
        if (want.length != got.length) return null;
        List<String> caught = new ArrayList<>();
        for (int i = 0; i < want.length; i++) {
            if (want[i].equals("*")) caught.add(decode(got[i]));
            else if (!want[i].equals(got[i])) return null;
        }
        return caught.toArray(new String[0]);
    }

    String url() {
        return (tls ? "https://" : "http://") + host + path + (query == null ? "" : "?" + query);
    }
}
