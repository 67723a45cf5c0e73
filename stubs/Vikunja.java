// Part of the stand-in for the app's servers (no real service; see StandIn.java): a Vikunja todo server
// (todo.personal-site.example) keeping its tasks in memory. Any non-blank bearer token is accepted.

import java.time.*;
import java.time.temporal.*;
import java.util.*;

/**
 * Serves a small part of the Vikunja REST API. handle routes each request by method and path. New
 * and updated task bodies go through apply onto maps made by blank, and list filters, sorts and
 * pages the shared task map. reset empties the map, restarts ids at 1 and, when StandIn.seed is
 * set, adds four sample tasks.
 */
final class Vikunja implements StandIn.Service {
    static final String ZERO_DATE = "0001-01-01T00:00:00Z";
    static final List<String> SORTABLE = List.of("id", "title", "description", "done", "done_at", "due_date", "priority",
            "hex_color", "created", "updated", "project_id");
    final TreeMap<Long, Map<String, Object>> tasks = new TreeMap<>();
    private long nextId;

    Vikunja() {
        reset();
    }

    @Override
    public void reset() {
        tasks.clear();
        nextId = 1;
        if (!StandIn.seed) return;
        String in1 = Instant.now().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.HOURS).toString();
        String in3 = Instant.now().plus(3, ChronoUnit.DAYS).truncatedTo(ChronoUnit.HOURS).toString();
        seed("Submit the lab report", "Chapter 4 exercises, upload as PDF", 3, in1, false);
        seed("Book the Sunday train ticket", "", 2, in3, false);
        seed("Read the coroutine guide", "Whenever there is time", 1, null, false);
        seed("Renew the site certificate", "", 0, null, true);
    }

    private void seed(String title, String description, int priority, String due, boolean done) {
        Map<String, Object> t = blank(1);
        apply(t, Json.obj("title", title, "description", description, "priority", (long) priority, "due_date", due, "done", done));
        tasks.put((Long) t.get("id"), t);
    }

    @Override
    public Res handle(Req r) {
        String[] m;
        if (r.match("GET", "/") != null) return Res.html("Vikunja", "<h1>Vikunja (stand-in)</h1>");
        if (r.match("GET", "/api/v1/info") != null) {
            return Res.json(200, Json.obj("version", "v0.24.6-standin", "frontend_url", "https://" + r.host + "/",
                    "motd", "", "registration_enabled", false, "task_attachments_enabled", true, "link_sharing_enabled", true));
        }
        if (!r.path.startsWith("/api/v1/")) return null;
        if (r.bearer() == null) {
            return Res.json(401, Json.obj("code", 11, "message", "missing, malformed, expired or otherwise invalid token provided"));
        }
        if (r.match("GET", "/api/v1/user") != null) {
            // The user is fixed here, unlike Vikunja, which returns the account the token belongs
            // to.
            return Res.json(200, Json.obj("id", 1L, "username", "demo", "name", "Demo", "email", "demo@" + r.host,
                    "created", "2025-01-01T00:00:00Z"));
        }
        if (r.match("GET", "/api/v1/projects") != null) {
            // Only one fixed project is listed, while Vikunja returns the projects the user can
            // see.
            return Res.json(200, List.of(Json.obj("id", 1L, "title", "Inbox", "description", "", "is_archived", false)));
        }
        if (r.match("GET", "/api/v1/tasks") != null) return list(r);
        if ((m = r.match("PUT", "/api/v1/projects/*/tasks")) != null) {
            long project = id(m[0]);
            // Any positive project id is accepted here, although only project 1 is listed; Vikunja
            // answers 404 for a project that does not exist.
            if (project <= 0) return Res.json(404, Json.obj("code", 3001, "message", "The project does not exist."));
            Map<String, Object> body = r.json();
            Map<String, Object> t = blank(project);
            apply(t, body);
            if (String.valueOf(t.get("title")).isBlank()) return invalid("title: non zero value required");
            tasks.put((Long) t.get("id"), t); // the client's id (a negative temp id) is ignored
            return Res.json(201, t);
        }
        if ((m = r.match("GET", "/api/v1/tasks/*")) != null) {
            Map<String, Object> t = tasks.get(id(m[0]));
            return t == null ? gone() : Res.json(200, t);
        }
        if ((m = r.match("POST", "/api/v1/tasks/*")) != null) {
            Map<String, Object> t = tasks.get(id(m[0]));
            if (t == null) return gone();
            Map<String, Object> body = r.json();
            if (body.containsKey("title") && String.valueOf(body.get("title")).isBlank()) return invalid("title: non zero value required");
            apply(t, body);
            return Res.json(200, t);
        }
        if ((m = r.match("DELETE", "/api/v1/tasks/*")) != null) {
            return tasks.remove(id(m[0])) == null ? gone() : Res.json(200, Json.obj("message", "Successfully deleted."));
        }
        return null;
    }

    private Res list(Req r) {
        String s = r.q("s");
        int page = Math.max(1, r.qi("page", 1)), perPage = Math.min(500, Math.max(1, r.qi("per_page", 50)));
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> t : tasks.values()) {
            if (s == null || s.isBlank() || contains(t.get("title"), s) || contains(t.get("description"), s)
                    || ("#" + t.get("id")).equals(s.trim())) all.add(t);
        }
        List<String> sortBy = new ArrayList<>(r.qs("sort_by[]"));
        sortBy.addAll(r.qs("sort_by"));
        List<String> orderBy = new ArrayList<>(r.qs("order_by[]"));
        orderBy.addAll(r.qs("order_by"));
        Comparator<Map<String, Object>> order = (a, b) -> 0;
        for (int i = 0; i < sortBy.size(); i++) {
            String field = sortBy.get(i);
            if (!SORTABLE.contains(field)) return invalid("sort_by: unknown field " + field);
            Comparator<Map<String, Object>> c = (a, b) -> compare(a.get(field), b.get(field));
            order = order.thenComparing(i < orderBy.size() && orderBy.get(i).equalsIgnoreCase("desc") ? c.reversed() : c);
        }
        all.sort(order.thenComparing(t -> (Long) t.get("id")));
        int from = (page - 1) * perPage;
        List<Map<String, Object>> pageItems = from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + perPage));
        return Res.json(200, pageItems)
                .header("x-pagination-total-pages", Math.max(1, (all.size() + perPage - 1) / perPage))
                .header("x-pagination-result-count", pageItems.size());
    }

    private Map<String, Object> blank(long project) {
        long id = nextId++;
        String now = Json.now();
        // The index counts across all tasks here, whereas Vikunja numbers tasks within each
        // project.
        return Json.obj("id", id, "title", "", "description", "", "done", false, "done_at", ZERO_DATE, "due_date", ZERO_DATE,
                "priority", 0L, "hex_color", "", "percent_done", 0L, "identifier", "#" + id, "index", id,
                "project_id", project, "created", now, "updated", now);
    }

    /** Copies the fields the body carries; the server owns id, created, updated and done_at. */
    private static void apply(Map<String, Object> t, Map<String, Object> body) {
        for (String k : List.of("title", "description", "hex_color")) {
            if (body.containsKey(k)) t.put(k, body.get(k) == null ? "" : String.valueOf(body.get(k)));
        }
        if (body.containsKey("priority")) t.put("priority", Json.num(body, "priority", 0));
        if (body.containsKey("due_date")) {
            String due = Json.str(body, "due_date");
            t.put("due_date", due == null || due.isBlank() ? ZERO_DATE : due);
        }
        if (body.containsKey("done")) {
            boolean done = Boolean.TRUE.equals(body.get("done"));
            if (done != Boolean.TRUE.equals(t.get("done"))) t.put("done_at", done ? Json.now() : ZERO_DATE);
            t.put("done", done);
        }
        t.put("updated", Json.now());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return a.getClass() == b.getClass() && a instanceof Comparable ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }

    private static boolean contains(Object field, String s) {
        return field != null && field.toString().toLowerCase(Locale.ROOT).contains(s.toLowerCase(Locale.ROOT));
    }

    private static long id(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new Json.Bad("invalid id " + s);
        }
    }

    private static Res gone() {
        return Res.json(404, Json.obj("code", 4002, "message", "The task does not exist."));
    }

    private static Res invalid(String field) {
        return Res.json(400, Json.obj("code", 2002, "message", "Struct is invalid.", "invalid_fields", List.of(field)));
    }
}
