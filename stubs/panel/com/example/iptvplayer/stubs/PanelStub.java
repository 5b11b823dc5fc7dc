/*
 * PanelStub: a stand-in for an Xtream Codes-style IPTV panel and M3U/EPG server, for tests and
 * tries on this machine only. No real media. JDK 17 only. Listens on 127.0.0.1 only.
 *   /player_api.php?username=&password=[&action=..]   account, categories, streams, series, EPG
 *   /get.php?username=&password=[&output=ts|m3u8]      M3U playlist; /playlist.m3u: same, no login
 *   /live|movie|series/U/P/<id>.<ext>, /timeshift/U/P/<min>/<yyyy-MM-dd:HH-mm>/<id>.ts
 *       MPEG-TS: 3 min of seekable 1-fps H.264 (movie, series) or null packets (live, timeshift);
 *       or a tiny HLS playlist for .m3u8
 *   /img/<name>.png                                     a one-colour PNG
 * All answers are computed from the data file (stubs/panel-data.txt) and the request. EPG
 * programmes lie on an hour-aligned grid around "now", cycling through the channel's titles.
 *
 * Standalone: java stubs/panel/com/example/iptvplayer/stubs/PanelStub.java <port> [dataFile]  (0 = any port)
 * In tests:   PanelStub s = PanelStub.start(0, path); s.baseUrl(); s.requests(); s.stop();
 */
package com.example.iptvplayer.stubs;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.*;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves a fake IPTV panel over HTTP from a pipe-separated data file. The constructor loads every
 * record into ordered maps (accounts, categories, channels, movies, series, episodes) before the
 * server starts, so request handlers on the eight daemon threads only read them. handle logs each
 * request into the shared requests list and looks up the account from the username and password
 * query parameters. It then routes by path to the JSON API (built as ordered maps by o and written
 * by json), the M3U builder, the PNG maker, or stream, which checks credentials again from the
 * path segments. Stream bodies and images are generated in memory rather than read from media
 * files, and VOD_TS is built once when the class loads. Callers start it, read baseUrl and
 * requests, and call stop to free the port and the threads.
 */
public final class PanelStub {
    private static final long DAY = 86400;
    private static final DateTimeFormatter EPG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // Data records. Field meanings: see the comment at the top of panel-data.txt.
    private static final class Account { String user, pass, status, maxCons, activeCons, expDays, createdDays, trial; }
    private static final class Live { int id, archiveDays, slotMin; String name, cat; final List<String[]> epg = new ArrayList<>(); }
    private static final class Movie { int id, minutes; String name, cat, ext, addedDays, rating, plot, genre, cast, director, year; }
    private static final class Show { int id; String name, cat, plot, genre, cast, director, year, rating, modifiedDays; }
    private static final class Ep { int id, series, season, num, minutes; String title, ext; }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> liveCats = new LinkedHashMap<>(), vodCats = new LinkedHashMap<>(),
        seriesCats = new LinkedHashMap<>();
    private final Map<Integer, Live> lives = new LinkedHashMap<>();
    private final Map<Integer, Movie> movies = new LinkedHashMap<>();
    private final Map<Integer, Show> shows = new LinkedHashMap<>();
    private final Map<Integer, Ep> episodes = new LinkedHashMap<>();
    private ZoneId zone = ZoneId.of("UTC");

    private final HttpServer server;
    private final ExecutorService pool;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /** Loads dataFile and starts serving on 127.0.0.1:port (0 = any free port). */
    public PanelStub(int port, Path dataFile) throws IOException {
        load(dataFile);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 0);
        pool = Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "panel-stub"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static PanelStub start(int port, Path dataFile) throws IOException { return new PanelStub(port, dataFile); }
    public static PanelStub start(int port) throws IOException { return new PanelStub(port, defaultDataFile()); }

