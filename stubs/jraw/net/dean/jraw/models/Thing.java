// Stand-in for JRAW (not reachable from any registry), written for this project: base of models wrapping a thing's `data` node.
package net.dean.jraw.models;

import com.fasterxml.jackson.databind.JsonNode;

public abstract class Thing {
    private final JsonNode data;

    public Thing(JsonNode data) {
        this.data = data;
    }

    public String getId() { return text("id"); }

    /** Fullname, e.g. "t3_abc" (data.name). */
    public String getFullName() { return text("name"); }

    public JsonNode getDataNode() { return data; }

    /** Field as text, null when missing or JSON null. */
    protected String text(String field) {
        JsonNode n = data.get(field);
        return n == null || n.isNull() ? null : n.asText();
    }

    protected Integer integer(String field) {
        JsonNode n = data.get(field);
        return n == null || n.isNull() ? null : n.asInt();
    }

    protected Boolean bool(String field) {
        JsonNode n = data.get(field);
        return n == null || n.isNull() ? null : n.asBoolean();
    }
}
