// Stand-in for JRAW (not reachable from any registry), written for this project: shared HTTP/JSON plumbing.
package net.dean.jraw.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/** Internal helper of the stand-in (not part of JRAW's API). */
public final class HttpSupport {
    public static final ObjectMapper MAPPER = new ObjectMapper();

    private HttpSupport() {}

    public static final class Result {
        public final int code;
        public final String message;
        public final String body;

        Result(int code, String message, String body) {
            this.code = code;
            this.message = message;
            this.body = body;
        }
    }

    /** System property reddit.url if set (read on every call), else reddit's real hosts. */
    public static String baseUrl(boolean api) {
        String url = System.getProperty("reddit.url");
        if (url == null || url.trim().isEmpty()) return api ? "https://oauth.reddit.com" : "https://www.reddit.com";
        url = url.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    public static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** key=value&... with URL-encoded UTF-8 keys and values. */
    public static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        return sb.toString();
    }

    public static String withQuery(String url, Map<String, String> query) {
        if (query == null || query.isEmpty()) return url;
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + encode(query);
    }

    /** Sends one request; form (may be null) becomes an application/x-www-form-urlencoded body. */
    public static Result call(String method, String url, String authorization, String userAgent,
                              Map<String, String> form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Accept", "application/json");
            if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
            if (authorization != null) conn.setRequestProperty("Authorization", authorization);
            if (form != null) {
                byte[] body = encode(form).getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return new Result(code, conn.getResponseMessage(), read(in));
        } finally {
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
            return new String(buf.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }

    /** Parses JSON; an empty body becomes {} and a non-JSON body a text node. */
    public static JsonNode parse(String body) {
        if (body == null || body.trim().isEmpty()) return MAPPER.createObjectNode();
        try {
            return MAPPER.readTree(body);
        } catch (IOException e) {
            return TextNode.valueOf(body);
        }
    }
}