    /** stubs/panel-data.txt, looked for in the working directory and its parents. */
    public static Path defaultDataFile() {
        for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
            Path p = d.resolve("stubs/panel-data.txt");
            if (Files.isRegularFile(p)) return p;
        }
        throw new IllegalStateException("stubs/panel-data.txt not found");
    }

    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    /** Path+query of every request so far, as sent, in order (a copy). */
    public List<String> requests() { return List.copyOf(requests); }
    public void clearRequests() { requests.clear(); }
    public void stop() { server.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) { System.err.println("usage: PanelStub <port> [dataFile]"); System.exit(2); }
        PanelStub s = new PanelStub(Integer.parseInt(args[0]), args.length > 1 ? Paths.get(args[1]) : defaultDataFile());
        Account a = s.first();
        System.out.println("PanelStub on " + s.baseUrl() + " user=" + a.user + " pass=" + a.pass);
    }

    private Account first() { return accounts.values().iterator().next(); }

    private void load(Path file) throws IOException {
        int n = 0;
        for (String line : Files.readAllLines(file, UTF_8)) {
            n++;
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            try {
                switch (f[0]) {
                    case "server": zone = ZoneId.of(f[1]); break;
                    case "account": {
                        Account a = new Account();
                        a.user = f[1]; a.pass = f[2]; a.status = f[3]; a.maxCons = f[4]; a.activeCons = f[5];
                        a.expDays = f[6]; a.createdDays = f[7]; a.trial = f[8];
                        accounts.put(a.user, a); break;
                    }
                    case "livecat": liveCats.put(f[1], f[2]); break;
                    case "vodcat": vodCats.put(f[1], f[2]); break;
                    case "seriescat": seriesCats.put(f[1], f[2]); break;
                    case "live": {
                        Live l = new Live();
                        l.id = num(f[1]); l.name = f[2]; l.cat = f[3]; l.archiveDays = num(f[4]);
                        l.slotMin = f.length > 5 ? num(f[5]) : 60;
                        lives.put(l.id, l); break;
                    }
                    case "epg": lives.get(num(f[1])).epg.add(new String[] {f[2], f[3]}); break;
                    case "movie": {
                        Movie m = new Movie();
                        m.id = num(f[1]); m.name = f[2]; m.cat = f[3]; m.ext = f[4]; m.addedDays = f[5]; m.rating = f[6];
                        m.plot = f[7]; m.genre = f[8]; m.cast = f[9]; m.director = f[10]; m.year = f[11]; m.minutes = num(f[12]);
                        movies.put(m.id, m); break;
                    }
                    case "series": {
                        Show s = new Show();
                        s.id = num(f[1]); s.name = f[2]; s.cat = f[3]; s.plot = f[4]; s.genre = f[5]; s.cast = f[6];
                        s.director = f[7]; s.year = f[8]; s.rating = f[9]; s.modifiedDays = f[10];
                        shows.put(s.id, s); break;
                    }
                    case "episode": {
                        Ep e = new Ep();
                        e.id = num(f[1]); e.series = num(f[2]); e.season = num(f[3]); e.num = num(f[4]);
                        e.title = f[5]; e.ext = f[6]; e.minutes = f.length > 7 ? num(f[7]) : 45;
                        episodes.put(e.id, e); break;
                    }
                    default: throw new IllegalArgumentException("unknown record " + f[0]);
                }
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + n + ": " + e, e);
            }
        }
        if (accounts.isEmpty()) throw new IOException(file + ": no account line");
    }

    // ---- HTTP -------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath(), rawQuery = ex.getRequestURI().getRawQuery();
        String full = path + (rawQuery == null ? "" : "?" + rawQuery);
        requests.add(full);
        System.out.println(ex.getRequestMethod() + " " + full);
        try {
            Map<String, String> q = query(rawQuery);
            String host = ex.getRequestHeaders().getFirst("Host"), base = "http://" + (host == null ? "127.0.0.1:" + port() : host);
            Account a = account(q.get("username"), q.get("password"));
            if (path.equals("/player_api.php")) {
                send(ex, 200, "application/json; charset=utf-8", json(api(q, a, base)));
            } else if (path.equals("/get.php") && a == null) {
                send(ex, 401, "text/plain", "unauthorized\n");
            } else if (path.equals("/get.php") || path.equals("/playlist.m3u")) {
                send(ex, 200, "audio/x-mpegurl; charset=utf-8", m3u(base, a == null ? first() : a,
                    "m3u8".equals(q.get("output")) ? "m3u8" : "ts"));
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", png(path));
            } else {
                stream(ex, path.substring(1).split("/", -1));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "error: " + e + "\n");
        }
    }

    private static void send(HttpExchange ex, int code, String type, Object body) throws IOException {
        byte[] b = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || b.length == 0 ? -1 : b.length);
        if (!head) try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        ex.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) m.putIfAbsent(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8),
                i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    private Account account(String user, String pass) {
        Account a = user == null ? null : accounts.get(user);
        return a != null && a.pass.equals(pass) ? a : null;
    }

    // ---- player_api.php ---------------------------------------------------------------------

    private Object api(Map<String, String> q, Account a, String base) {
        String action = q.get("action"), cat = q.get("category_id");
        long now = Instant.now().getEpochSecond();
        if (a == null) {
            // A real panel answers auth 0 to the login call; the other calls get an empty answer.
            if (action == null) return o("user_info", o("auth", 0));
            return List.of("get_series_info", "get_vod_info", "get_short_epg", "get_simple_data_table")
                .contains(action) ? o() : List.of();
        }
        if (action == null) return accountInfo(a, base, now);
        List<Object> out = new ArrayList<>();
        int pos = 0;
        switch (action) {
            case "get_live_categories": return categories(liveCats);
            case "get_vod_categories": return categories(vodCats);
            case "get_series_categories": return categories(seriesCats);
            case "get_live_streams": // num is the position in the full list; category_id filters
                for (Live l : lives.values()) {
                    pos++;
                    if (cat == null || cat.equals(l.cat))
                        out.add(o("num", pos, "name", l.name, "stream_type", "live", "stream_id", l.id,
                            "stream_icon", img(base, "live-" + l.id), "epg_channel_id", epgChannelId(l),
                            "added", ago(now, "90"), "category_id", l.cat, "tv_archive", l.archiveDays > 0 ? "1" : "0",
                            "tv_archive_duration", String.valueOf(l.archiveDays)));
                }
                return out;
            case "get_vod_streams":
                for (Movie m : movies.values()) {
                    pos++;
                    if (cat == null || cat.equals(m.cat))
                        out.add(o("num", pos, "name", m.name, "stream_type", "movie", "stream_id", m.id,
                            "stream_icon", img(base, "movie-" + m.id), "rating", m.rating,
                            "added", ago(now, m.addedDays), "category_id", m.cat, "container_extension", m.ext));
                }
                return out;
            case "get_series":
                for (Show s : shows.values()) {
                    pos++;
                    if (cat == null || cat.equals(s.cat)) {
                        Map<String, Object> m = o("num", pos, "series_id", s.id);
                        m.putAll(showInfo(s, base, now));
                        out.add(m);
                    }
                }
                return out;
            case "get_series_info": return seriesInfo(shows.get(num(q.get("series_id"))), base, now);
            case "get_vod_info": return vodInfo(movies.get(num(q.get("vod_id"))), base, now);
            case "get_short_epg":
            case "get_simple_data_table": {
                Live l = lives.get(num(q.get("stream_id")));
                if (l == null) return o("epg_listings", List.of());
                // The guide is not stored: programmes are cut from a grid of slotMin-minute slots
                // counted from the Unix epoch, with titles cycling through the channel's epg
                // lines, where a real panel returns the schedule it imported.
                long slot = l.slotMin * 60L;
                if (action.equals("get_short_epg")) {
                    // From the programme on now, `limit` programmes (4 when not given).
                    long k = Math.floorDiv(now, slot), limit = q.containsKey("limit") ? Math.min(200, num(q.get("limit"))) : 4;
                    return o("epg_listings", programmes(l, k, k + Math.max(1, limit), now, false));
                }
                // Everything from (now - archive days) to now + 1 day.
                return o("epg_listings", programmes(l, Math.floorDiv(now - l.archiveDays * DAY, slot),
                    Math.floorDiv(now + DAY, slot), now, true));
            }
            default: return List.of();
        }
    }

    private Map<String, Object> accountInfo(Account a, String base, long now) {
        String host = base.substring(7);
        int colon = host.lastIndexOf(':');
        return o("user_info", o("username", a.user, "password", a.pass, "message", "", "auth", 1, "status", a.status,
                "exp_date", a.expDays.isEmpty() ? null : String.valueOf(now + Long.parseLong(a.expDays) * DAY), "is_trial", a.trial,
                "active_cons", a.activeCons, "created_at", ago(now, a.createdDays), "max_connections", a.maxCons,
                "allowed_output_formats", List.of("m3u8", "ts")),
            "server_info", o("url", colon < 0 ? host : host.substring(0, colon), "port", colon < 0 ? "80" : host.substring(colon + 1),
                "https_port", "", "server_protocol", "http", "rtmp_port", "", "timezone", zone.getId(),
                "timestamp_now", now, "time_now", fmt(now)));
    }

    private static List<Object> categories(Map<String, String> cats) {
        List<Object> out = new ArrayList<>();
        cats.forEach((id, name) -> out.add(o("category_id", id, "category_name", name, "parent_id", 0)));
        return out;
    }

    private Map<String, Object> showInfo(Show s, String base, long now) {
        return o("name", s.name, "cover", img(base, "series-" + s.id), "plot", s.plot, "cast", s.cast,
            "director", s.director, "genre", s.genre, "releaseDate", s.year + "-01-01",
            "last_modified", ago(now, s.modifiedDays), "rating", s.rating,
            "backdrop_path", List.of(img(base, "backdrop-series-" + s.id)), "category_id", s.cat);
    }

    private Object seriesInfo(Show s, String base, long now) {
        if (s == null) return o("seasons", List.of(), "info", o(), "episodes", o());
        Map<String, List<Object>> bySeason = new LinkedHashMap<>();
        for (Ep e : episodes.values())
            if (e.series == s.id)
                bySeason.computeIfAbsent(String.valueOf(e.season), k -> new ArrayList<>())
                    .add(o("id", String.valueOf(e.id), "episode_num", e.num, "title", e.title,
                        "container_extension", e.ext, "season", e.season, "added", ago(now, s.modifiedDays),
                        "info", o("movie_image", img(base, "episode-" + e.id), "duration_secs", e.minutes * 60,
                            "duration", hms(e.minutes))));
        List<Object> seasons = new ArrayList<>();
        bySeason.forEach((n, list) -> seasons.add(o("season_number", num(n), "name", "Season " + n,
            "episode_count", list.size(), "cover", img(base, "series-" + s.id))));
        return o("seasons", seasons, "info", showInfo(s, base, now), "episodes", bySeason);
    }

    private Object vodInfo(Movie m, String base, long now) {
        if (m == null) return o();
        return o("info", o("movie_image", img(base, "movie-" + m.id), "name", m.name, "plot", m.plot,
                "genre", m.genre, "cast", m.cast, "director", m.director,
                "backdrop_path", List.of(img(base, "backdrop-movie-" + m.id)), "releasedate", m.year + "-01-01",
                "duration_secs", m.minutes * 60, "duration", hms(m.minutes), "rating", m.rating),
            "movie_data", o("stream_id", m.id, "name", m.name, "added", ago(now, m.addedDays),
                "category_id", m.cat, "container_extension", m.ext));
    }

    /** Programmes in grid slots [from, to) of the channel; titles and descriptions in Base64. */
    private List<Object> programmes(Live l, long from, long to, long now, boolean nowPlaying) {
        List<Object> out = new ArrayList<>();
        long slot = l.slotMin * 60L;
        Base64.Encoder b64 = Base64.getEncoder();
        for (long k = from; k < to && !l.epg.isEmpty(); k++) {
            long start = k * slot, stop = start + slot;
            String[] p = l.epg.get((int) Math.floorMod(k, (long) l.epg.size()));
            boolean archived = l.archiveDays > 0 && stop <= now && start >= now - l.archiveDays * DAY;
            Map<String, Object> e = o("id", String.valueOf(k), "epg_id", String.valueOf(l.id),
                "title", b64.encodeToString(p[0].getBytes(UTF_8)), "lang", "en", "start", fmt(start), "end", fmt(stop),
                "description", b64.encodeToString(p[1].getBytes(UTF_8)), "channel_id", epgChannelId(l),
                "start_timestamp", String.valueOf(start), "stop_timestamp", String.valueOf(stop),
                "has_archive", archived ? "1" : "0");
            if (nowPlaying) e.put("now_playing", start <= now && now < stop ? 1 : 0);
            out.add(e);
        }
        return out;
    }

    // ---- M3U --------------------------------------------------------------------------------

    private String m3u(String base, Account a, String liveExt) {
        String cred = base + "/%s/" + enc(a.user) + "/" + enc(a.pass) + "/%d.%s";
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        for (Live l : lives.values())
            extinf(sb, epgChannelId(l), l.name, img(base, "live-" + l.id), liveCats.get(l.cat),
                String.format(cred, "live", l.id, liveExt));
        for (Movie m : movies.values())
            extinf(sb, "", m.name, img(base, "movie-" + m.id), vodCats.get(m.cat), String.format(cred, "movie", m.id, m.ext));
        for (Ep e : episodes.values()) {
            Show s = shows.get(e.series);
            extinf(sb, "", String.format("%s S%02dE%02d", s.name, e.season, e.num), img(base, "series-" + s.id),
                seriesCats.get(s.cat), String.format(cred, "series", e.id, e.ext));
        }
        return sb.toString();
    }

    private static void extinf(StringBuilder sb, String tvgId, String name, String logo, String group, String url) {
        // A '"' would end the attribute early, so it becomes '\'' in the attributes and the name.
        sb.append(String.format("#EXTINF:-1 tvg-id=\"%s\" tvg-name=\"%s\" tvg-logo=\"%s\" group-title=\"%s\",%2$s\n%s\n",
            tvgId, name.replace('"', '\''), logo, group == null ? "" : group.replace('"', '\''), url));
    }

    private static String enc(String s) { return URLEncoder.encode(s, UTF_8).replace("+", "%20"); }

    // ---- streams and images -----------------------------------------------------------------

    /** p: kind, user, pass, [minutes, stamp,] file. */
    private void stream(HttpExchange ex, String[] p) throws IOException {
        String kind = p[0];
        if (p.length != (kind.equals("timeshift") ? 6 : 4) || !List.of("live", "movie", "series", "timeshift").contains(kind)) {
            send(ex, 404, "text/plain", "not found\n");
            return;
        }
        // Path segments are percent-decoded; '+' stays '+' in a path.
        if (account(URLDecoder.decode(p[1].replace("+", "%2B"), UTF_8), URLDecoder.decode(p[2].replace("+", "%2B"), UTF_8)) == null) {
            send(ex, 401, "text/plain", "unauthorized\n");
            return;
        }
        String file = p[p.length - 1];
        int dot = file.lastIndexOf('.'), id = dot < 0 ? -1 : num(file.substring(0, dot));
        String ext = file.substring(dot + 1);
        boolean hls = ext.equals("m3u8"), found;
        if (kind.equals("live")) found = lives.containsKey(id);
        else if (kind.equals("movie")) found = movies.containsKey(id) && (hls || ext.equals(movies.get(id).ext));
        else if (kind.equals("series")) found = episodes.containsKey(id) && (hls || ext.equals(episodes.get(id).ext));
        else found = lives.containsKey(id) && lives.get(id).archiveDays > 0 && num(p[3]) > 0 && validStamp(p[4]);
        if (!found) {
            send(ex, 404, "text/plain", "no such stream\n");
        } else if (hls) {
            // Every .m3u8 request, live included, gets the same fixed two-segment playlist ending
            // in EXT-X-ENDLIST, so a player treats even a live channel as a finished four-second
            // stream. The segment URIs are relative, resolving to <id>.ts?seg=0 and seg=1 beside
            // the playlist, and stream reads only the path, so the seg value changes nothing.
            String seg = "#EXTINF:2.000,\n" + id + ".ts?seg=";
            send(ex, 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n"
                + "#EXT-X-MEDIA-SEQUENCE:0\n" + seg + "0\n" + seg + "1\n#EXT-X-ENDLIST\n");
        } else if (kind.equals("movie") || kind.equals("series")) {
            // Every movie and episode gets the same three-minute file whatever its minutes field,
            // so duration_secs in the API can disagree with what the player measures, where a real
            // panel serves each title's own file.
            send(ex, 200, "video/mp2t", VOD_TS);
        } else {
            // 32 MPEG-TS null packets: sync 0x47, PID 0x1FFF, payload only, continuity counter 0..15.
            byte[] b = new byte[188 * 32];
            Arrays.fill(b, (byte) 0xFF);
            for (int i = 0; i < b.length; i += 188) { b[i] = 0x47; b[i + 1] = 0x1F; b[i + 3] = (byte) (0x10 | (i / 188 & 15)); }
            send(ex, 200, "video/mp2t", b);
        }
    }

    /** Movies and episodes: 3 min (past a saved 95 s, short of the last 30 s) of 1-fps H.264 in MPEG-TS that ExoPlayer prepares and seeks in. */
    private static final byte[] VOD_TS = vodTs(180);

    /**
     * PAT, PMT (program 1 at PID 0x1000: H.264 on PID 0x100, which carries the PCR), then one PES
     * per second with PTS = PCR (in the frame's first packet): AUD + SPS (Baseline, 320x240) + PPS
     * + a dummy IDR slice. Duration (first to last PCR) and seeking come from TsExtractor.
     */
    private static byte[] vodTs(int frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] cc = new int[0x2000]; // continuity counters by PID
        byte[] au = HexFormat.of().parseHex("0000000109f0" + "000000016742c01eda0507e4" + "0000000168ce3c80"
            + "00000001658884e0" + "11".repeat(64));
        tsPackets(out, cc, 0, -1, psi(0x00, "0001c100000001f000")); // program 1 -> PMT PID 0x1000
        tsPackets(out, cc, 0x1000, -1, psi(0x02, "0001c10000e100f0001be100f000")); // PCR PID, stream 0x1b
        for (int i = 0; i < frames; i++) {
            long pts = 90_000L * (i + 1);
            ByteArrayOutputStream pes = new ByteArrayOutputStream();
            pes.writeBytes(new byte[] {0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, (byte) 0x80, 5, (byte) (0x21 | (pts >> 29 & 0xE)),
                (byte) (pts >> 22), (byte) (pts >> 14 | 1), (byte) (pts >> 7), (byte) (pts << 1 | 1)});
            pes.writeBytes(au);
            tsPackets(out, cc, 0x100, pts, pes.toByteArray());
        }
        return out.toByteArray();
    }

    /** A PSI section with pointer field, section length and CRC-32/MPEG-2. */
    private static byte[] psi(int tableId, String hex) {
        byte[] body = HexFormat.of().parseHex(hex), s = new byte[body.length + 8];
        s[1] = (byte) tableId;
        s[2] = (byte) (0xB0 | (body.length + 4) >> 8);
        s[3] = (byte) (body.length + 4);
        System.arraycopy(body, 0, s, 4, body.length);
        int crc = -1;
        for (int i = 1; i < s.length - 4; i++) {
            crc ^= (s[i] & 0xFF) << 24;
            for (int k = 0; k < 8; k++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        for (int k = 0; k < 4; k++) s[s.length - 4 + k] = (byte) (crc >> (24 - 8 * k));
        return s;
    }

    /** data in 188-byte packets of pid (counters in cc); pcr (90 kHz, >= 0) goes in the first; short ones are stuffed. */
    private static void tsPackets(ByteArrayOutputStream out, int[] cc, int pid, long pcr, byte[] data) {
        for (int off = 0; off < data.length; pcr = -1) {
            int af = pcr >= 0 ? 8 : 0, n = Math.min(data.length - off, 184 - af);
            af = 184 - n; // adaptation field, with its length byte
            byte[] p = new byte[188];
            p[0] = 0x47;
            p[1] = (byte) ((off == 0 ? 0x40 : 0) | pid >> 8);
            p[2] = (byte) pid;
            p[3] = (byte) ((af > 0 ? 0x30 : 0x10) | cc[pid]++ & 15);
            if (af > 0) p[4] = (byte) (af - 1);
            if (af > 1) Arrays.fill(p, 5, 4 + af, (byte) 0xFF);
            if (af > 1) p[5] = (byte) (pcr >= 0 ? 0x10 : 0);
            if (pcr >= 0) {
                byte[] b = {(byte) (pcr >> 25), (byte) (pcr >> 17), (byte) (pcr >> 9), (byte) (pcr >> 1), (byte) (pcr << 7 | 0x7E), 0};
                System.arraycopy(b, 0, p, 6, 6);
            }
            System.arraycopy(data, off, p, 4 + af, n);
            out.write(p, 0, 188);
            off += n;
        }
    }

    private static boolean validStamp(String s) {
        try { LocalDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm")); return true; }
        catch (RuntimeException e) { return false; }
    }

    /** A 32x32 RGB PNG in one colour chosen from the name. */
    private static byte[] png(String name) {
        int rgb = name.hashCode() & 0xFFFFFF | 0x404040;
        byte[] raw = new byte[32 * 97];
        for (int i = 0; i < raw.length; i++) { int x = i % 97; raw[i] = x == 0 ? 0 : (byte) (rgb >> (8 * (2 - (x - 1) % 3))); }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        byte[] z = new byte[raw.length + 64];
        z = Arrays.copyOf(z, d.deflate(z));
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, 0, 32, 0, 0, 0, 32, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(UTF_8);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int4(out, data.length);
        out.writeBytes(t);
        out.writeBytes(data);
        int4(out, (int) crc.getValue());
    }

    private static void int4(ByteArrayOutputStream out, int v) { for (int s = 24; s >= 0; s -= 8) out.write(v >>> s); }

    // ---- helpers ----------------------------------------------------------------------------

    private static String img(String base, String name) { return base + "/img/" + name + ".png"; }
    private static String epgChannelId(Live l) { return l.name.toLowerCase().replaceAll("[^a-z0-9]+", "") + ".stub"; }
    /** Unix seconds, `days` days before now, as a string. */
    private static String ago(long now, String days) { return String.valueOf(now - Long.parseLong(days) * DAY); }
    private static String hms(int minutes) { return String.format("%02d:%02d:00", minutes / 60, minutes % 60); }
    private String fmt(long epochSec) { return EPG_TIME.format(Instant.ofEpochSecond(epochSec).atZone(zone)); }
    private static int num(String s) {
        try { return Integer.parseInt(s == null ? "" : s.trim()); } catch (NumberFormatException e) { return -1; }
    }

    /** An ordered JSON object from key, value, key, value, ... */
    private static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String json(Object v) { StringBuilder sb = new StringBuilder(); json(sb, v); return sb.toString(); }

    private static void json(StringBuilder sb, Object v) {
        if (v instanceof String) {
            sb.append('"');
            for (char c : ((String) v).toCharArray()) {
                int e = "\"\\\n\r\t\b\f".indexOf(c);
                if (e >= 0) sb.append('\\').append("\"\\nrtbf".charAt(e));
                else if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        } else if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                sep = ",";
                json(sb, String.valueOf(e.getKey()));
                sb.append(':');
                json(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object e : (List<?>) v) { sb.append(sep); sep = ","; json(sb, e); }
            sb.append(']');
        } else {
            sb.append(v); // null, numbers, booleans
        }
    }
}
