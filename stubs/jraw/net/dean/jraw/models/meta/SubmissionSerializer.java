// Stand-in for JRAW (not reachable from any registry), written for this project: parses a /comments/{id} answer.
package net.dean.jraw.models.meta;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.models.CommentNode;
import net.dean.jraw.models.CommentSort;
import net.dean.jraw.models.Submission;

public final class SubmissionSerializer {
    private SubmissionSerializer() {}

    /**
     * rootArray: [listing holding the t3, listing of top-level comments]. The tree keeps the server's
     * order, so sort is accepted for compatibility only.
     */
    public static Submission withComments(JsonNode rootArray, CommentSort sort) {
        JsonNode data = rootArray.path(0).path("data").path("children").path(0).path("data");
        if (!data.isObject()) throw new IllegalArgumentException("No submission in the comments response");
        return new Submission(data, new CommentNode(null, rootArray.path(1)));
    }
}
