// Stand-in for JRAW (not reachable from any registry), written for this project: the User-Agent header value.
package net.dean.jraw.http;

public final class UserAgent {
    private final String value;

    private UserAgent(String value) {
        this.value = value;
    }

    public static UserAgent of(String platform, String appId, String version, String redditUsername) {
        return new UserAgent(platform + ":" + appId + ":" + version + " (by /u/" + redditUsername + ")");
    }

    @Override
    public String toString() {
        return value;
    }
}
