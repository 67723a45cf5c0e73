// Part of the stand-in for the app's servers (no real service; see StandIn.java): the Halo blog site
// (personal-site.example, blog.example, site.example): a fixed set of posts with list paging, a page per
// post, a cover image, /console and /login pages, and the public feedback API kept in memory.

import java.time.*;
import java.time.temporal.*;
import java.util.*;

final class Halo implements StandIn.Service {
    static final int POSTS = 20;
    static final byte[] COVER = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAADAAAAAbCAIAAAC1C5slAAAAYklEQVR42u3VsQkAIAxE0ZvTcRzHIRz"
            + "HOVQIiGKtvzhIFVK8Kl8p12Nyace8vBFKM5ZCaTYQQbNAEE2AOJoJQmkuoO9fQCjNBoJ8SKE0AULVQ26ZW+aWuWVumVvmlrllb8UdTzhL6JwRPwIAAAAASUVORK5CYII=");
    static final String[] TOPICS = {"Notes on self-hosting", "A week with Kotlin coroutines", "Backing up a small VPS",
            "Reading list for the spring", "Why I keep a diary"};
    static final List<String> TYPES = List.of("bug", "feature", "ux", "other"), SEVERITIES = List.of("low", "medium", "high", "critical");
    private final List<Map<String, Object>> feedback = new ArrayList<>(); // newest first
    private final Map<String, Deque<Long>> recentByClient = new HashMap<>();
    private long nextFeedback;

    Halo() {
        reset();
    }

    @Override
    public void reset() {
        feedback.clear();
        recentByClient.clear();
        nextFeedback = 1;
    }

    @Override
    public Res handle(Req r) {
        String[] m;
        if (r.match("GET", "/apis/api.content.halo.run/v1alpha1/posts") != null) {
            int size = Math.max(0, r.qi("size", 10)), page = Math.max(0, r.qi("page", 1));
            List<Object> items = new ArrayList<>();
            int from = size == 0 || page == 0 ? 0 : (page - 1) * size, to = size == 0 || page == 0 ? POSTS : Math.min(POSTS, from + size);
            for (int n = from + 1; n <= to; n++) items.add(post(n, r.host));
            int pages = size == 0 ? 1 : (POSTS + size - 1) / size;
            return Res.json(200, Json.obj("page", page, "size", size, "total", POSTS, "items", items, "first", page <= 1,
                    "last", page >= pages, "hasNext", page < pages, "hasPrevious", page > 1, "totalPages", pages));
        }
        if (r.match("GET", "/apis/api.console.halo.run/v1alpha1/users/-") != null) {
            // Any bearer token at all passes this check and always yields the same admin user,
            // unlike Halo, which checks the token and answers 401 to one it does not accept.
            if (r.bearer() == null) return Res.json(401, Json.obj("status", 401, "title", "Unauthorized", "detail", "login required"));
            return Res.json(200, Json.obj("user", Json.obj("metadata", Json.obj("name", "admin"), "spec",
                    Json.obj("displayName", "Stand-in Admin", "email", "admin@" + r.host)), "roles", List.of(Json.obj("metadata", Json.obj("name", "super-role")))));
        }
        if (r.path.equals("/api/public/feedback")) {
            if (r.method.equals("POST")) return submit(r);
            if (r.method.equals("GET")) return listFeedback(r);
        }
        if ((m = r.match("GET", "/upload/covers/*")) != null) {
            int n = postNumber(m[0].replace(".png", ""));
            return n < 1 ? null : new Res(200, "image/png", COVER).header("Cache-Control", "public, max-age=86400");
        }
        if ((m = r.match("GET", "/archives/*")) != null) {
            int n = postNumber(m[0]);
            if (n < 1) return null;
            return Res.html(title(n), "<article class=\"post\"><h1>" + title(n) + "</h1><img src=\"/upload/covers/" + n
                    + ".png\" alt=\"cover\"><p>" + excerpt(n) + "</p><p>This page is served by the stand-in, not by Halo.</p></article>");
        }
        if (r.method.equals("GET") && (r.path.equals("/console") || r.path.startsWith("/console/"))) {
            // Every /console path gets the same small fixed page naming the path, unlike Halo,
            // which serves its console web app there.
            return Res.html("Halo Console", "<div id=\"app\"><h1>Halo console (stand-in)</h1><p>" + r.path + "</p></div>");
        }
        if (r.match("GET", "/login") != null) {
            return Res.html("Login", "<form method=\"post\" action=\"/login\"><input name=\"username\"><input name=\"password\" type=\"password\">"
                    + "<input id=\"remember-me\" type=\"checkbox\"><button type=\"submit\">Login</button></form>");
        }
        if (r.match("GET", "/") != null) {
            StringBuilder b = new StringBuilder("<h1>Blog (stand-in)</h1><ul>");
            for (int n = 1; n <= POSTS; n++) b.append("<li><a href=\"/archives/post-").append(n).append("\">").append(title(n)).append("</a></li>");
            return Res.html("Blog", b.append("</ul>").toString());
        }
        return null;
    }

    private static Map<String, Object> post(int n, String host) {
        String published = Instant.parse("2025-06-01T08:00:00Z").minus(n - 1, ChronoUnit.DAYS).toString();
        return Json.obj("metadata", Json.obj("name", "post-" + n, "creationTimestamp", published),
                "spec", Json.obj("title", title(n), "slug", "post-" + n, "cover", "https://" + host + "/upload/covers/" + n + ".png",
                        "publishTime", published, "pinned", n == 1, "visible", "PUBLIC"),
                "status", Json.obj("excerpt", excerpt(n), "permalink", "/archives/post-" + n, "commentsCount", (long) (n % 4)));
    }

    private static String title(int n) {
        return TOPICS[(n - 1) % TOPICS.length] + " (" + n + ")";
    }

    private static String excerpt(int n) {
        return "Post number " + n + " of the stand-in blog: a short excerpt for the list.";
    }

    private static int postNumber(String s) {
        try {
            int n = Integer.parseInt(s.replace("post-", ""));
            return n >= 1 && n <= POSTS ? n : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---------------------------------------------------------------- feedback

    private Res submit(Req r) {
        Map<String, Object> body;
        try {
            body = r.json();
        } catch (Json.Bad e) {
            return fail(400, 40001, "body", "invalid JSON: " + e.getMessage());
        }
        String type = trim(body, "type"), severity = trim(body, "severity"), title = trim(body, "title"), content = trim(body, "content");
        String clientId = trim(body, "clientId"), syncKey = trim(body, "clientSyncKey");
        if (!TYPES.contains(type)) return fail(400, 40001, "type", "type must be one of " + TYPES);
        if (!severity.isEmpty() && !SEVERITIES.contains(severity)) return fail(400, 40001, "severity", "severity must be one of " + SEVERITIES);
        if (title.length() < 4 || title.length() > 200) return fail(400, 40001, "title", "标题长度需在 4 至 200 字之间");
        if (content.length() < 10 || content.length() > 5000) return fail(400, 40001, "content", "详细描述需在 10 至 5000 字之间");
        if (trim(body, "repro").length() > 2000) return fail(400, 40001, "repro", "复现步骤请控制在 2000 字以内");
        if (trim(body, "contact").length() > 100) return fail(400, 40001, "contact", "联系方式请控制在 100 字以内");
        if ((title + content).toLowerCase(Locale.ROOT).contains("<script")) return fail(403, 40002, null, "内容包含不允许的片段，已拦截");
        long now = System.currentTimeMillis();
        for (Map<String, Object> f : feedback) {
            boolean sameKey = !syncKey.isEmpty() && syncKey.equals(f.get("clientSyncKey"));
            boolean sameText = title.equals(f.get("title")) && content.equals(f.get("content"))
                    && now - Instant.parse((String) f.get("created_at")).toEpochMilli() < 5 * 60_000;
            if (sameKey || sameText) return created(200, f, true);
        }
        Deque<Long> recent = recentByClient.computeIfAbsent(clientId, k -> new ArrayDeque<>());
        while (!recent.isEmpty() && now - recent.peekFirst() > 60_000) recent.pollFirst();
        if (recent.size() >= 10) return fail(429, 42901, null, "提交过于频繁，请稍后再试").header("Retry-After", 2);
        recent.addLast(now);
        String id = String.format("FB-%04d", nextFeedback++), at = Json.now();
        Map<String, Object> item = Json.obj("id", id, "type", type, "severity", severity.isEmpty() ? "medium" : severity, "title", title,
                "content", content, "status", "open", "url", "https://" + r.host + "/feedback/" + id, "created_at", at, "updated_at", at,
                "appVersion", body.get("appVersion"), "versionCode", body.get("versionCode"), "tab", body.get("tab"),
                "clientSyncKey", syncKey.isEmpty() ? null : syncKey, "client_sync_key", syncKey.isEmpty() ? null : syncKey);
        feedback.add(0, item);
        return created(201, item, false);
    }

    private static Res created(int status, Map<String, Object> f, boolean duplicate) {
        return Res.json(status, Json.obj("code", 0, "message", duplicate ? "duplicate feedback, already received" : "ok",
                "api_version", 1, "duplicate", duplicate, "request_id", "req_" + Long.toHexString(System.nanoTime()),
                "data", Json.obj("id", f.get("id"), "url", f.get("url"), "status", f.get("status"), "created_at", f.get("created_at")),
                "field", null));
    }

    private Res listFeedback(Req r) {
        int limit = Math.min(100, Math.max(1, r.qi("limit", 50)));
        int offset;
        try {
            offset = r.q("cursor") == null || r.q("cursor").isBlank() ? 0 : Integer.parseInt(r.q("cursor"));
        } catch (NumberFormatException e) {
            return fail(400, 40001, "cursor", "invalid cursor");
        }
        Instant since = null;
        try {
            if (r.q("since") != null && !r.q("since").isBlank()) since = java.time.OffsetDateTime.parse(r.q("since")).toInstant();
        } catch (Exception e) {
            return fail(400, 40001, "since", "since must be an ISO-8601 time with offset");
        }
        List<Map<String, Object>> match = new ArrayList<>();
        for (Map<String, Object> f : feedback) {
            if (r.q("status") != null && !r.q("status").equals(f.get("status"))) continue;
            if (r.q("type") != null && !r.q("type").equals(f.get("type"))) continue;
            if (since != null && !Instant.parse((String) f.get("created_at")).isAfter(since)) continue;
            match.add(f);
        }
        int end = Math.min(match.size(), offset + limit);
        List<Map<String, Object>> page = offset >= match.size() ? List.of() : match.subList(offset, end);
        return Res.json(200, Json.obj("code", 0, "api_version", 1, "updated_at", Json.now(), "count", page.size(),
                "next_cursor", end < match.size() ? String.valueOf(end) : null, "items", page));
    }

    private static String trim(Map<String, Object> body, String k) {
        Object v = body.get(k);
        return v == null ? "" : String.valueOf(v).trim();
    }

    private static Res fail(int status, int code, String field, String message) {
        return Res.json(status, Json.obj("code", code, "message", message, "api_version", 1, "field", field));
    }
}
