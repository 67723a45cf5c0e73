// Part of the stand-in for the app's servers (no real service; see StandIn.java): a Memos diary server
// (memos.invalid) with users, access tokens, memos and attachments kept in memory.
// Seeded account: demo / demo-password (role USER); anyone may register through POST /api/v1/users.

import java.security.*;
import java.time.*;
import java.time.temporal.*;
import java.util.*;
import java.util.regex.*;

/**
 * Serves an in-memory diary API: handle matches method and path in order, answering the root page,
 * attachment downloads, sign-in and registration before the bearer check, so every later route
 * needs a token that signIn or the personal-access-token route has put in tokens. Memos sit in a
 * TreeMap keyed by id, and list walks it in descending order, so the newest come first, paged by a
 * numeric offset token. A PRIVATE memo is seen only by its creator. reset clears every map,
 * restarts all id counters at 1 and re-adds the demo user, plus two memos when StandIn.seed is
 * set.
 */
final class Memos implements StandIn.Service {
    static final class User {
        long id;
        String username, password, role, created;
    }

    static final class Attachment {
        long id;
        String filename, type, created;
        byte[] bytes;
    }

    static final Pattern TAG = Pattern.compile("(?:^|\\s)#([\\p{L}\\p{N}_/-]+)");
    static final Pattern CONTAINS = Pattern.compile("\\s*content\\.contains\\((['\"])(.*)\\1\\)\\s*");
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final TreeMap<Long, Map<String, Object>> memos = new TreeMap<>();
    private final Map<Long, Attachment> attachments = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextUser, nextMemo, nextAttachment, nextPat;

    Memos() {
        reset();
    }

    @Override
    public void reset() {
        users.clear();
        tokens.clear();
        memos.clear();
        attachments.clear();
        nextUser = nextMemo = nextAttachment = nextPat = 1;
        User demo = addUser("demo", "demo-password", "USER");
        if (!StandIn.seed) return;
        addMemo(demo, "Welcome to the diary. #hello", "PRIVATE", List.of(), Instant.now().minus(1, ChronoUnit.DAYS));
        addMemo(demo, "Walked along the river today; the sky cleared up in the evening. #life", "PUBLIC", List.of(), Instant.now());
    }

    private User addUser(String username, String password, String role) {
        User u = new User();
        u.id = nextUser++;
        u.username = username;
        u.password = password;
        u.role = role;
        u.created = Json.now();
        users.put(u.id, u);
        return u;
    }

    private Map<String, Object> addMemo(User u, String content, String visibility, List<Object> atts, Instant at) {
        long id = nextMemo++;
        String t = at.truncatedTo(ChronoUnit.SECONDS).toString();
        Map<String, Object> m = Json.obj("name", "memos/" + id, "state", "NORMAL", "creator", "users/" + u.id, "createTime", t,
                "updateTime", t, "displayTime", t, "content", content, "visibility", visibility, "tags", tags(content),
                "pinned", false, "attachments", atts);
        memos.put(id, m);
        return m;
    }

