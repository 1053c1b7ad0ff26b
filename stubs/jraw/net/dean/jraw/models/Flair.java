// Stand-in for JRAW (not reachable from any registry), written for this project: a submission's flair.
package net.dean.jraw.models;

public class Flair {
    private final String cssClass;
    private final String text;

    public Flair(String cssClass, String text) {
        this.cssClass = cssClass;
        this.text = text;
    }

    public String getCssClass() { return cssClass; }

    public String getText() { return text; }
}
