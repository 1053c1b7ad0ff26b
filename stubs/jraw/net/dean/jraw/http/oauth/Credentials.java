// Stand-in for JRAW (not reachable from any registry), written for this project: the app's OAuth client credentials.
package net.dean.jraw.http.oauth;

import net.dean.jraw.http.AuthenticationMethod;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class Credentials {
    private final String clientId;
    private final String clientSecret;
    private final URL redirectUri;

    /** method, username, password and deviceId are accepted for signature compatibility; this stand-in ignores them. */
    public Credentials(AuthenticationMethod method, String username, String password, String clientId,
                       String clientSecret, UUID deviceId, URL redirectUri) {
        this.clientId = clientId;
        this.clientSecret = clientSecret == null ? "" : clientSecret;
        this.redirectUri = redirectUri;
    }

    public static Credentials installedApp(String clientId, String redirectUri) {
        try {
            return new Credentials(AuthenticationMethod.APP, null, null, clientId, "", null, new URL(redirectUri));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Bad redirect URI: " + redirectUri, e);
        }
    }

    public String getClientId() { return clientId; }

    public String getClientSecret() { return clientSecret; }

    public URL getRedirectUrl() { return redirectUri; }
}
