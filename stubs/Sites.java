// Part of the stand-in for the app's servers (no real service; see StandIn.java): the smaller sites.
// Ai: an OpenAI-style chat/completions stand-in without any model; it builds the todo JSON from the text.
// Notice: notice.json (notice-hub.example and http://203.0.113.10) and its admin API (api.notice-hub.example).
// Updates: version.json (updates.example, http://203.0.113.10), GitHub releases and the APK they announce.
// Ops: the probed sample-site.example hosts and ops_health.json (this machine's figures, the stand-in's hosts and
// certificate). Weather: ipwho.is, ipapi.co, Open-Meteo, wttr.in.

import java.io.*;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

final class Sites {
    static final class Ai implements StandIn.Service {
        static final Pattern DATE = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})");
        private long calls;

        @Override
        public Res handle(Req r) {
            // The real models list also gives each entry created and owned_by fields; here there
            // are only id and object, for two fixed ids, on any GET path ending in /models.
            if (r.method.equals("GET") && r.path.endsWith("/models")) {
                return Res.json(200, Json.obj("object", "list", "data", List.of(Json.obj("id", "group/never-stuck", "object", "model"),
                        Json.obj("id", "deepseek-flash", "object", "model"))));
            }
            if (!r.method.equals("POST") || !r.path.endsWith("/chat/completions")) return null;
            Map<String, Object> body = r.json();
            String user = null;
            // Each user message overwrites the one before, so only the last user turn is read; the
            // system prompt and earlier turns, which a real model would weigh, are ignored.
            for (Object o : Json.list(body, "messages")) {
                @SuppressWarnings("unchecked") Map<String, Object> msg = (Map<String, Object>) o;
                if ("user".equals(msg.get("role"))) user = Json.str(msg, "content");
            }
            if (user == null || user.isBlank()) {
                return Res.json(400, Json.obj("error", Json.obj("message", "messages must contain a user message", "type", "invalid_request_error")));
            }
            String content = Json.write(extract(user));
            // Token counts are characters divided by four, not a tokenizer's counts as the real
            // API reports: a 200-character prompt with an 80-character reply gives 50, 20 and 70.
            return Res.json(200, Json.obj("id", "chatcmpl-standin-" + (++calls), "object", "chat.completion",
                    "created", System.currentTimeMillis() / 1000, "model", body.getOrDefault("model", "stand-in"),
                    "choices", List.of(Json.obj("index", 0, "message", Json.obj("role", "assistant", "content", content), "finish_reason", "stop")),
                    "usage", Json.obj("prompt_tokens", user.length() / 4, "completion_tokens", content.length() / 4,
                            "total_tokens", (user.length() + content.length()) / 4)));
        }

        /**
         * The memo text (between the prompt's triple quotes, plain or backslash-escaped as the app's prompt
         * has them) becomes title, description, priority and due date.
         */
        static Map<String, Object> extract(String prompt) {
            String fence = prompt.contains("\\\"\\\"\\\"") ? "\\\"\\\"\\\"" : "\"\"\"";
            int a = prompt.indexOf(fence), b = prompt.lastIndexOf(fence);
            String text = a >= 0 && b > a ? prompt.substring(a + fence.length(), b) : prompt;
            text = text.replaceAll("<!--[^>]*-->", "");
            List<String> lines = new ArrayList<>();
            for (String line : text.split("\n")) {
                String l = line.trim();
                if (!l.isEmpty() && !l.startsWith("📅")) lines.add(l.replaceFirst("^(?:[-*#>]+\\s*|(?:待办|任务|TODO)\\s*[:：]\\s*)", ""));
            }
            String title = lines.isEmpty() ? "未命名任务" : lines.get(0);
            if (title.codePointCount(0, title.length()) > 25) title = title.substring(0, title.offsetByCodePoints(0, 25));
            String description = lines.size() > 1 ? String.join("\n", lines.subList(1, lines.size())) : "";
            text = String.join("\n", lines); // the "📅 date · weather" header is not the task's date
            String all = text.toLowerCase(Locale.ROOT);
            int priority = has(all, "紧急", "尽快", "马上", "今天必须", "urgent", "asap") ? 3
                    : has(all, "截止", "会议", "作业", "考试", "deadline", "meeting") ? 2
                    : has(all, "有空", "阅读", "看看", "someday", "read") ? 1 : 0;
            LocalDate today = LocalDate.now();
            Matcher dm = DATE.matcher(text);
            String due = dm.find() ? dm.group(1)
                    : has(all, "后天") ? today.plusDays(2).toString()
                    : has(all, "明天", "tomorrow") ? today.plusDays(1).toString()
                    : has(all, "今天", "today") ? today.toString() : null;
            return Json.obj("title", title, "description", description, "priority", priority, "dueDate", due);
        }

        private static boolean has(String text, String... words) {
            for (String w : words) if (text.contains(w)) return true;
            return false;
        }
    }

    static final class Notice implements StandIn.Service {
        private final List<Map<String, Object>> notices = new ArrayList<>();
        private long version = 1, seq = 1;

        @Override
        public void reset() {
            notices.clear();
            version = 1;
            seq = 1;
        }

        @Override
        public Res handle(Req r) {
            boolean admin = r.host.equals("api.notice-hub.example");
            if (!admin && r.match("GET", "/app/notice.json") != null) return Res.json(200, config()).header("Cache-Control", "no-cache");
            if (!admin || !r.path.equals("/api/notice")) return null;
            if (r.method.equals("GET")) return Res.json(200, Json.obj("code", 0, "message", "ok", "data", config()));
            if (!r.method.equals("POST") && !r.method.equals("DELETE")) return Res.json(405, Json.obj("code", 405, "message", "method not allowed"));
            if (!StandIn.noticeToken.equals(r.header("x-notice-token"))) return Res.json(401, Json.obj("code", 401, "message", "invalid admin token"));
            if (r.method.equals("DELETE")) {
                int n = notices.size();
                notices.clear();
                version++;
                return Res.json(200, Json.obj("code", 0, "message", "已下线 " + n + " 条公告"));
            }
            Map<String, Object> b = r.json();
            String title = Json.str(b, "title"), content = Json.str(b, "content");
            if (title == null || title.isBlank() || content == null || content.isBlank()) {
                return Res.json(400, Json.obj("code", 400, "message", "title and content are required"));
            }
            String url = b.get("actionUrl") == null ? "" : String.valueOf(b.get("actionUrl")).trim();
            String text = b.get("actionText") == null ? "我知道了" : String.valueOf(b.get("actionText"));
            String image = Json.str(b, "imageUrl");
            Map<String, Object> n = Json.obj("id", "notice-" + (seq++) + "-" + System.currentTimeMillis() / 1000,
                    "priority", Json.num(b, "priority", 100), "type", String.valueOf(b.getOrDefault("type", "DIALOG")), "title", title,
                    "content", content, "imageUrl", image == null || image.isBlank() ? null : image,
                    "frequency", String.valueOf(b.getOrDefault("frequency", "ONCE")),
                    "filter", Json.obj("minVersionCode", b.get("minVersionCode"), "maxVersionCode", b.get("maxVersionCode"),
                            "platforms", List.of("ANDROID"), "startTime", null, "endTime", null),
                    "actions", List.of(Json.obj("text", text, "actionType", url.isEmpty() ? "DISMISS" : url.startsWith("hub://") ? "NAVIGATE_PAGE" : "OPEN_URL",
                            "actionUrl", url, "isPrimary", true)));
            notices.add(n);
            version++;
            return Res.json(200, Json.obj("code", 0, "message", "公告已发布 (" + n.get("id") + ")", "data", config()));
        }

        private Map<String, Object> config() {
            return Json.obj("version", version, "notices", new ArrayList<>(notices));
        }
    }

    static final class Updates implements StandIn.Service {
        static final String VERSION = "1.4.63", APK = "PersonalHub-" + VERSION + ".apk", REPO = "/repos/example-user/example-hub";
        static final int CODE = 97;
        static final String CHANGES = "- Stand-in release for local runs\n- Faster memo sync\n- Fixes for reminders";
        final byte[] apk = buildApk();
        final String sha256 = sha256(apk);

        @Override
        public Res handle(Req r) {
            boolean site = r.host.equals("updates.example") || r.host.equals(StandIn.FIXED_IP);
            if (site && r.match("GET", "/app/version.json") != null) {
                String base = (r.tls ? "https://" : "http://") + r.host;
                return Res.json(200, Json.obj("versionCode", CODE, "versionName", VERSION, "changelog", CHANGES,
                        "downloadUrl", base + "/app/" + APK, "fileSize", apk.length, "publishTime", "2025-06-01 10:00", "sha256", sha256,
                        "isFromFallback", false, "history", List.of(
                                Json.obj("versionCode", CODE, "versionName", VERSION, "changelog", CHANGES, "publishTime", "2025-06-01 10:00"),
                                Json.obj("versionCode", 96, "versionName", "1.4.62", "changelog", "- Notices and ops dashboard", "publishTime", "2025-05-20 10:00"))));
            }
            if (site && r.match("GET", "/app/" + APK) != null
                    || r.host.equals("github.com") && r.match("GET", "/example-user/example-hub/releases/download/v" + VERSION + "/" + APK) != null) {
                return new Res(200, "application/vnd.android.package-archive", apk);
            }
            if (!r.host.equals("api.github.com")) return null;
            List<Object> releases = List.of(release(VERSION, CODE, CHANGES, "2025-06-01T10:00:00Z", true),
                    release("1.4.62", 96, "- Notices and ops dashboard", "2025-05-20T10:00:00Z", false));
            if (r.match("GET", REPO + "/releases") != null) {
                // GitHub caps per_page at 100, but here any value from 1 up is taken as given;
                // per_page=1&page=3 over the two releases gives from = 2 and so an empty list.
                int perPage = Math.max(1, r.qi("per_page", 30)), page = Math.max(1, r.qi("page", 1));
                int from = Math.min(releases.size(), (page - 1) * perPage);
                return Res.json(200, releases.subList(from, Math.min(releases.size(), from + perPage)));
            }
            // Every other api.github.com path gets this 404 here, including real endpoints such as
            // the latest release.
            return Res.json(404, Json.obj("message", "Not Found", "documentation_url", "https://docs.github.com/rest"));
        }

        private Map<String, Object> release(String version, int code, String body, String at, boolean withApk) {
            String apkName = "PersonalHub-" + version + ".apk";
            // Real release objects carry many more fields (id, html_url, author, richer assets);
            // only these are built.
            return Json.obj("tag_name", "v" + version, "name", "v" + version + " (code " + code + ")", "body", body, "draft", false,
                    "prerelease", false, "published_at", at, "assets", withApk ? List.of(Json.obj("name", apkName, "size", apk.length,
                            "browser_download_url", "https://github.com/example-user/example-hub/releases/download/v" + version + "/" + apkName))
                            : List.of());
        }

        /** A small zip with fixed content (not installable), so its SHA-256 is the same on every start. */
        static byte[] buildApk() {
            try {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                try (ZipOutputStream z = new ZipOutputStream(b)) {
                    byte[] filler = new byte[256 * 1024];
                    new Random(42).nextBytes(filler);
                    for (String[] e : new String[][] {{"README.txt", "Stand-in APK " + VERSION + " (code " + CODE + "); not a real app."}, {"assets/filler.bin", null}}) {
                        ZipEntry entry = new ZipEntry(e[0]);
                        entry.setTime(1748772000000L);
                        z.putNextEntry(entry);
                        z.write(e[1] != null ? e[1].getBytes(java.nio.charset.StandardCharsets.UTF_8) : filler);
                        z.closeEntry();
                    }
                }
                return b.toByteArray();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }

        static String sha256(byte[] data) {
            try {
                return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static final class Ops implements StandIn.Service {
        @Override
        public Res handle(Req r) {
            if (r.host.equals("sample-site.example") && r.match("GET", "/app/ops_health.json") != null) {
                return Res.json(200, Json.obj("code", 200, "timestamp", System.currentTimeMillis() / 1000, "vps", vps(),
                        "services", services(), "ssl_certificates", certificates(r.host)));
            }
            if (r.match("GET", "/") != null) return Res.html(r.host, "<h1>" + r.host + " (stand-in)</h1>");
            return null;
        }

        /** This machine's figures, from /proc (the stand-in runs on Linux) and the root file system. */
        static Map<String, Object> vps() {
            String mem = read("/proc/meminfo");
            List<Double> loads = new ArrayList<>();
            for (String v : Arrays.copyOf(read("/proc/loadavg").split("\\s+"), 3)) loads.add(Double.parseDouble(v));
            long totalMb = kb(mem, "MemTotal") / 1024, usedMb = totalMb - kb(mem, "MemAvailable") / 1024;
            File root = new File("/");
            // as df: used is total minus free, and the share leaves out the blocks reserved for root
            double gb = 1L << 30, diskTotal = root.getTotalSpace() / gb, diskUsed = (root.getTotalSpace() - root.getFreeSpace()) / gb;
            return Json.obj("hostname", read("/proc/sys/kernel/hostname"), "uptime", uptime((long) Double.parseDouble(read("/proc/uptime").split("\\s+")[0])),
                    "load_average", loads, "memory", Json.obj("used_mb", usedMb, "total_mb", totalMb, "usage_pct", pct(usedMb, totalMb)),
                    "disk", Json.obj("used_gb", round1(diskUsed), "total_gb", round1(diskTotal),
                            "usage_pct", pct(diskUsed, diskUsed + root.getUsableSpace() / gb)));
        }

        /** One entry per host the stand-in answers for; a host marked down (or degraded) through /down shows so. */
        static List<Object> services() {
            List<Object> out = new ArrayList<>();
            for (String h : new TreeSet<>(StandIn.ROUTES.keySet())) {
                String status = StandIn.down.contains(h) ? "DOWN" : StandIn.degraded.contains(h) ? "DEGRADED" : "UP";
                out.add(Json.obj("name", h, "endpoint", "https://" + h, "status", status, "latency_ms", 0));
            }
            return out;
        }

        /** The stand-in's own keytool certificate (it serves every host), with days left counted as the app does. */
        static List<Object> certificates(String host) {
            java.security.cert.X509Certificate c = StandIn.cert;
            if (c == null) return List.of();
            long days = Math.max(0, (c.getNotAfter().getTime() - System.currentTimeMillis()) / 86_400_000L);
            String issuer = c.getIssuerX500Principal().getName().replaceFirst("^(?:.*,)?CN=([^,]*).*$", "$1");
            return List.of(Json.obj("domain", host, "days_remaining", days, "issuer", issuer,
                    "status", days > 15 ? "HEALTHY" : days > 7 ? "WARNING" : "CRITICAL"));
        }

        static String uptime(long s) {
            long d = s / 86400, h = s / 3600 % 24, m = s / 60 % 60;
            List<String> parts = new ArrayList<>();
            if (d > 0) parts.add(d + (d == 1 ? " day" : " days"));
            if (h > 0) parts.add(h + (h == 1 ? " hour" : " hours"));
            if (d == 0 && (m > 0 || h == 0)) parts.add(m + (m == 1 ? " minute" : " minutes"));
            return "up " + String.join(", ", parts);
        }

        private static long kb(String meminfo, String key) {
            Matcher m = Pattern.compile("(?m)^" + key + ":\\s*(\\d+)").matcher(meminfo);
            return m.find() ? Long.parseLong(m.group(1)) : 0;
        }

        private static double pct(double used, double total) {
            return total > 0 ? round1(used * 100 / total) : 0.0;
        }

        private static double round1(double v) {
            return Math.round(v * 10) / 10.0;
        }

        private static String read(String file) {
            try {
                return Files.readString(Path.of(file)).trim();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    static final class Weather implements StandIn.Service {
        @Override
        public Res handle(Req r) {
            boolean zh = r.q("lang") != null && r.q("lang").toLowerCase(Locale.ROOT).startsWith("zh");
            switch (r.host) {
                case "ipwho.is":
                    // Every ipwho.is path gets this one fixed answer, where the real service
                    // locates the caller or the IP in the path and returns more fields; lang=zh
                    // only switches the place names.
                    return Res.json(200, Json.obj("ip", "198.51.100.7", "success", true, "type", "IPv4", "country", zh ? "中国" : "China",
                            "country_code", "CN", "region", zh ? "上海" : "Shanghai", "city", zh ? "上海" : "Shanghai",
                            "latitude", 31.2304, "longitude", 121.4737, "timezone", Json.obj("id", "Asia/Shanghai")));
                case "ipapi.co":
                    if (r.match("GET", "/json") == null) return null;
                    // Only /json answers, with a fixed place rather than the caller's and fewer
                    // fields than the real service.
                    return Res.json(200, Json.obj("ip", "198.51.100.7", "city", "Shanghai", "region", "Shanghai", "country_name", "China",
                            "latitude", 31.2304, "longitude", 121.4737, "timezone", "Asia/Shanghai"));
                case "api.open-meteo.com": {
                    if (r.match("GET", "/v1/forecast") == null) return null;
                    double[] at = coords(r.q("latitude"), r.q("longitude"));
                    if (at == null) return Res.json(400, Json.obj("error", true, "reason", "latitude and longitude are required numbers"));
                    // Real Open-Meteo returns current only when the current parameter asks for it,
                    // with measured values; here it is always present and derived: latitude
                    // 31.2304 gives 30 - 0.45 × 31.2304 ≈ 15.9 °C, and longitude 121.4737 gives
                    // code 121 mod 4 = 1 and humidity 50.
                    return Res.json(200, Json.obj("latitude", at[0], "longitude", at[1], "timezone", "GMT",
                            "current_units", Json.obj("temperature_2m", "°C", "relative_humidity_2m", "%", "weather_code", "wmo code"),
                            "current", Json.obj("time", java.time.LocalDateTime.now().withSecond(0).withNano(0).toString(), "interval", 900,
                                    "temperature_2m", temperature(at[0]), "relative_humidity_2m", 40 + code(at[1]) * 10, "weather_code", code(at[1]))));
                }
                case "wttr.in": {
                    String place = r.path.length() > 1 ? r.path.substring(1) : "31.23,121.47";
                    // Real wttr.in resolves place names; here a place without a comma keeps the
                    // fixed coordinates and only shows its name through %l, so /Paris reports the
                    // same weather as the default.
                    double[] at = place.contains(",") ? coords(place.split(",")[0], place.split(",")[1]) : new double[] {31.23, 121.47};
                    if (at == null) return Res.text(404, "text/plain; charset=utf-8", "Unknown location; please try ~31.23,121.47");
                    String[] names = {"Sunny", "Partly cloudy", "Cloudy", "Overcast"}, icons = {"☀️", "⛅️", "☁️", "☁️"};
                    int c = code(at[1]);
                    double t = temperature(at[0]);
                    String format = r.q("format") == null ? "%l: %c %t" : r.q("format");
                    // Only %c, %C, %t, %h and %l are replaced, while wttr.in knows many more codes
                    // (wind, precipitation and others), which stay in the text as sent; 15.9 °C
                    // prints as +16°C.
                    return Res.text(200, "text/plain; charset=utf-8", format.replace("%c", icons[c]).replace("%C", names[c])
                            .replace("%t", (t >= 0 ? "+" : "") + Math.round(t) + "°C").replace("%h", (40 + c * 10) + "%").replace("%l", place) + "\n");
                }
                default:
                    return null;
            }
        }

        private static double[] coords(String lat, String lon) {
            try {
                double a = Double.parseDouble(lat.trim()), b = Double.parseDouble(lon.trim());
                return Math.abs(a) <= 90 && Math.abs(b) <= 180 ? new double[] {a, b} : null;
            } catch (RuntimeException e) {
                return null;
            }
        }

        private static double temperature(double lat) {
            return Math.round((30 - Math.abs(lat) * 0.45) * 10) / 10.0;
        }

        private static int code(double lon) {
            // Only codes 0 to 3 come out, though real weather codes go much higher, so the
            // four-entry name and icon arrays always cover the index.
            return (int) Math.abs(Math.floor(lon)) % 4;
        }
    }
}
