// Stand-in for JRAW (not reachable from any registry), written for this project: a "more" stub for unloaded comments.
package net.dean.jraw.models;

/** Only its presence is read (CommentNode.getMoreChildren() != null). */
public class MoreChildren {
}
