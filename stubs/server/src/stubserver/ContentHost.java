// Stand-in for the app's servers: config.example, watch-api.example, study-api.example, service.example, files.example,
// api.watchlist.example and help.example.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

final class ContentHost extends Host {
    private static final String FILE_PREFIX = "/rest/v1/file/";

    ContentHost(State state) {
        super(state);
    }

    /**
     * The config and product list hosts are read before login; the files host checks its query token itself; the help
     * pages are public.
     */
    @Override
    boolean open(Req r) {
        return r.host.equals("config.example") || r.host.equals("api.watchlist.example") || r.host.equals("files.example")
                || r.host.equals("help.example");
    }

    @Override
    Object route(Req r, JSONObject user) {
        String key = r.host + r.path;
        switch (key) {
            case "config.example/Watch/GetWatchConfig": {
                JSONObject c = "feidian".equals(r.p("factory")) ? state.configs.getJSONObject(r.p("product") + "") : null;
                return content(c);
            }
            case "config.example/watch/GetWatchConfigCustomize": {
                JSONObject w = state.watch(r.p("watchid"));
                boolean match = "feidian".equals(r.p("factory")) && w != null
                        && w.getString("product_type").equals(r.p("product"));
                return content(match ? state.watchConfigs.getJSONObject(w.getString("watchid")) : null);
            }
            case "api.watchlist.example/api/watchList/":
            case "api.watchlist.example/api/watchList": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < state.products.size(); i++) {
                    JSONObject p = state.products.getJSONObject(i);
                    if (p.getString("factoryType").equals(r.p("fType"))) list.add(p);
                }
                return obj("result", list);
            }
            case "watch-api.example/watch/getreport": return report(r, user);
            case "watch-api.example/watch/get_chat_list": return chatList(r, user);
            case "study-api.example/Speech/getbook": return reply(10000, "books", state.books);
            case "study-api.example/Speech/getstudybybook": return studyByBook(r, user);
            case "study-api.example/Speech/getgraspingstate":
                return reply(10000, "list", State.arr(watchOf(r, user), "grasping"));
            case "service.example/watch/photograph": {
                JSONObject w = watchOf(r, user);
                if (w.getIntValue("isonline") == 0) throw fail(10005);
                w.put("camera_pending", State.now());
                return ok();
            }
            case "service.example/watch/pic_sync": return picSync(r, user);
            case "service.example/watch/pic_del": return picDelete(r, user);
            default:
                if (r.host.equals("files.example") && r.path.startsWith(FILE_PREFIX) && r.method.equals("GET")) {
                    return file(r);
                }
                if (r.host.equals("help.example")) return helpPage(r);
                return null;
        }
    }

    private static JSONObject content(JSONObject c) {
        return c == null ? obj() : obj("content", c.toJSONString());
    }

    private Object file(Req r) {
        String uri = r.path.substring(FILE_PREFIX.length());
        byte[] b = state.files.get(uri);
        if (b == null) return StubServer.Raw.error(404, "no such file");
        if (uri.startsWith("album/")) {
            // album photos need the login token in the query, and a watch of that user
            String token = r.p("token");
            JSONObject a = token == null ? null : state.account(state.sessions.get(token));
            String watchId = uri.split("/")[1];
            JSONObject w = state.watch(watchId);
            if (a == null || w == null || State.member(w, a.getString("id")) == null) {
                return StubServer.Raw.error(403, "bad token");
            }
        }
        return new StubServer.Raw(200, uri.endsWith(".png") ? "image/png" : "application/octet-stream", b);
    }

    /** The help page of the product whose helpUrl names this path. */
    private Object helpPage(Req r) {
        for (int i = 0; i < state.products.size(); i++) {
            JSONObject p = state.products.getJSONObject(i);
            if (("https://" + r.host + r.path).equals(p.getString("helpUrl"))) {
                String html = "<html><head><meta charset=\"utf-8\"><title>" + p.getString("showProductType")
                        + " 帮助</title></head><body><h1>" + p.getString("showProductType") + " 帮助</h1><p>"
                        + p.getString("typeDesc") + "，固件 " + p.getString("showFirmwareVersion") + "</p></body></html>";
                return new StubServer.Raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        }
        return null;
    }

    private Object report(Req r, JSONObject user) {
        JSONObject w = watchOf(r, user);
        JSONObject rep = State.obj(w, "report");
        JSONObject sport = new JSONObject(true);
        sport.putAll(State.obj(rep, "sport"));
        sport.put("walknum", State.obj(w, "status").getIntValue("walknum"));
        return reply(10000, "speech", State.obj(rep, "speech"), "sport", sport);
    }

    /** count &lt; 0: up to -count entries before chat_id (chat_id &lt;= 0 = the latest); count &gt; 0: after it. */
    private Object chatList(Req r, JSONObject user) {
        JSONArray chats = State.arr(watchOf(r, user), "chats");
        long chatId = longParam(r, "chat_id", -2);
        long count = longParam(r, "count", -20);
        List<Object> picked = new ArrayList<Object>();
        for (Object o : chats) {
            long id = ((JSONObject) o).getLongValue("chat_id");
            if (count > 0 ? id > chatId : (chatId <= 0 || id < chatId)) picked.add(o);
        }
        picked.sort(Comparator.comparingLong(o -> ((JSONObject) o).getLongValue("chat_id")));
        int n = (int) Math.min(Math.abs(count), picked.size());
        picked = count > 0 ? picked.subList(0, n) : picked.subList(picked.size() - n, picked.size());
        return reply(10000, "chat_list", new JSONArray(new ArrayList<Object>(picked)));
    }

    private Object studyByBook(Req r, JSONObject user) {
        JSONObject w = watchOf(r, user);
        int book = intParam(r, "book");
        long from = seconds(longParam(r, "beginTime", 0));
        long to = seconds(longParam(r, "endTime", 0));
        JSONArray list = new JSONArray();
        JSONArray all = State.arr(w, "study");
        for (int i = 0; i < all.size(); i++) {
            JSONObject s = all.getJSONObject(i);
            long t = s.getLongValue("studytime");
            if (s.getIntValue("book") == book && (from <= 0 || t >= from) && (to <= 0 || t <= to)) list.add(s);
        }
        return reply(list.isEmpty() ? 2 : 0, "list", list);
    }

    /** Accepts a time in seconds or milliseconds. */
    private static long seconds(long t) {
        return t > 100000000000L ? t / 1000L : t;
    }

    /** Photos of one type with an id above start_id, oldest first, at most count of them (count &lt;= 0: all). */
    private Object picSync(Req r, JSONObject user) {
        JSONObject w = watchOf(r, user);
        int type = intParam(r, "type");
        long start = longParam(r, "start_id", 0);
        int count = (int) longParam(r, "count", 0);
        JSONArray pics = new JSONArray();
        JSONArray photos = State.arr(w, "photos");
        for (int i = 0; i < photos.size() && (count <= 0 || pics.size() < count); i++) {
            JSONObject p = photos.getJSONObject(i);
            if (p.getIntValue("type") == type && p.getLongValue("id") > start) pics.add(p);
        }
        return reply(10000, "pics", pics);
    }

    private Object picDelete(Req r, JSONObject user) {
        JSONObject w = watchOf(r, user);
        Set<String> ids = new HashSet<String>();
        for (String id : need(r, "ids").split(",")) ids.add(id.trim());
        int removed = 0;
        for (Iterator<Object> it = State.arr(w, "photos").iterator(); it.hasNext(); ) {
            JSONObject p = (JSONObject) it.next();
            if (ids.contains(p.getString("id"))) {
                state.files.remove(p.getString("uri"));
                it.remove();
                removed++;
            }
        }
        if (removed == 0) throw fail(10003);
        return ok();
    }
}
