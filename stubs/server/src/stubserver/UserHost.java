// Stand-in for the app's servers: api.watch.example, the account (/user/*) and the watch list and binding (/watch/*).
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Answers the account, watch list and binding calls by reading and changing the shared State in
 * memory. Results and failures come back as the app's numeric result codes.
 */
final class UserHost extends Host {
    private static final int MAX_WRONG_PASSWORDS = 5;
    private static final long LOCK_SECONDS = 300;
    private static final int MAX_IMAGE_BYTES = 2 * 1024 * 1024;
    private static final List<String> WEAK = Arrays.asList("123456", "1234567", "12345678", "123456789", "654321",
            "password", "abcdef", "qwerty", "111111", "000000");
    private static final List<String> OPEN = Arrays.asList("/user/login", "/user/smslogin", "/user/getmsmcode",
            "/user/regist", "/user/resetpwd");

    UserHost(State state) {
        super(state);
    }

    @Override
    boolean open(Req r) {
        return OPEN.contains(r.path);
    }

    @Override
    Object route(Req r, JSONObject user) {
        switch (r.path) {
            case "/user/login": return login(r);
            case "/user/smslogin": return smsLogin(r);
            case "/user/getmsmcode":
                if (!validPhone(r.p("phone"))) throw fail(15001);
                // No SMS goes out; the code is only kept in State for StubServer.getSmsCode to
                // return.
                state.newSmsCode(r.p("phone"));
                return ok();
            case "/user/regist": return register(r);
            case "/user/resetpwd": return resetPassword(r);
            case "/user/modifypwd": return modifyPassword(r, user);
            case "/user/editinfo": return editUser(r, user);
            case "/user/uploadimg": return uploadImage(r, user);
            case "/user/updatephone": return updatePhone(r, user);
            case "/user/updatedid":
                user.put("did", str(r, "did"));
                return ok();
            case "/user/feedback":
                State.arr(user, "feedback").add(obj("content", need(r, "content"), "time", State.now()));
                return ok();
            case "/user/logout":
                state.sessions.remove(r.header("token"));
                return ok();
            case "/user/getnotification": return notifications(user);
            case "/watch/getwatchlist": return reply(10000, "list", state.watchList(user.getString("id")));
            case "/watch/editinfo": return editWatch(r, user);
            case "/watch/checkwatch": return checkWatch(r, user);
            case "/watch/watchbind": return bind(r, user);
            case "/watch/getwatchbind": return bindList(r, user);
            case "/watch/unbind": return unbind(r, user);
            case "/watch/UpdateWatchPhone": {
                JSONObject w = watchOf(r, user);
                if (w.getIntValue("isonline") == 0) throw fail(10005);
                w.put("phone_report_requested", State.now());
                return ok();
            }
            case "/watch/bindrequest": return bindRequests(user);
            case "/watch/bindresponse": return bindResponse(r, user);
            case "/watch/delbindrecord": return deleteBindRecords(r, user);
            default: return null;
        }
    }

    // ---- account ----