    @Override
    public Res handle(Req r) throws Exception {
        String[] m;
        if (r.match("GET", "/") != null) return Res.html("Memos", "<h1>Memos (stand-in)</h1>");
        if ((m = r.match("GET", "/file/attachments/*")) != null || (m = r.match("GET", "/file/attachments/*/*")) != null) {
            Attachment a = attachments.get(id(m[0]));
            return a == null ? err(404, 5, "attachment not found") : new Res(200, a.type, a.bytes);
        }
        if (r.match("POST", "/api/v1/auth/signin") != null) return signIn(r.json());
        if (r.match("POST", "/api/v1/users") != null) return register(r.json(), me(r));
        if (!r.path.startsWith("/api/v1/")) return null;
        User me = me(r);
        if (me == null) return err(401, 16, "user not authenticated");
        if (r.match("GET", "/api/v1/users") != null) {
            List<Object> list = new ArrayList<>();
            for (User u : users.values()) list.add(userDto(u));
            return Res.json(200, Json.obj("users", list, "nextPageToken", ""));
        }
        if ((m = r.match("POST", "/api/v1/users/*/personalAccessTokens")) != null) {
            User u = findUser(m[0]);
            if (u == null) return err(404, 5, "user not found");
            if (u != me && !isAdmin(me)) return err(403, 7, "permission denied");
            Map<String, Object> body = r.json();
            String token = "memos_pat_" + hex();
            tokens.put(token, u.id);
            long days = Json.num(body, "expiresInDays", 0);
            return Res.json(200, Json.obj("personalAccessToken", Json.obj("name", "users/" + u.id + "/personalAccessTokens/" + nextPat++,
                    "description", String.valueOf(body.getOrDefault("description", "")), "createdAt", Json.now(),
                    "expiresAt", days > 0 ? Instant.now().plus(days, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString() : null),
                    "token", token));
        }
        if (r.match("GET", "/api/v1/memos") != null) return list(r, me);
        if (r.match("POST", "/api/v1/memos") != null) {
            Map<String, Object> body = r.json();
            String content = Json.str(body, "content"), visibility = String.valueOf(body.getOrDefault("visibility", "PRIVATE"));
            boolean blank = content == null || content.isBlank();
            if (blank && Json.list(body, "attachments").isEmpty()) return err(400, 3, "memo content is empty"); // attachments alone will do
            if (!List.of("PRIVATE", "PROTECTED", "PUBLIC").contains(visibility)) return err(400, 3, "invalid visibility");
            List<Object> atts = new ArrayList<>();
            for (Object o : Json.list(body, "attachments")) {
                @SuppressWarnings("unchecked") Map<String, Object> a = (Map<String, Object>) o;
                String name = Json.str(a, "name");
                if (name == null || name.isBlank()) { atts.add(a); continue; } // an external link is kept as sent
                Attachment found = attachments.get(id(name.substring(name.lastIndexOf('/') + 1)));
                if (found == null) return err(400, 3, "attachment not found: " + name);
                atts.add(attachmentDto(found));
            }
            return Res.json(200, addMemo(me, blank ? "" : content, visibility, atts, Instant.now()));
        }
        if ((m = r.match("PATCH", "/api/v1/memos/*")) != null || (m = r.match("DELETE", "/api/v1/memos/*")) != null) {
            Map<String, Object> memo = memos.get(id(m[0]));
            if (memo == null || !visible(memo, me)) return err(404, 5, "memo not found");
            if (!memo.get("creator").equals("users/" + me.id) && !isAdmin(me)) return err(403, 7, "permission denied");
            if (r.method.equals("DELETE")) {
                memos.remove(id(m[0]));
                return Res.json(200, Json.obj());
            }
            Map<String, Object> body = r.json();
            if (body.containsKey("content")) {
                String content = Json.str(body, "content");
                if (content == null || content.isBlank()) return err(400, 3, "memo content is empty");
                memo.put("content", content);
                memo.put("tags", tags(content));
            }
            if (body.containsKey("visibility")) {
                String v = Json.str(body, "visibility");
                if (!List.of("PRIVATE", "PROTECTED", "PUBLIC").contains(v)) return err(400, 3, "invalid visibility");
                memo.put("visibility", v);
            }
            memo.put("updateTime", Json.now());
            return Res.json(200, memo);
        }
        if (r.match("POST", "/api/v1/attachments") != null) {
            Map<String, Object> body = r.json();
            Attachment a = new Attachment();
            a.filename = Json.str(body, "filename");
            a.type = String.valueOf(body.getOrDefault("type", "application/octet-stream"));
            if (a.filename == null || a.filename.isBlank()) return err(400, 3, "filename is required");
            try {
                a.bytes = Base64.getMimeDecoder().decode(String.valueOf(body.getOrDefault("content", "")));
            } catch (IllegalArgumentException e) {
                return err(400, 3, "content is not base64");
            }
            a.id = nextAttachment++;
            a.created = Json.now();
            attachments.put(a.id, a);
            return Res.json(200, attachmentDto(a));
        }
        return null;
    }

    private Res signIn(Map<String, Object> body) {
        @SuppressWarnings("unchecked") Map<String, Object> cred = (Map<String, Object>) body.get("passwordCredentials");
        if (cred == null) return err(400, 3, "passwordCredentials are required");
        for (User u : users.values()) {
            if (u.username.equals(Json.str(cred, "username")) && u.password.equals(Json.str(cred, "password"))) {
                String token = "memos_at_" + hex();
                tokens.put(token, u.id);
                // The expiry time is only reported: me() looks tokens up with no expiry check, so
                // a token stays valid until reset, unlike the server this imitates, which rejects
                // expired access tokens.
                return Res.json(200, Json.obj("user", userDto(u), "accessToken", token,
                        "accessTokenExpiresAt", Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString()));
            }
        }
        return err(401, 16, "unmatched username and password");
    }

    private Res register(Map<String, Object> body, User caller) {
        String username = Json.str(body, "username"), password = Json.str(body, "password");
        if (username == null || !username.matches("[A-Za-z0-9][A-Za-z0-9_.-]{0,31}")) return err(400, 3, "invalid username");
        if (password == null || password.isEmpty()) return err(400, 3, "password is required");
        if (findUser(username) != null) return err(409, 6, "user already exists");
        String role = "ADMIN".equals(body.get("role")) && isAdmin(caller) ? "ADMIN" : "USER";
        return Res.json(200, userDto(addUser(username, password, role)));
    }

    private Res list(Req r, User me) {
        String filter = r.q("filter");
        String needle = null;
        if (filter != null && !filter.isBlank()) {
            Matcher fm = CONTAINS.matcher(filter);
            // Only a single content.contains('…') expression is accepted here, unlike the server
            // this imitates, whose filter language also covers other fields and operators;
            // anything else gets a 400.
            if (!fm.matches()) return err(400, 3, "invalid filter: " + filter);
            needle = fm.group(2).replace("\\'", "'").replace("\\\"", "\"");
        }
        List<Map<String, Object>> visible = new ArrayList<>();
        for (Map<String, Object> memo : memos.descendingMap().values()) {
            if (visible(memo, me) && (needle == null || String.valueOf(memo.get("content")).contains(needle))) visible.add(memo);
        }
        int size = Math.min(1000, Math.max(1, r.qi("pageSize", 50)));
        int offset;
        try {
            offset = r.q("pageToken") == null || r.q("pageToken").isEmpty() ? 0 : Integer.parseInt(r.q("pageToken"));
        } catch (NumberFormatException e) {
            return err(400, 3, "invalid page token");
        }
        int end = Math.min(visible.size(), offset + size);
        List<Map<String, Object>> page = offset >= visible.size() ? List.of() : visible.subList(offset, end);
        return Res.json(200, Json.obj("memos", page, "nextPageToken", end < visible.size() ? String.valueOf(end) : ""));
    }

    private User me(Req r) {
        Long id = r.bearer() == null ? null : tokens.get(r.bearer());
        return id == null ? null : users.get(id);
    }

    private User findUser(String ref) {
        String key = ref.startsWith("users/") ? ref.substring(6) : ref;
        for (User u : users.values()) if (u.username.equals(key) || String.valueOf(u.id).equals(key)) return u;
        return null;
    }

    private static boolean isAdmin(User u) {
        return u != null && (u.role.equals("ADMIN") || u.role.equals("HOST"));
    }

    private static boolean visible(Map<String, Object> memo, User me) {
        return !"PRIVATE".equals(memo.get("visibility")) || memo.get("creator").equals("users/" + me.id);
    }

    private static Map<String, Object> userDto(User u) {
        return Json.obj("name", "users/" + u.id, "username", u.username, "role", u.role, "email", u.username + "@memos.invalid",
                "nickname", u.username, "displayName", u.username, "avatarUrl", "", "state", "NORMAL", "createTime", u.created);
    }

    private static Map<String, Object> attachmentDto(Attachment a) {
        return Json.obj("name", "attachments/" + a.id, "filename", a.filename, "type", a.type, "size", String.valueOf(a.bytes.length),
                "externalLink", "", "createTime", a.created);
    }

    private static List<String> tags(String content) {
        List<String> out = new ArrayList<>();
        Matcher tm = TAG.matcher(content);
        while (tm.find()) if (!out.contains(tm.group(1))) out.add(tm.group(1));
        return out;
    }

    private String hex() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static long id(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Res err(int status, int code, String message) {
        return Res.json(status, Json.obj("code", code, "message", message, "details", List.of()));
    }
}
