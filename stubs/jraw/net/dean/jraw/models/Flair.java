// Stand-in for JRAW (not reachable from any registry), written for this project: a submission's flair.
package net.dean.jraw.models;

public class Flair {
    private final String text;

    /** cssClass is accepted for signature compatibility; this stand-in ignores it. */
    public Flair(String cssClass, String text) {
        this.text = text;
    }

    public String getText() { return text; }
}
