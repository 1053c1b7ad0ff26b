// Stand-in for JRAW (not reachable from any registry), written for this project: parameters of a /comments/{id} request.
package net.dean.jraw.http;

import net.dean.jraw.models.CommentSort;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class SubmissionRequest {
    private final String id;
    private final CommentSort sort;
    private final Map<String, String> query;

    private SubmissionRequest(Builder b) {
        id = b.id;
        sort = b.sort;
        query = Collections.unmodifiableMap(new LinkedHashMap<String, String>(b.query));
    }

    public String getId() { return id; }

    public CommentSort getSort() { return sort; }

    /** Query parameters: sort, limit, depth, context, comment (those set). */
    public Map<String, String> getQuery() { return query; }

    public static class Builder {
        private final String id;
        private CommentSort sort;
        private final Map<String, String> query = new LinkedHashMap<String, String>();

        public Builder(String submissionIdWithoutPrefix) {
            this.id = submissionIdWithoutPrefix;
        }

        public Builder context(int context) {
            query.put("context", Integer.toString(context));
            return this;
        }

        public Builder depth(int depth) {
            query.put("depth", Integer.toString(depth));
            return this;
        }

        public Builder limit(int limit) {
            query.put("limit", Integer.toString(limit));
            return this;
        }

        public Builder sort(CommentSort s) {
            sort = s;
            query.put("sort", s.getRequestName());
            return this;
        }

        public Builder focus(String commentIdWithoutPrefix) {
            query.put("comment", commentIdWithoutPrefix);
            return this;
        }

        public SubmissionRequest build() {
            return new SubmissionRequest(this);
        }
    }
}
