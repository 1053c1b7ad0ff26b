// Stand-in for JRAW (not reachable from any registry), written for this project: tokens from /api/v1/access_token.
package net.dean.jraw.http.oauth;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

public class OAuthData {
    private final String accessToken;
    private final String refreshToken;
    private final String[] scopes;
    private final Date expirationDate;

    public OAuthData(JsonNode json) {
        accessToken = json.path("access_token").asText();
        refreshToken = json.hasNonNull("refresh_token") ? json.get("refresh_token").asText() : null;
        String scope = json.path("scope").asText("").trim();
        scopes = scope.isEmpty() ? new String[0] : scope.split("[\\s,]+");
        expirationDate = new Date(System.currentTimeMillis() + json.path("expires_in").asLong(3600) * 1000L);
    }

    public String getAccessToken() { return accessToken; }

    /** Null when the grant gave no refresh token (temporary sign-in, or a refresh). */
    public String getRefreshToken() { return refreshToken; }

    public String[] getScopes() { return scopes.clone(); }

    public Date getExpirationDate() { return expirationDate; }
}
