// Stand-in for the app's servers: the watch's electronic fences on api.smartwatch.example, kept per watch in memory.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Answers the fence calls of api.smartwatch.example and passes every other call to that host's
 * own handler. A fence is {watchid, fenceid, lat, lon ("N31.8"/"E117.2"), range (metres), name,
 * triggertime (seconds, or ""), week ("1,3"), repeat (0/1), enable (0/1), type (0 not entered on
 * time, 1 not left on time, 2 enter, 3 leave)}. The watches start with the fences that the seed's
 * notifications carry.
 */
final class FenceHost extends Host {
    private final Host device;

    FenceHost(State state, Host device) {
        super(state);
        this.device = device;
        for (Object o : state.notifications) {
            Object data = ((JSONObject) o).get("data");
            JSONObject fence = data instanceof JSONObject ? ((JSONObject) data).getJSONObject("fence") : null;
            JSONObject w = fence == null ? null : state.watch(fence.getString("watchid"));
            if (w != null && State.find(State.arr(w, "fences"), "fenceid", fence.getString("fenceid")) == null) {
                JSONObject copy = new JSONObject(true);
                copy.putAll(fence);
                State.arr(w, "fences").add(copy);
            }
        }
    }

    @Override
    Object route(Req r, JSONObject user) {
        switch (r.path) {
            case "/watch/getfence": return reply(10000, "list", State.arr(watchOf(r, user), "fences"));
            case "/watch/savefence": return save(r, watchOf(r, user));
            default: return device.route(r, user);
        }
    }

    /** fenceid "-1" adds a fence; another id replaces that one's fields. */
    private Object save(Req r, JSONObject w) {
        int range = intParam(r, "range");
        int repeat = intParam(r, "repeat");
        int enable = intParam(r, "enable");
        int type = intParam(r, "type");
        String week = str(r, "week");
        String triggerTime = str(r, "triggertime");
        if (range <= 0 || (repeat != 0 && repeat != 1) || (enable != 0 && enable != 1) || type < 0 || type > 3
                || !week.matches("([1-7](,[1-7])*)?") || (repeat == 1 && week.isEmpty()) || !triggerTime.matches("\\d*")) {
            throw fail(10003);
        }
        String lat = need(r, "lat");
        String lon = need(r, "lon");
        String name = need(r, "name");
        JSONArray fences = State.arr(w, "fences");
        String id = need(r, "fenceid");
        JSONObject f;
        if (id.equals("-1")) {
            f = new JSONObject(true);
            f.put("watchid", w.getString("watchid"));
            f.put("fenceid", String.valueOf(state.nextId()));
            fences.add(f);
        } else {
            f = State.find(fences, "fenceid", id);
            if (f == null) throw fail(10003);
        }
        f.put("lat", lat);
        f.put("lon", lon);
        f.put("range", range);
        f.put("name", name);
        f.put("triggertime", triggerTime);
        f.put("week", week);
        f.put("repeat", repeat);
        f.put("enable", enable);
        f.put("type", type);
        return reply(10000, "fenceid", f.getString("fenceid"));
    }
}
