// Stand-in for the app's servers: what the host groups share (token check, watch lookup, error replies).
package stubserver;

import com.alibaba.fastjson.JSONObject;

abstract class Host {

    /** Ends a handler with a reply, usually {"result":code}. */
    static final class Fail extends RuntimeException {
        final Object reply;

        Fail(Object reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    final State state;

    Host(State state) {
        this.state = state;
    }

    /** Answers one request; user is the account of the token header (null only on open paths). */
    abstract Object route(Req r, JSONObject user);

    /** Paths that need no login token. */
    boolean open(Req r) {
        return false;
    }

    Object handle(Req r) {
        JSONObject user = state.user(r);
        if (user == null && !open(r)) return StubServer.result(10002);
        try {
            return route(r, user);
        } catch (Fail f) {
            return f.reply;
        }
    }

    static Fail fail(int code) {
        return new Fail(StubServer.result(code));
    }

    static JSONObject ok() {
        return StubServer.result(10000);
    }

    /** {"result":code, k1:v1, k2:v2, ...} */
    static JSONObject reply(int code, Object... kv) {
        JSONObject o = StubServer.result(code);
        for (int i = 0; i + 1 < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** An ordered object {k1:v1, ...}. */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i + 1 < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** The param, or "" when absent. */
    static String str(Req r, String key) {
        return r.p(key) == null ? "" : r.p(key);
    }

    static String need(Req r, String key) {
        String v = r.need(key);
        if (v == null) throw fail(10003);
        return v;
    }

    static int intParam(Req r, String key) {
        try {
            return Integer.parseInt(need(r, key).trim());
        } catch (NumberFormatException e) {
            throw fail(10003);
        }
    }

    static long longParam(Req r, String key, long dflt) {
        String v = r.need(key);
        if (v == null) return dflt;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw fail(10003);
        }
    }

    /** The watch named by the "watchid" param, which the user must be bound to. */
    JSONObject watchOf(Req r, JSONObject user) {
        JSONObject w = state.watch(need(r, "watchid"));
        if (w == null) throw fail(10004);
        if (State.member(w, user.getString("id")) == null) throw fail(10006);
        return w;
    }
}
