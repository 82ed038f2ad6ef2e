// Stand-in for the app's servers: the HTTP server on 127.0.0.1 that answers for every *.example host, plus what a watch would send.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stub server. Requests arrive as {@code /<original host>/<original path>?<query>}; the first path segment picks
 * the host group. State is kept in memory and every handler runs under one lock.
 */
public final class StubServer {

    /** A non-JSON reply (file bytes, or an HTTP error). */
    static final class Raw {
        final int status;
        final String type;
        final byte[] bytes;

        Raw(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }

        static Raw error(int status, String text) {
            return new Raw(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final State state;
    /** The handler of each original host. */
    private final Map<String, Host> hosts = new HashMap<String, Host>();

    private StubServer(int port, String seedPath) throws IOException {
        state = new State(seedPath);
        Host watch = new WatchHost(state);
        Host content = new ContentHost(state);
        hosts.put("api.watch.example", new UserHost(state));
        hosts.put("api.example", watch);
        hosts.put("api.smartwatch.example", watch);
        for (String h : new String[]{"config.example", "watch-api.example", "study-api.example", "service.example",
                "files.example", "api.watchlist.example", "help.example"}) {
            hosts.put(h, content);
        }
        hosts.put("service.example", new CameraHost(state, content));
        hosts.put("storage.example", new StorageHost(state));
        hosts.put("api.smartwatch.example", new ScheduleHost(state, hosts.get("api.smartwatch.example")));
        hosts.put("api.smartwatch.example", new HabitHost(state, hosts.get("api.smartwatch.example")));
        hosts.put("api.smartwatch.example", new FenceHost(state, hosts.get("api.smartwatch.example")));
        hosts.put("chat.example", new ChatHost(state, seedPath));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 (port 0 = a free port) with the state of the seed file. */
    public static StubServer start(int port, String seedPath) {
        try {
            StubServer s = new StubServer(port, seedPath);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("stub server could not start: " + e, e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Usage: StubServer &lt;port&gt; &lt;seed.json&gt;; runs until killed. */
    public static void main(String[] args) throws InterruptedException {
        if (args.length != 2) {
            System.err.println("usage: stubserver.StubServer <port> <seed.json>");
            System.exit(2);
        }
        StubServer s = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("stub server listening on http://127.0.0.1:" + s.getPort());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        Object reply;
        try {
            Req r = new Req(ex);
            Host host = hosts.get(r.host);
            synchronized (state) {
                reply = host == null ? null : host.handle(r);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Raw.error(500, "stub server error: " + e);
        }
        if (reply == null) reply = Raw.error(404, "no such path");
        Raw raw = reply instanceof Raw ? (Raw) reply
                : new Raw(200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", raw.type);
        ex.sendResponseHeaders(raw.status, raw.bytes.length == 0 ? -1 : raw.bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(raw.bytes);
        out.close();
    }

    static JSONObject result(int code) {
        return Host.obj("result", code);
    }

    // ---- what a watch itself would send ----

    /** The watch reports a place: lat/lon as the watch sends them (e.g. "N31.82", "E117.22"), type 1 GPS, 2 LBS, 5 BeiDou. */
    public void watchReportsPosition(String watchId, String lat, String lon, int type) {
        synchronized (state) {
            JSONObject w = mustWatch(watchId);
            JSONObject st = State.obj(w, "status");
            st.put("lat", lat);
            st.put("lon", lon);
            st.put("type", type);
            st.put("gpstime", State.now());
            st.put("time", State.now());
            w.put("isonline", 1);
            // kept as the watch's location history (getlocations)
            JSONObject loc = new JSONObject(true);
            loc.put("lat", lat);
            loc.put("lon", lon);
            loc.put("type", type);
            loc.put("accuracy", st.getIntValue("accuracy"));
            loc.put("electricity", w.getIntValue("electricity"));
            loc.put("calctime", State.now());
            State.arr(w, "locations").add(loc);
        }
    }

    /** The watch reports its battery and whether it is online. */
    public void watchReportsStatus(String watchId, int electricity, boolean online) {
        synchronized (state) {
            JSONObject w = mustWatch(watchId);
            w.put("electricity", electricity);
            w.put("isonline", online ? 1 : 0);
        }
    }

    /**
     * The watch raises a notification (types as in ENDPOINTS §2); data is a String, a JSONObject or null. For the
     * location types without data, the watch's current place is attached. Returns the new msgid.
     */
    public String addNotification(String watchId, int type, String msg, Object data) {
        synchronized (state) {
            JSONObject st = State.obj(mustWatch(watchId), "status");
            if (data == null && (type == 0 || type == 23 || type == 51 || type == 52 || type == 57)) {
                data = Host.obj("location", Host.obj("lat", st.getString("lat"), "lon", st.getString("lon"),
                        "accuracy", st.getIntValue("accuracy"), "calctime", st.getLongValue("gpstime"), "type", st.getIntValue("type")));
            }
            String id = String.valueOf(state.nextId());
            state.notifications.add(Host.obj("msgid", id, "watchid", watchId, "type", type, "msg", msg,
                    "time", State.now(), "data", data == null ? "" : data));
            return id;
        }
    }

    /** The watch's voice assistant logs a conversation; returns its chat_id. */
    public long watchAddsChat(String watchId, String text, String answerText) {
        synchronized (state) {
            long id = state.nextId();
            State.arr(mustWatch(watchId), "chats").add(Host.obj("chat_id", id, "create_time", State.now(), "raw_url", "",
                    "text", text, "raw_text", text, "answer_text", answerText));
            return id;
        }
    }

    /** The watch uploads a photo (type 1 remote camera, 2 watch album); returns its id. */
    public long watchTakesPhoto(String watchId, int type, byte[] image) {
        synchronized (state) {
            JSONObject w = mustWatch(watchId);
            long id = state.nextId();
            String uri = "album/" + watchId + "/" + id + ".png";
            state.files.put(uri, image.clone());
            State.arr(w, "photos").add(Host.obj("id", id, "uri", uri, "size", image.length, "type", type,
                    "create_time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date())));
            w.remove("camera_pending");
            return id;
        }
    }

    /** The last SMS code the server "sent" to a phone (after /user/getmsmcode), or null. */
    public String getSmsCode(String phone) {
        synchronized (state) {
            return state.smsCodes.get(phone);
        }
    }

    /** A copy of a watch's state (members, status, configs, contacts, ...), for checks; null if unknown. */
    public JSONObject getWatchState(String watchId) {
        synchronized (state) {
            JSONObject w = state.watch(watchId);
            return w == null ? null : JSON.parseObject(w.toJSONString());
        }
    }

    /** A copy of an account's state (name, feedback, ...), for checks; null if unknown. */
    public JSONObject getAccountState(String phone) {
        synchronized (state) {
            JSONObject a = state.accountByPhone(phone);
            return a == null ? null : JSON.parseObject(a.toJSONString());
        }
    }

    private JSONObject mustWatch(String watchId) {
        JSONObject w = state.watch(watchId);
        if (w == null) throw new IllegalArgumentException("no watch " + watchId);
        return w;
    }
}
