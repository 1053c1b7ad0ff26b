// Stand-in for JRAW (not reachable from any registry), written for this project: comment sort orders.
package net.dean.jraw.models;

import java.util.Locale;

public enum CommentSort {
    TOP;

    /** Value of the sort query parameter, e.g. "top". */
    public String getRequestName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
