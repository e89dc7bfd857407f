/*
 * RadioSite: a stand-in for the radio site's JSON API (index.php?api=1&action=...), for local runs
 * and tests. JDK only, one file, package stubs, bound to 127.0.0.1. Plain sockets, one request per
 * connection (Connection: close), so header names go out as written (lower-case icy-metaint).
 * It is not the real site: every answer is computed from state kept in memory, seeded from
 * stubs/stations.tsv and the users below.
 *
 * Run:       java stubs/RadioSite.java [port]          (from the repo root; port 0 = any free port)
 *            -Dradio.versionCode=19 -Dradio.versionName=2.9.0 -Dradio.streamSeconds=20
 *            -Dradio.stations=path/to/stations.tsv     (go before the file name on the java line)
 * In-process: RadioSite site = RadioSite.start(0); site.origin() -> "http://127.0.0.1:PORT"; site.stop();
 *            test hooks: expireTokens(), setVersion(code, name), setStreamSeconds(s), setTitle(id, t),
 *            setGoogleEnabled(b), reports(), contacts(), resetRequests(), messages(), requests().
 *
 * Serves: GET / (and /index.php?page=...) with <meta name="csrf-token">; the API actions RadioApi
 * calls (POSTs need the cookie session's current token, else 419; login/register give the session a
 * new token, logout ends it); /version.json with the APK it
 * names; /stream/<id> (silent MP3 frames, ICY metadata when asked, ends after streamSeconds);
 * /logo/<id>.png. Seed users (password): admin (admin-pass-1, admin), aisyah (listen-pass-2),
 * ben (listen-pass-3); ben and aisyah share a conversation whose last message is unread by aisyah;
 * aisyah has stations 1 and 4 saved.
 */

