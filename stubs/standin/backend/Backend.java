/*
 * Stand-in for the app's REST server (the host behind WebService.getReqestURL), which can't be had.
 * A small working replacement on the JDK's com.sun.net.httpserver: it keeps its state in memory,
 * computes every answer from earlier requests and answers only the calls the app makes, in the
 * shapes its Gson models read. Two servers in one: "/live/api/v1/<method>" (live) and
 * "/api/v1/<method>" (sandbox), each with its own state.
 *
 * Run alone: java -cp <classes>:<gson.jar> standin.backend.Backend [port]   (prints the host)
 * With the system properties of S3 it also starts the S3 stand-in.
 */
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @ClassName : Backend
 * @Description : HTTP transport, request parsing, routing and paging of the backend stand-in.
 */
public final class Backend {

    static final String LIVE = "/live/api/v1/";
    static final String SANDBOX = "/api/v1/";
    static final int PAGE_SIZE = 10;
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** One call: the request as parsed, handed to the domain handlers. */
    interface Handler {
        Res handle(Req foReq);
    }

    private final HttpServer moServer;
    private final ExecutorService moExecutor;
    private final Map<String, Store> moStores = new LinkedHashMap<>();
    private final Map<String, Handler> moRoutes = new HashMap<>();
    private final Map<String, Boolean> moNeedsLogin = new HashMap<>();
    private S3 moS3;

