package com.adobe.dpspubs.standin;

import com.android.vending.billing.IInAppBillingService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the servers the app talks to (configuration, content delivery "edge",
 * entitlement, logging): a small HTTP server on 127.0.0.1 serving the sample content folder
 * stubs/content-server. Run it with {@code main [port] [folder]} or in-process with
 * {@code new ContentServer(folder).start(port)} and {@link #stop()}.
 *
 * <ul>
 * <li>{@code GET /config/1?role=viewer}: the file config/1.xml, the endpoints of the other
 * services.</li>
 * <li>{@code /edge/...}: files of the edge folder by path. The query and ";params" of each path
 * segment are dropped; a folder answers with its index.json; anything else is 404. An Accept of a
 * versioned media type (application/vnd.adobe.*) comes back as the Content-Type; "Range: bytes="
 * gets 206 and the part asked for.</li>
 * <li>{@code /edge/publication/{id}/search?query=...}: the articles whose title or keywords hold
 * the query (see {@link #search}).</li>
 * <li>{@code /es/...}: the entitlement service of a device whose user is not signed in and owns
 * nothing but the free products of es/products.json and what the billing stand-in holds (see
 * {@link #entitlement}).</li>
 * <li>{@code /amas/permissions}: the preview app's accounts and projects; {@code /push/devices}: push
 * registrations (see {@link #previewAndPush}).</li>
 * <li>{@code /log/...}: 200.</li>
 * <li>any other path: the file of the www folder (a folder answers with its index.html), or 404;
 * www/articles.json and its article folders are what a desktop preview server serves.</li>
 * </ul>
 * In JSON and XML files, {{base}} stands for this server's own address as the client called it
 * (http://host:port) and {{request}} for the path and query of the request below its service,
 * which is what a publication gives as its self and latestVersion hrefs.
 */
public class ContentServer {

    public static final int DEFAULT_PORT = 8380;
    public static final String DEFAULT_FOLDER = "stubs/content-server";

    private static final Pattern SEARCH_PATH = Pattern.compile("^/edge/publication/([^/;]+)/search$");
    private static final Pattern TITLE = Pattern.compile("\"title\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern KEYWORDS = Pattern.compile("\"keywords\"\\s*:\\s*\\[([^\\]]*)\\]");
    private static final Pattern APPLICATION_PATH = Pattern.compile("^/devices/([^/]+)/applications/([^/]+)(/.*)?$");
    private static final Pattern PRODUCT = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern ID = productField("id");
    private static final Pattern LABEL = productField("label");
    private static final Pattern DESCRIPTION = productField("description");
    private static final Pattern FREE = productField("free");

    private final File _root;
    private HttpServer _server;
    private final List<String> _heldPaths = new ArrayList<>();
    private int _heldRequests = 0;
    private boolean _stopping = false;
    // The products entitled beyond the free ones, each with its source: "standin" or "receipt".
    private final Map<String, String> _entitledProducts = new java.util.concurrent.ConcurrentHashMap<>();

    // Entitlement answers a test may change: offerSignIn, signInDevice, setRemainingPreviews.
    private volatile String _signInVersion = null;
    private volatile boolean _deviceSignedIn = false;
    private int _remainingPreviews = 3;
    private final List<String> _consumedPreviews = new ArrayList<>();
    private final long _nextPeriodStart = System.currentTimeMillis() + 7L * 24 * 60 * 60 * 1000;

    public ContentServer(File root) {
        _root = root;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File root = new File(args.length > 1 ? args[1] : DEFAULT_FOLDER);
        new ContentServer(root).start(port);
        System.out.println("Content server on http://127.0.0.1:" + port + "/ serving " + root.getAbsolutePath());
    }

    public synchronized void start(int port) throws IOException {
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        _server.start();
    }

    public void stop() {
        // Requests that hold() keeps waiting end without an answer, as the server goes away.
        synchronized (_heldPaths) {
            _stopping = true;
            _heldPaths.notifyAll();
        }
        // The server stops outside this object's monitor: stop(0) waits for the request being
        // answered, and that request may need the monitor (previewInfo).
        HttpServer server;
        synchronized (this) {
            server = _server;
            _server = null;
        }
        if (server != null) {
            server.stop(0);
        }
        synchronized (_heldPaths) {
            _stopping = false;
            _heldPaths.clear();
        }
    }

    /** The folder served. */
    public File getRoot() {
        return _root;
    }

    /**
     * Project info recommends the integrator "standin" of this auth version, so the app offers
     * sign-in: "2" the app's own form, whose credentials go to {es}/integrator, "3" the web page
     * {es}/signin. Either way sign-in is refused.
     */
    public void offerSignIn(String authVersion) {
        _signInVersion = authVersion;
    }

    /**
     * A test's own call: the device counts as signed in through the integrator of offerSignIn,
     * until the app signs out.
     */
    public void signInDevice() {
        _deviceSignedIn = true;
    }

    /** The previews left to the device in this metering period (3 at the start). */
    public synchronized void setRemainingPreviews(int remainingPreviews) {
        _remainingPreviews = remainingPreviews;
    }

    /**
     * A test's own call: the device is entitled to the product from now on, as a purchase or a
     * subscription would make it. Nothing else entitles a paid product; a free one is entitled to
     * everyone.
     */
    public void entitle(String productId) {
        _entitledProducts.put(productId, "standin");
    }

    /**
     * A test's own call, as a slow network: requests whose path starts with the prefix wait until
     * release(), or until stop() ends them unanswered. While one waits, the requests after it wait
     * too.
     */
    public void hold(String pathPrefix) {
        synchronized (_heldPaths) {
            _heldPaths.add(pathPrefix);
        }
    }

    /** Waits until a request is held by hold(), at most the given time; true if one is. */
    public boolean awaitHeldRequest(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (_heldPaths) {
            while (_heldRequests == 0 && System.currentTimeMillis() < end) {
                _heldPaths.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return _heldRequests > 0;
        }
    }

    /** Lets the requests that hold() keeps waiting go on. */
    public void release() {
        synchronized (_heldPaths) {
            _heldPaths.clear();
            _heldPaths.notifyAll();
        }
    }

    /** False when the server stops while the request waits: it then gets no answer. */
    private boolean waitWhileHeld(String path) throws IOException {
        synchronized (_heldPaths) {
            _heldRequests++;
            try {
                while (!_stopping && _heldPaths.stream().anyMatch(path::startsWith)) {
                    _heldPaths.notifyAll();
                    _heldPaths.wait();
                }
                return !_stopping;
            } catch (InterruptedException e) {
                throw new IOException(e);
            } finally {
                _heldRequests--;
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        if (!waitWhileHeld(path)) {
            return;
        }
        if (path.equals("/config") || path.startsWith("/config/")) {
            serveFile(exchange, "/config", "config", ".xml");
        } else if (SEARCH_PATH.matcher(path).matches()) {
            search(exchange, SEARCH_PATH.matcher(path).replaceAll("$1"));
        } else if (path.equals("/edge") || path.startsWith("/edge/")) {
            serveFile(exchange, "/edge", "edge", null);
        } else if (path.startsWith("/es/")) {
            entitlement(exchange, path.substring("/es".length()));
        } else if (path.startsWith("/amas/") || path.startsWith("/push/")) {
            previewAndPush(exchange, path);
        } else if (path.startsWith("/log/")) {
            readBody(exchange);
            send(exchange, 200, "text/plain", new byte[0]);
        } else {
            serveFile(exchange, "", "www", null);
        }
    }

    // ---- files ----

    private void serveFile(HttpExchange exchange, String servicePath, String folder, String defaultExtension) throws IOException {
        String relative = exchange.getRequestURI().getRawPath().substring(servicePath.length());
        File file = new File(_root, folder);
        for (String segment : relative.split("/")) {
            int semicolon = segment.indexOf(';');
            String name = URLDecoder.decode(semicolon >= 0 ? segment.substring(0, semicolon) : segment, "UTF-8");
            if (name.isEmpty() || name.equals(".")) {
                continue;
            }
            if (name.equals("..")) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            file = new File(file, name);
        }
        if (file.isDirectory()) {
            file = new File(file, folder.equals("www") ? "index.html" : "index.json");
        } else if (!file.exists() && defaultExtension != null) {
            file = new File(file.getPath() + defaultExtension);
        }
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", ("Not found: " + relative).getBytes(StandardCharsets.UTF_8));
            return;
        }

        String contentType = contentType(file.getName());
        String accept = exchange.getRequestHeaders().getFirst("Accept");
        if (accept != null && accept.startsWith("application/vnd.adobe.")) {
            contentType = accept;
        }

        if (contentType.startsWith("application/json") || contentType.endsWith("+json") || contentType.contains("+json;")
                || contentType.endsWith("/xml")) {
            String query = exchange.getRequestURI().getRawQuery();
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                    .replace("{{base}}", base(exchange))
                    .replace("{{request}}", relative + (query != null ? "?" + query : ""));
            send(exchange, 200, contentType, text.getBytes(StandardCharsets.UTF_8));
            return;
        }

        long length = file.length();
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range != null ? Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim()) : null;
        if (matcher != null && matcher.matches() && !(matcher.group(1).isEmpty() && matcher.group(2).isEmpty())) {
            long start;
            long end;
            if (matcher.group(1).isEmpty()) {
                start = Math.max(0, length - Long.parseLong(matcher.group(2)));
                end = length - 1;
            } else {
                start = Long.parseLong(matcher.group(1));
                end = matcher.group(2).isEmpty() ? length - 1 : Math.min(Long.parseLong(matcher.group(2)), length - 1);
            }
            if (start >= length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            byte[] part = new byte[(int) (end - start + 1)];
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.seek(start);
                in.readFully(part);
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            send(exchange, 206, contentType, part);
            return;
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        send(exchange, 200, contentType, Files.readAllBytes(file.toPath()));
    }

    private static String contentType(String fileName) {
        String name = fileName.toLowerCase(Locale.US);
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".xml")) return "application/xml";
        if (name.endsWith(".html") || name.endsWith(".htm")) return "text/html";
        if (name.endsWith(".css")) return "text/css";
        if (name.endsWith(".js")) return "application/javascript";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    // ---- search ----

    /**
     * The publication's search link: the articles of the publication whose title or keywords hold
     * the query (any case), as a search collection with the articles and the sample's layout
     * embedded (the app asks for embed=all); no match gives totalNumberOfItems 0.
     */
    private void search(HttpExchange exchange, String publication) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        List<String> queries = formValues(query == null ? "" : query, "query");
        String term = queries.isEmpty() ? "" : queries.get(0).trim().toLowerCase(Locale.US);
        StringBuilder elements = new StringBuilder();
        int count = 0;
        File[] articles = new File(_root, "edge/publication/" + publication + "/article").listFiles();
        if (articles != null && !term.isEmpty()) {
            java.util.Arrays.sort(articles);
            for (File article : articles) {
                File file = new File(article, "index.json");
                if (!file.isFile()) {
                    continue;
                }
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                Matcher title = TITLE.matcher(text);
                Matcher keywords = KEYWORDS.matcher(text);
                String searched = (title.find() ? title.group(1) : "") + " " + (keywords.find() ? keywords.group(1) : "");
                if (searched.toLowerCase(Locale.US).contains(term)) {
                    elements.append(count++ > 0 ? "," : "").append(text.trim());
                }
            }
        }
        String accept = exchange.getRequestHeaders().getFirst("Accept");
        String self = exchange.getRequestURI().getRawPath().substring("/edge".length()) + "?" + query;
        // the layout link names the layout's entityId and version, as the sample's views do
        String layout = new String(Files.readAllBytes(new File(_root, "edge/publication/" + publication + "/layout/layout1/index.json").toPath()),
                StandardCharsets.UTF_8).trim();
        Matcher layoutId = Pattern.compile("\"entityId\"\\s*:\\s*\"([^\"]*)\"").matcher(layout);
        Matcher layoutVersion = Pattern.compile("\"version\"\\s*:\\s*\"([^\"]*)\"").matcher(layout);
        String body = "{\"entityType\":\"search\",\"entityName\":\"search\",\"entityId\":\"urn:" + json(publication) + ":search\",\"publicationId\":\"" + json(publication)
                + "\",\"title\":\"" + json(term) + "\",\"totalNumberOfItems\":" + count + ",\"_links\":{\"self\":{\"href\":\"" + json(self)
                + "\"},\"layout\":{\"href\":\"/publication/" + json(publication) + "/layout/layout1\",\"entityId\":\""
                + (layoutId.find() ? layoutId.group(1) : "") + "\",\"version\":\"" + (layoutVersion.find() ? layoutVersion.group(1) : "")
                + "\"}},\"_embedded\":{\"layout\":" + layout + ",\"elements\":[" + elements + "]}}";
        send(exchange, 200, accept != null && accept.startsWith("application/vnd.adobe.") ? accept : "application/json",
                body.getBytes(StandardCharsets.UTF_8));
    }

    // ---- entitlement ----

    /**
     * A device whose user is not signed in and owns nothing but the free products. Device
     * registration gives the device an id made from its userClientId and a new ticket; later calls
     * carry that ticket as "Authorization: Bearer" and get it back. The project info advertises
     * sign-in only after offerSignIn, and metering: 3 previews a week, each article previewed
     * counting once; entitlements come back for the free products of es/products.json and the
     * products of entitle(), visibility empty; each product of the file asked about has one offer,
     * free or for sale, with the file's label and description (see {@link #offers}); signing in is
     * refused (the integrator refuses the credentials, the web page redirects with an error, a
     * token gets 401); a receipt is verified (see {@link #verifyReceipt}). Only signInDevice, a test's
     * own call, lists the device as signed in.
     */
    private void entitlement(HttpExchange exchange, String path) throws IOException {
        String method = exchange.getRequestMethod();
        String body = readBody(exchange);
        String ticket = bearerTicket(exchange);

        if (path.equals("/devices") && method.equals("POST")) {
            String clientId = formValues(body, "userClientId").isEmpty() ? UUID.randomUUID().toString() : formValues(body, "userClientId").get(0);
            sendJson(exchange, 200, "{\"deviceId\":\"" + json("d-" + hash(clientId).substring(0, 16)) + "\",\"deviceTicket\":\""
                    + json(UUID.randomUUID().toString()) + "\"}", false);
            return;
        }

        if (path.equals("/integrator/SignInWithCredentials")) {
            send(exchange, 200, "application/xml",
                    "<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"/>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("/signin")) {
            webSignIn(exchange);
            return;
        }

        Matcher matcher = APPLICATION_PATH.matcher(path);
        if (!matcher.matches()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String rest = matcher.group(3) == null ? "" : matcher.group(3);
        if (rest.matches("/integrators/[^/]+/associations") && method.equals("DELETE")) {
            _deviceSignedIn = false;
        }
        String ticketAndDevices = "\"deviceTicket\":\"" + json(ticket) + "\",\"associatedDevices\":"
                + (_deviceSignedIn ? "[{\"id\":\"standin\",\"authToken\":\"standin-token\"}]" : "[]");

        if (rest.isEmpty() && method.equals("GET")) {
            sendJson(exchange, 200, "{" + ticketAndDevices + ",\"authentication\":" + authentication(exchange) + ",\"previewInfo\":"
                    + previewInfo(new ArrayList<String>()) + ",\"projectLevelAuthorization\":{\"duration\":86400}}", true);
        } else if (rest.equals("/receipts") && !verifyReceipt(body)) {
            sendJson(exchange, 400, "{\"httpStatus\":400,\"errorCode\":\"INVALID_PURCHASE\",\"errorMessage\":\"The store holds no such purchase\"}", false);
        } else if (rest.equals("/entitlements") || rest.equals("/receipts")) {
            String entitlements = entitlements(formValues(body, "productId"));
            sendJson(exchange, 200, "{" + ticketAndDevices + ",\"entitlements\":[" + entitlements + "],\"duration\":"
                    + (entitlements.isEmpty() ? 0 : 86400) + "}", true);
        } else if (rest.equals("/offers/products")) {
            sendJson(exchange, 200, "{" + ticketAndDevices + "," + offers(formValues(body, "productId")) + "}", false);
        } else if (rest.equals("/visibility")) {
            sendJson(exchange, 200, "{" + ticketAndDevices + ",\"hash\":\"" + hash(body).substring(0, 16)
                    + "\",\"duration\":0,\"content\":{}}", false);
        } else if (rest.equals("/previews")) {
            sendJson(exchange, 200, "{" + ticketAndDevices + ",\"previewInfo\":" + previewInfo(formValues(body, "contentId")) + "}", false);
        } else if (rest.matches("/integrators/[^/]+/authTokens")) {
            sendJson(exchange, 401, "{\"httpStatus\":401,\"errorCode\":\"Unauthorized\",\"errorMessage\":\"Nobody can sign in\"}", false);
        } else if (rest.matches("/integrators/[^/]+/(associations|errors)")) {
            sendJson(exchange, 200, "{" + ticketAndDevices + "}", false);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** The integrator of offerSignIn, or none. */
    private String authentication(HttpExchange exchange) {
        String version = _signInVersion;
        if (version == null) {
            return "{}";
        }
        String service = base(exchange) + "/es";
        String versionInfo = version.equals("3")
                ? "{\"authentication\":{\"baseUrl\":\"" + service
                        + "/signin?bundleId={bundleId}&bundleVersion={bundleVersion}&uuid={uuid}&redirectUrl={redirectUrl}\"}}"
                : "{\"serviceAuthURL\":\"" + service + "/integrator\"}";
        return "{\"recommendedIntegrator\":\"standin\",\"integrators\":{\"standin\":{\"id\":\"standin\",\"bundleId\":\"p1.reader\","
                + "\"recommendedVersion\":\"" + json(version) + "\",\"versions\":{\"" + json(version) + "\":" + versionInfo + "}}}}";
    }

    /** Counts the articles viewed (once each, while previews remain) and tells the metering state. */
    private synchronized String previewInfo(List<String> viewedIds) {
        for (String id : viewedIds) {
            if (!_consumedPreviews.contains(id) && _remainingPreviews > 0) {
                _consumedPreviews.add(id);
                _remainingPreviews--;
            }
        }
        StringBuilder consumed = new StringBuilder();
        for (String id : _consumedPreviews) {
            consumed.append(consumed.length() > 0 ? "," : "").append('"').append(json(id)).append('"');
        }
        return "{\"enabled\":true,\"period\":\"week\",\"threshold\":3,\"nextPeriodStart\":" + _nextPeriodStart
                + ",\"remainingPreviews\":" + _remainingPreviews + ",\"consumedPreviews\":[" + consumed + "]}";
    }

    /**
     * A receipt ("productId", and "receipt" = {"signedData", "signature"}) that the billing stand-in
     * in this process holds for that product entitles the product from now on, source "receipt",
     * and is answered as /entitlements is; any other is refused. Only a test's own
     * IInAppBillingService.Stub.addPurchase puts a purchase in the store.
     */
    private boolean verifyReceipt(String body) throws IOException {
        List<String> productIds = formValues(body, "productId");
        List<String> receipts = formValues(body, "receipt");
        if (productIds.isEmpty() || receipts.isEmpty()) {
            return false;
        }
        JsonNode receipt;
        try {
            receipt = new ObjectMapper().readTree(receipts.get(0));
        } catch (JsonProcessingException e) {
            return false;
        }
        if (receipt == null || !IInAppBillingService.Stub.holds(productIds.get(0), receipt.path("signedData").asText(), receipt.path("signature").asText())) {
            return false;
        }
        _entitledProducts.put(productIds.get(0), "receipt");
        return true;
    }

    /** The entitlements of the products asked about that are free, bought, or that entitle() named. */
    private String entitlements(List<String> productIds) throws IOException {
        Map<String, String> products = products();
        StringBuilder entitlements = new StringBuilder();
        for (String id : productIds) {
            if (_entitledProducts.containsKey(id) || field(products.getOrDefault(id, ""), FREE).equals("true")) {
                entitlements.append(entitlements.length() > 0 ? "," : "").append("{\"productId\":\"").append(json(id))
                        .append("\",\"sources\":[\"").append(_entitledProducts.getOrDefault(id, "standin")).append("\"]}");
            }
        }
        return entitlements.toString();
    }

    /**
     * One offer for each product asked about that es/products.json lists: available, free or not
     * as the file says, with its label and description. A product the file does not list gets
     * neither metadata nor offer: the app then has no offer for it (a metadata entry alone would
     * still be one, sent to the store for its price).
     */
    private String offers(List<String> productIds) throws IOException {
        Map<String, String> products = products();
        StringBuilder metadata = new StringBuilder();
        StringBuilder offers = new StringBuilder();
        for (String id : productIds) {
            String product = products.get(id);
            if (product == null) {
                continue;
            }
            String separator = metadata.length() > 0 ? "," : "";
            metadata.append(separator).append('"').append(json(id)).append("\":{\"isAvailable\":true,\"isFree\":")
                    .append(field(product, FREE).equals("true")).append('}');
            offers.append(separator).append("{\"type\":\"product\",\"id\":\"").append(json(id)).append("\",\"label\":\"")
                    .append(field(product, LABEL)).append("\",\"description\":\"").append(field(product, DESCRIPTION)).append("\"}");
        }
        return "\"metadata\":{" + metadata + "},\"offers\":[" + offers + "]";
    }

    /** The products of the file es/products.json, each the text of its object by its id. */
    private Map<String, String> products() throws IOException {
        Map<String, String> products = new HashMap<>();
        File file = new File(_root, "es/products.json");
        if (file.isFile()) {
            Matcher product = PRODUCT.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            while (product.find()) {
                products.put(field(product.group(), ID), product.group());
            }
        }
        return products;
    }

    /** A string (as written, escapes kept) or literal field of a product's object, or "". */
    private static String field(String product, Pattern field) {
        Matcher matcher = field.matcher(product);
        return matcher.find() ? (matcher.group(1) != null ? matcher.group(1) : matcher.group(2)) : "";
    }

    /**
     * The web sign-in page: it refuses at once, redirecting to the app's redirectUrl with its
     * {?errorCode,errorMessage,requestId} filled in.
     */
    private void webSignIn(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        List<String> redirect = formValues(query == null ? "" : query, "redirectUrl");
        if (redirect.isEmpty()) {
            send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        String location = redirect.get(0).replaceAll("\\{\\?[^}]*\\}",
                "?errorCode=error&errorMessage=Nobody%20can%20sign%20in&requestId=" + UUID.randomUUID());
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/html", new byte[0]);
    }

    // ---- preview app (amas) and push registration ----

    private final List<String> _pushRegistrations = new ArrayList<>();

    /**
     * {@code GET /amas/permissions}: the accounts and projects of the signed-in preview user, the
     * file amas/permissions.json; without a bearer token, 401. {@code POST /push/devices} (the
     * publication's registerDeviceForPushNotifications link): the device registration form is
     * kept (see {@link #getPushRegistrations()}) and answered 201.
     */
    private void previewAndPush(HttpExchange exchange, String path) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (path.equals("/amas/permissions") && exchange.getRequestMethod().equals("GET")) {
            if (authorization == null || !authorization.startsWith("Bearer ") || authorization.trim().length() <= 7) {
                send(exchange, 401, "text/plain", new byte[0]);
            } else {
                serveFile(exchange, "/amas", "amas", ".json");
            }
        } else if (path.equals("/push/devices") && exchange.getRequestMethod().equals("POST")) {
            String form = readBody(exchange);
            synchronized (_pushRegistrations) {
                _pushRegistrations.add("x-tenant-id=" + exchange.getRequestHeaders().getFirst("x-tenant-id") + "&x-notification-client-id="
                        + exchange.getRequestHeaders().getFirst("x-notification-client-id") + "&" + form);
            }
            send(exchange, 201, "text/plain", new byte[0]);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /**
     * The push registrations received, oldest first: the x-tenant-id and x-notification-client-id
     * headers, then the form, as one form-encoded line each.
     */
    public List<String> getPushRegistrations() {
        synchronized (_pushRegistrations) {
            return new ArrayList<>(_pushRegistrations);
        }
    }

    private static String bearerTicket(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ") && authorization.length() > 7) {
            return authorization.substring(7).trim();
        }
        return UUID.randomUUID().toString();
    }

    private static List<String> formValues(String form, String name) throws IOException {
        List<String> values = new ArrayList<>();
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && URLDecoder.decode(pair.substring(0, equals), "UTF-8").equals(name)) {
                values.add(URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return values;
    }

    /** Signed answers carry a signature of their body, as the app stores and sends back. */
    private void sendJson(HttpExchange exchange, int status, String body, boolean signed) throws IOException {
        if (signed) {
            exchange.getResponseHeaders().set("x-es-signature", Base64.getEncoder().encodeToString(hash(body).getBytes(StandardCharsets.UTF_8)));
            exchange.getResponseHeaders().set("x-es-signing-key-id", "standin-key-1");
        }
        send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers ----

    private static String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        return "http://" + host;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean noBody = exchange.getRequestMethod().equals("HEAD") || status == 304;
        exchange.sendResponseHeaders(status, noBody ? -1 : (body.length == 0 ? -1 : body.length));
        if (!noBody && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Pattern productField(String name) {
        return Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(\\w+))");
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
