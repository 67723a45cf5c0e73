// Stand-in for the app's servers: no real service, only a local fake for runs and tests on this machine.
// It is an HTTP proxy on 127.0.0.1 that answers for the fixed hosts the app calls (Vikunja, Memos, Halo,
// AI, feedback, notices, updates, GitHub, ops, weather and the fixed IP 203.0.113.10) from in-memory state.
// Plain http arrives in absolute form; https arrives as CONNECT and is answered with TLS, using a
// certificate for all those names that keytool makes at start. Nothing is ever sent beyond 127.0.0.1:
// an unknown host (loopback ones included) gets 502.
//
// Usage: java StandIn [port=18080] [dir=target/stubs] [notice-token=...] [down=host1,host2] [degraded=host3]
// (each also as env STANDIN_PORT, STANDIN_DIR, STANDIN_NOTICE_TOKEN, STANDIN_DOWN, STANDIN_DEGRADED;
// STANDIN_STORE_PASS sets the key/trust store password, STANDIN_SEED=0 starts with no seeded data).
// Control (plain http through the proxy): http://standin.control/reset[?seed=0], /down?hosts=a,b&degraded=c, /health

import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;

public final class StandIn {
    static final String FIXED_IP = "203.0.113.10";

    /** One host's stand-in. handle returns null for a path it does not know (the caller answers 404). */
    interface Service {
        Res handle(Req r) throws Exception;

        default void reset() {}
    }

    static final Map<String, Service> ROUTES = new HashMap<>();
    static final Set<String> down = ConcurrentHashMap.newKeySet(), degraded = ConcurrentHashMap.newKeySet();
    static final Map<String, String> opts = new HashMap<>();
    static boolean seed = true;
    static String noticeToken;
    static SSLContext tls;
    static java.security.cert.X509Certificate cert; // the one served for every host (ops_health.json reports its days left)

