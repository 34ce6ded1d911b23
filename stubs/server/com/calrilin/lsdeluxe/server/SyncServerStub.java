// A small in-memory stand-in for the game's sync server, for runs and tests on this machine.
// It answers the JSON POST protocol that SyncClient speaks (request "type" getuser, adduser,
// userlist, usercreate, like, getlike, synccheck, syncupdate) with replies that use the
// SyncClient.SyncResponse field names. All state lives in memory and is lost on stop.
// Launch: java -cp gson-2.10.1.jar stubs/server/com/calrilin/lsdeluxe/server/SyncServerStub.java [port]
package com.calrilin.lsdeluxe.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class SyncServerStub {
    private static final String PATH = "/lsplus/lsplussync.php";
    private static final int CLEAR_COUNT = 7;

    /** Thrown for a request the stub cannot answer; the reply is then HTTP 400. */
    private static final class BadRequest extends Exception {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) { super(message); }
    }

    private static final class Puzzle {
        int docId;
        String uid, title, answer, size, parse;
        final Set<String> likedBy = new HashSet<>();
    }

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Object lock = new Object();
    // All fields below are guarded by lock.
    private final Map<String, String> names = new HashMap<>();
    private final TreeMap<Integer, Puzzle> puzzles = new TreeMap<>();
    private final Map<String, String[]> clears = new HashMap<>();
    private int lastDocId = 0;

    private SyncServerStub(HttpServer server) {
        this.server = server;
    }

    public static SyncServerStub start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        SyncServerStub stub = new SyncServerStub(http);
        http.createContext("/", stub::handle);
        http.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        SyncServerStub stub = start(port);
        System.out.println(stub.url());
        // The server's dispatcher thread is not a daemon, so the JVM keeps running.
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "{\"error\":\"POST only\"}");
                return;
            }
            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JsonObject reply;
            try {
                JsonElement parsed = JsonParser.parseString(body);
                if (!parsed.isJsonObject()) throw new BadRequest("body is not a JSON object");
                reply = answer(parsed.getAsJsonObject());
            } catch (BadRequest | RuntimeException e) {
                JsonObject err = new JsonObject();
                err.addProperty("error", String.valueOf(e.getMessage()));
                send(ex, 400, gson.toJson(err));
                return;
            }
            send(ex, 200, gson.toJson(reply));
        }
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(JsonObject req) throws BadRequest {
        String type = str(req, "type");
        synchronized (lock) {
            switch (type) {
                case "getuser": {
                    // A missing name is left out of the reply, so the client reads retval as null.
                    return reply(2, "success", names.get(str(req, "uid")), null);
                }
                case "adduser": {
                    String uid = str(req, "uid"), name = str(req, "name");
                    String old = names.put(uid, name);
                    return reply(1, "success", old == null ? "0" : "1", name);
                }
                case "userlist": {
                    int after = num(req, "lastdocid");
                    JsonArray list = new JsonArray();
                    for (Puzzle p : puzzles.tailMap(after, false).values()) {
                        JsonObject o = new JsonObject();
                        o.addProperty("uid", p.uid);
                        o.addProperty("docid", String.valueOf(p.docId));
                        o.addProperty("title", p.title);
                        o.addProperty("answer", p.answer);
                        o.addProperty("size", p.size);
                        o.addProperty("parse", p.parse);
                        o.addProperty("name", names.get(p.uid));
                        list.add(o);
                    }
                    JsonObject r = reply(20, "success", null, null);
                    r.add("list", list);
                    return r;
                }
                case "usercreate": {
                    Puzzle p = new Puzzle();
                    p.uid = str(req, "uid");
                    p.size = String.valueOf(num(req, "size"));
                    p.answer = str(req, "answer");
                    p.title = str(req, "title");
                    p.parse = str(req, "parse");
                    p.docId = ++lastDocId;
                    puzzles.put(p.docId, p);
                    return reply(10, "success", String.valueOf(p.docId), null);
                }
                case "like": {
                    String uid = str(req, "uid"), like = str(req, "like");
                    int docId = num(req, "docid");
                    Puzzle p = puzzles.get(docId);
                    if (p == null) throw new BadRequest("unknown docid " + docId);
                    boolean changed;
                    if (like.equals("plus")) changed = p.likedBy.add(uid);
                    else if (like.equals("minus")) changed = p.likedBy.remove(uid);
                    else throw new BadRequest("like must be plus or minus");
                    // "fail" means the uid was already in the asked state; the count is unchanged.
                    return reply(like.equals("plus") ? 100 : 101, changed ? "success" : "fail",
                            String.valueOf(p.likedBy.size()), String.valueOf(docId));
                }
                case "getlike": {
                    JsonElement docs = req.get("doclist");
                    if (docs == null || !docs.isJsonArray()) throw new BadRequest("doclist must be an array");
                    JsonArray likes = new JsonArray();
                    for (JsonElement e : docs.getAsJsonArray()) {
                        if (!e.isJsonObject()) throw new BadRequest("doclist entries must be objects");
                        int docId = num(e.getAsJsonObject(), "docid");
                        Puzzle p = puzzles.get(docId);
                        JsonObject o = new JsonObject();
                        o.addProperty("docid", String.valueOf(docId));
                        o.addProperty("likecnt", String.valueOf(p == null ? 0 : p.likedBy.size()));
                        likes.add(o);
                    }
                    JsonObject r = reply(200, "success", null, null);
                    r.add("likelist", likes);
                    return r;
                }
                case "synccheck": {
                    String[] stored = clears.get(str(req, "uid"));
                    if (stored == null) return reply(300, "success", null, null);
                    JsonObject sync = new JsonObject();
                    for (int i = 0; i < CLEAR_COUNT; i++) sync.addProperty("clear" + i, stored[i]);
                    JsonObject r = reply(302, "success", null, null);
                    r.add("synclist", sync);
                    return r;
                }
                case "syncupdate": {
                    String uid = str(req, "uid");
                    String[] blobs = new String[CLEAR_COUNT];
                    for (int i = 0; i < CLEAR_COUNT; i++) blobs[i] = str(req, "clear" + i);
                    clears.put(uid, blobs);
                    return reply(303, "success", null, null);
                }
                default:
                    throw new BadRequest("unknown type " + type);
            }
        }
    }

    private static JsonObject reply(int mode, String result, String retval, String retval2) {
        JsonObject r = new JsonObject();
        r.addProperty("mode", String.valueOf(mode));
        r.addProperty("result", result);
        if (retval != null) r.addProperty("retval", retval);
        if (retval2 != null) r.addProperty("retval2", retval2);
        return r;
    }

    /** A required string or number field, read as text. */
    private static String str(JsonObject o, String key) throws BadRequest {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) throw new BadRequest("missing field " + key);
        return e.getAsString();
    }

    /** A required integer field, sent either as a JSON number or as a numeric string. */
    private static int num(JsonObject o, String key) throws BadRequest {
        String s = str(o, key);
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new BadRequest("field " + key + " is not an integer");
        }
    }
}
