// Stand-in for JRAW (not reachable from any registry), written for this project: one flair choice from /api/flairselector.
package net.dean.jraw.models;

import com.fasterxml.jackson.databind.JsonNode;

public class FlairTemplate {
    private final JsonNode data;

    public FlairTemplate(JsonNode data) {
        this.data = data;
    }

    private String text(String field) {
        JsonNode n = data.get(field);
        return n == null || n.isNull() ? null : n.asText();
    }

    public String getId() { return text("flair_template_id"); }

    public String getText() { return text("flair_text"); }

    public String getCssClass() { return text("flair_css_class"); }
}
