// Stand-in for JRAW (not reachable from any registry), written for this project: fields shared by submissions and comments.
package net.dean.jraw.models;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

public abstract class PublicContribution extends Thing {
    public PublicContribution(JsonNode data) {
        super(data);
    }

    public String getAuthor() { return text("author"); }

    public String getSubredditName() { return text("subreddit"); }

    public String getSubredditId() { return text("subreddit_id"); }

    public Integer getScore() { return integer("score"); }

    /** From created_utc (seconds). */
    public Date getCreated() {
        JsonNode n = getDataNode().get("created_utc");
        return n == null || n.isNull() ? null : new Date((long) (n.asDouble() * 1000));
    }

    public DistinguishedStatus getDistinguishedStatus() {
        String d = text("distinguished");
        if (d == null) return DistinguishedStatus.NORMAL;
        if (d.equals("moderator")) return DistinguishedStatus.MODERATOR;
        if (d.equals("admin")) return DistinguishedStatus.ADMIN;
        return DistinguishedStatus.SPECIAL;
    }
}
