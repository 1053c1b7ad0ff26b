// Stand-in for JRAW (not reachable from any registry), written for this project: keeps refresh tokens per user in a TokenStore.
package net.dean.jraw.auth;

import net.dean.jraw.RedditClient;
import net.dean.jraw.http.oauth.OAuthData;

public class RefreshTokenHandler {
    private static final String LAST_USER_KEY = "last_authenticated_user";
    private static final String REFRESH_PREFIX = "refresh_token:";

    private final TokenStore store;

    /** The client is accepted for signature compatibility; tokens reach this handler via AuthenticationManager. */
    public RefreshTokenHandler(TokenStore store, RedditClient client) {
        this.store = store;
    }

    public synchronized String getLastAuthenticatedUser() throws NoSuchTokenException {
        if (!store.isStored(LAST_USER_KEY)) throw new NoSuchTokenException("No user has authenticated yet");
        return store.readToken(LAST_USER_KEY);
    }

    public synchronized String getRefreshToken(String user) throws NoSuchTokenException {
        if (user == null || !store.isStored(REFRESH_PREFIX + user)) {
            throw new NoSuchTokenException("No refresh token stored for " + user);
        }
        return store.readToken(REFRESH_PREFIX + user);
    }

    /** Stores the refresh token (if the data has one) for the user and records the user as last authenticated. */
    public synchronized void onAuthenticated(String user, OAuthData data) {
        if (user == null) return;
        if (data.getRefreshToken() != null) store.writeToken(REFRESH_PREFIX + user, data.getRefreshToken());
        store.writeToken(LAST_USER_KEY, user);
    }
}
