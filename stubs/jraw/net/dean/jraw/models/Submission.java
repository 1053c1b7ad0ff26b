// Stand-in for JRAW (not reachable from any registry), written for this project: a link or self post (kind t3).
package net.dean.jraw.models;

import com.fasterxml.jackson.databind.JsonNode;

public class Submission extends PublicContribution {
    private final CommentNode comments;

    public Submission(JsonNode data) {
        this(data, null);
    }

    /** comments: root node of the loaded comment tree (see SubmissionSerializer). */
    public Submission(JsonNode data, CommentNode comments) {
        super(data);
        this.comments = comments;
    }

    public String getTitle() { return text("title"); }

    public String getUrl() { return text("url"); }

    public String getDomain() { return text("domain"); }

    public Boolean isSelfPost() { return bool("is_self"); }

    public String getSelftext() { return text("selftext"); }

    public Integer getCommentCount() { return integer("num_comments"); }

    public String getPermalink() { return text("permalink"); }

    public Boolean isNsfw() { return bool("over_18"); }

    public Flair getSubmissionFlair() {
        return new Flair(text("link_flair_css_class"), text("link_flair_text"));
    }

    /** Root node (no comment) of the tree, or null when loaded without comments. */
    public CommentNode getComments() { return comments; }
}
