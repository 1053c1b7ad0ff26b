// Stand-in for JRAW (not reachable from any registry), written for this project: tokens from /api/v1/access_token.
package net.dean.jraw.http.oauth;

import com.fasterxml.jackson.databind.JsonNode;

public class OAuthData {
    private final String accessToken;
    private final String refreshToken;

    public OAuthData(JsonNode json) {
        accessToken = json.path("access_token").asText();
        refreshToken = json.hasNonNull("refresh_token") ? json.get("refresh_token").asText() : null;
    }

    public String getAccessToken() { return accessToken; }

    /** Null when the grant gave no refresh token (temporary sign-in, or a refresh). */
    public String getRefreshToken() { return refreshToken; }
}
