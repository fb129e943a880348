package com.gartetec.iq.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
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
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the IQ server: a small working replacement, written from the calls that RestClient
 * makes, for tests and the example. It listens on loopback only and keeps all data in memory.
 * Users, their passwords and the seed records of the collections that the client never creates
 * come from seed.json beside this file. Start it with: IqServer [port].
 */
public final class IqServer {

    static final String SESSION_COOKIE = "com.gartetec.iq.cdm.session";
    static final String CHALLENGE = "Basic realm=\"local\", charset=\"UTF-8\"";
    static final DateTimeFormatter COOKIE_DATE =
        DateTimeFormatter.ofPattern("EEE, dd-MMM-yy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    static final String LABEL_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    static final String CLASS_KEY_CHARS = LABEL_CHARS + "|~";
    static final Map<String, String> SEED_PATHS = Map.of(
        "/metaapi/divisions", "divisions", "/rbac/groups", "groups", "/rbac/roles", "roles",
        "/rbac/perms", "perms", "/rbac/role-templates", "roleTemplates", "/rbac/perm-assigns", "permAssigns",
        "/rbac/role-assigns", "roleAssigns", "/rbac/group-assigns", "groupAssigns");

    final ObjectMapper om = new ObjectMapper();
    final SecureRandom random = new SecureRandom();
    final HttpServer server;
    final String base;
    final JsonNode seed;

    /** session id to user label */
    final Map<String, String> sessions = new HashMap<>();
    /** freezeCode to the class records, keyed by name and field */
    final Map<Integer, Map<String, JsonNode>> classes = new HashMap<>();
    final Map<String, ObjectNode> units = new LinkedHashMap<>();
    final String rootId = UUID.randomUUID().toString();
    final Map<String, ObjectNode> projects = new LinkedHashMap<>();
    final List<String> issuedLabels = new ArrayList<>();
    /** project label to the session that locks it */
    final Map<String, String> locks = new HashMap<>();
    /** stored objects by path, each {"@","@p","@m","@w"} */
    final TreeMap<String, ObjectNode> objects = new TreeMap<>();
    /** project label to its persons by person label */
    final Map<String, Map<String, ObjectNode>> persons = new HashMap<>();
    /** project label and key to the blob's metadata and bytes */
    final Map<String, Blob> blobs = new TreeMap<>();
    final Map<String, Deque<List<Change>>> undoStacks = new HashMap<>();
    final Map<String, Deque<List<Change>>> redoStacks = new HashMap<>();
    boolean undoActivated = true;
    int undoLimit = 20;

    record Blob(ObjectNode metaData, byte[] bytes) {}

    /** One object changed by an action: its state before and after (null where it is absent). */
    record Change(String path, ObjectNode before, ObjectNode after) {}

    record Reply(int status, String contentType, byte[] body, Map<String, String> headers) {}

    static final class Problem extends RuntimeException {
        final int status;

        Problem(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }

    public IqServer(int port, JsonNode seed) throws IOException {
        this.seed = seed;
        final ObjectNode root = om.createObjectNode();
        root.put("id", rootId);
        root.set("name", om.createObjectNode().put("en", "Root"));
        root.putNull("parentId");
        units.put(rootId, root);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts a server on the given port (0 picks a free one) with the seed file on the class path. */
    public static IqServer start(int port) throws IOException {
        try (InputStream in = IqServer.class.getResourceAsStream("seed.json")) {
            final IqServer s = new IqServer(port, new ObjectMapper().readTree(in));
            s.server.start();
            return s;
        }
    }

    public String url() {
        return base;
    }

    public static void main(String[] args) throws IOException {
        final IqServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("IQ stand-in server listening on " + s.url());
    }

    void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            final byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(ex, body);
            }
        } catch (Problem p) {
            reply = problem(p.status, p.getMessage());
        } catch (RuntimeException | IOException e) {
            reply = problem(400, String.valueOf(e.getMessage()));
        }
        reply.headers().forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        if (reply.contentType() != null) {
            ex.getResponseHeaders().set("Content-Type", reply.contentType());
        }
        final byte[] bytes = reply.body();
        ex.sendResponseHeaders(reply.status(), bytes == null || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (bytes != null) out.write(bytes);
        }
    }

