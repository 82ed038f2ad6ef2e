// Stand-in for the app's servers: the watch's schedules on api.smartwatch.example, kept per watch in memory.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Answers the schedule calls of api.smartwatch.example and passes every other call to that host's
 * own handler. A schedule is {id, type (0 once, 1 weekly), content, time (seconds), week ("1,3"),
 * status (1 on, 0 off)}. While the watch's auto-delete switch (setswitch type 7) is on, a listing
 * first drops the one-time schedules whose time has passed, as the watch does.
 */
final class ScheduleHost extends Host {
    private final Host device;

    ScheduleHost(State state, Host device) {
        super(state);
        this.device = device;
    }

    @Override
    Object route(Req r, JSONObject user) {
        switch (r.path) {
            case "/watch/getschedule": return list(watchOf(r, user));
            case "/watch/saveschedule": return save(r, watchOf(r, user));
            default: return device.route(r, user);
        }
    }

    private static Object list(JSONObject w) {
        JSONArray schedules = State.arr(w, "schedules");
        if (autoDelete(w)) {
            long now = State.now();
            for (int i = schedules.size() - 1; i >= 0; i--) {
                JSONObject s = schedules.getJSONObject(i);
                if (s.getIntValue("type") == 0 && s.getLongValue("time") < now) schedules.remove(i);
            }
        }
        return reply(10000, "list", schedules);
    }

    /** Field 7 of the watch's switches. */
    private static boolean autoDelete(JSONObject w) {
        String switches = State.obj(w, "configs").getString("switches");
        String[] fields = switches == null ? new String[0] : switches.split(",");
        return fields.length > 7 && fields[7].trim().equals("1");
    }

    /** id "-1" adds a schedule; another id replaces that one's fields. An empty content is refused. */
    private Object save(Req r, JSONObject w) {
        int type = intParam(r, "type");
        int status = intParam(r, "status");
        long time = longParam(r, "time", -1);
        String week = str(r, "week");
        if ((type != 0 && type != 1) || (status != 0 && status != 1) || time < 0
                || !week.matches("([1-7](,[1-7])*)?") || (type == 1 && week.isEmpty())) {
            throw fail(10003);
        }
        String content = need(r, "content");
        JSONArray schedules = State.arr(w, "schedules");
        String id = need(r, "id");
        JSONObject s;
        if (id.equals("-1")) {
            s = new JSONObject(true);
            s.put("id", String.valueOf(state.nextId()));
            schedules.add(s);
        } else {
            s = State.find(schedules, "id", id);
            if (s == null) throw fail(10003);
        }
        s.put("type", type);
        s.put("content", content);
        s.put("time", time);
        s.put("week", week);
        s.put("status", status);
        return reply(10000, "id", s.getString("id"));
    }
}
