// Stand-in for JRAW (not reachable from any registry), written for this project: a "more" stub for unloaded comments.
package net.dean.jraw.models;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MoreChildren {
    private final int count;
    private final List<String> childrenIds = new ArrayList<String>();

    public MoreChildren(JsonNode data) {
        count = data.path("count").asInt();
        for (JsonNode id : data.path("children")) childrenIds.add(id.asText());
    }

    public int getCount() { return count; }

    /** Ids (without prefix) of the comments not loaded. */
    public List<String> getChildrenIds() { return Collections.unmodifiableList(childrenIds); }
}
