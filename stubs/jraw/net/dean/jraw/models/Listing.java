// Stand-in for JRAW (not reachable from any registry), written for this project: one page of a reddit Listing.
package net.dean.jraw.models;

import java.util.ArrayList;

public class Listing<T> extends ArrayList<T> {
    private final String after;

    public Listing(String after) {
        this.after = after;
    }

    /** Fullname to pass as `after` for the next page, or null on the last page. */
    public String getAfter() { return after; }
}
