// Stand-in for JRAW (not reachable from any registry), written for this project: reddit's OAuth2 code flow.
package net.dean.jraw.http.oauth;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.RedditClient;
import net.dean.jraw.http.HttpSupport;
import net.dean.jraw.http.UserAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class OAuthHelper {
    public enum AuthStatus { NOT_YET, WAITING_FOR_CHALLENGE, AUTHORIZED, REFRESHING, REVOKED }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final RedditClient client;
    private final UserAgent userAgent;
    // Guarded by this.
    private String state;
    private String refreshToken;
    private boolean refreshing;
    private boolean revoked;

    public OAuthHelper(RedditClient client, UserAgent userAgent) {
        this.client = client;
        this.userAgent = userAgent;
    }

    public synchronized AuthStatus getAuthStatus() {
        if (refreshing) return AuthStatus.REFRESHING;
        if (revoked) return AuthStatus.REVOKED;
        if (client.isAuthenticated()) return AuthStatus.AUTHORIZED;
        return state != null ? AuthStatus.WAITING_FOR_CHALLENGE : AuthStatus.NOT_YET;
    }

    public URL getAuthorizationUrl(Credentials credentials, boolean permanent, boolean useMobileSite, String... scopes) {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder newState = new StringBuilder();
        for (byte b : bytes) newState.append(String.format("%02x", b & 0xff));
        StringBuilder scope = new StringBuilder();
        for (String s : scopes) {
            if (scope.length() > 0) scope.append(' ');
            scope.append(s);
        }
        Map<String, String> query = new LinkedHashMap<String, String>();
        query.put("client_id", credentials.getClientId());
        query.put("response_type", "code");
        query.put("state", newState.toString());
        query.put("redirect_uri", credentials.getRedirectUrl() == null ? "" : credentials.getRedirectUrl().toExternalForm());
        query.put("duration", permanent ? "permanent" : "temporary");
        query.put("scope", scope.toString());
        synchronized (this) {
            state = newState.toString();
            revoked = false;
        }
        String path = useMobileSite ? "/api/v1/authorize.compact" : "/api/v1/authorize";
        try {
            return new URL(HttpSupport.withQuery(HttpSupport.baseUrl(false) + path, query));
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Exchanges the code in the final redirect URL for tokens. */
    public OAuthData onUserChallenge(String finalUrl, Credentials credentials) throws OAuthException {
        Map<String, String> params = parseQuery(finalUrl);
        if (params.containsKey("error")) throw new OAuthException(params.get("error"), "Authorization was not granted");
        String expected;
        synchronized (this) {
            expected = state;
        }
        if (expected == null || !expected.equals(params.get("state"))) {
            throw new OAuthException("state_mismatch", "The state in the redirect URL does not match the request");
        }
        if (params.get("code") == null) throw new OAuthException("invalid_request", "No code in the redirect URL");
        if (credentials == null) throw new OAuthException("invalid_client", "No credentials given");
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("grant_type", "authorization_code");
        form.put("code", params.get("code"));
        form.put("redirect_uri", credentials.getRedirectUrl() == null ? "" : credentials.getRedirectUrl().toExternalForm());
        OAuthData data = requestToken(credentials, form);
        synchronized (this) {
            if (data.getRefreshToken() != null) refreshToken = data.getRefreshToken();
            revoked = false;
        }
        return data;
    }

    /** The refresh token that refreshToken() and revokeRefreshToken() use. */
    public synchronized void setRefreshToken(String token) {
        refreshToken = token;
    }

    public OAuthData refreshToken(Credentials credentials) throws OAuthException {
        if (credentials == null) throw new OAuthException("invalid_client", "No credentials given");
        Map<String, String> form = new LinkedHashMap<String, String>();
        synchronized (this) {
            if (refreshToken == null) throw new OAuthException("invalid_request", "No refresh token set");
            form.put("grant_type", "refresh_token");
            form.put("refresh_token", refreshToken);
            refreshing = true;
        }
        try {
            OAuthData data = requestToken(credentials, form);
            synchronized (this) {
                revoked = false;
            }
            return data;
        } finally {
            synchronized (this) {
                refreshing = false;
            }
        }
    }

    /** Revokes the client's access token; the client is deauthenticated afterwards in any case. */
    public boolean revokeAccessToken(Credentials credentials) {
        OAuthData data = client.getOAuthData();
        boolean ok = data != null && revoke(credentials, data.getAccessToken(), "access_token");
        client.deauthenticate();
        synchronized (this) {
            revoked = true;
        }
        return ok;
    }

    public boolean revokeRefreshToken(Credentials credentials) {
        String token;
        synchronized (this) {
            token = refreshToken;
        }
        boolean ok = token != null && revoke(credentials, token, "refresh_token");
        synchronized (this) {
            if (ok) refreshToken = null;
            revoked = true;
        }
        return ok;
    }

    private boolean revoke(Credentials credentials, String token, String hint) {
        if (credentials == null) return false;
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("token", token);
        form.put("token_type_hint", hint);
        try {
            HttpSupport.Result r = HttpSupport.call("POST", HttpSupport.baseUrl(false) + "/api/v1/revoke_token",
                    basicAuth(credentials), userAgent.toString(), form);
            return r.code >= 200 && r.code < 300;
        } catch (IOException e) {
            return false;
        }
    }

    private OAuthData requestToken(Credentials credentials, Map<String, String> form) throws OAuthException {
        HttpSupport.Result r;
        try {
            r = HttpSupport.call("POST", HttpSupport.baseUrl(false) + "/api/v1/access_token",
                    basicAuth(credentials), userAgent.toString(), form);
        } catch (IOException e) {
            throw new OAuthException("network_error", e.toString());
        }
        JsonNode json = HttpSupport.parse(r.body);
        if (r.code < 200 || r.code >= 300 || json.has("error") || !json.hasNonNull("access_token")) {
            String reason = json.hasNonNull("error") ? json.get("error").asText() : "http_" + r.code;
            String explanation = json.hasNonNull("error_description") ? json.get("error_description").asText()
                    : "HTTP " + r.code + " from the token endpoint";
            throw new OAuthException(reason, explanation);
        }
        return new OAuthData(json);
    }

    private static String basicAuth(Credentials c) {
        String pair = c.getClientId() + ":" + c.getClientSecret();
        return "Basic " + java.util.Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseQuery(String url) {
        Map<String, String> params = new HashMap<String, String>();
        int q = url.indexOf('?');
        if (q < 0) return params;
        String query = url.substring(q + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) query = query.substring(0, hash);
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (!params.containsKey(key)) params.put(key, value);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return params;
    }
}
