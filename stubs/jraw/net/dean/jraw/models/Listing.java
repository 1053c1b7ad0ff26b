// Stand-in for JRAW (not reachable from any registry), written for this project: one page of a reddit Listing.
package net.dean.jraw.models;

import java.util.ArrayList;

public class Listing<T> extends ArrayList<T> {
}
