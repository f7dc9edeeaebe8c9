// Stand-in for the chat service and its token server, which can't be had here: a small HTTP server
// that keeps each site's conversations, messages, media, glance and configuration states in memory.
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Started as {@code StubServer <port> <clientId>:<secret>:<scope>[,<scope>...] ...}; port 0 takes a free one.
 */
public class StubServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final long TOKEN_SECONDS = 3600;

    private final HttpServer server;
    private final Map<String, String[]> apps = new HashMap<>();
    private final Map<String, String> tokenApps = new HashMap<>();
    private final Map<String, Long> tokenExpiries = new HashMap<>();
    private final Map<String, ObjectNode> conversations = new LinkedHashMap<>();
    private final Map<String, List<ObjectNode>> messages = new HashMap<>();
    private final Map<String, Set<String>> rosters = new HashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private final Map<String, JsonNode> states = new HashMap<>();

    public static void main(String[] args) throws IOException {
        StubServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Listening on http://localhost:" + server.port());
    }

    public static StubServer start(int port, String... apps) throws IOException {
        return new StubServer(port, apps);
    }

    private StubServer(int port, String... apps) throws IOException {
        for (String app : apps) {
            String[] parts = app.split(":", 3);
            this.apps.put(parts[0], new String[]{parts[1], parts[2].replace(',', ' ')});
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The state last set, as {@code glance} or {@code configuration}, for a key in a site's conversation.
     */
    public synchronized JsonNode state(String kind, String key, String cloudId, String conversationId) {
        return states.get(kind + " " + key + " " + cloudId + "/" + conversationId);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] out = new byte[0];
        try {
            Object result = route(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                query(exchange.getRequestURI().getRawQuery()), read(exchange.getRequestBody()),
                exchange.getRequestHeaders().getFirst("Authorization"));
            if (result == null) {
                status = 204;
            } else {
                out = result instanceof byte[] ? (byte[]) result : JSON.writeValueAsBytes(result);
            }
        } catch (Failure e) {
            status = e.status;
        } catch (IOException | RuntimeException e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private Object route(String call, Map<String, String> query, byte[] body, String authorization) throws IOException {
        String[] p;
        if (call.equals("POST /oauth/token")) {
            return token(JSON.readTree(body));
        }
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        String app = tokenApps.get(token);
        if (app == null || tokenExpiries.get(token) < System.currentTimeMillis()) {
            throw new Failure(401);
        }
        if (call.equals("POST /render")) {
            return html(JSON.readTree(body));
        }
        if ((p = match("POST /(glance|configuration)/([^/]+)/state", call)) != null) {
            JsonNode state = JSON.readTree(body);
            String name = p[0] + " " + p[1] + " " + state.path("context").path("cloudId").asText() + "/" + state.path("context").path("conversationId").asText();
            states.put(name, state.get(p[0].equals("glance") ? "label" : "configured"));
            System.out.println(name + " set to " + states.get(name));
            return null;
        }
        if ((p = match("GET /site/([^/]+)/user/([^/]+)", call)) != null) {
            if (!apps.containsKey(p[1])) {
                throw new Failure(404);
            }
            return JSON.createObjectNode().put("id", p[1]).put("cloudId", p[0]);
        }
        if ((p = match("GET /site/([^/]+)/conversation", call)) != null) {
            return list(p[0], query);
        }
        if ((p = match("POST /site/([^/]+)/conversation", call)) != null) {
            ObjectNode conversation = JSON.createObjectNode().put("id", UUID.randomUUID().toString()).put("cloudId", p[0]).put("archived", false);
            update(conversation, JSON.readTree(body), app, "created");
            rosters.put(p[0] + "/" + conversation.get("id").asText(), new LinkedHashSet<>(Arrays.asList(app)));
            return conversation;
        }
        p = match("(\\w+) /site/([^/]+)/conversation/([^/]+)(.*)", call);
        ObjectNode conversation = p == null ? null : conversations.get(p[1] + "/" + p[2]);
        if (conversation == null) {
            throw new Failure(404);
        }
        return inConversation(p[0] + " " + p[3], p[1] + "/" + p[2], conversation, query, body, app);
    }

    private Object inConversation(String call, String where, ObjectNode conversation, Map<String, String> query, byte[] body, String app) throws IOException {
        String[] p;
        List<ObjectNode> posted = messages.computeIfAbsent(where, w -> new ArrayList<>());
        switch (call) {
            case "GET ":
                return conversation;
            case "PATCH ":
                update(conversation, JSON.readTree(body), app, "updated");
                return null;
            case "PUT /archive":
            case "PUT /unarchive":
                conversation.put("archived", call.equals("PUT /archive"));
                System.out.println("conversation " + where + " " + call.substring(5) + "d");
                return null;
            case "GET /roster":
                return rosters.get(where);
            case "POST /message":
                JsonNode sent = JSON.readTree(body);
                ObjectNode message = JSON.createObjectNode().put("id", UUID.randomUUID().toString()).put("sender", app);
                message.set("body", sent.has("body") ? sent.get("body") : paragraph(sent.path("text").asText()));
                posted.add(message);
                rosters.get(where).add(app);
                System.out.println("message " + message.get("id").asText() + " posted in " + where + " by " + app);
                return message;
            case "GET /message":
                int from = query.containsKey("cursor") ? indexOf(posted, query.get("cursor")) + 1 : 0;
                int to = Math.min(posted.size(), from + Integer.parseInt(query.getOrDefault("limit", "50")));
                return page(posted.subList(from, to), to < posted.size() ? posted.get(to - 1).get("id").asText() : null);
            case "GET /message/recent":
                return page(posted.subList(Math.max(0, posted.size() - Integer.parseInt(query.getOrDefault("limit", "20"))), posted.size()), null);
            case "POST /media":
                String id = UUID.randomUUID().toString();
                media.put(where + "/" + id, body);
                System.out.println("media " + id + " stored in " + where + " (" + body.length + " bytes)");
                return id;
            default:
        }
        if ((p = match("GET /message/([^/]+)", call)) != null) {
            return posted.get(indexOf(posted, p[0]));
        }
        if ((p = match("GET /message/([^/]+)/context", call)) != null) {
            int at = indexOf(posted, p[0]);
            return page(posted.subList(Math.max(0, at - Integer.parseInt(query.getOrDefault("before", "0"))),
                Math.min(posted.size(), at + 1 + Integer.parseInt(query.getOrDefault("after", "0")))), null);
        }
        if ((p = match("GET /media/([^/]+)", call)) != null && media.containsKey(where + "/" + p[0])) {
            return media.get(where + "/" + p[0]);
        }
        throw new Failure(404);
    }

    private ObjectNode token(JsonNode request) {
        String[] app = apps.get(request.path("client_id").asText());
        // Only the client id and secret are checked, and grant_type is ignored, whereas an OAuth
        // 2.0 token endpoint rejects a request without a supported grant type. A failure answers
        // 401 with an empty body rather than the JSON error object OAuth 2.0 defines.
        if (app == null || !app[0].equals(request.path("client_secret").asText())) {
            throw new Failure(401);
        }
        String token = UUID.randomUUID().toString();
        tokenApps.put(token, request.path("client_id").asText());
        tokenExpiries.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        return JSON.createObjectNode().put("access_token", token).put("token_type", "Bearer")
            .put("expires_in", TOKEN_SECONDS).put("scope", app[1]);
    }

    private ObjectNode list(String cloudId, Map<String, String> query) {
        String text = query.getOrDefault("query", "").toLowerCase();
        List<ObjectNode> found = conversations.values().stream()
            .filter(c -> c.get("cloudId").asText().equals(cloudId))
            .filter(c -> Boolean.parseBoolean(query.get("include-private")) || !c.path("privacy").asText().equals("private"))
            .filter(c -> Boolean.parseBoolean(query.get("include-archived")) || !c.get("archived").asBoolean())
            .filter(c -> c.path("name").asText().toLowerCase().contains(text))
            .collect(Collectors.toList());
        if (query.containsKey("sort")) {
            Comparator<ObjectNode> byName = Comparator.comparing(c -> c.path("name").asText());
            found.sort(query.get("sort").equals("desc") ? byName.reversed() : byName);
        }
        int from = Integer.parseInt(query.getOrDefault("cursor", "0"));
        int to = Math.min(found.size(), from + Integer.parseInt(query.getOrDefault("limit", "50")));
        ObjectNode page = JSON.createObjectNode().put("cursor", to < found.size() ? String.valueOf(to) : null);
        page.set("values", JSON.valueToTree(found.subList(from, to)));
        return page;
    }

    private void update(ObjectNode conversation, JsonNode request, String app, String change) {
        for (String field : new String[]{"name", "privacy", "topic"}) {
            if (request.hasNonNull(field)) {
                conversation.put(field, request.get(field).asText());
            }
        }
        String where = conversation.get("cloudId").asText() + "/" + conversation.get("id").asText();
        conversations.put(where, conversation);
        System.out.println("conversation " + where + " " + change + " by " + app + ": " + conversation);
    }

    private static ObjectNode page(List<ObjectNode> messages, String next) {
        ObjectNode page = JSON.createObjectNode();
        page.set("messages", JSON.valueToTree(messages));
        page.putObject("links").put("next", next);
        return page;
    }

    private static JsonNode paragraph(String text) {
        ObjectNode document = JSON.createObjectNode().put("version", 1).put("type", "doc");
        ArrayNode paragraph = document.putArray("content").addObject().put("type", "paragraph").putArray("content");
        paragraph.addObject().put("type", "text").put("text", text);
        return document;
    }

    private static String html(JsonNode node) {
        if (node.has("text")) {
            return node.get("text").asText().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
        StringBuilder inner = new StringBuilder();
        node.path("content").forEach(child -> inner.append(html(child)));
        return node.path("type").asText().equals("paragraph") ? "<p>" + inner + "</p>" : inner.toString();
    }

    private static int indexOf(List<ObjectNode> messages, String id) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).get("id").asText().equals(id)) {
                return i;
            }
        }
        throw new Failure(404);
    }

    private static String[] match(String pattern, String call) {
        Matcher m = Pattern.compile(pattern).matcher(call);
        if (!m.matches()) {
            return null;
        }
        String[] groups = new String[m.groupCount()];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = m.group(i + 1);
        }
        return groups;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        return query;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static class Failure extends RuntimeException {
        private final int status;

        Failure(int status) {
            this.status = status;
        }
    }
}
