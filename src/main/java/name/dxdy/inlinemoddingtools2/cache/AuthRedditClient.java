package name.dxdy.inlinemoddingtools2.cache;

import net.dean.jraw.RedditClient;
import net.dean.jraw.http.UserAgent;
import net.dean.jraw.http.oauth.Credentials;

/**
 * The app's RedditClient; it knows the installed-app credentials that the login screen uses.
 */
public class AuthRedditClient extends RedditClient {
    public AuthRedditClient(UserAgent userAgent) {
        super(userAgent);
    }

    public Credentials getCredentials() {
        return Credentials.installedApp("YOUR_REDDIT_CLIENT_ID", "https://reddit.com/thisURLIsntActuallyCalled");
    }
}
