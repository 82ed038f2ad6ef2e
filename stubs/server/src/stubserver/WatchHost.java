// Stand-in for the app's servers: api.example (contacts, admin, commands) and api.smartwatch.example (device settings and status).
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class WatchHost extends Host {

    WatchHost(State state) {
        super(state);
    }

    @Override
    Object route(Req r, JSONObject user) {
        if (r.host.equals("api.example")) {
            switch (r.path) {
                case "/watch/getcontacts": return listReply("list", watchOf(r, user).getJSONArray("contacts"));
                case "/watch/saveallcontacts": return saveContacts(r, user);
                case "/watch/admininfo": return adminInfo(r, user);
                case "/watch/setCallToMonitor": return callToMonitor(r, user);
                case "/watch/PushCommonText": return pushText(r, user);
                default: return null;
            }
        }
        if (r.path.equals("/watch/pullgpsdata")) {
            // no watch id: every online watch of the user is asked for a GPS fix
            JSONArray ws = state.watches;
            for (int i = 0; i < ws.size(); i++) {
                JSONObject w = ws.getJSONObject(i);
                if (State.member(w, user.getString("id")) != null && w.getIntValue("isonline") != 0) {
                    w.put("gps_requested", State.now());
                }
            }
            return ok();
        }
        if (!r.path.startsWith("/watch/")) return null;
        String call = r.path.substring("/watch/".length());
        JSONObject w = watchOf(r, user);
        JSONObject cfg = State.obj(w, "configs");
        switch (call) {
            case "getcurrentstate": return currentState(w);
            case "getlocations": return locations(r, w);
            case "getSets": {
                JSONObject o = ok();
                o.putAll(cfg);
                return o;
            }
            case "setvolume":
                cfg.put("volume", intParam(r, "value"));
                return ok();
            case "setalertmode": {
                int mode = intParam(r, "value");
                if (mode < 1 || mode > 4) throw fail(10003);
                cfg.put("alertmode", mode);
                return ok();
            }
            case "setswitch": return setSwitch(r, cfg);
            case "setwifi": {
                online(w);
                JSONObject seen = State.find(State.arr(w, "wifis"), "ssid", str(r, "ssid"));
                cfg.put("setwifi", obj("enable", intParam(r, "enable"), "ssid", str(r, "ssid"), "pwd", str(r, "pwd"),
                        "mac", str(r, "mac"), "rssi", seen == null ? "" : seen.getString("rssi")));
                return ok();
            }
            case "getwifis":
                online(w);
                return listReply("list", w.getJSONArray("wifis"));
            case "timingswitch": {
                long on = longParam(r, "ontime", -1);
                long off = longParam(r, "offtime", -1);
                if (on < 0 || on >= 86400 || off < 0 || off >= 86400) throw fail(45001);
                cfg.put("timingswitch", flag(r, "onenable") + "," + on + "," + flag(r, "offenable") + "," + off);
                return ok();
            }
            case "savetask": return saveTask(r, w);
            case "deltask": {
                JSONObject t = State.find(State.arr(w, "tasks"), "id", need(r, "taskid"));
                if (t == null) throw fail(10003);
                w.getJSONArray("tasks").remove(t);
                return ok();
            }
            case "gettask": return listReply("tasks", w.getJSONArray("tasks"));
            case "setconfig": {
                JSONObject body = r.json;
                if (body == null || body.getString("key") == null || !body.containsKey("data")) throw fail(10003);
                cfg.put(body.getString("key"), body.get("data"));
                return ok();
            }
            case "remoteshutdown":
                online(w);
                w.put("isonline", 0);
                return ok();
            default:
                return null;
        }
    }

    private static JSONObject listReply(String key, JSONArray list) {
        return reply(10000, key, list == null ? new JSONArray() : list);
    }

    private static void online(JSONObject w) {
        if (w.getIntValue("isonline") == 0) throw fail(10005);
    }

    private static String flag(Req r, String key) {
        return "1".equals(r.p(key)) ? "1" : "0";
    }

    // ---- api.example ----

    private Object saveContacts(Req r, JSONObject user) {
        JSONObject w = watchOf(r, user);
        JSONArray sent = r.json == null ? null : r.json.getJSONArray("list");
        if (sent == null) throw fail(10003);
        JSONObject limitSource = state.configContent(w.getString("product_type"), w.getString("watchid"));
        int limit = limitSource == null ? 0 : limitSource.getIntValue("max_contacts");
        if (limit > 0 && sent.size() > limit) throw new Fail(reply(32201, "limit", limit));
        Set<String> phones = new HashSet<String>();
        Set<String> names = new HashSet<String>();
        JSONArray saved = new JSONArray();
        for (int i = 0; i < sent.size(); i++) {
            JSONObject c = sent.getJSONObject(i);
            String phone = c.getString("phone");
            String name = c.getString("name");
            String type = c.getString("type") == null ? "" : c.getString("type");
            if (phone == null || phone.isEmpty()) throw fail(10003);
            if (!phones.add(phone)) throw fail(32207);
            if (name != null && !name.isEmpty() && !names.add(name)) throw fail(32206);
            String id = c.getString("id");
            saved.add(obj("id", id == null || id.equals("-1") || id.isEmpty() ? String.valueOf(state.nextId()) : id,
                    "phone", phone, "name", name == null ? "" : name,
                    "short_num", c.getString("short_num") == null ? "" : c.getString("short_num"), "type", type));
        }
        w.put("contacts", saved);
        return ok();
    }

    private Object adminInfo(Req r, JSONObject user) {
        JSONObject admin = state.admin(watchOf(r, user));
        if (admin == null) throw fail(10001);
        return reply(10000, "user_name", admin.getString("name"), "phone", admin.getString("phone"));
    }

    private Object callToMonitor(Req r, JSONObject user) {
        JSONObject w = watchOf(r, user);
        if (!State.isAdmin(w, user.getString("id"))) throw fail(33001);
        online(w);
        w.put("monitor_call", need(r, "phone"));
        return ok();
    }

    private Object pushText(Req r, JSONObject user) {
        JSONObject w = watchOf(r, user);
        String text = need(r, "text");
        try {
            JSON.parseObject(text);
        } catch (RuntimeException e) {
            throw fail(10003);
        }
        online(w);
        State.arr(w, "commands").add(text);
        return ok();
    }

    // ---- api.smartwatch.example ----

    private static Object currentState(JSONObject w) {
        JSONObject st = State.obj(w, "status");
        JSONObject v = new JSONObject(true);
        v.put("electricity", w.getIntValue("electricity"));
        v.put("isonline", w.getIntValue("isonline"));
        for (String k : new String[]{"lat", "lon", "accuracy", "type", "gpstime", "nettype", "walknum", "time"}) {
            v.put(k, st.get(k));
        }
        // an offline watch could not be asked for a fresh place: the last known one comes with 10008
        return reply(w.getIntValue("isonline") != 0 ? 10000 : 10008, "watch", v);
    }

    /** The places the watch reported from begintime to endtime (seconds): 52002 for a time that is no number, 52001 for a begin after the end. */
    private static Object locations(Req r, JSONObject w) {
        long begin;
        long end;
        try {
            begin = Long.parseLong(need(r, "begintime").trim());
            end = Long.parseLong(need(r, "endtime").trim());
        } catch (NumberFormatException e) {
            throw fail(52002);
        }
        if (begin > end) throw fail(52001);
        JSONArray all = State.arr(w, "locations");
        JSONArray list = new JSONArray();
        for (int i = 0; i < all.size(); i++) {
            long t = all.getJSONObject(i).getLongValue("calctime");
            if (t >= begin && t <= end) list.add(all.getJSONObject(i));
        }
        return listReply("list", list);
    }

    private static Object setSwitch(Req r, JSONObject cfg) {
        int type = intParam(r, "type");
        int value = intParam(r, "value");
        if (type < 0 || type > 10 || (value != 0 && value != 1)) throw fail(10003);
        String s = cfg.getString("switches");
        String[] old = s == null || s.isEmpty() ? new String[0] : s.split(",");
        String[] fields = Arrays.copyOf(old, Math.max(old.length, Math.max(8, type + 1)));
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] == null) fields[i] = "0";
        }
        fields[type] = String.valueOf(value);
        cfg.put("switches", String.join(",", fields));
        if (type == 10 && r.need("data") != null) {
            try {
                cfg.put("mobile_data_traffic_limit", (int) Double.parseDouble(r.p("data")));
            } catch (NumberFormatException e) {
                throw fail(10003);
            }
        }
        return ok();
    }

    private Object saveTask(Req r, JSONObject w) {
        String span = need(r, "taskdatetime");
        String[] be = span.split(",");
        if (be.length != 2 || !be[0].trim().matches("\\d+") || !be[1].trim().matches("\\d+")) throw fail(10003);
        JSONArray tasks = State.arr(w, "tasks");
        String id = need(r, "taskid");
        JSONObject t;
        if (id.equals("-1")) {
            t = new JSONObject(true);
            t.put("id", String.valueOf(state.nextId()));
            tasks.add(t);
        } else {
            t = State.find(tasks, "id", id);
            if (t == null) throw fail(10003);
        }
        t.put("status", r.p("status") == null ? 1 : intParam(r, "status"));
        t.put("taskdatetime", be[0].trim() + "," + be[1].trim());
        t.put("week", str(r, "week"));
        t.put("content", str(r, "content"));
        return reply(10000, "taskid", t.getString("id"));
    }
}
