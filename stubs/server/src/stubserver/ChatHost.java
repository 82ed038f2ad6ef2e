// Stand-in for the app's servers: chat.example, the chat groups (groups with their members, messages, member changes, the chat token), plus what a watch sends to its groups.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

final class ChatHost extends Host {
    /**
     * The seed's "groups": {groupid, name, watchid, type (-1 a watch's family, 0 made by a user, 1 shake), creator,
     * members [{id, type (0 account, 1 watch)}], msgs [{msgid, senderid, sendertype, type, content, len, time}]}.
     */
    private final JSONArray groups;

    ChatHost(State state, String seedPath) throws IOException {
        super(state);
        JSONObject root = JSON.parseObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        groups = State.arr(root, "groups");
    }

    /** What the watch itself sends carries no login token. */
    @Override
    boolean open(Req r) {
        return r.path.startsWith("/watch/");
    }

    @Override
    Object route(Req r, JSONObject user) {
        switch (r.path) {
            case "/chat/gettoken": return reply(10000, "token", state.login(user));   // a new token of the same account
            case "/group/getgroups": return groupList(user);
            case "/group/getmsgs": return messages(r, user);
            case "/group/sendmsg": return send(r, user);
            case "/group/getcandidates": return reply(10000, "members", views(candidates(groupOf(r, user), user)));
            case "/group/addmembers": return addMembers(r, user);
            case "/group/delmembers": return deleteMembers(r, user);
            case "/watch/sendmsg": return watchSends(r);
            default: return null;
        }
    }

    // ---- groups ----

    private static JSONObject member(JSONObject g, String id, int type) {
        for (Object o : State.arr(g, "members")) {
            JSONObject m = (JSONObject) o;
            if (m.getString("id").equals(id) && m.getIntValue("type") == type) return m;
        }
        return null;
    }

    /** The group named by "groupid", of which the user must be a member. */
    private JSONObject groupOf(Req r, JSONObject user) {
        JSONObject g = State.find(groups, "groupid", need(r, "groupid"));
        if (g == null) throw fail(10003);
        if (member(g, user.getString("id"), 0) == null) throw fail(10006);
        return g;
    }

    /** A member as the app reads it, or null when its account or watch is gone. */
    private JSONObject view(String id, int type) {
        if (type == 1) {
            JSONObject w = state.watch(id);
            if (w == null) return null;
            String phone = w.getString("watchphone") == null ? "" : w.getString("watchphone").split("\\|")[0];
            return obj("id", id, "type", 1, "product_type", w.getString("product_type"),
                    "headimageurl", w.getString("headimageurl"), "nickname", w.getString("watchname"), "phone", phone);
        }
        JSONObject a = state.account(id);
        if (a == null) return null;
        return obj("id", id, "type", 0, "product_type", "", "headimageurl", a.getString("headimageurl"),
                "nickname", a.getString("name"), "phone", a.getString("phone"));
    }

    private JSONArray views(List<JSONObject> members) {
        JSONArray list = new JSONArray();
        for (JSONObject m : members) {
            JSONObject v = view(m.getString("id"), m.getIntValue("type"));
            if (v != null) list.add(v);
        }
        return list;
    }

    private Object groupList(JSONObject user) {
        JSONArray list = new JSONArray();
        for (Object o : groups) {
            JSONObject g = (JSONObject) o;
            if (member(g, user.getString("id"), 0) == null) continue;
            JSONObject w = state.watch(g.getString("watchid"));
            JSONObject creator = state.account(g.getString("creator"));
            List<JSONObject> members = new ArrayList<JSONObject>();
            for (Object m : State.arr(g, "members")) members.add((JSONObject) m);
            list.add(obj("groupid", g.getString("groupid"), "name", g.getString("name"), "watchid", g.getString("watchid"),
                    "watchname", w == null ? "" : w.getString("watchname"), "type", g.getIntValue("type"),
                    "creator", g.getString("creator"), "creatorname", creator == null ? "" : creator.getString("name"),
                    "members", views(members)));
        }
        return reply(10000, "groups", list);
    }