package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class RadioSite {
    static final String COOKIE = "RADIOSESSID";
    static final String GOOGLE_CLIENT_ID = "000000000000-standin.apps.googleusercontent.com";
    static final int METAINT = 8192, BYTES_PER_SECOND = 16000, HEARTBEAT_SECONDS = 20, TRACK_SECONDS = 15;
    static final Set<String> POSTS = Set.of("register", "send_contact", "update_profile", "change_password",
        "request_password_reset", "report_station", "mark_messages_read", "delete_message", "clear_recent",
        "login", "logout", "google_login", "toggle_favorite", "record_play", "play_heartbeat", "send_message");
    static final Set<String> REASONS = Set.of("offline", "silent", "wrong", "other");
    static final String[] TRACKS = {"Nadia Rahman - Midnight in Bangsar", "The Lanterns - Slow Tide",
        "Kenji Mori - Neon Harbour", "Ama Owusu - Golden Hour", "Les Étoiles - Café du Matin",
        "Rio Quartet - Sol de Inverno", "DJ Kestrel - Warehouse 9", "Mira Solberg - Northern Lights",
        "Hana Lee - Paper Planes", "Arjun Varma - Monsoon Letters", "Blue Caravan - Dust Road Home",
        "Olivia Hart - Quiet Streets"};
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final SecureRandom RANDOM = new SecureRandom();
    static final byte[] FRAME = new byte[417]; // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, joint stereo: silence
    static { FRAME[0] = (byte) 0xFF; FRAME[1] = (byte) 0xFB; FRAME[2] = (byte) 0x90; FRAME[3] = (byte) 0x64; }

    static final class Station { int id, bitrate, votes, plays; String uuid, name, cc, country, language, tags, codec, homepage, favicon; }
    static final class User {
        int id; String username, email, role, password, createdAt; long seconds;
        final LinkedHashSet<Integer> favorites = new LinkedHashSet<>(); final List<Integer> history = new ArrayList<>();
    }
    static final class Session { String token = token(); Integer userId; }
    static final class Msg { int id, from, to; String text, at; boolean read, hiddenFrom, hiddenTo; }
    static final class Fail extends Exception {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }
    /** One HTTP exchange on its own connection: the parsed request and the response head to write. */
    static final class Ex {
        String method, path, query, label; byte[] body; OutputStream out;
        final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final List<String> head = new ArrayList<>();
        String header(String name) { List<String> v = headers.get(name); return v == null ? null : v.get(0); }
    }
    /** One API request: merged query + form parameters, the cookie session, cookies to set. */
    static final class Req {
        Ex ex; Map<String, String> p = new HashMap<>(); String sid; Session session; List<String> setCookies = new ArrayList<>();
        String p(String k) { return p.getOrDefault(k, "").trim(); }
        int num(String k, int def) { try { return Integer.parseInt(p(k)); } catch (NumberFormatException e) { return def; } }
    }

    private final ServerSocket server;
    private final ExecutorService pool;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final long started = System.currentTimeMillis();
    private final List<Station> stations;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Msg> msgs = new ArrayList<>();
    private final List<Map<String, Object>> reports = new ArrayList<>(), contacts = new ArrayList<>();
    private final List<String> resetRequests = new ArrayList<>(), requestLog = Collections.synchronizedList(new ArrayList<>());
    private final Map<Integer, String> titles = new ConcurrentHashMap<>();
    private int nextUserId = 1, nextMsgId = 1;
    private volatile int versionCode = Integer.getInteger("radio.versionCode", 18);
    private volatile String versionName = System.getProperty("radio.versionName", "2.8.1");
    private volatile int streamSeconds = Integer.getInteger("radio.streamSeconds", 20);
    private volatile boolean googleEnabled = true;

    // ------------------------------------------------------------------ start / stop / hooks

    public static RadioSite start(int port) throws IOException { return new RadioSite(port); }

    public static void main(String[] args) throws Exception {
        RadioSite site = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("RadioSite stand-in on " + site.origin() + " with " + site.stations.size() + " stations; Ctrl-C stops it");
        Thread.currentThread().join();
    }

    private RadioSite(int port) throws IOException {
        stations = loadStations();
        seed();
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "radio-site"); t.setDaemon(true); return t; });
        pool.execute(() -> {
            while (!server.isClosed()) {
                try { Socket s = server.accept(); open.add(s); pool.execute(() -> serve(s)); } catch (IOException closed) { }
            }
        });
    }

    public int port() { return server.getLocalPort(); }
    public String origin() { return "http://127.0.0.1:" + port(); }
    public void stop() {
        try { server.close(); } catch (IOException ignored) { }
        for (Socket s : open) try { s.close(); } catch (IOException ignored) { }
        pool.shutdownNow();
    }
    /** Gives every session a new CSRF token, so the next POST with a cached token gets 419. */
    public synchronized void expireTokens() { sessions.values().forEach(s -> s.token = token()); }
    /** What /version.json announces (default 18 / "2.8.1", or -Dradio.versionCode / -Dradio.versionName). */
    public void setVersion(int code, String name) { versionCode = code; versionName = name; }
    /** How many seconds of audio one stream request sends before it closes (default 20). */
    public void setStreamSeconds(int seconds) { streamSeconds = seconds; }
    /** Fixes the ICY title of a station's stream; null goes back to the rotating track list. */
    public void setTitle(int stationId, String title) { if (title == null) titles.remove(stationId); else titles.put(stationId, title); }
    public void setGoogleEnabled(boolean enabled) { googleEnabled = enabled; }
    public synchronized List<Map<String, Object>> reports() { return copy(reports); }
    public synchronized List<Map<String, Object>> contacts() { return copy(contacts); }
    public synchronized List<String> resetRequests() { return new ArrayList<>(resetRequests); }
    public synchronized List<Map<String, Object>> messages() { return copy(msgs.stream().map(this::msgJson).collect(Collectors.toList())); }
    /** Every request so far as "METHOD action-or-path status", e.g. "POST record_play 419". */
    public List<String> requests() { synchronized (requestLog) { return new ArrayList<>(requestLog); } }

    private static List<Map<String, Object>> copy(List<Map<String, Object>> list) {
        return list.stream().map(LinkedHashMap::new).collect(Collectors.toList());
    }

    // ------------------------------------------------------------------ seed

    private static List<Station> loadStations() throws IOException {
        List<Path> tries = new ArrayList<>();
        if (System.getProperty("radio.stations") != null) tries.add(Paths.get(System.getProperty("radio.stations")));
        tries.add(Paths.get("stubs", "stations.tsv"));
        tries.add(Paths.get("stations.tsv"));
        try { // in-process: walk up from target/test-classes to the repo root
            Path p = Paths.get(RadioSite.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (int i = 0; i < 5 && p != null; i++, p = p.getParent()) tries.add(p.resolve("stubs").resolve("stations.tsv"));
        } catch (Exception ignored) { }
        String text = null;
        for (Path p : tries) if (Files.isRegularFile(p)) { text = Files.readString(p); break; }
        if (text == null) {
            InputStream in = RadioSite.class.getResourceAsStream("/stations.tsv");
            if (in == null) throw new IOException("stubs/stations.tsv not found (run from the repo root or set -Dradio.stations)");
            try (in) { text = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        }
        List<Station> list = new ArrayList<>();
        for (String line : text.split("\r?\n")) {
            if (line.isBlank() || line.startsWith("#") || line.startsWith("id\t")) continue;
            String[] c = Arrays.copyOf(line.split("\t", -1), 11);
            Station s = new Station();
            s.id = Integer.parseInt(c[0].trim()); s.name = c[1]; s.cc = c[2].toUpperCase(); s.country = c[3];
            s.language = c[4].toLowerCase(); s.tags = c[5].toLowerCase(); s.codec = c[6];
            s.bitrate = Integer.parseInt(c[7].trim()); s.votes = Integer.parseInt(c[8].trim());
            s.homepage = Objects.toString(c[9], ""); s.favicon = Objects.toString(c[10], "").trim();
            s.uuid = UUID.nameUUIDFromBytes(("radio-station-" + s.id).getBytes(StandardCharsets.UTF_8)).toString();
            list.add(s);
        }
        return list;
    }

    private void seed() {
        addUser("admin", "admin@radio.example", "admin-pass-1", "admin");
        User aisyah = addUser("aisyah", "aisyah@radio.example", "listen-pass-2", "user");
        User ben = addUser("ben", "ben@radio.example", "listen-pass-3", "user");
        aisyah.favorites.add(1); aisyah.favorites.add(4);
        addMsg(ben.id, aisyah.id, "Hi Aisyah! Have you heard Jazz FM KL this morning?", 180).read = true;
        addMsg(aisyah.id, ben.id, "Yes, lovely set. Listening now.", 120).read = true;
        addMsg(ben.id, aisyah.id, "Try Lo-Fi Lantern next, it's great for studying.", 10);
    }

    private User addUser(String name, String email, String password, String role) {
        User u = new User();
        u.id = nextUserId++; u.username = name; u.email = email; u.role = role; u.password = hash(password); u.createdAt = now(0);
        users.put(u.id, u);
        return u;
    }

    private Msg addMsg(int from, int to, String text, int minutesAgo) {
        Msg m = new Msg();
        m.id = nextMsgId++; m.from = from; m.to = to; m.text = text; m.at = now(minutesAgo);
        msgs.add(m);
        return m;
    }

    // ------------------------------------------------------------------ http

    /** Reads one request from the connection, answers it, closes the connection. */
    private void serve(Socket socket) {
        try (socket) {
            socket.setSoTimeout(30_000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] line = readLine(in).split(" ");
            if (line.length < 2) return;
            Ex ex = new Ex();
            ex.method = line[0];
            ex.path = line[1].split("\\?", 2)[0];
            ex.query = line[1].contains("?") ? line[1].substring(line[1].indexOf('?') + 1) : "";
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) ex.headers.computeIfAbsent(h.substring(0, colon).trim(), k -> new ArrayList<>()).add(h.substring(colon + 1).trim());
            }
            ex.out = new BufferedOutputStream(socket.getOutputStream());
            if ("100-continue".equalsIgnoreCase(ex.header("Expect"))) { ex.out.write(bytes("HTTP/1.1 100 Continue\r\n\r\n")); ex.out.flush(); }
            ex.body = in.readNBytes(Integer.parseInt(Objects.toString(ex.header("Content-Length"), "0").trim()));
            handle(ex);
        } catch (IOException | RuntimeException e) {
            // a broken or half request: drop the connection
        } finally {
            open.remove(socket);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) break;
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    private void handle(Ex ex) throws IOException {
        String path = ex.path;
        ex.label = path;
        try {
            Req r = new Req();
            r.ex = ex;
            parse(ex.query, r.p);
            if ("POST".equals(ex.method) && !Objects.toString(ex.header("Content-Type"), "").contains("json"))
                parse(new String(ex.body, StandardCharsets.UTF_8), r.p);
            if ((path.equals("/") || path.equals("/index.php")) && "1".equals(r.p("api"))) {
                ex.label = r.p("action");
                api(r);
            } else if (path.equals("/") || path.equals("/index.php")) {
                landing(r);
            } else if (path.equals("/version.json")) {
                send(ex, 200, "application/json", json(versionJson(base(ex))));
            } else if (path.startsWith("/downloads/") && path.endsWith(".apk")) {
                if (path.equals("/downloads/" + apkName())) send(ex, 200, "application/vnd.android.package-archive", apk());
                else send(ex, 404, "text/plain", bytes("No such APK."));
            } else if (path.matches("/stream/\\d+")) {
                stream(ex, Integer.parseInt(path.substring(8)));
            } else if (path.matches("/logo/\\d+\\.png")) {
                Station s = station(Integer.parseInt(path.substring(6, path.length() - 4)));
                if (s == null) send(ex, 404, "text/plain", bytes("No such logo."));
                else send(ex, 200, "image/png", png(s.name.hashCode()));
            } else {
                send(ex, 404, "text/plain", bytes("Not found."));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            try { send(ex, 500, "application/json", json(Map.of("success", false, "error", "Stand-in failure: " + e))); } catch (IOException ignored) { }
        }
    }

    private int api(Req r) throws IOException {
        String action = r.p("action");
        int status = 200;
        Object body;
        synchronized (this) {
            session(r);
            try {
                boolean post = "POST".equals(r.ex.method);
                if (POSTS.contains(action) && !post) throw new Fail(405, "Use POST for " + action + ".");
                if (post) {
                    String sent = r.p.getOrDefault("csrf_token", Objects.toString(r.ex.header("X-CSRF-Token"), ""));
                    if (!MessageDigest.isEqual(sent.getBytes(StandardCharsets.UTF_8), r.session.token.getBytes(StandardCharsets.UTF_8)))
                        throw new Fail(419, "Your session expired. Reload the page and try again.");
                }
                body = action(r, action);
            } catch (Fail f) {
                status = f.status;
                body = obj("success", false, "error", f.getMessage());
            }
        }
        r.setCookies.forEach(c -> r.ex.head.add("Set-Cookie: " + c));
        return send(r.ex, status, "application/json; charset=utf-8", json(body));
    }

    private int landing(Req r) throws IOException {
        String token;
        synchronized (this) { session(r); token = r.session.token; }
        r.setCookies.forEach(c -> r.ex.head.add("Set-Cookie: " + c));
        String page = r.p("page").isEmpty() ? "home" : r.p("page").replaceAll("[^A-Za-z0-9_-]", "");
        String html = "<!doctype html>\n<html><head><meta charset=\"utf-8\">\n<meta name=\"csrf-token\" content=\"" + token + "\">\n"
            + "<title>Radio (stand-in) - " + page + "</title></head>\n<body><h1>Radio stand-in</h1><p>Page: " + page + ". "
            + stations.size() + " stations.</p></body></html>\n";
        return send(r.ex, 200, "text/html; charset=utf-8", bytes(html));
    }

    /** Finds the cookie session, or opens a new one and sets its cookie. */
    private void session(Req r) {
        for (String header : r.ex.headers.getOrDefault("Cookie", List.of()))
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) r.sid = kv[1];
            }
        if (r.sid == null) {
            r.sid = token();
            sessions.put(r.sid, new Session());
            r.setCookies.add(COOKIE + "=" + r.sid + "; Path=/; HttpOnly; SameSite=Lax");
        }
        r.session = sessions.get(r.sid);
    }

    private int send(Ex ex, int status, String type, byte[] body) throws IOException {
        ex.head.add("Content-Length: " + body.length);
        writeHead(ex, status, type);
        if (!"HEAD".equals(ex.method)) ex.out.write(body);
        ex.out.flush();
        return status;
    }

    private void writeHead(Ex ex, int status, String type) throws IOException {
        requestLog.add(ex.method + " " + ex.label + " " + status);
        String reason = Map.of(200, "OK", 400, "Bad Request", 401, "Unauthorized", 404, "Not Found", 405, "Method Not Allowed",
            419, "Page Expired", 422, "Unprocessable Entity").getOrDefault(status, "Error");
        StringBuilder sb = new StringBuilder("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type
            + "\r\nCache-Control: no-store\r\nConnection: close\r\n");
        for (String h : ex.head) sb.append(h).append("\r\n");
        ex.out.write(bytes(sb.append("\r\n").toString()));
    }

    private static void parse(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].isEmpty()) continue;
            into.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException badEscape) { return s; }
    }

    /** Absolute base for links (streams, logos, APK): the request's Host, else the bound address. */
    private String base(Ex ex) {
        String host = ex.header("Host");
        return "http://" + (host != null && host.matches("[A-Za-z0-9.-]+(:\\d+)?") ? host : "127.0.0.1:" + port());
    }

    // ------------------------------------------------------------------ actions (called under the lock)

    private Object action(Req r, String action) throws Fail {
        User me = r.session.userId == null ? null : users.get(r.session.userId);
        String base = base(r.ex);
        switch (action) {
            case "random_stations": {
                List<Station> all = new ArrayList<>(stations);
                Collections.shuffle(all);
                return obj("stations", list(all.subList(0, Math.min(limit(r, 40), all.size())), me, base));
            }
            case "search": return search(r, me, base);
            case "popular": {
                List<Station> all = new ArrayList<>(stations);
                all.sort(order("popular"));
                return obj("stations", list(all.subList(0, Math.min(limit(r, 20), all.size())), me, base));
            }
            case "countries": {
                Map<String, Map<String, Object>> rows = new TreeMap<>();
                for (Station s : stations) rows.computeIfAbsent(s.country, k -> obj("iso_3166_1", s.cc, "name", s.country, "stationcount", 0))
                    .merge("stationcount", 1, (a, b) -> (Integer) a + (Integer) b);
                return obj("countries", new ArrayList<>(rows.values()));
            }
            case "languages": {
                Map<String, Integer> counts = new TreeMap<>();
                for (Station s : stations) for (String l : parts(s.language)) counts.merge(l, 1, Integer::sum);
                List<Object> rows = counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue())
                    .map(e -> obj("language", e.getKey(), "count", e.getValue())).collect(Collectors.toList());
                return obj("languages", rows);
            }
            case "similar_stations": {
                Station s = need(station(r.num("station_id", 0)));
                Map<Station, Integer> score = new HashMap<>();
                for (Station o : stations) {
                    if (o == s) continue;
                    int n = 0;
                    for (String t : parts(o.tags)) if (parts(s.tags).contains(t)) n += 2;
                    if (o.cc.equals(s.cc)) n++;
                    for (String l : parts(o.language)) if (parts(s.language).contains(l)) { n++; break; }
                    if (n > 1) score.put(o, n);
                }
                List<Station> best = score.keySet().stream()
                    .sorted(Comparator.comparing((Station o) -> -score.get(o)).thenComparing(o -> -o.votes))
                    .limit(limit(r, 5)).collect(Collectors.toList());
                return obj("stations", list(best, me, base), "station_id", s.id);
            }
            case "recent": {
                if (me == null) return obj("stations", List.of(), "stats", obj("plays", 0, "stations", 0, "seconds", 0));
                LinkedHashSet<Integer> ids = new LinkedHashSet<>();
                for (int i = me.history.size() - 1; i >= 0; i--) ids.add(me.history.get(i));
                List<Station> recent = ids.stream().map(this::station).filter(Objects::nonNull).limit(limit(r, 12)).collect(Collectors.toList());
                return obj("stations", list(recent, me, base),
                    "stats", obj("plays", me.history.size(), "stations", ids.size(), "seconds", me.seconds));
            }
            case "station_lookup": {
                String key = r.p("uuid").isEmpty() ? r.p("id") : r.p("uuid");
                Station s = stations.stream().filter(o -> o.uuid.equalsIgnoreCase(key) || String.valueOf(o.id).equals(key)).findFirst().orElse(null);
                return obj("station", stationJson(need(s), me, base));
            }
            case "favorites": {
                User u = signedIn(me);
                List<Station> favs = new ArrayList<>();
                for (Integer id : u.favorites) favs.add(0, station(id));
                return paged(r, "favorites", favs, 50, me, base);
            }
            case "toggle_favorite": {
                User u = signedIn(me);
                Station s = need(station(r.num("station_id", 0)));
                boolean added = u.favorites.add(s.id);
                if (!added) u.favorites.remove(s.id);
                return obj("success", true, "status", added ? "added" : "removed", "station_id", s.id);
            }
            case "record_play": {
                Station s = need(station(r.num("station_id", 0)));
                s.plays++;
                if (me != null) me.history.add(s.id);
                return obj("success", true, "plays", s.plays);
            }
            case "play_heartbeat": {
                Station s = need(station(r.num("station_id", 0)));
                boolean counted = me != null && !me.history.isEmpty() && me.history.get(me.history.size() - 1) == s.id;
                if (counted) me.seconds += HEARTBEAT_SECONDS;
                return obj("success", true, "counted", counted, "seconds", me == null ? 0 : me.seconds);
            }
            case "clear_recent": {
                User u = signedIn(me);
                u.history.clear();
                u.seconds = 0;
                return obj("success", true);
            }
            case "me": return me == null ? obj("authenticated", false, "user", null) : obj("authenticated", true, "user", userJson(me));
            case "register": {
                String name = r.p("username"), email = r.p("email"), pw = r.p.getOrDefault("password", "");
                checkProfile(name, email, null);
                checkPassword(pw, r.p.getOrDefault("password_confirm", ""));
                User u = addUser(name, email, pw, "user");
                signIn(r, u);
                return obj("success", true, "message", "Welcome, " + u.username + "!", "user", userJson(u));
            }
            case "login": {
                String login = r.p("login");
                User u = users.values().stream().filter(o -> o.username.equalsIgnoreCase(login) || o.email.equalsIgnoreCase(login)).findFirst().orElse(null);
                if (login.isEmpty() || u == null || !verify(r.p.getOrDefault("password", ""), u.password))
                    throw new Fail(401, "Wrong username/email or password.");
                signIn(r, u);
                return obj("success", true, "user", userJson(u));
            }
            case "logout": {
                sessions.remove(r.sid);
                r.setCookies.add(COOKIE + "=; Path=/; Max-Age=0");
                return obj("success", true);
            }
            // Every google_login call fails here with 401, whatever ID token is posted, so no
            // session is ever signed in through Google. Only login and register sign a session in.
            case "google_login":
                throw new Fail(401, "Google sign-in can't be verified by this stand-in server. Use your username and password.");
            case "social_config":
                return obj("google", obj("enabled", googleEnabled, "configured", googleEnabled, "client_id", googleEnabled ? GOOGLE_CLIENT_ID : ""));
            case "update_profile": {
                User u = signedIn(me);
                checkProfile(r.p("username"), r.p("email"), u);
                u.username = r.p("username");
                u.email = r.p("email");
                return obj("success", true, "message", "Profile updated.", "user", userJson(u));
            }
            case "change_password": {
                User u = signedIn(me);
                String current = r.p.getOrDefault("current_password", ""), next = r.p.getOrDefault("new_password", "");
                if (!verify(current, u.password)) throw new Fail(422, "Your current password is not correct.");
                checkPassword(next, r.p.getOrDefault("confirm_password", ""));
                if (next.equals(current)) throw new Fail(422, "Choose a new password that differs from the current one.");
                u.password = hash(next);
                return obj("success", true, "message", "Password changed.");
            }
            case "request_password_reset": {
                String email = r.p("email");
                if (!validEmail(email)) throw new Fail(422, "Enter a valid email address.");
                // The address is only recorded for resetRequests() to read, and no mail is sent.
                // The reply is the same whether or not any user has that email.
                resetRequests.add(email);
                return obj("success", true, "message", "If an account uses that email, a reset link is on its way.");
            }
            case "report_station": {
                Station s = need(station(r.num("station_id", 0)));
                String reason = r.p("reason").toLowerCase();
                if (!REASONS.contains(reason)) throw new Fail(422, "Choose what is wrong with the station.");
                reports.add(obj("station_id", s.id, "station_name", s.name, "reason", reason, "user_id", me == null ? 0 : me.id, "created_at", now(0)));
                return obj("success", true, "message", "Thanks, we'll check " + s.name + ".");
            }
            case "send_contact": {
                String name = r.p("name"), email = r.p("email"), subject = r.p("subject"), message = r.p("message");
                if (name.isEmpty() || subject.isEmpty() || message.isEmpty()) throw new Fail(422, "Please fill in every field.");
                if (!validEmail(email)) throw new Fail(422, "Enter a valid email address.");
                if (message.length() > 5000) throw new Fail(422, "Please keep the message under 5000 characters.");
                // Contact messages only go into the in-memory contacts list that contacts()
                // copies, and nothing is delivered anywhere.
                contacts.add(obj("name", name, "email", email, "subject", subject, "message", message, "user_id", me == null ? 0 : me.id, "created_at", now(0)));
                return obj("success", true, "message", "Thanks, " + name + ". Your message has been sent.");
            }
            case "conversations": {
                User u = signedIn(me);
                Map<Integer, Map<String, Object>> rows = new LinkedHashMap<>();
                for (Msg m : msgs) {
                    if (!visible(m, u.id)) continue;
                    User other = users.get(m.from == u.id ? m.to : m.from);
                    Map<String, Object> row = rows.computeIfAbsent(other.id, k -> obj("other_user_id", other.id, "username", other.username,
                        "email", other.email, "avatar", "", "unread_count", 0));
                    row.put("last_message", m.text);
                    row.put("last_message_at", m.at);
                    row.put("last_message_id", m.id);
                    if (m.to == u.id && !m.read) row.merge("unread_count", 1, (a, b) -> (Integer) a + (Integer) b);
                }
                List<Map<String, Object>> list = new ArrayList<>(rows.values());
                list.sort((a, b) -> (Integer) b.get("last_message_id") - (Integer) a.get("last_message_id"));
                return obj("conversations", list);
            }
            case "get_messages": {
                User u = signedIn(me);
                User other = users.get(r.num("user_id", 0));
                if (other == null) throw new Fail(404, "User not found.");
                List<Object> thread = msgs.stream().filter(m -> visible(m, u.id) && (m.from == other.id || m.to == other.id))
                    .map(this::msgJson).collect(Collectors.toList());
                return obj("messages", thread, "user", obj("id", other.id, "username", other.username, "avatar", ""));
            }
            case "mark_messages_read": {
                User u = signedIn(me);
                Set<String> ids = new HashSet<>(Arrays.asList(r.p("ids").split("\\s*,\\s*")));
                int n = 0;
                for (Msg m : msgs) if (m.to == u.id && !m.read && ids.contains(String.valueOf(m.id))) { m.read = true; n++; }
                return obj("success", true, "updated", n);
            }
            case "send_message": {
                User u = signedIn(me);
                User other = users.get(r.num("receiver_id", 0));
                String text = r.p("message");
                if (other == null) throw new Fail(404, "User not found.");
                if (other.id == u.id) throw new Fail(422, "You can't send a message to yourself.");
                if (text.isEmpty()) throw new Fail(422, "Write a message first.");
                if (text.length() > 2000) throw new Fail(422, "Messages can be at most 2000 characters.");
                return obj("success", true, "message_id", addMsg(u.id, other.id, text, 0).id);
            }
            case "delete_message": {
                User u = signedIn(me);
                int id = r.num("message_id", 0);
                Msg m = msgs.stream().filter(o -> o.id == id && visible(o, u.id)).findFirst().orElse(null);
                if (m == null) throw new Fail(404, "Message not found.");
                if (m.from == u.id) m.hiddenFrom = true; else m.hiddenTo = true;
                if (m.hiddenFrom && m.hiddenTo) msgs.remove(m);
                return obj("success", true);
            }
            default:
                throw new Fail(400, action.isEmpty() ? "Missing action." : "Unknown action: " + action + ".");
        }
    }

    private Object search(Req r, User me, String base) {
        String q = r.p("q").toLowerCase(), cc = r.p("country").toUpperCase(), tag = r.p("tag").toLowerCase(), lang = r.p("language").toLowerCase();
        List<Station> hits = stations.stream().filter(s ->
                (q.isEmpty() || s.name.toLowerCase().contains(q) || s.tags.contains(q) || s.country.toLowerCase().contains(q))
                    && (cc.isEmpty() || s.cc.equals(cc)) && (tag.isEmpty() || parts(s.tags).contains(tag))
                    && (lang.isEmpty() || parts(s.language).contains(lang)))
            .sorted(order(r.p("sort"))).collect(Collectors.toList());
        return paged(r, "stations", hits, 40, me, base);
    }

    private Map<String, Object> paged(Req r, String key, List<Station> all, int defLimit, User me, String base) {
        int limit = limit(r, defLimit), page = Math.max(1, r.num("page", 1)), total = all.size();
        int from = Math.min(total, (page - 1) * limit);
        return obj(key, list(all.subList(from, Math.min(total, from + limit)), me, base),
            "total", total, "page", page, "pages", Math.max(1, (total + limit - 1) / limit), "limit", limit);
    }

    private static Comparator<Station> order(String sort) {
        Comparator<Station> byName = Comparator.comparing(s -> s.name.toLowerCase());
        switch (sort) {
            case "name": return byName;
            case "votes": return Comparator.comparing((Station s) -> -s.votes).thenComparing(byName);
            case "bitrate": return Comparator.comparing((Station s) -> -s.bitrate).thenComparing(byName);
            case "newest": return Comparator.comparing((Station s) -> -s.id);
            default: return Comparator.comparing((Station s) -> -s.plays).thenComparing(s -> -s.votes).thenComparing(byName);
        }
    }

    private void signIn(Req r, User u) {
        r.session.userId = u.id;
        r.session.token = token(); // a new token after sign-in, as the site does: the next cached-token POST gets 419
        boolean remember = !"0".equals(r.p("remember"));
        r.setCookies.add(COOKIE + "=" + r.sid + "; Path=/; HttpOnly; SameSite=Lax" + (remember ? "; Max-Age=2592000" : ""));
    }

    private void checkProfile(String name, String email, User self) throws Fail {
        if (!name.matches("[A-Za-z0-9_.-]{3,30}")) throw new Fail(422, "Usernames are 3 to 30 letters, digits, dots, dashes or underscores.");
        if (!validEmail(email)) throw new Fail(422, "Enter a valid email address.");
        for (User o : users.values()) {
            if (o == self) continue;
            if (o.username.equalsIgnoreCase(name)) throw new Fail(422, "That username is already taken.");
            if (o.email.equalsIgnoreCase(email)) throw new Fail(422, "An account with that email already exists.");
        }
    }

    private static void checkPassword(String pw, String confirm) throws Fail {
        if (pw.length() < 8) throw new Fail(422, "Passwords need at least 8 characters.");
        if (!pw.equals(confirm)) throw new Fail(422, "The passwords do not match.");
    }

    private static boolean validEmail(String email) { return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }
    private static boolean visible(Msg m, int userId) { return (m.from == userId && !m.hiddenFrom) || (m.to == userId && !m.hiddenTo); }
    private static User signedIn(User me) throws Fail { if (me == null) throw new Fail(401, "Please sign in to continue."); return me; }
    private static Station need(Station s) throws Fail { if (s == null) throw new Fail(404, "Station not found."); return s; }
    private static int limit(Req r, int def) { return Math.max(1, Math.min(100, r.num("limit", def))); }
    private static List<String> parts(String csv) {
        return Arrays.stream(csv.split(",")).map(String::trim).filter(t -> !t.isEmpty()).collect(Collectors.toList());
    }
    private synchronized Station station(int id) { return stations.stream().filter(s -> s.id == id).findFirst().orElse(null); }

    // ------------------------------------------------------------------ json shapes

    private List<Object> list(List<Station> list, User me, String base) {
        return list.stream().map(s -> stationJson(s, me, base)).collect(Collectors.toList());
    }

    private static Map<String, Object> stationJson(Station s, User me, String base) {
        String stream = base + "/stream/" + s.id;
        String favicon = s.favicon.equals("*") ? base + "/logo/" + s.id + ".png" : s.favicon;
        return obj("id", s.id, "uuid", s.uuid, "name", s.name, "url", stream, "url_resolved", stream, "favicon", favicon,
            "country", s.country, "countrycode", s.cc, "tags", s.tags, "language", s.language, "codec", s.codec,
            "bitrate", s.bitrate, "votes", s.votes, "plays", s.plays, "homepage", s.homepage,
            "is_favorited", me != null && me.favorites.contains(s.id));
    }

    private static Map<String, Object> userJson(User u) {
        return obj("id", u.id, "username", u.username, "email", u.email, "role", u.role, "avatar", "", "created_at", u.createdAt);
    }

    private Map<String, Object> msgJson(Msg m) {
        return obj("id", m.id, "sender_id", m.from, "receiver_id", m.to, "message", m.text, "created_at", m.at,
            "attachment_path", "", "is_read", m.read);
    }

    private Map<String, Object> versionJson(String base) {
        return obj("versionCode", versionCode, "versionName", versionName, "apkUrl", base + "/downloads/" + apkName(),
            "changelog", "Version " + versionName + " (" + versionCode + ") from the stand-in site.");
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static byte[] json(Object o) { StringBuilder sb = new StringBuilder(); write(o, sb); return bytes(sb.toString()); }

    private static void write(Object o, StringBuilder sb) {
        if (o == null) sb.append("null");
        else if (o instanceof Number || o instanceof Boolean) sb.append(o);
        else if (o instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) { sb.append(sep); write(e.getKey().toString(), sb); sb.append(':'); write(e.getValue(), sb); sep = ","; }
            sb.append('}');
        } else if (o instanceof Collection) {
            sb.append('[');
            String sep = "";
            for (Object e : (Collection<?>) o) { sb.append(sep); write(e, sb); sep = ","; }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    // ------------------------------------------------------------------ stream, APK, logo

    private int stream(Ex ex, int id) throws IOException {
        Station s = station(id);
        if (s == null) return send(ex, 404, "text/plain", bytes("No such stream."));
        boolean icy = "1".equals(Objects.toString(ex.header("Icy-MetaData"), "").trim());
        // The headers always announce 128 kbit/s, whatever bitrate and codec the station row
        // lists, and the body is always the one silent MP3 frame repeated.
        ex.head.addAll(List.of("icy-name: " + s.name, "icy-genre: " + s.tags, "icy-br: 128"));
        if (icy) ex.head.add("icy-metaint: " + METAINT);
        writeHead(ex, 200, "audio/mpeg");
        if ("HEAD".equals(ex.method)) return 200;
        // A live ICY stream keeps sending until the listener disconnects. This one ends after
        // streamSeconds of audio at 16000 bytes a second, e.g. 20 s gives 320000 audio bytes, and
        // then the connection closes.
        long total = (long) streamSeconds * BYTES_PER_SECOND, sent = 0, t0 = System.nanoTime();
        int pos = 0, untilMeta = METAINT;
        String lastTitle = null;
        byte[] chunk = new byte[METAINT];
        OutputStream out = ex.out;
        try {
            while (sent < total) {
                int n = (int) Math.min(untilMeta, total - sent);
                for (int i = 0; i < n; i++, pos = (pos + 1) % FRAME.length) chunk[i] = FRAME[pos];
                out.write(chunk, 0, n);
                sent += n;
                untilMeta -= n;
                if (untilMeta == 0) {
                    untilMeta = METAINT;
                    if (icy) {
                        String title = title(s);
                        // When the title has not changed since the last block, a single zero byte
                        // goes out, which ICY reads as an empty metadata block. Otherwise a new
                        // StreamTitle block is sent.
                        out.write(title.equals(lastTitle) ? new byte[1] : metaBlock(title));
                        lastTitle = title;
                    }
                }
                out.flush();
                long ahead = sent - 2L * BYTES_PER_SECOND - (System.nanoTime() - t0) * BYTES_PER_SECOND / 1_000_000_000L;
                if (ahead > 0) Thread.sleep(ahead * 1000 / BYTES_PER_SECOND); // real time after a 2 s head start
            }
        } catch (IOException | InterruptedException gone) {
            // the listener went away or the server stops
        }
        return 200;
    }

    /** The station's current title: a fixed one from setTitle, else its track list moving on every TRACK_SECONDS. */
    private String title(Station s) {
        String fixed = titles.get(s.id);
        return fixed != null ? fixed : TRACKS[(int) ((s.id * 5 + (System.currentTimeMillis() - started) / 1000 / TRACK_SECONDS) % TRACKS.length)];
    }

    static byte[] metaBlock(String title) {
        byte[] text = bytes("StreamTitle='" + title + "';");
        int units = Math.min(255, (text.length + 15) / 16);
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, Math.min(text.length, units * 16));
        return block;
    }

    private String apkName() { return "radio-" + versionName.replaceAll("[^A-Za-z0-9._-]", "") + ".apk"; }

    private byte[] apk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The archive holds only a README entry, with no manifest, code or signature, so
            // Android's package installer refuses it. Only the version check and the download
            // itself can be exercised against it.
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write(bytes("Stand-in APK for version " + versionName + " (" + versionCode + "). Not installable.\n"));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** A 64x64 PNG in one colour picked from the seed, written by hand (no AWT). */
    static byte[] png(int seed) throws IOException {
        // Logos are made here as a single-colour 64x64 square taken from the station name's hash,
        // in place of any real station artwork. They are used only for stations whose favicon
        // column is "*".
        int size = 64, rgb = (seed & 0x7F7F7F) + 0x404040;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0, i = 0; y < size; y++) {
            raw[i++] = 0;
            for (int x = 0; x < size; x++) { raw[i++] = (byte) (rgb >> 16); raw[i++] = (byte) (rgb >> 8); raw[i++] = (byte) rgb; }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ------------------------------------------------------------------ small helpers

    static String token() {
        byte[] b = new byte[20];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String hash(String password) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return "pbkdf2$" + Base64.getEncoder().encodeToString(salt) + "$" + Base64.getEncoder().encodeToString(pbkdf2(password, salt));
    }

    static boolean verify(String password, String stored) {
        String[] p = stored.split("\\$");
        return MessageDigest.isEqual(pbkdf2(password, Base64.getDecoder().decode(p[1])), Base64.getDecoder().decode(p[2]));
    }

    static byte[] pbkdf2(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String now(int minutesAgo) { return LocalDateTime.now(ZoneOffset.UTC).minusMinutes(minutesAgo).format(TIME); }
    static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }
}
