// Part of the stand-in for the app's servers (no real service; see StandIn.java): one reply (status, type, body, headers).

import java.nio.charset.*;
import java.util.*;

/**
 * Holds one reply's status, content type, body bytes and headers; header() returns this so calls
 * can chain.
 */
final class Res {
    final int status;
    final String type;
    final byte[] body;
    final Map<String, String> headers = new LinkedHashMap<>();

    Res(int status, String type, byte[] body) {
        this.status = status;
        this.type = type;
        this.body = body;
    }

    static Res json(int status, Object value) {
        return new Res(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    static Res text(int status, String type, String text) {
        return new Res(status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static Res html(String title, String bodyHtml) {
        return text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body>" + bodyHtml + "</body></html>");
    }

    Res header(String k, Object v) {
        headers.put(k, String.valueOf(v));
        return this;
    }
}