    Reply route(HttpExchange ex, byte[] body) throws IOException {
        final String method = ex.getRequestMethod();
        final String path = ex.getRequestURI().getPath();
        final Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
        final String session = session(ex);

        if (path.equals("/metaapi/serverInfo") && method.equals("GET")) {
            return serverInfo(ex, session);
        }
        if (path.equals("/api/classes") && method.equals("POST")) {
            return postClasses(intParam(q, "freezeCode"), body);
        }
        if (session == null) {
            return status(401);
        }
        final String[] seg = path.substring(1).split("/");
        final String id = seg.length > 2 ? seg[2] : null;
        switch (method + " " + seg[0] + "/" + (seg.length > 1 ? seg[1] : "")) {
            case "DELETE metaapi/session":
                sessions.remove(session);
                return new Reply(200, null, null, Map.of("Set-Cookie",
                    SESSION_COOKIE + "=; Path=/; Expires=" + COOKIE_DATE.format(Instant.now().minusSeconds(3600))));
            case "GET api/classes": return getClasses(intParam(q, "freezeCode"));
            case "POST metaapi/bus": return postUnit(param(q, "parentId"), body);
            case "PATCH metaapi/bus": return patchUnit(id, body);
            case "DELETE metaapi/bus": return deleteUnit(id);
            case "POST metaapi/project-labels": return newLabel();
            case "POST metaapi/projects": return postProject(q, body);
            case "PATCH metaapi/projects": return patchProject(id, body);
            case "DELETE metaapi/projects": return deleteProject(id, session);
            case "POST metaapi/project-locks": return lock(om.readTree(body).path("label").asText(), session);
            case "DELETE metaapi/project-locks": return unlock(id, session);
            case "POST api/blobs": return postBlob(param(q, "metaData"), body);
            case "DELETE api/blobs": return deleteBlobs(param(q, "projectLabel"), q.getOrDefault("key", List.of()));
            case "GET api/blobs": return getBlob(q);
            case "GET users/me": return json(200, om.createArrayNode().add(user(sessions.get(session))));
            default: return routeMore(method, seg, q, body, session);
        }
    }

    /** The other routes: objects, persons, candidates, undo and the plain collections. */
    Reply routeMore(String method, String[] seg, Map<String, List<String>> q, byte[] body, String session) throws IOException {
        switch (method + " " + String.join("/", seg)) {
            case "POST api/objects", "POST api/project-settings": return postObjects(body);
            case "GET api/objects": return queryObjects(param(q, "path"), q);
            case "GET persons": return queryPersons(param(q, "project"), param(q, "person"));
            case "POST candidates": return postCandidates(param(q, "projectLabel"), body);
            case "GET metaapi/actions/undo": return step(param(q, "projectLabel"), undoStacks, redoStacks, true);
            case "GET metaapi/actions/redo": return step(param(q, "projectLabel"), redoStacks, undoStacks, false);
            case "GET metaapi/actions/settings": return undoSettings(q);
            default: break;
        }
        if (method.equals("GET") && seg.length == 4 && seg[1].equals("projects") && seg[3].equals("getLockingUser")) {
            requireProject(seg[2]);
            final String holder = locks.get(seg[2]);
            final ArrayNode users = om.createArrayNode();
            if (holder != null) users.add(sessions.getOrDefault(holder, ""));
            return json(200, users);
        }
        if (method.equals("GET") && seg.length == 3 && seg[0].equals("api") && seg[1].equals("objects")) {
            return queryObjects(seg[2], q);
        }
        if (method.equals("GET") && seg.length == 2 && seg[0].equals("persons")) {
            return queryPersons(param(q, "project"), seg[1]);
        }
        if (method.equals("GET")) {
            // a collection's path has one segment (/users) or two
            List<JsonNode> records = collection("/" + seg[0]);
            int n = 1;
            if (records == null && seg.length > 1) {
                records = collection("/" + seg[0] + "/" + seg[1]);
                n = 2;
            }
            final String id = seg.length > n ? seg[n] : null;
            if (records != null) {
                return id == null ? json(200, filter(records, q)) : one(records, id);
            }
        }
        return problem(404, "No resource " + method + " /" + String.join("/", seg));
    }

