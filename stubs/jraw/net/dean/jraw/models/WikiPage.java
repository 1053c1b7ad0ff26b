// Stand-in for JRAW (not reachable from any registry), written for this project: a wiki page's `data` node.
package net.dean.jraw.models;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

public class WikiPage {
    private final JsonNode data;

    public WikiPage(JsonNode data) {
        this.data = data;
    }

    public String getContent() {
        JsonNode n = data.get("content_md");
        return n == null || n.isNull() ? null : n.asText();
    }

    /** From revision_date (seconds). */
    public Date getRevisionDate() {
        JsonNode n = data.get("revision_date");
        return n == null || n.isNull() ? null : new Date((long) (n.asDouble() * 1000));
    }
}
