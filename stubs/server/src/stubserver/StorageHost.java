// Stand-in for the app's servers: storage.example, the cloud storage for chat voice and images (upload, merge, download, token).
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class StorageHost extends Host {
    private static final String FILE_PATH = "/rest/v1/file";

    StorageHost(State state) {
        super(state);
    }

    /** Storage calls carry their token in the query (or none for getToken.do), never in the header. */
    @Override
    boolean open(Req r) {
        return true;
    }

    @Override
    Object route(Req r, JSONObject user) {
        if (r.path.equals("/v1/rest/getToken.do") && r.method.equals("POST")) {
            String token = state.randomHex(16);
            state.storageTokens.add(token);
            return obj("token", token);   // a storage token for the upload and download query
        }
        if (r.path.equals(FILE_PATH) && r.method.equals("POST")) {
            if (!tokenOk(r)) return StubServer.Raw.error(401, "bad token");
            return r.p("chunkArray") != null ? merge(r) : upload(r);
        }
        if (r.path.startsWith(FILE_PATH + "/") && r.method.equals("GET")) {
            if (!tokenOk(r)) return StubServer.Raw.error(401, "bad token");
            byte[] b = state.storage.get(r.path.substring(FILE_PATH.length() + 1));
            return b == null ? StubServer.Raw.error(404, "no such file") : new StubServer.Raw(200, "application/octet-stream", b);
        }
        return null;
    }

    /** A storage token from getToken.do, or a login token. */
    private boolean tokenOk(Req r) {
        String t = r.p("token");
        return t != null && (state.storageTokens.contains(t) || state.sessions.containsKey(t));
    }

    private JSONObject stored(byte[] data, String name) {
        String fid = state.nextId() + state.randomHex(4);
        state.storage.put(fid, data);
        state.storageNames.put(fid, name);
        return obj("Fid", fid, "FileName", name, "Size", data.length);
    }

    /** One multipart part (or a plain body): the file's bytes, named by the part's filename or the fileName param. */
    private Object upload(Req r) {
        String body = new String(r.body, StandardCharsets.ISO_8859_1);   // one char per byte
        String name = r.p("fileName");
        String data = body;
        int lineEnd = body.indexOf("\r\n");
        int headEnd = body.indexOf("\r\n\r\n");
        if (body.startsWith("-") && lineEnd > 0 && headEnd >= lineEnd) {
            String headers = body.substring(lineEnd, headEnd);
            int end = body.lastIndexOf("\r\n" + body.substring(0, lineEnd));
            data = body.substring(headEnd + 4, end > headEnd ? end : body.length());
            int f = headers.indexOf("filename=\"");
            if (f >= 0 && headers.indexOf('"', f + 10) > f + 10) name = headers.substring(f + 10, headers.indexOf('"', f + 10));
        }
        if (data.isEmpty()) return error("empty file");
        return stored(data.getBytes(StandardCharsets.ISO_8859_1), name == null ? "" : name);
    }

    private static JSONObject error(String text) {
        return obj("error", text);
    }

    /** Joins stored chunks, in the order of chunkArray (a JSON array of fids or {fid} objects, or "fid1,fid2"). */
    private Object merge(Req r) {
        String spec = r.p("chunkArray");
        if (r.body.length > 0) spec = new String(r.body, StandardCharsets.UTF_8);
        List<String> fids = new ArrayList<String>();
        try {
            JSONArray a = JSON.parseArray(spec);
            for (Object o : a) {
                if (o instanceof JSONObject) {
                    JSONObject j = (JSONObject) o;
                    fids.add(j.containsKey("fid") ? j.getString("fid") : j.getString("Fid"));
                } else {
                    fids.add(String.valueOf(o));
                }
            }
        } catch (RuntimeException notJson) {
            for (String s : spec.split(",")) {
                if (!s.trim().isEmpty()) fids.add(s.trim());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String fid : fids) {
            byte[] b = state.storage.get(fid);
            if (b == null) return error("unknown chunk " + fid);
            out.write(b, 0, b.length);
        }
        if (fids.isEmpty()) return error("no chunks");
        return stored(out.toByteArray(), state.storageNames.get(fids.get(0)));
    }
}