    private Backend(int fiPort) throws IOException {
        moStores.put(LIVE, new Store());
        moStores.put(SANDBOX, new Store());
        Accounts.register(this);
        Travel.register(this);
        Chats.register(this);
        Orders.register(this);
        Activities.register(this);
        moServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), fiPort), 0);
        moExecutor = Executors.newCachedThreadPool(r -> {
            Thread loThread = new Thread(r, "backend-standin");
            loThread.setDaemon(true);
            return loThread;
        });
        moServer.setExecutor(moExecutor);
        moServer.createContext("/", this::serve);
    }

    /**
     * @MethodName : start
     * @Description : Binds a free port on 127.0.0.1 and serves on daemon threads.
     */
    public static Backend start() {
        return start(0);
    }

    static Backend start(int fiPort) {
        try {
            Backend loBackend = new Backend(fiPort);
            // The dispatcher thread takes its daemon flag from the thread that starts it.
            Thread loStarter = new Thread(loBackend.moServer::start, "backend-standin-start");
            loStarter.setDaemon(true);
            loStarter.start();
            loStarter.join();
            loBackend.moS3 = S3.start();
            return loBackend;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("backend stand-in could not start", e);
        }
    }

    public int port() {
        return moServer.getAddress().getPort();
    }

    public String host() {
        return "http://127.0.0.1:" + port();
    }

    /** The S3 stand-in started with this server (see S3), or null when its settings are not given. */
    public S3 s3() {
        return moS3;
    }

    public void stop() {
        moServer.stop(0);
        moExecutor.shutdownNow();
    }

    /**
     * @MethodName : state
     * @Description : A copy of one server's stored state ("live" or "sandbox", or the prefix
     * itself): users, tokens, profiles, cards, windows, messages, orders, notifications,
     * activities, ... and "requests", the log of every call with its parameters and status.
     */
    public JsonObject state(String fsPrefix) {
        Store loStore = moStores.get(prefixOf(fsPrefix));
        synchronized (this) {
            return GSON.toJsonTree(loStore).getAsJsonObject();
        }
    }

    private static String prefixOf(String fsPrefix) {
        String ls = fsPrefix == null ? "" : fsPrefix.trim().toLowerCase();
        if (ls.equals("live") || ls.equals(LIVE) || ls.equals("/live/api/v1")) return LIVE;
        if (ls.equals("sandbox") || ls.equals(SANDBOX) || ls.equals("/api/v1")) return SANDBOX;
        throw new IllegalArgumentException("prefix is live or sandbox: " + fsPrefix);
    }

    public static void main(String[] args) throws InterruptedException {
        Backend loBackend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(loBackend.host());
        System.out.println("live:    " + loBackend.host() + LIVE + "<method>");
        System.out.println("sandbox: " + loBackend.host() + SANDBOX + "<method>");
        if (loBackend.moS3 != null) System.out.println("s3:      " + loBackend.moS3.host() + "/" + S3.BUCKET + "/<key>");
        Thread.currentThread().join();
    }

    /** Registers a handler for "VERB method" (the first path segment after the prefix). */
    void route(String fsVerb, String fsMethod, boolean fbNeedsLogin, Handler foHandler) {
        moRoutes.put(fsVerb + " " + fsMethod, foHandler);
        moNeedsLogin.put(fsVerb + " " + fsMethod, fbNeedsLogin);
    }

    // ------------------------------------------------------------------------------------ HTTP

    private void serve(HttpExchange foExchange) throws IOException {
        Res loRes;
        Req loReq = null;
        try {
            String lsPath = foExchange.getRequestURI().getRawPath();
            String lsPrefix = lsPath.startsWith(LIVE) ? LIVE : lsPath.startsWith(SANDBOX) ? SANDBOX : null;
            if (lsPrefix == null) {
                loRes = Res.fail(404, "Not found.");
            } else {
                loReq = parse(foExchange, lsPrefix, lsPath.substring(lsPrefix.length()));
                loRes = dispatch(loReq);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            loRes = Res.fail(500, "Server error: " + e);
        }
        byte[] laBody = GSON.toJson(loRes.body).getBytes(StandardCharsets.UTF_8);
        foExchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        foExchange.sendResponseHeaders(loRes.status, laBody.length);
        try (OutputStream loOut = foExchange.getResponseBody()) {
            loOut.write(laBody);
        }
    }

    private synchronized Res dispatch(Req foReq) {
        String lsKey = foReq.verb + " " + foReq.method;
        Handler loHandler = moRoutes.get(lsKey);
        foReq.user = foReq.store.userByToken(foReq.token);
        Res loRes;
        if (loHandler == null) {
            boolean lbKnown = moRoutes.keySet().stream().anyMatch(k -> k.endsWith(" " + foReq.method));
            loRes = lbKnown ? Res.fail(405, "The " + foReq.verb + " method is not supported for this route.")
                    : Res.fail(404, "Not found.");
        } else if (moNeedsLogin.get(lsKey) && foReq.user == null) {
            loRes = Res.fail(401, "Unauthenticated.");
        } else {
            loRes = loHandler.handle(foReq);
        }
        foReq.store.log(foReq, loRes.status);
        return loRes;
    }

    private Req parse(HttpExchange foExchange, String fsPrefix, String fsRest) throws IOException {
        Req loReq = new Req();
        loReq.store = moStores.get(fsPrefix);
        loReq.verb = foExchange.getRequestMethod().toUpperCase();
        loReq.base = host() + fsPrefix;
        List<String> loSegs = new ArrayList<>();
        for (String ls : fsRest.split("/")) {
            if (!ls.isEmpty()) loSegs.add(decode(ls));
        }
        loReq.method = loSegs.isEmpty() ? "" : loSegs.remove(0);
        loReq.segs = loSegs;
        String lsQuery = foExchange.getRequestURI().getRawQuery();
        if (lsQuery != null) form(lsQuery, loReq.query);
        String lsPage = loReq.query.get("page");
        try {
            loReq.page = Math.max(1, Integer.parseInt(lsPage == null ? "1" : lsPage.trim()));
        } catch (NumberFormatException e) {
            loReq.page = 1;
        }
        loReq.params.putAll(loReq.query);
        loReq.params.remove("page");
        byte[] laBody = readAll(foExchange.getRequestBody());
        String lsType = foExchange.getRequestHeaders().getFirst("Content-Type");
        lsType = lsType == null ? "" : lsType;
        if (lsType.toLowerCase().startsWith("multipart/form-data")) {
            multipart(laBody, lsType, loReq);
        } else if (laBody.length > 0) {
            form(new String(laBody, StandardCharsets.UTF_8), loReq.params);
        }
        String lsAuth = foExchange.getRequestHeaders().getFirst("Authorization");
        if (lsAuth == null) lsAuth = foExchange.getRequestHeaders().getFirst("token");
        if (lsAuth != null) {
            lsAuth = lsAuth.trim();
            loReq.token = lsAuth.regionMatches(true, 0, "Bearer ", 0, 7) ? lsAuth.substring(7).trim() : lsAuth;
        }
        return loReq;
    }

    private static void form(String fsBody, Map<String, String> foInto) {
        for (String lsPair : fsBody.split("&")) {
            if (lsPair.isEmpty()) continue;
            int i = lsPair.indexOf('=');
            String lsKey = decode(i < 0 ? lsPair : lsPair.substring(0, i));
            foInto.put(lsKey, i < 0 ? "" : decode(lsPair.substring(i + 1)));
        }
    }

    /** Text parts become parameters; file parts are only noted by name (no call needs them). */
    private static void multipart(byte[] faBody, String fsType, Req foReq) {
        int i = fsType.toLowerCase().indexOf("boundary=");
        if (i < 0) return;
        String lsBoundary = fsType.substring(i + 9).split(";")[0].trim().replace("\"", "");
        String lsBody = new String(faBody, StandardCharsets.ISO_8859_1);
        for (String lsPart : lsBody.split("--" + java.util.regex.Pattern.quote(lsBoundary))) {
            int liHead = lsPart.indexOf("\r\n\r\n");
            if (liHead < 0) continue;
            String lsHead = lsPart.substring(0, liHead);
            String lsValue = lsPart.substring(liHead + 4);
            if (lsValue.endsWith("\r\n")) lsValue = lsValue.substring(0, lsValue.length() - 2);
            java.util.regex.Matcher loName = java.util.regex.Pattern.compile("(?i)\\bname=\"([^\"]*)\"").matcher(lsHead);
            if (!loName.find()) continue;
            if (lsHead.toLowerCase().contains("filename=")) {
                foReq.files.add(loName.group(1));
            } else {
                foReq.params.put(loName.group(1),
                        new String(lsValue.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String decode(String fs) {
        try {
            return URLDecoder.decode(fs, "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return fs;
        }
    }

    private static byte[] readAll(InputStream foIn) throws IOException {
        ByteArrayOutputStream loOut = new ByteArrayOutputStream();
        byte[] laBuf = new byte[8192];
        for (int n; (n = foIn.read(laBuf)) > 0; ) loOut.write(laBuf, 0, n);
        return loOut.toByteArray();
    }

    // ------------------------------------------------------------------------- request, answer

    /** @ClassName : Req  @Description : One parsed request. */
    static final class Req {
        String verb, method, token, base;
        List<String> segs;
        int page;
        Store store;
        Store.User user;
        final Map<String, String> query = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final List<String> files = new ArrayList<>();

        /** The first of the given parameter names that was sent, trimmed; null if none. */
        String p(String... faNames) {
            for (String ls : faNames) {
                String lsValue = params.get(ls);
                if (lsValue != null) return lsValue.trim();
            }
            return null;
        }

        /** Like p, but "" when absent. */
        String s(String... faNames) {
            String ls = p(faNames);
            return ls == null ? "" : ls;
        }

        boolean has(String... faNames) {
            return p(faNames) != null;
        }

        /** Integer parameter; -1 when absent or not a number. */
        int i(String... faNames) {
            return Store.toInt(p(faNames));
        }

        /** Integer path segment after the method; -1 when absent or not a number. */
        int seg(int fiIndex) {
            return fiIndex < segs.size() ? Store.toInt(segs.get(fiIndex)) : -1;
        }

        String seg(int fiIndex, String fsDefault) {
            return fiIndex < segs.size() ? segs.get(fiIndex) : fsDefault;
        }

        /** Values of indexed keys such as stories[0], stories[1] ..., in index order. */
        List<String> list(String fsName) {
            TreeMap<Integer, String> loByIndex = new TreeMap<>();
            java.util.regex.Pattern loPattern = java.util.regex.Pattern.compile(
                    "(?i)" + java.util.regex.Pattern.quote(fsName) + "\\[(\\d*)\\]");
            int liNext = 0;
            for (Map.Entry<String, String> loEntry : params.entrySet()) {
                java.util.regex.Matcher loMatcher = loPattern.matcher(loEntry.getKey());
                if (loMatcher.matches()) {
                    int liIndex = loMatcher.group(1).isEmpty() ? 100000 + liNext++ : Integer.parseInt(loMatcher.group(1));
                    loByIndex.put(liIndex, loEntry.getValue().trim());
                }
            }
            return new ArrayList<>(loByIndex.values());
        }

        /**
         * @MethodName : page
         * @Description : One page of a list as the app pages it: data{current_page, data[],
         * next_page_url, total, ...}; total is the item count, next_page_url null on the last page.
         */
        JsonObject page(List<? extends JsonElement> foItems) {
            int liLast = Math.max(1, (foItems.size() + PAGE_SIZE - 1) / PAGE_SIZE);
            JsonArray loData = new JsonArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(foItems.size(), page * PAGE_SIZE); i++) {
                loData.add(foItems.get(i));
            }
            String lsUrl = base + method + (segs.isEmpty() ? "" : "/" + String.join("/", segs)) + "?page=";
            JsonObject loPage = new JsonObject();
            loPage.addProperty("current_page", page);
            loPage.add("data", loData);
            loPage.addProperty("first_page_url", lsUrl + 1);
            loPage.addProperty("last_page", liLast);
            loPage.addProperty("next_page_url", page < liLast ? lsUrl + (page + 1) : null);
            loPage.addProperty("prev_page_url", page > 1 ? lsUrl + (page - 1) : null);
            loPage.addProperty("per_page", PAGE_SIZE);
            loPage.addProperty("total", foItems.size());
            return loPage;
        }
    }

    /** @ClassName : Res  @Description : HTTP status and JSON body. */
    static final class Res {
        final int status;
        final JsonObject body;

        private Res(int fiStatus, boolean fbSuccess, String fsMessage) {
            status = fiStatus;
            body = new JsonObject();
            body.addProperty("success", fbSuccess);
            body.addProperty("message", fsMessage);
        }

        static Res ok(String fsMessage) {
            return new Res(200, true, fsMessage);
        }

        static Res fail(int fiStatus, String fsMessage) {
            return new Res(fiStatus, false, fsMessage);
        }

        /** 400 with a Laravel-like errors object: {field: "message", ...}. */
        static Res invalid(String fsMessage, String... faFieldMessagePairs) {
            Res loRes = fail(400, fsMessage);
            JsonObject loErrors = new JsonObject();
            for (int i = 0; i + 1 < faFieldMessagePairs.length; i += 2) {
                // only the fields that have an error are listed
                if (!faFieldMessagePairs[i + 1].isEmpty()) loErrors.addProperty(faFieldMessagePairs[i], faFieldMessagePairs[i + 1]);
            }
            loRes.body.add("errors", loErrors);
            return loRes;
        }

        Res data(JsonElement foData) {
            body.add("data", foData);
            return this;
        }

        Res with(String fsKey, JsonElement foValue) {
            body.add(fsKey, foValue);
            return this;
        }
    }
}