    // ---------------------------------------------------------------- session

    String session(HttpExchange ex) {
        for (String cookies : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String c : cookies.split(";")) {
                final String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SESSION_COOKIE) && sessions.containsKey(kv[1])) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    Reply serverInfo(HttpExchange ex, String session) {
        final ObjectNode info = om.createObjectNode().put("name", "IQ stand-in server").put("version", "1");
        if (session != null) {
            return json(200, info);
        }
        final String authorization = ex.getRequestHeaders().getFirst("Authorization");
        final boolean answered = authorization != null && authorization.startsWith("Basic ")
            && ex.getRequestHeaders().getFirst("Client-Timezone") != null;
        final String[] credentials = !answered ? new String[0] : new String(
            Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        for (JsonNode u : seed.path("users")) {
            if (credentials.length == 2 && u.path("name").asText().equals(credentials[0])
                    && u.path("password").asText().equals(credentials[1])) {
                final String id = UUID.randomUUID().toString();
                sessions.put(id, u.path("label").asText());
                final String expires = COOKIE_DATE.format(Instant.now().plusSeconds(24 * 3600));
                return new Reply(200, "application/json", bytes(info),
                    Map.of("Set-Cookie", SESSION_COOKIE + "=" + id + "; Path=/; Expires=" + expires));
            }
        }
        return new Reply(401, null, null, Map.of("WWW-Authenticate", CHALLENGE));
    }

    ObjectNode user(String label) {
        for (JsonNode u : seed.path("users")) {
            if (u.path("label").asText().equals(label)) {
                final ObjectNode copy = ((ObjectNode) u).deepCopy();
                copy.remove("password");
                return copy;
            }
        }
        throw new Problem(404, "Unknown user " + label);
    }

    // ---------------------------------------------------------------- class infos

    Reply postClasses(int freezeCode, byte[] body) throws IOException {
        final Map<String, JsonNode> records = classes.computeIfAbsent(freezeCode, k -> new LinkedHashMap<>());
        for (JsonNode n : lines(body)) {
            for (JsonNode r : n.isArray() ? n : List.of(n)) {
                if (!r.hasNonNull("name") || !r.hasNonNull("field") || !r.hasNonNull("key")) {
                    throw new Problem(400, "A class record needs name, field and key");
                }
                records.put(r.get("name").asText() + "\u0000" + r.get("field").asText(), r);
            }
        }
        return status(201);
    }

    Reply getClasses(int freezeCode) {
        return ndjson(classes.getOrDefault(freezeCode, Map.of()).values());
    }

    /** The class key of the "@self" record named className for freezeCode, as the client encodes it. */
    String classKey(int freezeCode, String className) {
        final JsonNode self = classes.getOrDefault(freezeCode, Map.of()).get(className + "\u0000@self");
        if (self == null) {
            throw new Problem(400, "No class " + className + " for freezeCode " + freezeCode);
        }
        final int index = Integer.parseInt(self.get("key").asText());
        return index < 64 ? "" + CLASS_KEY_CHARS.charAt(index)
            : "" + CLASS_KEY_CHARS.charAt(index >>> 6) + CLASS_KEY_CHARS.charAt(index & 63);
    }

    // ---------------------------------------------------------------- business units and projects

    String unitId(String id) {
        final String key = "root".equals(id) ? rootId : id;
        if (key == null || !units.containsKey(key)) {
            throw new Problem(404, "Unknown business unit " + id);
        }
        return key;
    }

    String parentId(String parentId) {
        if (parentId == null) return rootId;
        if (!units.containsKey(parentId)) throw new Problem(400, "Unknown parent business unit " + parentId);
        return parentId;
    }

    Reply postUnit(String parentId, byte[] body) throws IOException {
        final ObjectNode unit = (ObjectNode) om.readTree(body);
        unit.put("parentId", parentId(parentId));
        final String id = UUID.randomUUID().toString();
        unit.put("id", id);
        units.put(id, unit);
        return new Reply(201, null, null, Map.of("Location", base + "/metaapi/bus/" + id));
    }

    Reply patchUnit(String id, byte[] body) throws IOException {
        final ObjectNode unit = units.get(unitId(id));
        final JsonNode patch = om.readTree(body);
        if (patch.has("parentId")) {
            String parent = parentId(patch.get("parentId").asText());
            for (String p = parent; p != null; p = units.get(p).path("parentId").textValue()) {
                if (p.equals(unit.get("id").asText())) throw new Problem(400, "A unit cannot move below itself");
            }
        }
        merge(unit, patch);
        return status(204);
    }

    Reply deleteUnit(String id) {
        final String key = unitId(id);
        final boolean inUse = units.values().stream().anyMatch(u -> key.equals(u.path("parentId").textValue()))
            || projects.values().stream().anyMatch(p -> key.equals(p.path("parentId").textValue()));
        if (inUse || key.equals(rootId)) {
            throw new Problem(400, "Business unit " + id + " still holds units or projects");
        }
        units.remove(key);
        return status(204);
    }

    Reply newLabel() {
        final String label = freshLabel();
        issuedLabels.add(label);
        return new Reply(204, null, null, Map.of("Location", base + "/metaapi/project-labels/" + label));
    }

    String freshLabel() {
        final StringBuilder label = new StringBuilder();
        // The first character is never '0', so the label keeps its ten digits as an integer.
        label.append(LABEL_CHARS.charAt(1 + random.nextInt(LABEL_CHARS.length() - 1)));
        while (label.length() < 10) {
            label.append(LABEL_CHARS.charAt(random.nextInt(LABEL_CHARS.length())));
        }
        return label.toString();
    }

    ObjectNode requireProject(String label) {
        final ObjectNode project = label == null ? null : projects.get(label);
        if (project == null) throw new Problem(404, "Unknown project " + label);
        return project;
    }

    Reply postProject(Map<String, List<String>> q, byte[] body) throws IOException {
        final boolean upload = "true".equals(param(q, "upload"));
        final ObjectNode project = (ObjectNode) om.readTree(upload ? param(q, "payload").getBytes(StandardCharsets.UTF_8) : body);
        final String label = project.path("label").asText();
        if (projects.containsKey(label)) {
            return status(204);
        }
        if (!project.path("freezeCode").isInt() || label.isEmpty()) {
            throw new Problem(400, "A project needs a label and an integer freezeCode");
        }
        project.put("parentId", parentId(param(q, "parentId")));
        final String now = Instant.now().toString();
        project.put("created", now);
        project.put("updated", now);
        projects.put(label, project);
        if (upload) {
            for (JsonNode line : lines(body)) {
                apply(line, new ArrayList<>());
            }
        }
        return new Reply(201, null, null, Map.of("Location", base + "/metaapi/projects/" + label));
    }

    Reply patchProject(String label, byte[] body) throws IOException {
        final ObjectNode project = requireProject(label);
        final JsonNode patch = om.readTree(body);
        if (patch.has("parentId")) parentId(patch.get("parentId").asText());
        patch.fieldNames().forEachRemaining(f -> {
            if (!List.of("name", "parentId").contains(f)) throw new Problem(400, "Field " + f + " cannot be changed");
        });
        merge(project, patch);
        project.put("updated", Instant.now().toString());
        return status(204);
    }

    Reply deleteProject(String label, String session) {
        requireProject(label);
        if (!session.equals(locks.get(label))) {
            throw new Problem(409, "Project " + label + " is not locked in this session");
        }
        projects.remove(label);
        locks.remove(label);
        persons.remove(label);
        objects.keySet().removeIf(p -> project(p).equals(label));
        blobs.keySet().removeIf(k -> k.startsWith(label + "/"));
        undoStacks.remove(label);
        redoStacks.remove(label);
        return status(204);
    }

    // ---------------------------------------------------------------- locks

    Reply lock(String label, String session) {
        requireProject(label);
        final String holder = locks.get(label);
        if (holder == null) {
            locks.put(label, session);
            return status(201);
        }
        if (holder.equals(session)) return status(204);
        throw new Problem(409, "Project " + label + " is locked in another session");
    }

    Reply unlock(String label, String session) {
        if (label == null || !session.equals(locks.get(label))) {
            throw new Problem(409, "Project " + label + " is not locked in this session");
        }
        locks.remove(label);
        return status(204);
    }

    // ---------------------------------------------------------------- blobs

    Reply postBlob(String metaData, byte[] body) throws IOException {
        final ObjectNode meta = (ObjectNode) om.readTree(metaData);
        final String key = meta.path("key").asText();
        if (key.isEmpty() || !meta.hasNonNull("project")) throw new Problem(400, "Blob metadata needs key and project");
        blobs.put(meta.get("project").asText() + "/" + key, new Blob(meta, body));
        return status(200);
    }

    Reply getBlob(Map<String, List<String>> q) {
        final String project = param(q, "projectLabel");
        if ("metaData".equals(param(q, "format"))) {
            final ArrayNode list = om.createArrayNode();
            blobs.forEach((k, b) -> {
                if (k.startsWith(project + "/")) list.add(b.metaData());
            });
            return json(200, list);
        }
        final Blob blob = blobs.get(project + "/" + param(q, "key"));
        if (blob == null) return problem(404, "No blob " + param(q, "key") + " in project " + project);
        final String mimeType = blob.metaData().path("mimeType").asText("application/octet-stream");
        return new Reply(200, mimeType, blob.bytes(), Map.of("CDM_BLOB_METADATA", blob.metaData().toString()));
    }

    Reply deleteBlobs(String project, List<String> keys) {
        keys.forEach(k -> blobs.remove(project + "/" + k));
        return status(200);
    }

    // ---------------------------------------------------------------- objects, persons and undo

    static String project(String path) {
        final int dot = path.indexOf('.');
        return dot < 0 ? path : path.substring(0, dot);
    }

    List<JsonNode> lines(byte[] body) throws IOException {
        final List<JsonNode> result = new ArrayList<>();
        try (MappingIterator<JsonNode> it = om.readerFor(JsonNode.class).readValues(body)) {
            it.forEachRemaining(result::add);
        }
        return result;
    }

    /** Stores or deletes what one upload line says, and notes each change. */
    void apply(JsonNode line, List<Change> changes) {
        final String cls = line.path("@").asText();
        final String path = line.path("@p").asText();
        if (cls.isEmpty() || path.isEmpty() || !line.path("@w").isContainerNode()) {
            throw new Problem(400, "Malformed object line " + line);
        }
        if (cls.equals("~")) {
            final List<String> gone = new ArrayList<>();
            line.get("@w").forEach(l -> objects.keySet().stream()
                .filter(p -> p.equals(l.asText()) || p.endsWith("." + l.asText())).forEach(gone::add));
            gone.forEach(p -> changes.add(new Change(p, objects.remove(p), null)));
            return;
        }
        final ObjectNode stored = om.createObjectNode();
        stored.put("@", cls);
        stored.put("@p", path);
        stored.set("@m", line.path("@m"));
        stored.set("@w", line.get("@w"));
        changes.add(new Change(path, objects.put(path, stored), stored));
    }

    Reply postObjects(byte[] body) throws IOException {
        final List<Change> changes = new ArrayList<>();
        for (JsonNode line : lines(body)) {
            apply(line, changes);
        }
        // Each request is one action of each project it touched.
        final Map<String, List<Change>> actions = new LinkedHashMap<>();
        changes.forEach(c -> actions.computeIfAbsent(project(c.path()), k -> new ArrayList<>()).add(c));
        if (undoActivated) {
            actions.forEach((project, action) -> {
                final Deque<List<Change>> undo = undoStacks.computeIfAbsent(project, k -> new ArrayDeque<>());
                undo.push(action);
                while (undo.size() > undoLimit) undo.removeLast();
                redoStacks.remove(project);
            });
        }
        return status(200);
    }

    Reply queryObjects(String prefix, Map<String, List<String>> q) {
        final String cls = param(q, "class");
        final boolean includePath = "true".equals(param(q, "includePath"));
        final List<JsonNode> lines = new ArrayList<>();
        for (ObjectNode o : objects.values()) {
            final String path = o.get("@p").asText();
            if ((prefix == null || path.equals(prefix) || path.startsWith(prefix + "."))
                    && (cls == null || cls.equals(o.get("@").asText()))) {
                final ObjectNode line = om.createObjectNode().put("@", o.get("@").asText());
                if (includePath) line.put("@p", path);
                line.set("@w", o.get("@w"));
                lines.add(line);
            }
        }
        return ndjson(lines);
    }

    /** The persons of one project, or of all without projectLabel, as NDJSON object lines. */
    Reply queryPersons(String projectLabel, String personLabel) {
        if (projectLabel != null) requireProject(projectLabel);
        final List<JsonNode> lines = new ArrayList<>();
        persons.forEach((project, stored) -> {
            if (projectLabel != null && !projectLabel.equals(project)) return;
            final String key = classKey(projects.get(project).get("freezeCode").asInt(), "Person");
            stored.forEach((label, person) -> {
                if (personLabel == null || personLabel.equals(label)) {
                    final ObjectNode line = om.createObjectNode().put("@", key).put("@p", label);
                    line.set("@w", person);
                    lines.add(line);
                }
            });
        });
        return ndjson(lines);
    }

    Reply postCandidates(String projectLabel, byte[] body) throws IOException {
        requireProject(projectLabel);
        final JsonNode candidates = om.readTree(body);
        if (!candidates.isArray()) throw new Problem(400, "Candidates must be a JSON array");
        final Map<String, ObjectNode> stored = persons.computeIfAbsent(projectLabel, k -> new LinkedHashMap<>());
        for (JsonNode c : candidates) {
            final JsonNode person = c.has("data") && c.size() == 1 ? c.get("data") : c;
            if (!person.isObject()) throw new Problem(400, "A candidate must be a JSON object");
            stored.put(freshLabel(), (ObjectNode) person);
        }
        return status(201);
    }

    /** Takes the newest action of one stack, applies its before (undo) or after (redo) states and moves it to the other. */
    Reply step(String projectLabel, Map<String, Deque<List<Change>>> from, Map<String, Deque<List<Change>>> to, boolean undo) {
        final Deque<List<Change>> stack = from.get(projectLabel);
        if (stack == null || stack.isEmpty()) {
            return new Reply(200, "application/x-ndjson", null, Map.of());
        }
        final List<Change> action = new ArrayList<>(stack.pop());
        to.computeIfAbsent(projectLabel, k -> new ArrayDeque<>()).push(action);
        if (undo) java.util.Collections.reverse(action);
        final List<JsonNode> lines = new ArrayList<>();
        for (Change c : action) {
            final ObjectNode state = undo ? c.before() : c.after();
            final ObjectNode other = undo ? c.after() : c.before();
            final ObjectNode line = om.createObjectNode();
            if (state == null) {
                objects.remove(c.path());
                line.put("@", other.get("@").asText()).put("@p", c.path()).put("@m", 4);
                line.set("@w", om.createObjectNode());
            } else {
                objects.put(c.path(), state);
                line.put("@", state.get("@").asText()).put("@p", c.path());
                line.set("@m", state.get("@m"));
                line.set("@w", state.get("@w"));
            }
            lines.add(line);
        }
        return ndjson(lines);
    }

    Reply undoSettings(Map<String, List<String>> q) {
        if (param(q, "activated") != null) undoActivated = Boolean.parseBoolean(param(q, "activated"));
        if (param(q, "undoLimit") != null) undoLimit = intParam(q, "undoLimit");
        return json(200, om.createObjectNode().put("activated", undoActivated).put("undoLimit", undoLimit));
    }

    // ---------------------------------------------------------------- collections

    /** The records behind a collection path of the client's RestResource, or null for another path. */
    List<JsonNode> collection(String path) {
        final List<JsonNode> records = new ArrayList<>();
        switch (path) {
            case "/users" -> seed.path("users").forEach(u -> records.add(user(u.path("label").asText())));
            case "/metaapi/bus" -> records.addAll(units.values());
            case "/metaapi/projects" -> records.addAll(projects.values());
            case "/metaapi/project-locks" -> locks.forEach((label, session) -> records.add(
                om.createObjectNode().put("label", label).put("user", sessions.getOrDefault(session, ""))));
            case "/metaapi/project-labels" -> issuedLabels.forEach(l -> records.add(om.createObjectNode().put("label", l)));
            default -> {
                if (!SEED_PATHS.containsKey(path)) return null;
                seed.path(SEED_PATHS.get(path)).forEach(records::add);
            }
        }
        return records;
    }

    ArrayNode filter(List<JsonNode> records, Map<String, List<String>> q) {
        final ArrayNode result = om.createArrayNode();
        for (JsonNode r : records) {
            if (q.entrySet().stream().allMatch(e -> e.getValue().contains(r.path(e.getKey()).asText(null)))) {
                result.add(r);
            }
        }
        return result;
    }

    Reply one(List<JsonNode> records, String id) {
        final String key = "root".equals(id) ? rootId : id;
        for (JsonNode r : records) {
            if (key.equals(r.path("id").asText(null)) || key.equals(r.path("label").asText(null))) {
                return json(200, om.createArrayNode().add(r));
            }
        }
        return problem(404, "No record " + id);
    }

    // ---------------------------------------------------------------- helpers

    static void merge(ObjectNode target, JsonNode patch) {
        patch.fields().forEachRemaining(e -> {
            if (e.getValue().isNull()) target.remove(e.getKey());
            else if (e.getValue().isObject() && target.get(e.getKey()) instanceof ObjectNode inner) merge(inner, e.getValue());
            else target.set(e.getKey(), e.getValue());
        });
    }

    static Map<String, List<String>> query(String rawQuery) {
        final Map<String, List<String>> q = new LinkedHashMap<>();
        if (rawQuery == null) return q;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            final String[] kv = pair.split("=", 2);
            q.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    static String param(Map<String, List<String>> q, String name) {
        final List<String> values = q.get(name);
        return values == null ? null : values.get(0);
    }

    static int intParam(Map<String, List<String>> q, String name) {
        try {
            return Integer.parseInt(param(q, name));
        } catch (NumberFormatException e) {
            throw new Problem(400, "Query parameter " + name + " must be an integer");
        }
    }

    byte[] bytes(JsonNode n) {
        return n.toString().getBytes(StandardCharsets.UTF_8);
    }

    static Reply status(int status) {
        return new Reply(status, null, null, Map.of());
    }

    Reply json(int status, JsonNode n) {
        return new Reply(status, "application/json; charset=utf-8", bytes(n), Map.of());
    }

    Reply ndjson(Iterable<? extends JsonNode> lines) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (JsonNode n : lines) {
            out.writeBytes(bytes(n));
            out.write('\n');
        }
        return new Reply(200, "application/x-ndjson; charset=utf-8", out.toByteArray(), Map.of());
    }

    Reply problem(int status, String detail) {
        return new Reply(status, "application/problem+json", bytes(om.createObjectNode().put("detail", detail)), Map.of());
    }
}
