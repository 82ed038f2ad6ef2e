// Stand-in for the app's servers: the in-memory state, loaded from the seed file, that every answer is computed from.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds every piece of server data as fastjson trees parsed from the seed file, plus in-memory
 * maps for files, sessions and SMS codes. StubServer locks on this object around each request and
 * each watch action. nextId hands out one shared counter to accounts, notifications, bind
 * requests, watch items and storage files, and that counter starts above every numeric id in the
 * seed.
 */
final class State {
    final JSONArray accounts;
    final JSONArray watches;
    final JSONArray notifications;
    final JSONArray bindrequests;
    final JSONArray books;
    final JSONArray products;
    final JSONObject configs;
    final JSONObject watchConfigs;
    /** Album and head image files of the files host, by uri. */
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /** Cloud storage files by fid, and their names. */
    final Map<String, byte[]> storage = new HashMap<String, byte[]>();
    final Map<String, String> storageNames = new HashMap<String, String>();
    final Set<String> storageTokens = new HashSet<String>();
    /** Login token to account id. */
    final Map<String, String> sessions = new HashMap<String, String>();
    /** The last SMS code sent to each phone. */
    final Map<String, String> smsCodes = new HashMap<String, String>();
    /** Wrong password count and lock end (seconds) per phone. */
    final Map<String, long[]> loginFailures = new HashMap<String, long[]>();
    private final SecureRandom random = new SecureRandom();
    private long seq;

    State(String seedPath) throws IOException {
        JSONObject root = JSON.parseObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        accounts = arr(root, "accounts");
        watches = arr(root, "watches");
        notifications = arr(root, "notifications");
        bindrequests = arr(root, "bindrequests");
        books = arr(root, "books");
        products = arr(root, "products");
        configs = obj(root, "configs");
        watchConfigs = obj(root, "watch_configs");
        JSONObject f = obj(root, "files");
        for (String uri : f.keySet()) files.put(uri, Base64.getDecoder().decode(f.getString(uri)));

        long now = now();
        long max = Math.max(maxId(accounts, "id"), Math.max(maxId(notifications, "msgid"), maxId(bindrequests, "requestid")));
        for (int i = 0; i < watches.size(); i++) {
            JSONObject w = watches.getJSONObject(i);
            JSONObject st = obj(w, "status");
            if (!w.containsKey("time")) w.put("time", now);
            if (!st.containsKey("gpstime")) st.put("gpstime", now);
            if (!st.containsKey("time")) st.put("time", now);
            for (String list : new String[]{"tasks", "contacts", "photos"}) max = Math.max(max, maxId(arr(w, list), "id"));
            max = Math.max(max, maxId(arr(w, "chats"), "chat_id"));
            for (Object o : arr(w, "photos")) {
                byte[] b = files.get(((JSONObject) o).getString("uri"));
                ((JSONObject) o).put("size", b == null ? 0 : b.length);
            }
        }
        seq = max + 1;
    }

    // ---- small helpers ----

    static JSONArray arr(JSONObject o, String key) {
        JSONArray a = o.getJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            o.put(key, a);
        }
        return a;
    }

    static JSONObject obj(JSONObject o, String key) {
        JSONObject j = o.getJSONObject(key);
        if (j == null) {
            j = new JSONObject();
            o.put(key, j);
        }
        return j;
    }

    static JSONObject find(JSONArray a, String key, String value) {
        if (value == null) return null;
        for (int i = 0; i < a.size(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (value.equals(o.getString(key))) return o;
        }
        return null;
    }

    private static long maxId(JSONArray a, String key) {
        long max = 0;
        for (int i = 0; i < a.size(); i++) {
            try {
                max = Math.max(max, Long.parseLong(a.getJSONObject(i).getString(key)));
            } catch (RuntimeException ignored) {
                // non-numeric ids do not take part in numbering
            }
        }
        return max;
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    long nextId() {
        return seq++;
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /**
     * Nothing is sent here. The six-digit code is only stored, replacing any earlier code for that
     * phone, and tests read it back through StubServer.getSmsCode.
     */
    String newSmsCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        return code;
    }

    /** Checks an SMS code; a matching code is used up. */
    boolean takeSmsCode(String phone, String code) {
        String expected = phone == null ? null : smsCodes.get(phone);
        if (expected == null || !expected.equals(code)) return false;
        smsCodes.remove(phone);
        return true;
    }

    // ---- accounts and sessions ----

    JSONObject account(String id) {
        return find(accounts, "id", id);
    }

    JSONObject accountByPhone(String phone) {
        return find(accounts, "phone", phone);
    }

    String login(JSONObject account) {
        String token = randomHex(16);
        sessions.put(token, account.getString("id"));
        return token;
    }

    /** The account of the request's token header, or null. */
    JSONObject user(Req r) {
        String token = r.header("token");
        return token == null ? null : account(sessions.get(token));
    }

    /** The login reply's userinfo (a few key spellings, for the app's UserInfo parser). */
    JSONObject userInfo(JSONObject account, String token) {
        JSONObject u = new JSONObject(true);
        for (String k : new String[]{"id", "userid"}) u.put(k, account.getString("id"));
        for (String k : new String[]{"name", "username"}) u.put(k, account.getString("name"));
        u.put("phone", account.getString("phone"));
        u.put("headimageurl", account.getString("headimageurl"));
        u.put("token", token);
        return u;
    }

    // ---- watches ----

    JSONObject watch(String id) {
        return find(watches, "watchid", id);
    }

    static JSONObject member(JSONObject watch, String userId) {
        return find(arr(watch, "members"), "userid", userId);
    }

    static boolean isAdmin(JSONObject watch, String userId) {
        JSONObject m = member(watch, userId);
        return m != null && m.getIntValue("isadmin") != 0;
    }

    JSONObject admin(JSONObject watch) {
        JSONArray ms = arr(watch, "members");
        for (int i = 0; i < ms.size(); i++) {
            if (ms.getJSONObject(i).getIntValue("isadmin") != 0) return account(ms.getJSONObject(i).getString("userid"));
        }
        return null;
    }

    /** The watch object of §3 as one user sees it. */
    static JSONObject watchView(JSONObject w, String userId) {
        JSONObject m = member(w, userId);
        JSONObject v = new JSONObject(true);
        for (String k : new String[]{"watchid", "watchname", "sex", "electricity", "isonline", "headimageurl", "time",
                "height", "weight", "birth", "watchphone", "product_type", "fwversion"}) {
            v.put(k, w.get(k));
        }
        v.put("isadmin", m != null && m.getIntValue("isadmin") != 0 ? 1 : 0);
        v.put("relation", m == null ? "" : m.getString("relation"));
        return v;
    }

    JSONArray watchList(String userId) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < watches.size(); i++) {
            JSONObject w = watches.getJSONObject(i);
            if (member(w, userId) != null) list.add(watchView(w, userId));
        }
        return list;
    }

    /** The config content for a product type, merged with the per-watch one when watchId is given. */
    JSONObject configContent(String product, String watchId) {
        JSONObject base = configs.getJSONObject(product == null ? "" : product);
        JSONObject own = watchId == null ? null : watchConfigs.getJSONObject(watchId);
        if (base == null && own == null) return null;
        JSONObject c = new JSONObject(true);
        if (base != null) c.putAll(base);
        if (own != null) c.putAll(own);
        return c;
    }
}
