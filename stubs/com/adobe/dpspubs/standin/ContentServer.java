package com.adobe.dpspubs.standin;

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
import java.util.List;
import java.util.Locale;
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
 * <li>{@code /es/...}: the entitlement service of a device whose user is not signed in and owns
 * nothing (see {@link #entitlement}).</li>
 * <li>{@code /log/...}: 200.</li>
 * <li>any other path: the file of the www folder, or 404.</li>
 * </ul>
 * In JSON and XML files, {{base}} stands for this server's own address as the client called it
 * (http://host:port) and {{request}} for the path and query of the request below its service,
 * which is what a publication gives as its self and latestVersion hrefs.
 */
public class ContentServer {

    public static final int DEFAULT_PORT = 8380;
    public static final String DEFAULT_FOLDER = "stubs/content-server";

    private static final Pattern APPLICATION_PATH = Pattern.compile("^/devices/([^/]+)/applications/([^/]+)(/.*)?$");

    private final File _root;
    private HttpServer _server;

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

    public synchronized void stop() {
        if (_server != null) {
            _server.stop(0);
            _server = null;
        }
    }

    /** The folder served. */
    public File getRoot() {
        return _root;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        if (path.equals("/config") || path.startsWith("/config/")) {
            serveFile(exchange, "/config", "config", ".xml");
        } else if (path.equals("/edge") || path.startsWith("/edge/")) {
            serveFile(exchange, "/edge", "edge", null);
        } else if (path.startsWith("/es/")) {
            entitlement(exchange, path.substring("/es".length()));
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
            file = new File(file, "index.json");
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

    // ---- entitlement ----

    /**
     * A device whose user is not signed in and owns nothing. Device registration gives the device
     * an id made from its userClientId and a new ticket; later calls carry that ticket as
     * "Authorization: Bearer" and get it back. The project info advertises no sign-in (no
     * integrator) and no metering; entitlements, offers and visibility come back empty; signing
     * in is refused (401); a receipt is refused (400).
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

        Matcher matcher = APPLICATION_PATH.matcher(path);
        if (!matcher.matches()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String rest = matcher.group(3) == null ? "" : matcher.group(3);
        String ticketAndDevices = "\"deviceTicket\":\"" + json(ticket) + "\",\"associatedDevices\":[]";

        if (rest.isEmpty() && method.equals("GET")) {
            sendJson(exchange, 200, "{" + ticketAndDevices + ",\"authentication\":{},\"previewInfo\":{\"enabled\":false},"
                    + "\"projectLevelAuthorization\":{\"duration\":86400}}", true);
        } else if (rest.equals("/entitlements")) {
            sendJson(exchange, 200, "{" + ticketAndDevices + ",\"entitlements\":[],\"duration\":0}", true);
        } else if (rest.equals("/offers/products")) {
            sendJson(exchange, 200, "{" + ticketAndDevices + ",\"metadata\":{},\"offers\":[]}", false);
        } else if (rest.equals("/visibility")) {
            sendJson(exchange, 200, "{" + ticketAndDevices + ",\"hash\":\"" + hash(body).substring(0, 16)
                    + "\",\"duration\":0,\"content\":{}}", false);
        } else if (rest.equals("/previews")) {
            sendJson(exchange, 200, "{" + ticketAndDevices + ",\"previewInfo\":{\"enabled\":false}}", false);
        } else if (rest.equals("/receipts")) {
            sendJson(exchange, 400, "{\"httpStatus\":400,\"errorCode\":\"InvalidReceipt\",\"errorMessage\":\"No purchase can be verified\"}", false);
        } else if (rest.matches("/integrators/[^/]+/authTokens")) {
            sendJson(exchange, 401, "{\"httpStatus\":401,\"errorCode\":\"Unauthorized\",\"errorMessage\":\"Nobody can sign in\"}", false);
        } else if (rest.matches("/integrators/[^/]+/(associations|errors)")) {
            sendJson(exchange, 200, "{" + ticketAndDevices + "}", false);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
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

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
