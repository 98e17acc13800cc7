// Stand-in for the app's API, static and asset servers: one HTTPS server on this machine's port 443 for every host the code names.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers every endpoint of utils/ApiService and utils/StaticApiService, the URLs the app builds
 * itself, and the files it downloads, computing each answer from stubs/server/data and its own
 * state. Start it with {@link #start()}; it keeps running until the JVM ends.
 *
 * Settings (system properties): jdk.net.hosts.file (its first address is the one the server
 * listens on), stubserver.data (the data folder, default stubs/server/data),
 * stubserver.keystore and stubserver.keystorePassword (the PKCS12 key store with the server's
 * certificate, default target/stubserver/server.p12 and "changeit"), stubserver.port (443).
 */
public final class ApiServer {

    private static final int PAGE_SIZE = 5;
    private static final String ASSETS = "https://assets.bookstore.example";
    private static final TimeZone JST = TimeZone.getTimeZone("Asia/Tokyo");

    private static final String GIVE_COINS = "stubserver.giveCoins";
    private static final String GIVE_PRESENT = "stubserver.givePresent";
    private static final String FAIL_NEXT = "stubserver.failNext";

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final JsonObject store;
    private final JsonObject free;
    private final JsonObject serials;
    private final JsonObject home;

    // state
    private final Map<String, User> usersByKey = new HashMap<>();
    private final Map<String, User> usersByHandover = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> comments = new HashMap<>();
    private final Map<String, Integer> viewCounts = new HashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1000);

    private final List<Route> routes = new ArrayList<>();

    private static final class User {
        String id, apiKey, nickname, handoverKey, friendCode, deviceId;
        int coins, bonusCoins, spMedals, invitations;
        boolean charged, welcomeMedalGiven;
        final List<Map<String, Object>> presents = new ArrayList<>();
        final List<Map<String, Object>> freePurchases = new ArrayList<>();
        final List<Map<String, Object>> storePurchases = new ArrayList<>();
        final List<Map<String, Object>> coinHistory = new ArrayList<>();
        final List<Integer> episodes = new ArrayList<>();
    }

    private static final class Reply extends RuntimeException {
        final int code;
        final Object body;

        Reply(int code, Object body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    private static final class Request {
        String method, path;
        Map<String, String> params = new HashMap<>();
        Matcher match;
        String apiKey;

        String param(String name) {
            return params.get(name);
        }

        int intParam(String name) {
            try {
                return Integer.parseInt(params.get(name));
            } catch (RuntimeException e) {
                throw new Reply(422, error("bad " + name));
            }
        }
    }

    private interface Handler {
        Object handle(Request r) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    /** Starts the server once per JVM (every Robolectric sandbox shares it); later calls return at once. */
    public static synchronized void start() {
        if (System.getProperties().get(GIVE_COINS) != null) return;
        try {
            ApiServer server = new ApiServer();
            server.listen();
            // Kept as a JDK type, so that tests in any sandbox's class loader reach this server.
            BiConsumer<String, Integer> giveCoins = (apiKey, coins) -> {
                synchronized (server) {
                    User u = server.usersByKey.get(apiKey);
                    if (u == null) throw new IllegalArgumentException("no user for " + apiKey);
                    u.coins += coins;
                    u.charged = true;
                    server.coinHistory(u, coins, "test");
                }
            };
            System.getProperties().put(GIVE_COINS, giveCoins);
            BiConsumer<String, String> givePresent = (apiKey, type) -> {
                synchronized (server) {
                    User u = server.usersByKey.get(apiKey);
                    if (u == null) throw new IllegalArgumentException("no user for " + apiKey);
                    u.presents.add(server.present(u, type, "coin".equals(type) ? "コイン100枚" : "SPメダル1枚", "プレゼントです。", null));
                }
            };
            System.getProperties().put(GIVE_PRESENT, givePresent);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    /** Gives a user coins, as a completed purchase would. Only tests call it; billing answers unpaid. */
    @SuppressWarnings("unchecked")
    public static void giveCoins(String apiKey, int coins) {
        ((BiConsumer<String, Integer>) System.getProperties().get(GIVE_COINS)).accept(apiKey, coins);
    }

    /** Puts a coin or medal present in a user's present box. Only tests call it; a new user gets neither. */
    @SuppressWarnings("unchecked")
    public static void givePresent(String apiKey, String type) {
        ((BiConsumer<String, String>) System.getProperties().get(GIVE_PRESENT)).accept(apiKey, type);
    }

    /** Makes the next request whose path matches the regex answer with that HTTP status. Only tests call it. */
    @SuppressWarnings("unchecked")
    public static void failNext(String pathRegex, int code) {
        ((Map<String, Integer>) System.getProperties().computeIfAbsent(FAIL_NEXT, k -> new java.util.concurrent.ConcurrentHashMap<String, Integer>())).put(pathRegex, code);
    }

    private ApiServer() throws IOException {
        String dir = System.getProperty("stubserver.data", "stubs/server/data");
        store = read(dir + "/store.json");
        free = read(dir + "/free.json");
        serials = read(dir + "/serials.json");
        home = read(dir + "/home.json");
        for (JsonElement t : free.getAsJsonArray("titles")) {
            JsonObject title = t.getAsJsonObject();
            List<Map<String, Object>> list = new ArrayList<>();
            for (JsonElement c : title.getAsJsonArray("comments")) {
                JsonObject o = c.getAsJsonObject();
                list.add(comment(ids.incrementAndGet(), o.get("star").getAsInt(), o.get("message").getAsString(), o.get("date").getAsString()));
            }
            comments.put(str(title, "key"), list);
            viewCounts.put(str(title, "key"), title.get("view_count").getAsInt());
        }
        routes();
    }

    private static JsonObject read(String path) throws IOException {
        try (Reader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }

    private void listen() throws Exception {
        String storePath = System.getProperty("stubserver.keystore", "target/stubserver/server.p12");
        char[] password = System.getProperty("stubserver.keystorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(storePath)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // The address that the hosts file's first line gives the hosts (127.0.0.1 without one).
        String address = "127.0.0.1";
        String hostsFile = System.getProperty("jdk.net.hosts.file");
        if (hostsFile != null) {
            address = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(hostsFile)), StandardCharsets.US_ASCII).trim().split("\\s+")[0];
        }
        int port = Integer.getInteger("stubserver.port", 443);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        int code;
        byte[] body;
        boolean file = false;
        String type = "application/json; charset=utf-8";
        try {
            Request r = new Request();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath();
            r.apiKey = ex.getRequestHeaders().getFirst("X-Api-Key");
            parse(ex.getRequestURI().getRawQuery(), r.params);
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] in = readAll(ex.getRequestBody());
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(in, StandardCharsets.UTF_8), r.params);
            }
            Object out;
            synchronized (this) {
                out = dispatch(r);
            }
            code = 200;
            if (out instanceof Reply) {
                code = ((Reply) out).code;
                out = ((Reply) out).body;
            }
            if (out instanceof byte[]) {
                body = (byte[]) out;
                type = typeOf(r.path);
                file = true;
            } else if (out instanceof String) {
                body = ((String) out).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else {
                body = out == null ? new byte[0] : gson.toJson(out).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Reply reply) {
            code = reply.code;
            body = gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            code = 500;
            body = gson.toJson(error(String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        // A file answers "Range: bytes=a-b" (b clamped to its end, or left out) with just those bytes.
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (file && code == 200 && range.matches()) {
            long from = Long.parseLong(range.group(1));
            long to = range.group(2).isEmpty() ? body.length - 1 : Math.min(Long.parseLong(range.group(2)), body.length - 1);
            ex.getResponseHeaders().set("Content-Range", from <= to ? "bytes " + from + "-" + to + "/" + body.length : "bytes */" + body.length);
            code = from <= to ? 206 : 416;
            body = from <= to ? java.util.Arrays.copyOfRange(body, (int) from, (int) to + 1) : new byte[0];
        }
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
        } else if (code == 204 || body.length == 0) {
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    @SuppressWarnings("unchecked")
    private Object dispatch(Request r) throws Exception {
        String method = "HEAD".equals(r.method) ? "GET" : r.method;
        Map<String, Integer> failNext = (Map<String, Integer>) System.getProperties().get(FAIL_NEXT);
        if (failNext != null) {
            for (String regex : failNext.keySet()) {
                if (r.path.matches(regex)) throw new Reply(failNext.remove(regex), error("failed by a test"));
            }
        }
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(r.path);
            if (m.matches()) {
                pathKnown = true;
                if (route.method.equals(method)) {
                    r.match = m;
                    return route.handler.handle(r);
                }
            }
        }
        throw new Reply(pathKnown ? 405 : 404, error("not found: " + r.path));
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String typeOf(String path) {
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg")) return "image/png";
        if (path.endsWith(".epub")) return "application/epub+zip";
        return "application/octet-stream";
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", false);
        m.put("error", message);
        return m;
    }

    private User user(Request r) {
        User u = r.apiKey == null ? null : usersByKey.get(r.apiKey);
        if (u == null) throw new Reply(401, error("unauthorized"));
        return u;
    }

    // ---------------------------------------------------------------- routes

    private void get(String regex, Handler h) {
        routes.add(new Route("GET", regex, h));
    }

    private void post(String regex, Handler h) {
        routes.add(new Route("POST", regex, h));
    }

    private void put(String regex, Handler h) {
        routes.add(new Route("PUT", regex, h));
    }

    private void routes() {
        // user
        post("/api/v1/user\\.json", r -> apiUser(createUser(Boolean.parseBoolean(r.param("newcomer")))));
        get("/api/v1/user\\.json", r -> apiUser(user(r)));
        get("/api/v1/user/items\\.json", r -> user(r).presents);
        put("/api/v1/user/use_item\\.json", this::useItem);
        get("/api/v1/user/book_purchase_histories\\.json", r -> user(r).freePurchases);
        get("/api/v1/user/coin_histories\\.json", r -> map("coin_histories", user(r).coinHistory));
        post("/api/v1/user/purchase_books\\.json", this::purchaseFreeBooks);
        put("/api/v1/user/purchase_one_shot_book\\.json", r -> purchaseFreeBooks(user(r), List.of(r.intParam("book_id"))));
        put("/api/v1/user/use_sp_medal\\.json", this::useSpMedal);
        put("/api/v1/user/receive_welcome_medal\\.json", this::receiveWelcomeMedal);
        // Coins are sold only through billing, whose stand-in answers unpaid unless a test sets paid: a receipt
        // counts once, and only with the billing stand-in's signature of its product and order.
        post("/api/v1/user/purchase_coin\\.json", this::purchaseCoin);
        put("/api/v1/user/purchase_serial_episode\\.json", this::purchaseEpisode);
        post("/api/v1/user/handover\\.json", this::handover);
        get("/api/v1/user/handover_key\\.json", r -> map("handover_key", user(r).handoverKey));
        get("/api/v1/announcements\\.json", this::announcements);
        // store user
        get("/store_api/v1/user/book_purchase_histories\\.json", r -> user(r).storePurchases);
        get("/store_api/v1/user/download_sample_book\\.json", r -> {
            user(r);
            JsonObject b = storeBook(r.param("book_id"));
            return map("download_url", "https://api.comics.example/store_api/v1/samples/" + str(b, "mddc_id") + ".epub");
        });
        get("/store_api/v1/user/download_book\\.json", r -> {
            Map<String, Object> ph = storePurchase(user(r), r.param("book_id"));
            if (ph == null) throw new Reply(403, error("not purchased"));
            return map("download_url", "https://api.comics.example/store_api/v1/books/" + ph.get("mddc_id") + "/" + ph.get("version") + ".epub");
        });
        // The licence server refuses every request.
        get("/store_api/v1/user/license_key\\.json", r -> {
            throw new Reply(403, error("license refused"));
        });
        post("/store_api/v1/user/purchase_books\\.json", this::purchaseStoreBooks);
        // free titles
        put("/api/v1/book_titles/([^/]+)/increment_view_count\\.json", r -> {
            String key = str(freeTitle(r.match.group(1)), "key");
            viewCounts.merge(key, 1, Integer::sum);
            return map("view_count", viewCounts.get(key));
        });
        post("/api/v1/book_titles/([^/]+)/comments\\.json", this::postComment);
        get("/api/v1/book_titles/([^/]+)/comments\\.json", r -> comments.get(str(freeTitle(r.match.group(1)), "key")));
        get("/api/v1/book_titles/([^/]+)/books/(\\d+)/signed_url\\.json", r -> {
            JsonObject t = freeTitle(r.match.group(1));
            JsonObject b = freeBookOf(t, Integer.parseInt(r.match.group(2)));
            return map("url", zbookUrl(str(t, "key"), b.get("volume").getAsInt()));
        });
        get("/api/v1/book_titles/([^/]+)/books/(\\d+)\\.json", r -> {
            JsonObject t = freeTitle(r.match.group(1));
            return freeItem(t, freeBookOf(t, Integer.parseInt(r.match.group(2))));
        });
        get("/api/v1/book_titles/([^/]+)/books\\.json", r -> freeBookData(freeTitle(r.match.group(1))));
        get("/api/v1/book_titles/([^/]+)/share_texts\\.json", r -> {
            List<Object> list = new ArrayList<>();
            // "global" is the app's own share text (the home tab's share button)
            JsonObject owner = r.match.group(1).equals("global") ? home : freeTitle(r.match.group(1));
            for (JsonElement s : owner.getAsJsonArray("share_texts")) {
                list.add(map("share_text", s.getAsString()));
            }
            return list;
        });
        get("/api/v1/book_titles/ranking\\.json", r -> {
            List<Map<String, Object>> list = freeTitles(false);
            list.sort(Comparator.comparing(m -> -((Integer) m.get("view_count"))));
            return map("titles", list);
        });
        get("/api/v1/book_titles\\.json", r -> {
            Map<String, Object> m = map("titles", freeTitles(false));
            m.put("closed_titles", freeTitles(true));
            return m;
        });
        get("/api/v1/genres\\.json", r -> free.get("genres"));
        // home
        get("/api/v1/home/current_time\\.json", r -> {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return map("current_time", f.format(new Date()));
        });
        get("/api/v1/home/pickup\\.json", r -> {
            List<Object> list = new ArrayList<>();
            for (JsonElement e : home.getAsJsonArray("pickups")) {
                JsonObject p = e.getAsJsonObject();
                Map<String, Object> m = map("image_url", ASSETS + "/pickups/" + str(p, "name") + ".png");
                m.put("url", str(p, "url"));
                m.put("opens_at", day(p.get("opens_at").getAsInt()));
                m.put("closes_at", day(p.get("closes_at").getAsInt()));
                list.add(m);
            }
            return map("pickups", list);
        });
        get("/api/v1/spot_banners/([^/]+)\\.json", r -> {
            JsonObject b = home.getAsJsonObject("spot_banners").getAsJsonObject(r.match.group(1));
            if (b == null) throw new Reply(404, error("no banner"));
            Map<String, Object> m = map("image_url", ASSETS + "/spot_banners/" + r.match.group(1) + ".png");
            m.put("url", str(b, "url"));
            return m;
        });
        get("/api/v1/app_version/current_version\\.json", r -> {
            JsonObject v = home.getAsJsonObject("app_version");
            return map(str(v, "package"), map("minVersionName", str(v, "min_version_name")));
        });
        // serials
        get("/serial_api/v1/book_titles/([^/]+)\\.json", r -> serialTitle(serial(r.match.group(1)), r.params.containsKey("all")));
        get("/serial_api/v1/episodes/(\\d+)\\.json", r -> episodeWithNext(episodeById(Integer.parseInt(r.match.group(1)))));
        get("/serial_api/v1/latest_episodes\\.json", r -> latestEpisodes());
        get("/serial_api/v1/coming_soon_episodes\\.json", r -> {
            List<Object> list = new ArrayList<>();
            for (JsonElement s : serials.getAsJsonArray("serials")) {
                for (JsonElement e : s.getAsJsonObject().getAsJsonArray("episodes")) {
                    JsonObject ep = e.getAsJsonObject();
                    if (dayDate(ep.get("free_from").getAsInt()).after(new Date())) {
                        Map<String, Object> m = map("serial_id", s.getAsJsonObject().get("id").getAsInt());
                        m.put("id", ep.get("id").getAsInt());
                        m.put("free_from", day(ep.get("free_from").getAsInt()));
                        list.add(m);
                    }
                }
            }
            return list;
        });
        // store
        get("/store_api/v1/home/index\\.json", r -> storeHome());
        get("/store_api/v1/rankings\\.json", r -> store.get("rankings"));
        get("/store_api/v1/rankings/([^/]+)\\.json", r -> ranking(r.match.group(1)));
        get("/store_api/v1/books/([^/]+)\\.json", r -> {
            JsonObject b = storeBook(r.match.group(1));
            Map<String, Object> m = book(b);
            m.put("books", booksOfTitle(str(b, "book_title_id")));
            return m;
        });
        get("/store_api/v1/books\\.json", r -> {
            String id = r.param("book_title_id");
            JsonObject t = storeTitle(id);
            Map<String, Object> m = map("name", str(t, "name"));
            m.put("books", booksOfTitle(id));
            return m;
        });
        get("/store_api/v1/search/index\\.json", this::search);
        get("/store_api/v1/search/categories\\.json", r -> store.get("categories"));
        get("/store_api/v1/search/magazines\\.json", r -> {
            List<String> list = new ArrayList<>();
            for (JsonElement t : store.getAsJsonArray("titles")) {
                String name = str(t.getAsJsonObject(), "magazine_name");
                if (!list.contains(name)) list.add(name);
            }
            return list;
        });
        get("/store_api/v1/features/([^/]+)\\.json", r -> {
            JsonObject f = feature(r.match.group(1));
            List<Object> books = new ArrayList<>();
            for (JsonElement id : f.getAsJsonArray("books")) books.add(book(storeBook(id.getAsString())));
            Map<String, Object> m = map("title", str(f, "title"));
            m.put("books", books);
            return m;
        });
        // files
        get("/store_api/v1/samples/([^/]+)\\.epub", r -> {
            JsonObject b = storeBook(r.match.group(1));
            return Files.epub(str(b, "mddc_id") + "-sample", bookName(b), str(storeTitle(str(b, "book_title_id")), "author_name"), 3);
        });
        get("/store_api/v1/books/([^/]+)/([^/]+)\\.epub", r -> {
            JsonObject b = storeBook(r.match.group(1));
            return Files.epub(str(b, "mddc_id"), bookName(b), str(storeTitle(str(b, "book_title_id")), "author_name"), b.get("pages").getAsInt());
        });
        get("/.*\\.(png|jpg)", r -> {
            boolean banner = r.path.contains("banner") || r.path.endsWith("bn_header.png");
            return Files.png(r.path, banner ? 640 : 150, banner ? 200 : 210);
        });
        get("/.*\\.dat", r -> Files.encryptedPage(r.path));
        get("/([^/]+)/(\\d+)\\.zbook", r -> {
            JsonObject t = freeTitle(r.match.group(1));
            int volume = Integer.parseInt(r.match.group(2));
            for (JsonElement b : t.getAsJsonArray("books")) {
                if (b.getAsJsonObject().get("volume").getAsInt() == volume) {
                    return Files.zbook(r.path, b.getAsJsonObject().get("pages").getAsInt());
                }
            }
            throw new Reply(404, error("no book"));
        });
        get("/.*\\.html", this::html);
        // AppDriver's ad server (the setting appdriver.url): a cross media's campaign IDs, and each action's page.
        get("/ad/campaigns", r -> {
            List<String> list = new ArrayList<>();
            for (JsonElement c : home.getAsJsonArray("ad_campaigns")) {
                if (c.getAsJsonObject().get("cross_media_id").getAsInt() == r.intParam("cross_media_id")) list.add(str(c.getAsJsonObject(), "id"));
            }
            return String.join(",", list).getBytes(StandardCharsets.UTF_8);
        });
        get("/ad/(c|xi|i|si|r|n)", this::adPage);
    }

    // ---------------------------------------------------------------- users, coins, purchases

    private User createUser(boolean newcomer) {
        User u = new User();
        u.id = String.valueOf(ids.incrementAndGet());
        u.apiKey = UUID.randomUUID().toString().replace("-", "");
        u.nickname = "ゲスト" + u.id;
        u.handoverKey = newHandoverKey();
        u.friendCode = Integer.toString(u.id.hashCode() * 7919 & 0xFFFFFF, 36).toUpperCase(Locale.US);
        u.deviceId = UUID.randomUUID().toString();
        usersByKey.put(u.apiKey, u);
        usersByHandover.put(u.handoverKey, u);
        // A new user gets a timer recovery and, as a newcomer, one free book; never coins.
        u.presents.add(present(u, "recovery", "時間回復", "読書時間を回復します。", null));
        if (newcomer) u.presents.add(present(u, "book", "1冊プレゼント", "好きな1冊を読めます。", "kaze"));
        return u;
    }

    private String newHandoverKey() {
        return UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.US);
    }

    private Map<String, Object> present(User u, String type, String title, String description, String key) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("raw_hash_key_value", u.id);
        p.put("raw_range_key_value", "P" + ids.incrementAndGet());
        p.put("title", title);
        p.put("description", description);
        p.put("item_type", type);
        p.put("time_ago", "たった今");
        p.put("key", key);
        // The present box reads this with the zone as +0900 (SimpleDateFormat "Z").
        p.put("created_at", iso(new Date()).replaceFirst(":(\\d\\d)$", "$1"));
        p.put("used", false);
        return p;
    }

    private Map<String, Object> apiUser(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("nickname", u.nickname);
        m.put("handover_key", u.handoverKey);
        m.put("friend_code", u.friendCode);
        m.put("device_id", u.deviceId);
        m.put("api_key", u.apiKey);
        m.put("coin_count", u.coins);
        m.put("bonus_coin_count", u.bonusCoins);
        m.put("sp_medal_count", u.spMedals);
        m.put("charged", u.charged);
        m.put("welcome_medal_given", u.welcomeMedalGiven);
        m.put("invitaiton_count", u.invitations);
        return m;
    }

    private Map<String, Object> balance(User u, boolean result) {
        Map<String, Object> m = map("result", result);
        m.put("coin_count", u.coins);
        m.put("bonus_coin_count", u.bonusCoins);
        m.put("sp_medal_count", u.spMedals);
        return m;
    }

    private final java.util.Set<String> usedOrders = new java.util.HashSet<>();

    private Object purchaseCoin(Request r) throws Exception {
        User u = user(r);
        String product = r.param("product_id"), order = r.param("order_id");
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec("billing-stand-in".getBytes("UTF-8"), "HmacSHA256"));
        String expected = java.util.Base64.getEncoder().encodeToString(mac.doFinal((product + ":" + order).getBytes("UTF-8")));
        java.util.regex.Matcher coins = java.util.regex.Pattern.compile("coin(\\d+)$").matcher(product);
        if (!expected.equals(r.param("token")) || !coins.find() || !usedOrders.add(order)) {
            throw new Reply(402, error("purchase not verified"));
        }
        u.coins += Integer.parseInt(coins.group(1));
        u.charged = true;
        coinHistory(u, Integer.parseInt(coins.group(1)), "コイン購入");
        return balance(u, true);
    }

    /** Takes bonus coins first, then paid ones; false (and nothing taken) when the balance is short. */
    private boolean pay(User u, int price, String what) {
        if (u.coins + u.bonusCoins < price) return false;
        int bonus = Math.min(u.bonusCoins, price);
        u.bonusCoins -= bonus;
        u.coins -= price - bonus;
        if (price > 0) coinHistory(u, -price, what);
        return true;
    }

    private void coinHistory(User u, int change, String what) {
        Map<String, Object> h = map("date", iso(new Date()));
        h.put("coin_count", change);
        h.put("description", what);
        u.coinHistory.add(0, h);
    }

    private Object useItem(Request r) {
        User u = user(r);
        Map<String, Object> p = null;
        for (Map<String, Object> item : u.presents) {
            if (item.get("raw_range_key_value").equals(r.param("range_key"))) p = item;
        }
        if (p == null) throw new Reply(404, error("no such item"));
        if ((Boolean) p.get("used")) return new Reply(422, balance(u, false));
        String type = (String) p.get("item_type");
        if ("book".equals(type)) {
            JsonObject t = freeTitle((String) p.get("key"));
            freePurchase(u, t, freeBookOf(t, r.intParam("book_id")), 0);
        } else if ("coin".equals(type)) {
            u.bonusCoins += 100;
            coinHistory(u, 100, (String) p.get("title"));
        } else if ("medal".equals(type)) {
            u.spMedals += 1;
        }
        p.put("used", true);
        return balance(u, true);
    }

    private Object purchaseFreeBooks(Request r) {
        String ids = r.param("book_ids");
        List<Integer> list = new ArrayList<>();
        for (String s : ids == null ? new String[0] : ids.replaceAll("[\\[\\]\\s\"]", "").split(",")) {
            if (!s.isEmpty()) list.add(Integer.parseInt(s));
        }
        return purchaseFreeBooks(user(r), list);
    }

    private Object purchaseFreeBooks(User u, List<Integer> bookIds) {
        int price = 0;
        List<JsonObject[]> books = new ArrayList<>();
        for (int id : bookIds) {
            JsonObject[] tb = freeBookById(id);
            if (!freePurchased(u, id)) {
                books.add(tb);
                price += tb[1].get("coin_count").getAsInt();
            }
        }
        if (!pay(u, price, "本の購入")) return balance(u, false);
        for (JsonObject[] tb : books) freePurchase(u, tb[0], tb[1], tb[1].get("coin_count").getAsInt());
        return balance(u, true);
    }

    private Object useSpMedal(Request r) {
        User u = user(r);
        JsonObject[] tb = freeBookById(r.intParam("book_id"));
        if (u.spMedals < 1) return balance(u, false);
        if (!freePurchased(u, tb[1].get("id").getAsInt())) {
            u.spMedals -= 1;
            freePurchase(u, tb[0], tb[1], 0);
        }
        return balance(u, true);
    }

    private Object receiveWelcomeMedal(Request r) {
        User u = user(r);
        if (u.welcomeMedalGiven) return balance(u, false);
        u.welcomeMedalGiven = true;
        u.spMedals += 1;
        return balance(u, true);
    }

    private boolean freePurchased(User u, int bookId) {
        for (Map<String, Object> p : u.freePurchases) if (p.get("book_id").equals(bookId)) return true;
        return false;
    }

    private void freePurchase(User u, JsonObject title, JsonObject book, int paid) {
        if (freePurchased(u, book.get("id").getAsInt())) return;
        Map<String, Object> p = map("book_id", book.get("id").getAsInt());
        p.put("key", str(title, "key"));
        p.put("title", str(title, "title"));
        p.put("volume", book.get("volume").getAsInt());
        p.put("date", new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date()));
        p.put("coin_count", paid);
        u.freePurchases.add(p);
    }

    private Object purchaseEpisode(Request r) {
        User u = user(r);
        int id = r.intParam("episode_id");
        JsonObject ep = episodeById(id);
        Date now = new Date();
        if (dayDate(ep.get("opens_at").getAsInt()).after(now)) throw new Reply(403, error("not open"));
        boolean free = !dayDate(ep.get("free_from").getAsInt()).after(now) && !now.after(dayDate(ep.get("free_to").getAsInt()));
        if (!free && !u.episodes.contains(id)) {
            if (!pay(u, ep.get("coin_count").getAsInt(), str(ep, "title"))) return balance(u, false);
            u.episodes.add(id);
        }
        return balance(u, true);
    }

    private Object purchaseStoreBooks(Request r) {
        User u = user(r);
        JsonArray wanted;
        try {
            wanted = new JsonParser().parse(r.param("book_ids")).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new Reply(422, error("bad book_ids"));
        }
        List<JsonObject> books = new ArrayList<>();
        int price = 0;
        for (JsonElement w : wanted) {
            JsonObject b = storeBook(str(w.getAsJsonObject(), "mddc_id"));
            if (storePurchase(u, str(b, "mddc_id")) == null) {
                books.add(b);
                price += b.get("price").getAsInt();
            }
        }
        if (!pay(u, price, "ストアでの購入")) throw new Reply(402, balance(u, false));
        List<Map<String, Object>> added = new ArrayList<>();
        SimpleDateFormat f = isoFormat();
        for (JsonObject b : books) {
            Map<String, Object> ph = new LinkedHashMap<>();
            Date now = new Date();
            int dlLimit = b.get("dl_limit").getAsInt();
            ph.put("_id", ids.incrementAndGet());
            ph.put("coin_count", b.get("price").getAsInt());
            ph.put("created_at", f.format(now));
            ph.put("date", new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(now));
            ph.put("dl_limit", dlLimit);
            ph.put("download_start_time", f.format(now));
            // dl_limit days to download it again from the purchase on, or no end where it is -1.
            ph.put("download_end_time", dlLimit < 0 ? null : f.format(new Date(now.getTime() + dlLimit * 86400000L)));
            ph.put("image_url", coverUrl(b));
            ph.put("mddc_id", str(b, "mddc_id"));
            ph.put("permit_end", str(b, "permit_end"));
            // A book with rental_days is a rental, readable to the end of the day rental_days ahead.
            boolean rental = b.has("rental_days");
            SimpleDateFormat limit = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            limit.setTimeZone(JST);
            ph.put("rental", rental);
            ph.put("rental_limit_date", rental ? limit.format(dayDate(b.get("rental_days").getAsInt())) : null);
            ph.put("title", bookName(b));
            ph.put("updated_at", f.format(now));
            ph.put("user_id", u.id);
            ph.put("version", str(b, "version"));
            u.storePurchases.add(ph);
            added.add(ph);
        }
        Map<String, Object> m = map("coin_count", u.coins);
        m.put("bonus_coin_count", u.bonusCoins);
        m.put("book_purchase_histories", added);
        return m;
    }

    private Map<String, Object> storePurchase(User u, String mddcId) {
        for (Map<String, Object> ph : u.storePurchases) if (ph.get("mddc_id").equals(mddcId)) return ph;
        return null;
    }

    /** The caller's key takes over the user that owns the handover key; that user's old key stops working. */
    private Object handover(Request r) {
        User caller = user(r);
        User target = usersByHandover.remove(r.param("handover_key"));
        if (target == null) throw new Reply(404, error("unknown handover key"));
        if (target == caller) {
            usersByHandover.put(target.handoverKey, target);
            throw new Reply(422, error("own handover key"));
        }
        usersByKey.remove(target.apiKey);
        usersByKey.remove(caller.apiKey);
        usersByHandover.remove(caller.handoverKey);
        target.apiKey = caller.apiKey;
        target.handoverKey = newHandoverKey();
        usersByKey.put(target.apiKey, target);
        usersByHandover.put(target.handoverKey, target);
        return new Reply(201, null);
    }

    /** The announcements after last_access_time, which the app sends as its lastCheck (yyyyMMdd-HHmmss, the phone's zone). */
    private Object announcements(Request r) {
        long since = 0;
        try {
            since = new SimpleDateFormat("yyyyMMdd'-'HHmmss", Locale.US).parse(r.param("last_access_time")).getTime() / 1000;
        } catch (java.text.ParseException | RuntimeException ignored) {
            // no time: every announcement is new
        }
        List<Object> list = new ArrayList<>();
        for (JsonElement e : home.getAsJsonArray("announcements")) {
            JsonObject a = e.getAsJsonObject();
            Date d = dayDate(a.get("days").getAsInt());
            if (d.getTime() / 1000 > since) {
                Map<String, Object> m = map("title", str(a, "title"));
                m.put("body", str(a, "body"));
                m.put("created_at", iso(d));
                list.add(m);
            }
        }
        Map<String, Object> m = map("announcements", list);
        m.put("count", list.size());
        return m;
    }

    private Object postComment(Request r) {
        String key = str(freeTitle(r.match.group(1)), "key");
        int star = r.intParam("comment[star]");
        String message = r.param("comment[message]");
        if (star < 1 || star > 5 || message == null || message.trim().isEmpty()) throw new Reply(422, error("bad comment"));
        comments.get(key).add(0, comment(ids.incrementAndGet(), star, message.trim(),
                new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date())));
        return comments.get(key).get(0);
    }

    private static Map<String, Object> comment(int id, int star, String message, String date) {
        Map<String, Object> c = map("id", id);
        c.put("star", star);
        c.put("message", message);
        c.put("date", date);
        return c;
    }

    // ---------------------------------------------------------------- free titles

    private JsonObject freeTitle(String key) {
        for (JsonElement t : free.getAsJsonArray("titles")) {
            if (str(t.getAsJsonObject(), "key").equals(key)) return t.getAsJsonObject();
        }
        throw new Reply(404, error("no title " + key));
    }

    private JsonObject freeBookOf(JsonObject title, int id) {
        for (JsonElement b : title.getAsJsonArray("books")) {
            if (b.getAsJsonObject().get("id").getAsInt() == id) return b.getAsJsonObject();
        }
        throw new Reply(404, error("no book " + id));
    }

    private JsonObject[] freeBookById(int id) {
        for (JsonElement t : free.getAsJsonArray("titles")) {
            for (JsonElement b : t.getAsJsonObject().getAsJsonArray("books")) {
                if (b.getAsJsonObject().get("id").getAsInt() == id) return new JsonObject[]{t.getAsJsonObject(), b.getAsJsonObject()};
            }
        }
        throw new Reply(404, error("no book " + id));
    }

    private List<Map<String, Object>> freeTitles(boolean closed) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonElement e : free.getAsJsonArray("titles")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("closed").getAsBoolean() != closed) continue;
            Map<String, Object> m = map("key", str(t, "key"));
            m.put("title", str(t, "title"));
            m.put("author_name", str(t, "author_name"));
            m.put("genre", str(t, "genre"));
            m.put("view_count", viewCounts.get(str(t, "key")));
            list.add(m);
        }
        return list;
    }

    private String expiration(JsonObject t) {
        return iso(dayDate(t.get("expires_in_days").getAsInt()));
    }

    private Map<String, Object> freeBookData(JsonObject t) {
        Map<String, Object> m = map("hash_tag", str(t, "hash_tag"));
        m.put("expiration_date", expiration(t));
        m.put("under_suspension", t.get("under_suspension").getAsBoolean());
        m.put("one_shot", t.get("one_shot").getAsBoolean());
        List<Object> books = new ArrayList<>();
        for (JsonElement b : t.getAsJsonArray("books")) books.add(freeItem(t, b.getAsJsonObject()));
        m.put("books", books);
        return m;
    }

    private Map<String, Object> freeItem(JsonObject t, JsonObject b) {
        JsonArray all = t.getAsJsonArray("books");
        Map<String, Object> m = map("id", b.get("id").getAsInt());
        m.put("volume", b.get("volume").getAsInt());
        m.put("coin_count", b.get("coin_count").getAsInt());
        m.put("key", str(t, "key"));
        m.put("title", str(t, "title"));
        m.put("short_title", str(b, "short_title"));
        m.put("episode_title", str(t, "title") + " " + str(b, "short_title"));
        m.put("expiration_date", expiration(t));
        m.put("under_suspension", t.get("under_suspension").getAsBoolean());
        m.put("one_shot", t.get("one_shot").getAsBoolean());
        m.put("last_book", all.get(all.size() - 1).equals(b));
        m.put("free", b.get("coin_count").getAsInt() == 0);
        m.put("total_page_num", b.get("pages").getAsInt());
        m.put("store_url_scheme", "comicreader://store.comicreader.example/home");
        m.put("zbook_url", zbookUrl(str(t, "key"), b.get("volume").getAsInt()));
        return m;
    }

    private static String zbookUrl(String key, int volume) {
        return "https://cf-arc3.comicreader.example/" + key + "/" + volume + ".zbook";
    }

    // ---------------------------------------------------------------- serials

    private JsonObject serial(String key) {
        for (JsonElement s : serials.getAsJsonArray("serials")) {
            JsonObject o = s.getAsJsonObject();
            if (str(o, "key").equals(key) || o.get("id").getAsString().equals(key)) return o;
        }
        throw new Reply(404, error("no serial " + key));
    }

    private JsonObject serialOf(JsonObject episode) {
        for (JsonElement s : serials.getAsJsonArray("serials")) {
            if (s.getAsJsonObject().getAsJsonArray("episodes").contains(episode)) return s.getAsJsonObject();
        }
        throw new IllegalStateException();
    }

    private JsonObject episodeById(int id) {
        for (JsonElement s : serials.getAsJsonArray("serials")) {
            for (JsonElement e : s.getAsJsonObject().getAsJsonArray("episodes")) {
                if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
            }
        }
        throw new Reply(404, error("no episode " + id));
    }

    private Map<String, Object> episode(JsonObject ep) {
        JsonObject s = serialOf(ep);
        Map<String, Object> m = map("id", ep.get("id").getAsInt());
        m.put("serial_id", s.get("id").getAsInt());
        m.put("key", str(s, "key"));
        m.put("title", str(ep, "title"));
        m.put("short_title", str(ep, "short_title"));
        m.put("cover_url", ASSETS + "/serials/" + str(s, "key") + "/episodes/" + ep.get("id").getAsInt() + "/cover.png");
        m.put("coin_count", ep.get("coin_count").getAsInt());
        m.put("free_from", day(ep.get("free_from").getAsInt()));
        m.put("free_to", day(ep.get("free_to").getAsInt()));
        m.put("opens_at", day(ep.get("opens_at").getAsInt()));
        m.put("closes_at", day(ep.get("closes_at").getAsInt()));
        m.put("read", false);
        m.put("total_page_num", ep.get("pages").getAsInt());
        m.put("episode_number", indexIn(s.getAsJsonArray("episodes"), ep) + 1);
        m.put("available", true);
        m.put("store_url_scheme", "comicsapp://store.comics-app.example/titles/" + str(s, "store_book_title_id"));
        m.put("has_viewer_ad_banner", true);
        m.put("viewer_ad_banner_url", ASSETS + "/serials/" + str(s, "key") + "/viewer_banner.png");
        m.put("viewer_ad_banner_link_url", ASSETS + "/serials/" + str(s, "key") + "/campaign.html");
        return m;
    }

    /** An episode as the viewer asks for it: with the episode after it in its serial, if any. */
    private Map<String, Object> episodeWithNext(JsonObject ep) {
        Map<String, Object> m = episode(ep);
        JsonArray eps = serialOf(ep).getAsJsonArray("episodes");
        int next = indexIn(eps, ep) + 1;
        if (next < eps.size()) m.put("next_episode", episode(eps.get(next).getAsJsonObject()));
        return m;
    }

    private static int indexIn(JsonArray array, JsonElement element) {
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i).equals(element)) return i;
        }
        return -1;
    }

    private Map<String, Object> serialTitle(JsonObject s, boolean all) {
        Map<String, Object> m = map("id", s.get("id").getAsInt());
        m.put("key", str(s, "key"));
        m.put("title", str(s, "title"));
        m.put("header_url", ASSETS + "/serials/" + str(s, "key") + "/header.png");
        m.put("author_name", str(s, "author_name"));
        m.put("publisher_name", str(s, "publisher_name"));
        m.put("description", str(s, "description"));
        m.put("store_url_scheme", "comicreader://store.comicreader.example/titles/" + str(s, "store_book_title_id"));
        m.put("for_android", true);
        m.put("purchasable", s.get("purchasable").getAsBoolean());
        m.put("has_detail_view_ad_banner", true);
        m.put("detail_view_ad_banner_url", ASSETS + "/serials/" + str(s, "key") + "/ad_banner.png");
        m.put("detail_view_ad_banner_link_url", "comicreader://store.comicreader.example/titles/" + str(s, "store_book_title_id"));
        List<Object> episodes = new ArrayList<>();
        Date now = new Date();
        JsonArray eps = s.getAsJsonArray("episodes");
        for (JsonElement e : eps) {
            if (all || !dayDate(e.getAsJsonObject().get("opens_at").getAsInt()).after(now)) episodes.add(episode(e.getAsJsonObject()));
        }
        m.put("total_episode_num", eps.size());
        m.put("episodes", episodes);
        m.put("store_books", booksOfTitle(str(s, "store_book_title_id")));
        return m;
    }

    private List<Object> latestEpisodes() {
        List<Object> list = new ArrayList<>();
        Date now = new Date();
        for (JsonElement se : serials.getAsJsonArray("serials")) {
            JsonObject s = se.getAsJsonObject();
            JsonObject latest = null;
            for (JsonElement e : s.getAsJsonArray("episodes")) {
                if (!dayDate(e.getAsJsonObject().get("opens_at").getAsInt()).after(now)) latest = e.getAsJsonObject();
            }
            if (latest == null) continue;
            Map<String, Object> m = map("serial_id", s.get("id").getAsInt());
            m.put("id", latest.get("id").getAsInt());
            m.put("episode_id", latest.get("id").getAsInt());
            m.put("for_ios", 1);
            m.put("for_android", 1);
            m.put("short_title", str(latest, "short_title"));
            m.put("episode_title", str(latest, "title"));
            m.put("free_from", day(latest.get("free_from").getAsInt()));
            m.put("free_to", day(latest.get("free_to").getAsInt()));
            m.put("opens_at", day(latest.get("opens_at").getAsInt()));
            m.put("closes_at", day(latest.get("closes_at").getAsInt()));
            list.add(m);
        }
        return list;
    }

    // ---------------------------------------------------------------- store

    private JsonObject storeBook(String mddcId) {
        for (JsonElement b : store.getAsJsonArray("books")) {
            if (str(b.getAsJsonObject(), "mddc_id").equals(mddcId)) return b.getAsJsonObject();
        }
        throw new Reply(404, error("no book " + mddcId));
    }

    private JsonObject storeTitle(String id) {
        for (JsonElement t : store.getAsJsonArray("titles")) {
            if (str(t.getAsJsonObject(), "id").equals(id)) return t.getAsJsonObject();
        }
        throw new Reply(404, error("no title " + id));
    }

    private JsonObject feature(String id) {
        for (JsonElement f : store.getAsJsonArray("features")) {
            if (str(f.getAsJsonObject(), "id").equals(id)) return f.getAsJsonObject();
        }
        throw new Reply(404, error("no feature " + id));
    }

    private String bookName(JsonObject b) {
        return str(storeTitle(str(b, "book_title_id")), "name") + " " + b.get("volume").getAsInt() + "巻";
    }

    private static String coverUrl(JsonObject b) {
        return ASSETS + "/books/" + str(b, "mddc_id") + "/cover.png";
    }

    private Map<String, Object> book(JsonObject b) {
        JsonObject t = storeTitle(str(b, "book_title_id"));
        Map<String, Object> m = map("mddc_id", str(b, "mddc_id"));
        m.put("store_book_id", str(b, "mddc_id"));
        m.put("version", str(b, "version"));
        m.put("title_name", str(t, "name"));
        m.put("name", bookName(b));
        m.put("full_name", bookName(b) + "（" + str(t, "magazine_name") + "）");
        m.put("author_name", str(t, "author_name"));
        m.put("publisher_name", str(t, "publisher_name"));
        m.put("magazine_name", str(t, "magazine_name"));
        m.put("image_url", coverUrl(b));
        m.put("explanation", str(t, "explanation"));
        m.put("sample_book_id", str(b, "mddc_id"));
        m.put("book_title_id", str(t, "id"));
        m.put("permit_start", "20200101");
        m.put("permit_end", str(b, "permit_end"));
        m.put("price", b.get("price").getAsInt());
        m.put("dl_limit", b.get("dl_limit").getAsInt());
        m.put("volume", String.valueOf(b.get("volume").getAsInt()));
        m.put("active", true);
        return m;
    }

    private List<Object> booksOfTitle(String titleId) {
        List<Object> list = new ArrayList<>();
        for (JsonElement b : store.getAsJsonArray("books")) {
            if (str(b.getAsJsonObject(), "book_title_id").equals(titleId)) list.add(book(b.getAsJsonObject()));
        }
        return list;
    }

    private List<Object> ranking(String category) {
        boolean known = "all".equals(category);
        for (JsonElement c : store.getAsJsonArray("categories")) known |= str(c.getAsJsonObject(), "code").equals(category);
        if (!known) throw new Reply(404, error("no category " + category));
        List<JsonObject> books = new ArrayList<>();
        for (JsonElement b : store.getAsJsonArray("books")) {
            JsonObject t = storeTitle(str(b.getAsJsonObject(), "book_title_id"));
            if ("all".equals(category) || str(t, "category").equals(category)) books.add(b.getAsJsonObject());
        }
        books.sort(Comparator.comparing(b -> -b.get("sales").getAsInt()));
        List<Object> list = new ArrayList<>();
        for (JsonObject b : books) list.add(book(b));
        return list;
    }

    private Map<String, Object> storeHome() {
        List<Object> features = new ArrayList<>();
        for (JsonElement e : store.getAsJsonArray("features")) {
            JsonObject f = e.getAsJsonObject();
            Map<String, Object> m = map("title", str(f, "title"));
            m.put("url", "comicreader://store.comicreader.example/features/" + str(f, "id"));
            m.put("opens_at", day(f.get("opens_at").getAsInt()));
            m.put("closes_at", day(f.get("closes_at").getAsInt()));
            List<Object> books = new ArrayList<>();
            for (JsonElement id : f.getAsJsonArray("books")) {
                JsonObject b = storeBook(id.getAsString());
                Map<String, Object> hb = map("name", bookName(b));
                hb.put("thumbnail_url", coverUrl(b));
                hb.put("url", "comicreader://store.comicreader.example/books/" + str(b, "mddc_id"));
                books.add(hb);
            }
            m.put("books", books);
            features.add(m);
        }
        List<Object> banners = new ArrayList<>();
        for (JsonElement e : store.getAsJsonArray("banners")) {
            Map<String, Object> m = map("image_url", ASSETS + "/banners/" + str(e.getAsJsonObject(), "name") + ".png");
            m.put("url", str(e.getAsJsonObject(), "url"));
            banners.add(m);
        }
        Map<String, Object> m = map("features", features);
        m.put("banners", banners);
        return m;
    }

    /** Titles whose books match q by type (keyword, category, magazine, author, publisher), PAGE_SIZE a page. */
    private Object search(Request r) {
        String q = r.param("q") == null ? "" : r.param("q").trim();
        String type = r.param("type") == null ? "keyword" : r.param("type");
        int page = 1;
        if (r.param("page") != null) page = Math.max(1, r.intParam("page"));
        List<Object> hits = new ArrayList<>();
        for (JsonElement e : store.getAsJsonArray("titles")) {
            JsonObject t = e.getAsJsonObject();
            boolean match;
            switch (type) {
                case "category": match = str(t, "category").equals(q); break;
                case "magazine": match = str(t, "magazine_name").equals(q); break;
                case "author": match = str(t, "author_name").contains(q); break;
                case "publisher": match = str(t, "publisher_name").contains(q); break;
                case "keyword": match = (str(t, "name") + " " + str(t, "author_name") + " " + str(t, "magazine_name")).contains(q); break;
                default: throw new Reply(422, error("bad type " + type));
            }
            if (!match) continue;
            JsonObject first = null;
            for (JsonElement b : store.getAsJsonArray("books")) {
                if (first == null && str(b.getAsJsonObject(), "book_title_id").equals(str(t, "id"))) first = b.getAsJsonObject();
            }
            Map<String, Object> m = map("mddc_id", str(t, "id"));
            m.put("name", str(t, "name"));
            m.put("author_name", str(t, "author_name"));
            m.put("magazine_name", str(t, "magazine_name"));
            m.put("publisher_name", str(t, "publisher_name"));
            m.put("image_url", first == null ? null : coverUrl(first));
            hits.add(m);
        }
        int from = Math.min(hits.size(), (page - 1) * PAGE_SIZE);
        int to = Math.min(hits.size(), from + PAGE_SIZE);
        Map<String, Object> m = map("book_titles", new ArrayList<>(hits.subList(from, to)));
        m.put("next_page", to < hits.size() ? page + 1 : 0);
        return m;
    }

    // ---------------------------------------------------------------- HTML pages

    private Object html(Request r) {
        String path = r.path;
        Matcher m;
        StringBuilder body = new StringBuilder();
        String title;
        if ((m = Pattern.compile("/api/v1/book_titles/([^/]+)/description\\.html").matcher(path)).matches()) {
            JsonObject t = freeTitle(m.group(1));
            title = str(t, "title");
            body.append("<p>").append(str(t, "author_name")).append("</p><p>").append(str(t, "description")).append("</p>");
        } else if ((m = Pattern.compile("/api/v1/genres/([^/]+)\\.html").matcher(path)).matches()) {
            title = null;
            for (JsonElement g : free.getAsJsonArray("genres")) {
                if (str(g.getAsJsonObject(), "name").equals(m.group(1))) title = str(g.getAsJsonObject(), "title");
            }
            if (title == null) throw new Reply(404, error("no genre"));
            for (Map<String, Object> t : freeTitles(false)) {
                if (t.get("genre").equals(m.group(1))) body.append("<p><a href=\"comicreader:///book_titles/").append(t.get("key")).append("\">").append(t.get("title")).append("</a></p>");
            }
        } else if (path.equals("/api/v1/home/index.html")) {
            title = "無料で読める作品";
            for (Map<String, Object> t : freeTitles(false)) {
                body.append("<p><a href=\"comicreader:///book_titles/").append(t.get("key")).append("\">").append(t.get("title")).append("</a> ").append(t.get("author_name")).append("</p>");
            }
        } else if (path.equals("/serial_api/v1/home/index.html")) {
            title = "連載";
            for (JsonElement s : serials.getAsJsonArray("serials")) {
                body.append("<p><a href=\"comicreader://serial.comicreader.example/book_titles/").append(str(s.getAsJsonObject(), "key")).append("\">")
                        .append(str(s.getAsJsonObject(), "title")).append("</a></p>");
            }
        } else if (path.equals("/api/v1/announcements.html")) {
            title = "お知らせ";
            for (JsonElement e : home.getAsJsonArray("announcements")) {
                body.append("<h2>").append(str(e.getAsJsonObject(), "title")).append("</h2><p>").append(str(e.getAsJsonObject(), "body")).append("</p>");
            }
        } else if (path.equals("/api/v1/home/invitation.html")) {
            title = "友だち招待";
            body.append("<p>招待コード: <span id=\"code\"></span></p><p>招待した人数: <span id=\"count\">0</span></p>")
                    .append("<p id=\"send\" style=\"visibility:hidden\"><a href=\"comicreader://invitation/invite_via_line\">LINEで招待</a> <a href=\"comicreader://invitation/invite_via_twitter\">Twitterで招待</a> <a href=\"comicreader://invitation/invite_via_mail\">メールで招待</a></p><script>")
                    .append("function setInvitationCode(c){document.getElementById('code').textContent=c;}")
                    .append("function setHeadCount(n){document.getElementById('count').textContent=n;}")
                    .append("function bindSendInvitation(){document.getElementById('send').style.visibility='visible';}</script>");
        } else if (home.getAsJsonObject("pages").has(path)) {
            JsonObject p = home.getAsJsonObject("pages").getAsJsonObject(path);
            title = str(p, "title");
            body.append("<p>").append(str(p, "body")).append("</p>");
        } else {
            throw new Reply(404, error("no page"));
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    /** An ad action's page: the campaigns that campaign_id names ("7-8"), else those of cross_media_id, else all. */
    private Object adPage(Request r) {
        List<String> named = java.util.Arrays.asList(String.valueOf(r.param("campaign_id")).split("-"));
        List<JsonObject> shown = new ArrayList<>(), ofMedia = new ArrayList<>(), all = new ArrayList<>();
        for (JsonElement e : home.getAsJsonArray("ad_campaigns")) {
            JsonObject c = e.getAsJsonObject();
            all.add(c);
            if (named.contains(str(c, "id"))) shown.add(c);
            if (str(c, "cross_media_id").equals(r.param("cross_media_id"))) ofMedia.add(c);
        }
        if (shown.isEmpty()) shown = r.param("cross_media_id") != null ? ofMedia : all;
        StringBuilder body = new StringBuilder();
        for (JsonObject c : shown) {
            body.append("<p><a href=\"").append(str(c, "url")).append("\">").append(str(c, "title")).append("</a></p>");
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>おすすめ</title></head><body><h1>おすすめ</h1>"
                + (shown.isEmpty() ? "<p>ただいま広告はありません。</p>" : body) + "</body></html>";
    }

    // ---------------------------------------------------------------- helpers

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    /** The offset is written as +0900, which the app's "SSSZZZZZ" patterns read both on a phone and on the JVM. */
    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        f.setTimeZone(JST);
        return f;
    }

    private static String iso(Date d) {
        return isoFormat().format(d);
    }

    /** Midnight (JST) of today plus the given days: the data set's dates stay relative to today. */
    private static Date dayDate(int days) {
        Calendar c = Calendar.getInstance(JST, Locale.US);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    private static String day(int days) {
        return iso(dayDate(days));
    }
}
