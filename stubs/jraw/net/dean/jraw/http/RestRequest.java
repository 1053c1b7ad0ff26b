// Stand-in for JRAW (not reachable from any registry), written for this project: one API request.
package net.dean.jraw.http;

import net.dean.jraw.Endpoints;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RestRequest {
    private final String method;
    private final String path;
    private final Map<String, String> query;
    private final Map<String, String> form;

    private RestRequest(Builder b) {
        method = b.method;
        path = b.path.startsWith("/") ? b.path : "/" + b.path;
        query = Collections.unmodifiableMap(new LinkedHashMap<String, String>(b.query));
        form = b.form == null ? null : Collections.unmodifiableMap(new LinkedHashMap<String, String>(b.form));
    }

    public String getMethod() { return method; }

    /** Path with a leading slash. */
    public String getPath() { return path; }

    public Map<String, String> getQuery() { return query; }

    /** Form fields of a POST, or null. */
    public Map<String, String> getForm() { return form; }

    public static class Builder {
        private String method = "GET";
        private String path = "/";
        private final Map<String, String> query = new LinkedHashMap<String, String>();
        private Map<String, String> form;

        public Builder endpoint(Endpoints endpoint) {
            method = endpoint.getMethod();
            path = endpoint.getPath();
            return this;
        }

        public Builder get() {
            method = "GET";
            form = null;
            return this;
        }

        public Builder post(Map<String, String> formData) {
            method = "POST";
            form = new LinkedHashMap<String, String>();
            if (formData != null) form.putAll(formData);
            return this;
        }

        public Builder path(String p) {
            path = p == null ? "/" : p;
            return this;
        }

        public Builder query(Map<String, String> params) {
            if (params != null) query.putAll(params);
            return this;
        }

        public RestRequest build() {
            return new RestRequest(this);
        }
    }
}