    private static boolean validPhone(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    private static boolean weak(String pwd) {
        return WEAK.contains(pwd) || pwd.matches("(.)\\1*");
    }

    private JSONObject loggedIn(JSONObject account) {
        return reply(10000, "userinfo", state.userInfo(account, state.login(account)),
                "watchs", state.watchList(account.getString("id")));
    }

    private Object login(Req r) {
        String phone = r.p("phone");
        String pwd = r.p("pwd");
        if (pwd == null || pwd.isEmpty()) throw fail(12101);
        JSONObject account = state.accountByPhone(phone);
        if (account == null) throw fail(12103);
        long now = State.now();
        long[] f = state.loginFailures.get(phone);
        if (f != null && f[1] > now) return locked(f[1] - now);
        if (!pwd.equals(account.getString("pwd"))) {
            if (f == null) state.loginFailures.put(phone, f = new long[2]);
            if (++f[0] < MAX_WRONG_PASSWORDS) throw fail(12102);
            f[0] = 0;
            f[1] = now + LOCK_SECONDS;
            return locked(LOCK_SECONDS);
        }
        state.loginFailures.remove(phone);
        if (r.p("did") != null) account.put("did", r.p("did"));
        return loggedIn(account);
    }

    private static JSONObject locked(long seconds) {
        return reply(10011, "pwd_error_retry_seconds", seconds);
    }

    private Object smsLogin(Req r) {
        String phone = r.p("phone");
        JSONObject account = state.accountByPhone(phone);
        if (account == null) throw fail(12201);
        if (!state.takeSmsCode(phone, r.p("smscode"))) throw fail(12202);
        if (r.p("did") != null) account.put("did", r.p("did"));
        return loggedIn(account);
    }

    private Object register(Req r) {
        String phone = r.p("phone");
        String pwd = str(r, "pwd");
        String name = r.p("username");
        if (!validPhone(phone)) throw fail(11001);
        if (state.accountByPhone(phone) != null) throw fail(11003);
        if (pwd.length() < 6 || pwd.length() > 20) throw fail(11004);
        if (name == null || name.trim().isEmpty() || name.length() > 20) throw fail(11005);
        String head = str(r, "headimageurl");
        if (!head.isEmpty() && !head.startsWith("http")) throw fail(11006);
        if ("true".equals(r.p("rejectWeakPwd")) && weak(pwd)) throw fail(11007);
        if (!state.takeSmsCode(phone, r.p("smscode"))) throw fail(11002);
        state.accounts.add(obj("id", String.valueOf(state.nextId()), "phone", phone, "pwd", pwd, "name", name,
                "headimageurl", head, "did", ""));
        return ok();
    }

    private Object resetPassword(Req r) {
        String phone = r.p("phone");
        String pwd = str(r, "pwd");
        JSONObject account = state.accountByPhone(phone);
        if (account == null) throw fail(13403);
        if (pwd.length() < 6 || pwd.length() > 20) throw fail(13402);
        if (!state.takeSmsCode(phone, r.p("smscode"))) throw fail(13401);
        account.put("pwd", pwd);
        state.loginFailures.remove(phone);
        return ok();
    }

    private Object modifyPassword(Req r, JSONObject user) {
        String newPwd = str(r, "newpwd");
        if (!user.getString("pwd").equals(r.p("oldpwd"))) throw fail(13201);
        if (newPwd.length() < 6 || newPwd.length() > 20) throw fail(13202);
        if ("true".equals(r.p("rejectWeakPwd")) && weak(newPwd)) throw fail(13203);
        user.put("pwd", newPwd);
        return ok();
    }

    private Object editUser(Req r, JSONObject user) {
        String name = r.p("username");
        String head = r.p("headimageurl");
        if (name != null && name.length() > 20) throw fail(13101);
        if (head != null && !head.isEmpty() && !head.startsWith("http")) throw fail(13102);
        if (name != null && !name.isEmpty()) user.put("name", name);
        if (head != null) user.put("headimageurl", head);
        return ok();
    }

    private Object uploadImage(Req r, JSONObject user) {
        byte[] image;
        try {
            image = Base64.getDecoder().decode(str(r, "imgdata"));
        } catch (IllegalArgumentException e) {
            throw fail(31401);
        }
        if (image.length == 0) throw fail(31401);
        if (image.length > MAX_IMAGE_BYTES) throw fail(13502);
        String uri = "head/" + user.getString("id") + "-" + state.nextId() + ".png";
        state.files.put(uri, image);
        return reply(10000, "url", "https://files.example/rest/v1/file/" + uri);
    }

    private Object updatePhone(Req r, JSONObject user) {
        String newPhone = r.p("phone_new");
        if (!user.getString("phone").equals(r.p("phone_old"))) throw fail(13305);
        if (!validPhone(newPhone)) throw fail(13301);
        if (state.accountByPhone(newPhone) != null) throw fail(13303);
        if (!user.getString("pwd").equals(r.p("oldpwd"))) throw fail(13304);
        if (!state.takeSmsCode(newPhone, r.p("smscode"))) throw fail(13302);
        user.put("phone", newPhone);
        return ok();
    }

    // Newest first, as the app takes the first of each category for its latest. Each notification goes to each
    // member once: the app keeps its own copies, marks them read and deletes them.
    private Object notifications(JSONObject user) {
        JSONArray list = new JSONArray();
        JSONArray sent = State.arr(user, "notified");
        for (int i = state.notifications.size() - 1; i >= 0; i--) {
            JSONObject n = state.notifications.getJSONObject(i);
            JSONObject w = state.watch(n.getString("watchid"));
            if (w != null && State.member(w, user.getString("id")) != null && !sent.contains(n.getString("msgid"))) {
                sent.add(n.getString("msgid"));
                list.add(n);
            }
        }
        return reply(10000, "list", list);
    }

    // ---- watches and binding ----

    private Object editWatch(Req r, JSONObject user) {
        JSONObject w = watchOf(r, user);
        if (r.p("sex") != null) w.put("sex", intParam(r, "sex"));
        for (String k : new String[]{"watchname", "headimageurl", "height", "weight", "watchphone", "birth"}) {
            if (r.p(k) != null) w.put(k, r.p(k));
        }
        if (r.p("relation") != null) State.member(w, user.getString("id")).put("relation", r.p("relation"));
        return ok();
    }

    private JSONObject watchByBindcode(Req r) {
        JSONObject w = State.find(state.watches, "bindcode", r.p("bindcode"));
        if (w == null) w = state.watch(r.p("bindcode"));   // the watch id works as a bind code too
        return w;
    }

    private Object checkWatch(Req r, JSONObject user) {
        JSONObject w = watchByBindcode(r);
        if (w == null) throw fail(31803);
        if (State.member(w, user.getString("id")) != null) throw fail(31801);
        JSONObject admin = state.admin(w);
        if (admin != null) return reply(31802, "adminphone", admin.getString("phone"));
        return reply(31800, "watchphone", w.getString("watchphone"));
    }

    private Object bind(Req r, JSONObject user) {
        JSONObject w = watchByBindcode(r);
        if (w == null) throw fail(31201);
        String uid = user.getString("id");
        if (State.member(w, uid) != null) throw fail(31801);
        String relation = str(r, "relation");
        if (state.admin(w) != null) {
            // the admin has to agree: a bind request is left for them
            state.bindrequests.add(obj("requestid", String.valueOf(state.nextId()), "watchid", w.getString("watchid"),
                    "userid", uid, "phone", user.getString("phone"), "username", user.getString("name"),
                    "relation", relation, "time", State.now(), "bindstate", 0));
            throw fail(31200);
        }
        String watchPhone = r.need("watchphone");
        if (watchPhone != null) {
            if (!watchPhone.matches("[0-9|+]+")) throw fail(31202);
            w.put("watchphone", watchPhone);
        }
        State.arr(w, "members").add(obj("userid", uid, "isadmin", 1, "relation", relation, "nickname", str(r, "nickname")));
        w.put("time", State.now());
        return reply(10000, "watchinfo", State.watchView(w, uid));
    }

    private Object bindList(Req r, JSONObject user) {
        JSONObject w = watchOf(r, user);
        JSONArray list = new JSONArray();
        JSONArray members = State.arr(w, "members");
        for (int i = 0; i < members.size(); i++) {
            JSONObject m = members.getJSONObject(i);
            JSONObject a = state.account(m.getString("userid"));
            if (a == null) continue;
            String nick = m.getString("nickname");
            list.add(obj("id", a.getString("id"), "type", 0, "phone", a.getString("phone"),
                    "name", nick == null || nick.isEmpty() ? a.getString("name") : nick,
                    "headimageurl", a.getString("headimageurl"), "relation", m.getString("relation"),
                    "product_type", "", "isadmin", m.getIntValue("isadmin")));
        }
        return reply(10000, "list", list);
    }

    private Object unbind(Req r, JSONObject user) {
        JSONObject w = watchOf(r, user);
        String me = user.getString("id");
        JSONArray members = State.arr(w, "members");
        String target = r.p("userid");
        if ("1".equals(r.p("type")) && target != null && !target.equals(me)) {
            // the admin removes another user
            if (!State.isAdmin(w, me)) throw fail(10006);
            JSONObject m = State.member(w, target);
            if (m == null) throw fail(10003);
            members.remove(m);
            return ok();
        }
        if (State.isAdmin(w, me)) {
            members.clear();   // the admin leaving resets the watch
        } else {
            members.remove(State.member(w, me));
        }
        return ok();
    }

    private Object bindRequests(JSONObject user) {
        String me = user.getString("id");
        JSONArray list = new JSONArray();
        for (int i = 0; i < state.bindrequests.size(); i++) {
            JSONObject q = state.bindrequests.getJSONObject(i);
            JSONObject w = state.watch(q.getString("watchid"));
            if (w == null) continue;
            if (!State.isAdmin(w, me) && !me.equals(q.getString("userid"))) continue;
            JSONObject e = new JSONObject(true);
            e.putAll(q);
            e.put("watchname", w.getString("watchname"));
            list.add(e);
        }
        return reply(10000, "list", list);
    }

    private Object bindResponse(Req r, JSONObject user) {
        JSONObject q = State.find(state.bindrequests, "requestid", r.p("requestid"));
        if (q == null) throw fail(10003);
        JSONObject w = state.watch(q.getString("watchid"));
        if (w == null) throw fail(10004);
        if (!State.isAdmin(w, user.getString("id"))) throw fail(31701);
        int op = intParam(r, "operatetype");
        if (op != 1 && op != 2) throw fail(10003);
        if (q.getIntValue("bindstate") != 0) throw fail(10001);
        q.put("bindstate", op);
        if (op == 1 && State.member(w, q.getString("userid")) == null) {
            State.arr(w, "members").add(obj("userid", q.getString("userid"), "isadmin", 0,
                    "relation", q.getString("relation"), "nickname", q.getString("username")));
        }
        return ok();
    }

    private Object deleteBindRecords(Req r, JSONObject user) {
        Set<String> ids = new HashSet<String>(Arrays.asList(need(r, "requestids").split(",")));
        String me = user.getString("id");
        for (Iterator<Object> it = state.bindrequests.iterator(); it.hasNext(); ) {
            JSONObject q = (JSONObject) it.next();
            if (!ids.contains(q.getString("requestid"))) continue;
            JSONObject w = state.watch(q.getString("watchid"));
            if (me.equals(q.getString("userid")) || (w != null && State.isAdmin(w, me))) it.remove();
        }
        return ok();
    }
}
