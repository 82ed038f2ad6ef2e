// Stand-in for the app's servers: one incoming request, with its parameters decoded the way the app sends them.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class Req {
    final String method;
    /** The original host, taken from the first path segment. */
    final String host;
    /** The rest of the path, decoded, starting with "/". */
    final String path;
    final String contentType;
    final byte[] body;
    /** Query string and form fields, or the top-level fields of a JSON body, as strings. */
    final Map<String, String> params = new HashMap<String, String>();
    /** The JSON body, or null. */
    final JSONObject json;
    private final HttpExchange exchange;

    Req(HttpExchange ex) throws IOException {
        exchange = ex;
        method = ex.getRequestMethod().toUpperCase();
        String raw = ex.getRequestURI().getRawPath();
        if (raw == null || raw.isEmpty()) raw = "/";
        String rest = raw.substring(1);
        int slash = rest.indexOf('/');
        host = slash < 0 ? rest : rest.substring(0, slash);
        path = slash < 0 ? "/" : percentDecode(rest.substring(slash));
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        contentType = ct == null ? "" : ct.toLowerCase();
        body = readAll(ex.getRequestBody());
        parseForm(ex.getRequestURI().getRawQuery(), params);
        JSONObject j = null;
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        } else if (contentType.startsWith("application/json") && body.length > 0) {
            try {
                Object o = JSON.parse(new String(body, StandardCharsets.UTF_8));
                if (o instanceof JSONObject) j = (JSONObject) o;
            } catch (RuntimeException ignored) {
                // a bad JSON body is treated as no body
            }
            if (j != null) {
                for (Map.Entry<String, Object> e : j.entrySet()) {
                    if (e.getValue() != null) params.put(e.getKey(), String.valueOf(e.getValue()));
                }
            }
        }
        json = j;
    }

    String p(String key) {
        return params.get(key);
    }

    /** A parameter that must be present and non-empty, or null. */
    String need(String key) {
        String v = params.get(key);
        return v == null || v.isEmpty() ? null : v;
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;   // "a=1&&c=2" leaves empty pairs
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(urlDecode(k), urlDecode(v));
        }
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** Decodes %XX in a path, leaving "+" alone. */
    private static String percentDecode(String s) {
        if (s.indexOf('%') < 0) return s;
        return urlDecode(s.replace("+", "%2B"));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
