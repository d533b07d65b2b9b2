// Stand-in for the app's backend server: the mobile/* endpoints the app calls, on 127.0.0.1, with accounts, forms,
// areas of interest and earlier entries read from stubs/backend/data.json and what the app sends kept in memory.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubBackend {
    // The plain-text answers, as the app's UtilHelper constants spell them.
    static final String DATA_SUCCESS = "Data entry submitted successfully";
    static final String ACCOUNT_INUSE = "Account already in use, Logout from other device";
    static final String UNSUCCESSFUL = "unsuccessful";
    static final String INSUFFICIENT_BALANCE = "Insufficient balance, please top up your account.";
    static final String EXPIRED = "expired";
    static final String EXPIRED_LOGIN = "Account has Expired or Inactive";
    static final String INVALID_PASSWORD = "Invalid password, Contact Administrator";
    static final String INVALID_USERNAME = "Invalid username";
    static final String UNASSIGNED = "You have been unassigned from this project, Kindly refresh";
    private static final String[] USER_KEYS = {"userid", "username", "fullname", "email", "company", "phone", "type"};
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** One kept entry: its owner, its form and the {"data", "location"} object get-entries hands out. */
    private record Entry(int userId, int formId, ObjectNode item) {}

    private final JsonNode data;
    // Users by name; their "balance" and login "host" change in memory as requests come.
    private final Map<String, ObjectNode> users = new LinkedHashMap<>();
    private final List<Entry> entries = new ArrayList<>();
    private final Map<String, List<JsonNode>> tracks = new HashMap<>();
    private final Path uploads;
    private final HttpServer server;

    private StubBackend(int port, File dataFile) throws IOException {
        data = MAPPER.readTree(dataFile);
        for (JsonNode u : data.path("users")) users.put(u.path("username").asText(), (ObjectNode) u);
        for (JsonNode e : data.path("entries")) {
            if (!addEntry(e.path("userid").asInt(), e.path("formid").asInt(), e.get("data")))
                throw new IOException("entry without latitude/longitude in " + dataFile);
        }
        uploads = Paths.get(System.getProperty("stubbackend.uploads",
                new File(System.getProperty("java.io.tmpdir"), "stub-backend-uploads").getPath()));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/mobile/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1:port with the accounts, forms and entries of dataFile. */
    public static StubBackend start(int port, File dataFile) throws IOException {
        return new StubBackend(port, dataFile);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port, new File("stubs/backend/data.json"));
        System.out.println("Stub backend listening on http://127.0.0.1:" + port + "/");
        Thread.currentThread().join();
    }

    /** Entries held for the user and form (the data file's first, then those received), oldest first. */
    public synchronized List<JsonNode> getEntries(String username, int formId) {
        ObjectNode u = users.get(username);
        return u == null ? Collections.emptyList() : new ArrayList<>(entriesOf(u.path("userid").asInt(), formId));
    }

    /** Track points received for the user, in the order received. */
    public synchronized List<JsonNode> getTracks(String username) {
        return new ArrayList<>(tracks.getOrDefault(username, Collections.emptyList()));
    }

    /** The device the user is logged in from, or null. */
    public synchronized String getLoginHost(String username) {
        ObjectNode u = users.get(username);
        return u == null || !u.has("host") ? null : u.get("host").asText();
    }

    /** Entries the user may still submit, or -1 for an unknown user. */
    public synchronized int getBalance(String username) {
        ObjectNode u = users.get(username);
        return u == null ? -1 : u.path("balance").asInt();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring("/mobile/".length());
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("version") && method.equals("GET")) {
                send(ex, 200, data.path("version").asText());
                return;
            }
            if (path.equals("login") && method.equals("POST")) {
                send(ex, 200, login(form(body)));
                return;
            }
            if (authenticate(ex.getRequestHeaders().getFirst("Authorization")) == null) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stub backend\"");
                send(ex, 401, "");
                return;
            }
            if (path.equals("upload-file")) {
                chunk(ex, method, body);
                return;
            }
            if (!method.equals("POST")) {
                send(ex, 405, "");
                return;
            }
            Map<String, List<String>> p = form(body);
            String answer = switch (path) {
                case "my-forms" -> myForms(p);
                case "get-entries" -> getEntries(p);
                case "submit-data" -> submit(p);
                case "post-track" -> postTrack(p);
                case "logout" -> logout(p);
                default -> null;
            };
            send(ex, answer == null ? 404 : 200, answer == null ? "" : answer);
        } catch (Exception e) {
            send(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    private String login(Map<String, List<String>> p) {
        ObjectNode u = users.get(one(p, "username"));
        if (u == null) return INVALID_USERNAME;
        if (!u.path("password").asText().equals(one(p, "password"))) return INVALID_PASSWORD;
        if (!u.path("active").asBoolean()) return EXPIRED_LOGIN;
        String host = one(p, "host") == null ? "" : one(p, "host");
        if (u.has("host") && !u.get("host").asText().equals(host)) return ACCOUNT_INUSE;
        u.put("host", host);
        ObjectNode out = MAPPER.createObjectNode();
        for (String k : USER_KEYS) out.put(k, u.get(k));
        return out.toString();
    }

    private String myForms(Map<String, List<String>> p) {
        String name = one(p, "username");
        if (name == null) return UNSUCCESSFUL;
        ArrayNode out = MAPPER.createArrayNode();
        for (JsonNode f : data.path("forms")) {
            if (!assigned(f, name)) continue;
            ObjectNode o = out.addObject();
            o.put("form", f.get("form"));
            o.put("lois", f.has("lois") ? f.get("lois") : MAPPER.createArrayNode());
        }
        return out.toString();
    }

    private String getEntries(Map<String, List<String>> p) {
        Integer userId = num(p, "userid"), formId = num(p, "formid"), page = num(p, "page"), limit = num(p, "limit");
        if (userId == null || formId == null || page == null || limit == null || limit < 1) return UNSUCCESSFUL;
        ObjectNode u = userById(userId);
        if (u == null || !assigned(formById(formId), u.path("username").asText())) return UNASSIGNED;
        List<ObjectNode> mine = entriesOf(userId, formId);
        Collections.reverse(mine);
        ArrayNode out = MAPPER.createArrayNode();
        long from = (page - 1L) * limit, to = Math.min(mine.size(), page * (long) limit);
        for (long i = Math.max(0, from); page > 0 && i < to; i++) out.add(mine.get((int) i));
        return out.toString();
    }

    private String submit(Map<String, List<String>> p) {
        ObjectNode u = users.get(one(p, "username"));
        Integer userId = num(p, "userid"), formId = num(p, "formid");
        JsonNode entry = parse(one(p, "data"));
        if (u == null || userId == null || userId != u.path("userid").asInt() || formId == null
                || entry == null || !entry.isObject()) return UNSUCCESSFUL;
        if (!u.path("active").asBoolean()) return EXPIRED;
        if (!assigned(formById(formId), u.path("username").asText())) return UNASSIGNED;
        if (u.path("balance").asInt() <= 0) return INSUFFICIENT_BALANCE;
        if (!addEntry(userId, formId, entry)) return UNSUCCESSFUL;
        u.put("balance", u.path("balance").asInt() - 1);
        return DATA_SUCCESS;
    }

    private String postTrack(Map<String, List<String>> p) {
        Integer userId = num(p, "userid");
        ObjectNode u = userId == null ? null : userById(userId);
        JsonNode points = parse(one(p, "tracks"));
        if (u == null || points == null || !points.isArray()) return UNSUCCESSFUL;
        if (!u.path("active").asBoolean()) return EXPIRED;
        List<JsonNode> kept = tracks.computeIfAbsent(u.path("username").asText(), k -> new ArrayList<>());
        for (JsonNode point : points) kept.add(point);
        return "true";
    }

    // A device sends one or more "host" fields; logging out frees the account whichever device it was taken from.
    private String logout(Map<String, List<String>> p) {
        ObjectNode u = users.get(one(p, "username"));
        if (u == null) return "false";
        u.remove("host");
        return "true";
    }

    // Chunk upload: GET asks what is held of "filename"; POST appends the multipart part named by "partname".
    private void chunk(HttpExchange ex, String method, byte[] body) throws Exception {
        Headers h = ex.getRequestHeaders();
        String name = h.getFirst("filename") == null ? "" : new File(h.getFirst("filename")).getName();
        if (name.isEmpty() || name.equals("..") || !(method.equals("GET") || method.equals("POST"))) {
            send(ex, 400, "");
            return;
        }
        Path file = uploads.resolve(name);
        if (method.equals("GET")) {
            long length = Long.parseLong(String.valueOf(h.getFirst("length")));
            byte[] held = Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
            // Bytes that reach the announced length but are not that file are stale: start again.
            if (held.length >= length && !sha1(held).equalsIgnoreCase(String.valueOf(h.getFirst("checksum")))) {
                Files.deleteIfExists(file);
                held = new byte[0];
            }
            ex.getResponseHeaders().set("isexists", String.valueOf(held.length > 0));
            ex.getResponseHeaders().set("length", String.valueOf(held.length));
            ex.getResponseHeaders().set("checksum", sha1(held));
            send(ex, 200, "");
            return;
        }
        byte[] part = part(body, h.getFirst("Content-Type"), h.getFirst("partname"));
        if (part == null) {
            send(ex, 400, "");
            return;
        }
        Files.createDirectories(uploads);
        Files.write(file, part, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        ex.getResponseHeaders().set("length", String.valueOf(Files.size(file)));
        send(ex, 200, "");
    }

    /** The content of the multipart/form-data part called name, or null. */
    private static byte[] part(byte[] body, String contentType, String name) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0 || name == null) return null;
        String delimiter = "--" + contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String s = new String(body, ISO_8859_1); // one char per byte, so indexes are byte offsets
        for (int i = s.indexOf(delimiter); i >= 0; ) {
            int next = s.indexOf("\r\n" + delimiter, i + delimiter.length());
            int headersEnd = s.indexOf("\r\n\r\n", i);
            if (next < 0 || headersEnd < 0 || headersEnd > next) return null;
            if (s.substring(i, headersEnd).contains("; name=\"" + name + "\"")) {
                return Arrays.copyOfRange(body, headersEnd + 4, next);
            }
            i = next + 2;
        }
        return null;
    }

    private boolean addEntry(int userId, int formId, JsonNode entry) {
        double lat = number(entry == null ? null : entry.get("latitude"));
        double lng = number(entry == null ? null : entry.get("longitude"));
        if (Double.isNaN(lat) || Double.isNaN(lng)) return false;
        ObjectNode item = MAPPER.createObjectNode();
        item.put("data", entry);
        ObjectNode location = item.putObject("location");
        location.put("type", "Point");
        ArrayNode coordinates = location.putArray("coordinates");
        coordinates.add(lng);
        coordinates.add(lat);
        entries.add(new Entry(userId, formId, item));
        return true;
    }

    private List<ObjectNode> entriesOf(int userId, int formId) {
        List<ObjectNode> out = new ArrayList<>();
        for (Entry e : entries) if (e.userId() == userId && e.formId() == formId) out.add(e.item());
        return out;
    }

    private ObjectNode authenticate(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), ISO_8859_1);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        ObjectNode u = colon < 0 ? null : users.get(pair.substring(0, colon));
        return u != null && u.path("password").asText().equals(pair.substring(colon + 1)) ? u : null;
    }

    private ObjectNode userById(int userId) {
        for (ObjectNode u : users.values()) if (u.path("userid").asInt() == userId) return u;
        return null;
    }

    private JsonNode formById(int formId) {
        for (JsonNode f : data.path("forms")) if (f.path("form").path("formid").asInt() == formId) return f;
        return null;
    }

    private static boolean assigned(JsonNode form, String username) {
        if (form != null) for (JsonNode u : form.path("users")) if (u.asText().equals(username)) return true;
        return false;
    }

    private static double number(JsonNode n) {
        if (n == null || n.isNull()) return Double.NaN;
        if (n.isNumber()) return n.asDouble();
        try {
            return Double.parseDouble(n.asText().trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static JsonNode parse(String json) {
        try {
            return json == null ? null : MAPPER.readTree(json);
        } catch (IOException e) {
            return null;
        }
    }

    private static String one(Map<String, List<String>> p, String key) {
        List<String> values = p.get(key);
        return values == null ? null : values.get(0);
    }

    private static Integer num(Map<String, List<String>> p, String key) {
        try {
            return Integer.valueOf(String.valueOf(one(p, key)).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, List<String>> form(byte[] body) {
        Map<String, List<String>> p = new HashMap<>();
        for (String pair : new String(body, UTF_8).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
            p.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return p;
    }

    private static String sha1(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.getBytes(UTF_8);
        boolean json = text.startsWith("[") || text.startsWith("{");
        ex.getResponseHeaders().set("Content-Type", (json ? "application/json" : "text/plain") + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }
}