    public static void main(String[] args) throws Exception {
        for (String a : args) if (a.contains("=")) opts.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        int port = Integer.parseInt(opt("port", "18080"));
        Path dir = Paths.get(opt("dir", "target/stubs")).toAbsolutePath();
        String pass = opt("store-pass", "standin-pass");
        noticeToken = opt("notice-token", "stand-in-admin-token");
        seed = !opt("seed", "1").equals("0");
        setDown(opt("down", ""), opt("degraded", ""));
        Sites.Notice notice = new Sites.Notice();
        Sites.Updates updates = new Sites.Updates();
        route(new Vikunja(), "todo.personal-site.example", "todo.site.example");
        route(new Memos(), "memos.invalid", "memos.site.example");
        route(new Halo(), "personal-site.example", "blog.example", "site.example", "primary-site.example", "mirror-site.example", "mirror.example");
        route(new Sites.Ai(), "ai.personal-site.example", "ai-relay.example", "magpie.site.example", "ai.site.example", "ai.blogsite.example");
        route(notice, "notice-hub.example", "api.notice-hub.example");
        route(updates, "updates.example", "api.github.com", "github.com");
        route(new Sites.Ops(), "sample-site.example", "todo.sample-site.example", "memos.sample-site.example",
                "kuma.sample-site.example", "notice.sample-site.example");
        route(new Sites.Weather(), "ipwho.is", "ipapi.co", "api.open-meteo.com", "wttr.in");
        route(r -> Optional.ofNullable(notice.handle(r)).orElse(updates.handle(r)), FIXED_IP); // notice.json and version.json
        Files.createDirectories(dir);
        tls = makeTls(dir, pass);

        // Binding to loopback means only clients on this machine, routed here through the proxy
        // properties written below, ever reach these hosts.
        ServerSocket server = new ServerSocket(port, 200, InetAddress.getLoopbackAddress());
        String trust = dir.resolve("truststore.p12").toString();
        List<String> jvm = List.of("-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port, "-Dhttps.proxyHost=127.0.0.1",
                "-Dhttps.proxyPort=" + port, "-Dhttp.nonProxyHosts=", "-Djavax.net.ssl.trustStore=" + trust,
                "-Djavax.net.ssl.trustStorePassword=" + pass, "-Djavax.net.ssl.trustStoreType=PKCS12");
        Files.writeString(dir.resolve("jvm.args"), String.join(" ", jvm) + "\n");
        Files.writeString(dir.resolve("env"), String.join("\n", jvm) + "\n"); // written last: run.sh waits for it
        System.out.println("stand-in listening on 127.0.0.1:" + port + "; trust store " + trust + "; PEM "
                + dir.resolve("standin-cert.pem") + "; notice admin token " + noticeToken);
        while (true) {
            Socket s = server.accept();
            Thread t = new Thread(() -> serve(s), "standin-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    static String opt(String name, String def) {
        String env = System.getenv("STANDIN_" + name.toUpperCase(Locale.ROOT).replace('-', '_'));
        return opts.getOrDefault(name, env != null ? env : def);
    }

    static void route(Service s, String... hosts) {
        for (String h : hosts) ROUTES.put(h, s);
    }

    static void setDown(String hosts, String slow) {
        down.clear();
        degraded.clear();
        for (String h : hosts.split(",")) if (!h.isBlank()) down.add(h.trim().toLowerCase(Locale.ROOT));
        for (String h : slow.split(",")) if (!h.isBlank()) degraded.add(h.trim().toLowerCase(Locale.ROOT));
    }

    /** Makes (once per name list) a self-signed certificate for every host with keytool, and loads it. */
    static SSLContext makeTls(Path dir, String pass) throws Exception {
        StringBuilder san = new StringBuilder("SAN=");
        new TreeSet<>(ROUTES.keySet()).forEach(h -> san.append(h.equals(FIXED_IP) ? "ip:" : "dns:").append(h).append(','));
        san.setLength(san.length() - 1);
        Path ks = dir.resolve("server.p12"), ts = dir.resolve("truststore.p12"), pem = dir.resolve("standin-cert.pem");
        Path mark = dir.resolve("cert-names.txt");
        String want = san + " " + pass;
        if (!Files.exists(ks) || !Files.exists(ts) || !Files.exists(mark) || !Files.readString(mark).equals(want)) {
            for (Path p : new Path[] {ks, ts, pem, mark}) Files.deleteIfExists(p);
            // One self-signed certificate names every routed host, where each real host has its
            // own CA-issued one; clients accept it only through the trust store exported here.
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "825",
                    "-dname", "CN=PersonalHub Stand-in Servers, O=Stand-in (not a real service)", "-ext", san.toString(),
                    "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", pass, "-keypass", pass);
            keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", ks.toString(), "-storepass", pass,
                    "-file", pem.toString());
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", pem.toString(), "-keystore", ts.toString(),
                    "-storetype", "PKCS12", "-storepass", pass);
            Files.writeString(mark, want);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) {
            store.load(in, pass.toCharArray());
        }
        cert = (java.security.cert.X509Certificate) store.getCertificate("standin");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass.toCharArray());
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        return c;
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    // ---------------------------------------------------------------- connections

    static final class Head {
        String method, target, version;
        final Map<String, String> headers = new LinkedHashMap<>();

        static Head read(InputStream in) throws IOException {
            String line;
            do {
                line = readLine(in);
                if (line == null) return null;
            } while (line.isEmpty());
            String[] p = line.split(" ");
            if (p.length != 3) throw new IOException("bad request line: " + line);
            Head h = new Head();
            h.method = p[0];
            h.target = p[1];
            h.version = p[2];
            while (!(line = readLine(in)).isEmpty()) {
                int c = line.indexOf(':');
                if (c > 0) h.headers.merge(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim(),
                        (a, b) -> a + ", " + b);
            }
            return h;
        }

        boolean keepAlive() {
            String c = headers.getOrDefault("connection", headers.getOrDefault("proxy-connection", ""));
            return version.equals("HTTP/1.1") ? !c.equalsIgnoreCase("close") : c.equalsIgnoreCase("keep-alive");
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (b.size() > 65536) throw new IOException("line too long");
            b.write(c);
        }
        if (c == -1 && b.size() == 0) return null;
        String s = b.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    static byte[] readBody(Head h, InputStream in, OutputStream out) throws IOException {
        if ("100-continue".equalsIgnoreCase(h.headers.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        if (h.headers.getOrDefault("transfer-encoding", "").toLowerCase(Locale.ROOT).contains("chunked")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) throw new IOException("eof in chunked body");
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) break;
                b.write(in.readNBytes(n));
                readLine(in);
            }
            String trailer;
            while ((trailer = readLine(in)) != null && !trailer.isEmpty()) { /* trailers ignored */ }
            return b.toByteArray();
        }
        String len = h.headers.get("content-length");
        return len == null ? new byte[0] : in.readNBytes(Integer.parseInt(len.trim()));
    }

    static void serve(Socket s) {
        try (s) {
            s.setSoTimeout(120_000);
            InputStream in = s.getInputStream(); // unbuffered, so nothing is read past a CONNECT head
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            while (true) {
                Head h = Head.read(in);
                if (h == null) return;
                if (h.method.equals("CONNECT")) {
                    connect(s, h, out);
                    return;
                }
                String host, pathq;
                if (h.target.startsWith("http://") || h.target.startsWith("https://")) {
                    String rest = h.target.substring(h.target.indexOf("//") + 2);
                    int slash = rest.indexOf('/');
                    host = slash < 0 ? rest : rest.substring(0, slash);
                    pathq = slash < 0 ? "/" : rest.substring(slash);
                } else {
                    host = h.headers.getOrDefault("host", "");
                    pathq = h.target;
                }
                if (!exchange(h, host.replaceFirst(":\\d+$", ""), pathq, readBody(h, in, out), false, out)) return;
            }
        } catch (IOException | RuntimeException e) {
            // the peer went away or sent garbage: drop the connection
        }
    }

    /** CONNECT host:port: 502 for a down or unknown host (nothing is ever tunnelled elsewhere), else TLS. */
    static void connect(Socket s, Head h, OutputStream out) throws IOException {
        String hp = h.target;
        int colon = hp.lastIndexOf(':');
        String host = (colon < 0 ? hp : hp.substring(0, colon)).toLowerCase(Locale.ROOT).replace("[", "").replace("]", "");
        int port = colon < 0 ? 443 : Integer.parseInt(hp.substring(colon + 1));
        if (down.contains(host) || !ROUTES.containsKey(host)) {
            log("CONNECT " + hp + " -> 502" + (down.contains(host) ? " (marked down)" : " (unknown host)"));
            out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return;
        }
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, host, port, false);
        ssl.setUseClientMode(false);
        ssl.startHandshake();
        InputStream tin = new BufferedInputStream(ssl.getInputStream());
        OutputStream tout = new BufferedOutputStream(ssl.getOutputStream());
        while (true) {
            Head inner = Head.read(tin);
            if (inner == null) return;
            // marked down after this tunnel opened: drop it, as a dead host would, so a kept-alive connection
            // fails the way a new one does (CONNECT 502) instead of getting an answer
            if (down.contains(host)) return;
            byte[] body = readBody(inner, tin, tout);
            if (!exchange(inner, host, inner.target, body, true, tout)) return;
        }
    }

    /** Answers one request from the stand-in services; returns whether the connection stays open. */
    static boolean exchange(Head h, String host, String pathq, byte[] body, boolean secure, OutputStream out) throws IOException {
        host = host.toLowerCase(Locale.ROOT);
        int qm = pathq.indexOf('?');
        Req r = new Req(h.method, host, qm < 0 ? pathq : pathq.substring(0, qm), qm < 0 ? null : pathq.substring(qm + 1),
                secure, h.headers, body);
        Res res = dispatch(r);
        boolean keep = h.keepAlive() && res.status != 502;
        StringBuilder head = new StringBuilder("HTTP/1.1 " + res.status + " " + REASONS.getOrDefault(res.status, "Status") + "\r\n");
        // Replies always carry Content-Length and are never chunked or compressed, whatever the
        // real host would send.
        head.append("Content-Type: ").append(res.type).append("\r\nContent-Length: ").append(res.body.length).append("\r\n");
        res.headers.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
        head.append("Connection: ").append(keep ? "keep-alive" : "close").append("\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (!h.method.equals("HEAD")) out.write(res.body);
        out.flush();
        log(r.method + " " + r.url() + " -> " + res.status);
        return keep;
    }

    static Res dispatch(Req r) {
        if (r.host.equals("standin.control")) return control(r);
        // Over plain http a host marked down answers 502 here, where a real dead host could not be
        // reached at all; over https it already failed at CONNECT.
        if (down.contains(r.host)) return Res.text(502, "text/plain", "stand-in: " + r.host + " is marked down");
        // Degraded means every request fails with 503, not that answers come slowly.
        if (degraded.contains(r.host)) return Res.text(503, "text/plain", "stand-in: " + r.host + " is marked degraded");
        Service sv = ROUTES.get(r.host);
        if (sv == null) return Res.text(502, "text/plain", "stand-in: unknown host " + r.host + " (no traffic leaves 127.0.0.1)");
        try {
            Res res;
            // All services run under one class lock, shared with control, so their in-memory state
            // needs no locking of its own, and requests are answered one at a time whatever the
            // number of open connections.
            synchronized (StandIn.class) { res = sv.handle(r); }
            return res != null ? res : Res.json(404, Json.obj("code", 404, "message", "not found: " + r.method + " " + r.path));
        } catch (Json.Bad e) {
            return Res.json(400, Json.obj("code", 400, "message", "bad request: " + e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            return Res.json(500, Json.obj("code", 500, "message", String.valueOf(e)));
        }
    }

    static Res control(Req r) {
        synchronized (StandIn.class) {
            if (r.path.equals("/reset")) {
                seed = !"0".equals(r.q("seed") != null ? r.q("seed") : opt("seed", "1"));
                new java.util.HashSet<>(ROUTES.values()).forEach(Service::reset);
                setDown(opt("down", ""), opt("degraded", ""));
            } else if (r.path.equals("/down")) {
                setDown(r.q("hosts") == null ? "" : r.q("hosts"), r.q("degraded") == null ? "" : r.q("degraded"));
            } else if (!r.path.equals("/health")) {
                return Res.json(404, Json.obj("message", "control paths: /reset[?seed=0], /down?hosts=a,b&degraded=c, /health"));
            }
            return Res.json(200, Json.obj("ok", true, "seed", seed, "down", down, "degraded", degraded));
        }
    }

    // ---------------------------------------------------------------- helpers

    static final Map<Integer, String> REASONS = Map.of(200, "OK", 201, "Created", 400, "Bad Request", 401, "Unauthorized",
            403, "Forbidden", 404, "Not Found", 409, "Conflict", 429, "Too Many Requests", 502, "Bad Gateway", 503, "Service Unavailable");

    static synchronized void log(String line) {
        System.out.println(java.time.LocalTime.now().withNano(0) + " " + line);
        System.out.flush();
    }
}
