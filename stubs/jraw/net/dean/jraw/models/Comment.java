// Stand-in for JRAW (not reachable from any registry), written for this project: a comment (kind t1).
package net.dean.jraw.models;

import com.fasterxml.jackson.databind.JsonNode;

public class Comment extends PublicContribution {
    public Comment(JsonNode data) {
        super(data);
    }

    public String getBody() { return text("body"); }

    /** link_id, e.g. "t3_abc". */
    public String getSubmissionId() { return text("link_id"); }

    public String getSubmissionTitle() { return text("link_title"); }
}
