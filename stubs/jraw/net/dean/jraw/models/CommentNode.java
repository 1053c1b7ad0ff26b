// Stand-in for JRAW (not reachable from any registry), written for this project: one node of a comment tree.
package net.dean.jraw.models;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CommentNode implements Iterable<CommentNode> {
    private final Comment comment;
    private final List<CommentNode> children = new ArrayList<CommentNode>();
    private MoreChildren moreChildren;

    /**
     * Builds this node and its subtree. replies: the Listing below this node ("" or missing when none);
     * t1 children become child nodes, a "more" child becomes this node's MoreChildren.
     */
    public CommentNode(Comment comment, JsonNode replies) {
        this.comment = comment;
        for (JsonNode child : replies.path("data").path("children")) {
            String kind = child.path("kind").asText();
            JsonNode data = child.path("data");
            if ("t1".equals(kind)) {
                children.add(new CommentNode(new Comment(data), data.path("replies")));
            } else if ("more".equals(kind) && moreChildren == null) {
                moreChildren = new MoreChildren();
            }
        }
    }

    /** Null at the root. */
    public Comment getComment() { return comment; }

    public List<CommentNode> getChildren() { return Collections.unmodifiableList(children); }

    public MoreChildren getMoreChildren() { return moreChildren; }

    /** Depth-first search of the subtree below this node by fullname ("t1_..."). */
    public Optional<CommentNode> findChild(String fullname) {
        for (CommentNode child : children) {
            if (fullname.equals(child.comment.getFullName())) return Optional.of(child);
            Optional<CommentNode> found = child.findChild(fullname);
            if (found.isPresent()) return found;
        }
        return Optional.absent();
    }

    @Override
    public Iterator<CommentNode> iterator() {
        return getChildren().iterator();
    }
}
