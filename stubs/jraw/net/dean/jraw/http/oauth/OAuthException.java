// Stand-in for JRAW (not reachable from any registry), written for this project: an OAuth failure (reason = OAuth error code).
package net.dean.jraw.http.oauth;

public class OAuthException extends Exception {
    private final String reason;
    private final String explanation;

    public OAuthException(String reason, String explanation) {
        super(reason + ": " + explanation);
        this.reason = reason;
        this.explanation = explanation;
    }

    public String getReason() { return reason; }

    public String getExplanation() { return explanation; }
}
