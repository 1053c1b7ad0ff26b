// Stand-in for JRAW (not reachable from any registry), written for this project: ties a client to its stored refresh tokens.
package net.dean.jraw.auth;

import net.dean.jraw.RedditClient;
import net.dean.jraw.http.oauth.Credentials;
import net.dean.jraw.http.oauth.OAuthData;
import net.dean.jraw.http.oauth.OAuthException;
import net.dean.jraw.http.oauth.OAuthHelper;

public final class AuthenticationManager {
    private static final AuthenticationManager INSTANCE = new AuthenticationManager();

    private RedditClient client;
    private RefreshTokenHandler handler;

    private AuthenticationManager() {}

    public static AuthenticationManager get() {
        return INSTANCE;
    }

    public synchronized void init(RedditClient client, RefreshTokenHandler handler) {
        this.client = client;
        this.handler = handler;
    }

    /** Signs the client in again with the last user's stored refresh token. */
    public void refreshAccessToken(Credentials credentials) throws NoSuchTokenException, OAuthException {
        RedditClient c;
        RefreshTokenHandler h;
        synchronized (this) {
            c = client;
            h = handler;
        }
        if (c == null || h == null) throw new IllegalStateException("AuthenticationManager not initialized");
        String token = h.getRefreshToken(h.getLastAuthenticatedUser());
        if (credentials == null) throw new OAuthException("invalid_client", "No credentials given");
        OAuthHelper helper = c.getOAuthHelper();
        helper.setRefreshToken(token);
        c.authenticate(helper.refreshToken(credentials));
    }

    /** Called by RedditClient.authenticate (stand-in internal hook). */
    public void onAuthenticated(RedditClient authenticated, OAuthData data, String user) {
        RefreshTokenHandler h;
        synchronized (this) {
            if (authenticated != client) return;
            h = handler;
        }
        if (h != null) h.onAuthenticated(user, data);
    }
}
