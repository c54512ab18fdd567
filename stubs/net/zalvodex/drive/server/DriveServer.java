/*
 * Stand-in for Google Drive's server (the "files" resource of the Drive API v3), which cannot be had here.
 * A local HTTP server on 127.0.0.1 that keeps a tree of files and folders in memory and answers the calls
 * the app's drive tasks make, written from those callers:
 *   GET   /drive/v3/files?q='<id>' in parents and trashed=false&pageSize=..&pageToken=..&fields=..  (files.list)
 *   POST  /drive/v3/files?fields=..   body {name, mimeType, parents}                              (files.create)
 *   PATCH /drive/v3/files/<id>?fields=..   body {name}, also as POST with X-HTTP-Method-Override  (files.update)
 * Only that form of q is understood. Request bodies may be gzipped (Content-Encoding: gzip). Answers hold
 * the fields asked for ("a, b(c, d)"), or Drive's defaults; errors come in Drive's JSON error shape.
 * Any bearer token is accepted; a request without one gets 401. "root" names the root folder.
 * Start: java -cp <classes>:<gson jar> net.zalvodex.drive.server.DriveServer [port [folder to load]]
 * and point the app at it with the setting google_drive_root_url = http://127.0.0.1:<port>/
 */
package net.zalvodex.drive.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer {

    public static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String BASE = "/drive/v3/files";
    private static final Pattern PARENT_QUERY = Pattern.compile("\\s*'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents\\s+and\\s+trashed\\s*=\\s*false\\s*");

    private static class Entry {
        String id, name, mimeType, parent;
        long size, modified, created;

        boolean isFolder() {
            return FOLDER.equals(mimeType);
        }
    }

    private static class DriveError extends Exception {
        final int code;
        final String reason;

        DriveError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    private final HttpServer http;
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final String rootId;
    private int lastId = 0;

    private DriveServer(int port) throws IOException {
        rootId = put(null, "My Drive", FOLDER, 0, System.currentTimeMillis());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(BASE, this::handle);
        http.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static DriveServer start(int port) throws IOException {
        return new DriveServer(port);
    }

    /** What the setting google_drive_root_url takes: http://127.0.0.1:PORT/ */
    public String getRootUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Adds a folder under parentId ("root" or an id) and returns its id. */
    public synchronized String addFolder(String parentId, String name) {
        return put(resolve(parentId), name, FOLDER, 0, System.currentTimeMillis());
    }

    /** Adds a file (no content, only its size and time) under parentId and returns its id. */
    public synchronized String addFile(String parentId, String name, long size, long modified) {
        return put(resolve(parentId), name, mimeTypeOf(name), size, modified);
    }

    private String put(String parent, String name, String mimeType, long size, long modified) {
        Entry e = new Entry();
        e.id = String.format("1Drv%08d", ++lastId);
        e.parent = parent;
        e.name = name;
        e.mimeType = mimeType;
        e.size = size;
        e.modified = modified;
        e.created = modified;
        entries.put(e.id, e);
        return e.id;
    }

    private String resolve(String id) {
        return "root".equals(id) ? rootId : id;
    }

    private static String mimeTypeOf(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ")) {
                throw new DriveError(401, "required", "Login Required.");
            }
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override;
            }
            Map<String, String> params = params(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            boolean all = path.equals(BASE) || path.equals(BASE + "/");
            String id = !all && path.startsWith(BASE + "/") ? path.substring(BASE.length() + 1) : null;
            Map<String, Object> fields = params.containsKey("fields") ? fields(params.get("fields")) : null;
            synchronized (this) {
                if (all && method.equals("GET")) {
                    answer = list(params, fields);
                } else if (all && method.equals("POST")) {
                    answer = select(json(create(body(ex))), fields != null ? fields : fields("kind,id,name,mimeType"));
                } else if (id != null && method.equals("PATCH")) {
                    answer = select(json(update(id, body(ex))), fields != null ? fields : fields("kind,id,name,mimeType"));
                } else {
                    // Any other call, such as files.get or files.delete on /files/<id>, gets 404
                    // here, whereas Drive serves those.
                    throw new DriveError(404, "notFound", "Not Found");
                }
            }
        } catch (DriveError e) {
            status = e.code;
            answer = error(e);
        } catch (RuntimeException e) {
            status = 400;
            answer = error(new DriveError(400, "badRequest", "Bad Request: " + e.getMessage()));
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** files.list: the children of the folder named in q, a page at a time; the page token is an offset. */
    private JsonObject list(Map<String, String> params, Map<String, Object> fields) throws DriveError {
        List<Entry> found = new ArrayList<>();
        Matcher m = PARENT_QUERY.matcher(params.containsKey("q") ? params.get("q") : "");
        if (!m.matches()) {
            throw new DriveError(400, "invalid", "Invalid Value");
        }
        String parent = resolve(m.group(1).replaceAll("\\\\(.)", "$1"));
        if (!entries.containsKey(parent)) {
            throw new DriveError(404, "notFound", "File not found: " + m.group(1) + ".");
        }
        for (Entry e : entries.values()) {
            if (parent.equals(e.parent)) {
                found.add(e);
            }
        }
        // The page size is not bounded here, unlike Drive, which accepts only values from 1 to
        // 1000.
        int size = params.containsKey("pageSize") ? Integer.parseInt(params.get("pageSize")) : 100;
        int from = params.containsKey("pageToken") ? Integer.parseInt(params.get("pageToken")) : 0;
        int to = Math.min(found.size(), from + size);
        JsonObject all = new JsonObject();
        all.addProperty("kind", "drive#fileList");
        all.addProperty("incompleteSearch", false);
        if (to < found.size()) {
            all.addProperty("nextPageToken", String.valueOf(to));
        }
        JsonArray files = new JsonArray();
        for (Entry e : found.subList(Math.min(from, to), to)) {
            files.add(json(e));
        }
        all.add("files", files);
        return select(all, fields != null ? fields : fields("kind,incompleteSearch,nextPageToken,files(kind,id,name,mimeType)"));
    }

    private Entry create(JsonObject body) throws DriveError {
        String parent = rootId;
        if (body.has("parents") && body.getAsJsonArray("parents").size() > 0) {
            String asked = body.getAsJsonArray("parents").get(0).getAsString();
            parent = resolve(asked);
            Entry p = entries.get(parent);
            if (p == null || !p.isFolder()) {
                throw new DriveError(404, "notFound", "File not found: " + asked + ".");
            }
        }
        // Only name, mimeType and the first parent are read from the body, while Drive also keeps
        // other metadata sent with files.create, such as description or properties.
        String name = body.has("name") ? body.get("name").getAsString() : "Untitled";
        String mimeType = body.has("mimeType") ? body.get("mimeType").getAsString() : "application/octet-stream";
        return entries.get(put(parent, name, mimeType, 0, System.currentTimeMillis()));
    }

    private Entry update(String id, JsonObject body) throws DriveError {
        Entry e = entries.get(resolve(id));
        if (e == null) {
            throw new DriveError(404, "notFound", "File not found: " + id + ".");
        }
        // Only the name changes here, while Drive's files.update also takes other metadata and the
        // addParents and removeParents parameters that move a file, which this code never reads.
        if (body.has("name")) {
            e.name = body.get("name").getAsString();
        }
        return e;
    }

    /** Every field the stand-in keeps for an entry, in Drive's names and JSON forms (int64 as a string). */
    private JsonObject json(Entry e) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", e.id);
        o.addProperty("name", e.name);
        o.addProperty("mimeType", e.mimeType);
        if (e.parent != null) {
            JsonArray parents = new JsonArray();
            parents.add(e.parent);
            o.add("parents", parents);
        }
        if (!e.isFolder()) {
            o.addProperty("size", String.valueOf(e.size));
            int dot = e.name.lastIndexOf('.');
            if (dot > 0 && dot < e.name.length() - 1) {
                o.addProperty("fileExtension", e.name.substring(dot + 1));
            }
        }
        o.addProperty("trashed", false);
        o.addProperty("createdTime", Instant.ofEpochMilli(e.created).toString());
        o.addProperty("modifiedTime", Instant.ofEpochMilli(e.modified).toString());
        return o;
    }

    /** Parses a fields selector such as "nextPageToken, files(id, name)" into name -> null (all) or a nested selector. */
    private static Map<String, Object> fields(String spec) {
        Map<String, Object> out = new LinkedHashMap<>();
        int[] pos = {0};
        parseFields(spec, pos, out);
        return out;
    }

    /**
     * Nesting is parsed only in the parenthesised form, so Drive's a/b path form stays one name
     * here, which select then finds in no answer.
     */
    private static void parseFields(String s, int[] pos, Map<String, Object> out) {
        StringBuilder name = new StringBuilder();
        while (pos[0] < s.length()) {
            char c = s.charAt(pos[0]++);
            if (c == '(') {
                Map<String, Object> sub = new LinkedHashMap<>();
                parseFields(s, pos, sub);
                out.put(name.toString().trim(), sub);
                name.setLength(0);
            } else if (c == ',' || c == ')') {
                if (name.toString().trim().length() > 0) {
                    out.put(name.toString().trim(), null);
                }
                name.setLength(0);
                if (c == ')') {
                    return;
                }
            } else {
                name.append(c);
            }
        }
        if (name.toString().trim().length() > 0) {
            out.put(name.toString().trim(), null);
        }
    }

    private static JsonObject select(JsonObject all, Map<String, Object> fields) {
        if (fields.containsKey("*")) {
            return all;
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            JsonElement v = all.get(f.getKey());
            // A field name the answer lacks is skipped without error here, where Drive answers 400
            // for an invalid field selection.
            if (v == null) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> sub = (Map<String, Object>) f.getValue();
            if (sub != null && v.isJsonArray()) {
                JsonArray a = new JsonArray();
                for (JsonElement item : v.getAsJsonArray()) {
                    a.add(item.isJsonObject() ? select(item.getAsJsonObject(), sub) : item);
                }
                v = a;
            } else if (sub != null && v.isJsonObject()) {
                v = select(v.getAsJsonObject(), sub);
            }
            o.add(f.getKey(), v);
        }
        return o;
    }

    private static JsonObject error(DriveError e) {
        JsonObject item = new JsonObject();
        item.addProperty("domain", "global");
        item.addProperty("reason", e.reason);
        item.addProperty("message", e.getMessage());
        JsonArray errors = new JsonArray();
        errors.add(item);
        JsonObject inner = new JsonObject();
        inner.add("errors", errors);
        inner.addProperty("code", e.code);
        inner.addProperty("message", e.getMessage());
        JsonObject o = new JsonObject();
        o.add("error", inner);
        return o;
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> out = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
        }
        String text = buf.toString(StandardCharsets.UTF_8.name()).trim();
        return text.isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
    }

    /** Copies a local folder's tree (names, sizes and times; no contents) under parent. */
    private void load(File dir, String parent) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                load(child, put(parent, child.getName(), FOLDER, 0, child.lastModified()));
            } else {
                put(parent, child.getName(), mimeTypeOf(child.getName()), child.length(), child.lastModified());
            }
        }
    }

    /** Arguments: [port (0 or none: a free one) [a local folder whose tree the drive starts with]]. */
    public static void main(String[] args) throws IOException {
        DriveServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 1) {
            synchronized (server) {
                server.load(new File(args[1]), server.rootId);
            }
        }
        System.out.println("Drive stand-in listening; set google_drive_root_url to " + server.getRootUrl());
    }
}
