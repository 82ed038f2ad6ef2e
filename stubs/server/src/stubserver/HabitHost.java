// Stand-in for the app's servers: the child's habits on api.smartwatch.example, kept per watch in memory.
package stubserver;

import com.alibaba.fastjson.JSONObject;

/**
 * Answers the habit call of api.smartwatch.example and passes every other call to that host's own
 * handler. A habit is {id, name}; the watch's list comes from the seed ("habits").
 */
final class HabitHost extends Host {
    private final Host device;

    HabitHost(State state, Host device) {
        super(state);
        this.device = device;
    }

    @Override
    Object route(Req r, JSONObject user) {
        switch (r.path) {
            case "/watch/gethabit": return reply(10000, "list", State.arr(watchOf(r, user), "habits"));
            default: return device.route(r, user);
        }
    }
}