    /** Who the user may add: the watches the user is bound to and the accounts bound to them, less the members. */
    private List<JSONObject> candidates(JSONObject g, JSONObject user) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (Object o : state.watches) {
            JSONObject w = (JSONObject) o;
            if (State.member(w, user.getString("id")) == null) continue;
            addCandidate(g, list, w.getString("watchid"), 1);
            for (Object m : State.arr(w, "members")) addCandidate(g, list, ((JSONObject) m).getString("userid"), 0);
        }
        return list;
    }

    private static void addCandidate(JSONObject g, List<JSONObject> list, String id, int type) {
        if (member(g, id, type) != null) return;
        for (JSONObject c : list) {
            if (c.getString("id").equals(id) && c.getIntValue("type") == type) return;
        }
        list.add(obj("id", id, "type", type));
    }

    /** The "userids" (type 0) and "watchids" (type 1) params, each "a,b,c". */
    private static List<JSONObject> named(Req r) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (String[] p : new String[][]{{"userids", "0"}, {"watchids", "1"}}) {
            for (String id : str(r, p[0]).split(",")) {
                if (!id.trim().isEmpty()) list.add(obj("id", id.trim(), "type", Integer.parseInt(p[1])));
            }
        }
        if (list.isEmpty()) throw fail(10003);
        return list;
    }

    /** Only the creator changes the members. */
    private JSONObject ownGroup(Req r, JSONObject user) {
        JSONObject g = groupOf(r, user);
        if (!user.getString("id").equals(g.getString("creator"))) throw fail(10006);
        return g;
    }

    private Object addMembers(Req r, JSONObject user) {
        JSONObject g = ownGroup(r, user);
        if (g.getIntValue("type") == 1) throw fail(10006);   // a shake group is made by the watches
        List<JSONObject> add = named(r);
        List<JSONObject> allowed = candidates(g, user);
        for (JSONObject m : add) {
            boolean ok = false;
            for (JSONObject c : allowed) ok |= c.getString("id").equals(m.getString("id")) && c.getIntValue("type") == m.getIntValue("type");
            if (!ok) throw fail(22001);
        }
        State.arr(g, "members").addAll(add);
        return ok();
    }

    private Object deleteMembers(Req r, JSONObject user) {
        JSONObject g = ownGroup(r, user);
        List<JSONObject> gone = new ArrayList<JSONObject>();
        for (JSONObject m : named(r)) {
            JSONObject found = member(g, m.getString("id"), m.getIntValue("type"));
            boolean creator = m.getIntValue("type") == 0 && m.getString("id").equals(g.getString("creator"));
            boolean familyWatch = g.getIntValue("type") == -1 && m.getIntValue("type") == 1
                    && m.getString("id").equals(g.getString("watchid"));
            if (found == null || creator || familyWatch) throw fail(22001);
            gone.add(found);
        }
        State.arr(g, "members").removeAll(gone);
        return ok();
    }

    // ---- messages ----

    private JSONObject messageView(JSONObject g, JSONObject m) {
        JSONObject sender = view(m.getString("senderid"), m.getIntValue("sendertype"));
        return obj("groupid", g.getString("groupid"), "msgid", m.getLongValue("msgid"), "senderid", m.getString("senderid"),
                "sendername", sender == null ? "" : sender.getString("nickname"),
                "senderheadimageurl", sender == null ? "" : sender.getString("headimageurl"),
                "type", m.getIntValue("type"), "content", m.getString("content"), "len", m.getIntValue("len"),
                "time", String.valueOf(m.getLongValue("time")));
    }

    /** Up to count messages after msgid, oldest first; ungetcount = how many newer ones are left. */
    private Object messages(Req r, JSONObject user) {
        JSONObject g = groupOf(r, user);
        long after = longParam(r, "msgid", 0);
        int count = intParam(r, "count");
        if (count <= 0) throw fail(10003);
        List<JSONObject> picked = new ArrayList<JSONObject>();
        for (Object o : State.arr(g, "msgs")) {
            if (((JSONObject) o).getLongValue("msgid") > after) picked.add((JSONObject) o);
        }
        picked.sort(Comparator.comparingLong(m -> m.getLongValue("msgid")));
        JSONArray list = new JSONArray();
        for (JSONObject m : picked.subList(0, Math.min(count, picked.size()))) list.add(messageView(g, m));
        return reply(10000, "msgs", list, "ungetcount", Math.max(0, picked.size() - count));
    }

    /** type 1 voice and 3 image carry the fid of a stored file, 2 text the text. */
    private JSONObject addMessage(JSONObject g, String senderId, int senderType, Req r, String content) {
        int type = intParam(r, "type");
        if (type < 1 || type > 3) throw fail(10003);
        if (type != 2 && !state.storage.containsKey(content)) throw fail(10003);
        JSONObject m = obj("msgid", state.nextId(), "senderid", senderId, "sendertype", senderType, "type", type,
                "content", content, "len", r.need("len") == null ? 0 : intParam(r, "len"), "time", State.now());
        State.arr(g, "msgs").add(m);
        return m;
    }

    private Object send(Req r, JSONObject user) {
        JSONObject g = groupOf(r, user);
        return reply(10000, "msg", messageView(g, addMessage(g, user.getString("id"), 0, r, need(r, "content"))));
    }

    /**
     * The watch sends to one of its groups: text as "content", or a voice or picture as "data" (base64), which is
     * stored like an upload and sent by its fid.
     */
    private Object watchSends(Req r) {
        String watchId = need(r, "watchid");
        JSONObject g = State.find(groups, "groupid", need(r, "groupid"));
        if (g == null) throw fail(10003);
        if (member(g, watchId, 1) == null) throw fail(10006);
        String content = r.p("content");
        if (r.need("data") != null) {
            content = state.nextId() + state.randomHex(4);
            state.storage.put(content, Base64.getDecoder().decode(r.p("data")));
            state.storageNames.put(content, content + (intParam(r, "type") == 1 ? ".amr" : ".jpg"));
        }
        if (content == null || content.isEmpty()) throw fail(10003);
        return reply(10000, "msgid", addMessage(g, watchId, 1, r, content).getLongValue("msgid"));
    }
}
