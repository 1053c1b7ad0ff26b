/*
 * Keeps one process-wide Reddit client and registers it, with a refresh-token handler stored in
 * SharedPreferences, with JRAW's AuthenticationManager. The first getInstance call builds it and
 * starts a background access-token refresh using the client's own credentials, while peekInstance
 * returns whatever exists, possibly null. A separate credentials slot lets one caller hand
 * credentials to another through setCredentials and takeCredentials, and reauthenticate refreshes
 * with that slot. Helpers report the OAuth status and the last known username, and check whether
 * the active network is Wi-Fi.
 */
package name.dxdy.inlinemoddingtools2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import name.dxdy.inlinemoddingtools2.cache.AuthRedditClient;
import name.dxdy.inlinemoddingtools2.tokenstore.SharedPrefsTokenStore;

import net.dean.jraw.RedditClient;
import net.dean.jraw.auth.AuthenticationManager;
import net.dean.jraw.auth.NoSuchTokenException;
import net.dean.jraw.auth.RefreshTokenHandler;
import net.dean.jraw.http.UserAgent;
import net.dean.jraw.http.oauth.Credentials;
import net.dean.jraw.http.oauth.OAuthException;
import net.dean.jraw.http.oauth.OAuthHelper;

public class AuthManager {
    private AuthRedditClient client;
    private Context context;
    private static AuthManager instance = null;
    /**
     * The field initializers below run before this body, so tokenHandler's null default cannot
     * overwrite the handler assigned here.
     */
    private AuthManager(Context ctx) {
        context = ctx;
        UserAgent ua = UserAgent.of("android", "YOUR_APP_ID", "v1.1", "exampleuser");
        client = new AuthRedditClient(ua);
        tokenHandler = new RefreshTokenHandler(new SharedPrefsTokenStore(ctx), client);
        AuthenticationManager.get().init(client, tokenHandler);
        //noinspection NullableProblems
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Runs off the main thread, and any exception is only printed, including a
                    // missing stored token. The instance therefore exists even when no user is
                    // logged in.
                    AuthenticationManager.get().refreshAccessToken(client.getCredentials());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();

    }

    public void reauthenticate(Context context) {
        AuthenticationManager.get().init(client, tokenHandler);
        try {
            // Uses the credentials slot, not the client's own credentials as the constructor does,
            // so setCredentials must have been called first.
            AuthenticationManager.get().refreshAccessToken(credentials);
        } catch (NoSuchTokenException e) {
            e.printStackTrace();
        } catch (OAuthException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized, so concurrent first calls create a single instance. ctx only matters on the
     * first call, and later contexts are ignored.
     */
    public static synchronized AuthManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new AuthManager(ctx);
        }
        return instance;
    }

    public static synchronized AuthManager peekInstance() {
        return instance;
    }

    /**
     * Only NOT_YET and WAITING_FOR_CHALLENGE count as needing authentication, and every other
     * status returns false.
     */
    public boolean needsAuthentication() {
        return (client.getOAuthHelper().getAuthStatus() == OAuthHelper.AuthStatus.NOT_YET
                || client.getOAuthHelper().getAuthStatus() == OAuthHelper.AuthStatus.WAITING_FOR_CHALLENGE);
    }

    public RedditClient getClient() {
        return client;
    }

    public boolean isAuthenticated() {
        return client.isAuthenticated();
    }

    private RefreshTokenHandler tokenHandler = null;
    private Credentials credentials = null;

    public void setCredentials(Credentials c) {
        credentials = c;
    }

    /**
     * One-shot handoff: a second call returns null until setCredentials stores new credentials.
     */
    public Credentials takeCredentials() {
        Credentials out = credentials;
        credentials = null;
        return out;
    }


    /**
     * Prefers the token store's last user. If that throws, it falls back to the client's
     * authenticated user, and if that also throws it returns null.
     */
    public String getLastUsername() {
        String lastUser;
        try {
            lastUser = tokenHandler.getLastAuthenticatedUser();
        } catch (Exception e) {
            try {
                lastUser = client.getAuthenticatedUser();
            } catch (Exception e2) {
                lastUser = null;
            }
        }
        return lastUser;
    }

    public static boolean isOnWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means no connection, so the answer is false.
        if (networkInfo == null) {
            return false;
        }
        // Only TYPE_WIFI counts, so a mobile connection returns false.
        return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
