// Stand-in for JRAW (not reachable from any registry), written for this project: the HTTP client for reddit's OAuth API.
package net.dean.jraw;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.auth.AuthenticationManager;
import net.dean.jraw.http.HttpSupport;
import net.dean.jraw.http.NetworkException;
import net.dean.jraw.http.RestRequest;
import net.dean.jraw.http.RestResponse;
import net.dean.jraw.http.SubmissionRequest;
import net.dean.jraw.http.UserAgent;
import net.dean.jraw.http.oauth.OAuthData;
import net.dean.jraw.http.oauth.OAuthHelper;
import net.dean.jraw.models.Comment;
import net.dean.jraw.models.Listing;
import net.dean.jraw.models.Submission;
import net.dean.jraw.models.Thing;
import net.dean.jraw.models.meta.SubmissionSerializer;

import java.io.IOException;
import java.util.Collections;

public class RedditClient {
    private final UserAgent userAgent;
    private final OAuthHelper oauthHelper;
    // Token state, guarded by this.
    private OAuthData oauthData;
    private String username;

    public RedditClient(UserAgent userAgent) {
        this.userAgent = userAgent;
        this.oauthHelper = new OAuthHelper(this, userAgent);
    }

    public RestRequest.Builder request() {
        return new RestRequest.Builder();
    }

    /**
     * Each request goes out at once, with no rate limiting. JRAW's RestClient, which RedditClient
     * extends there, throttles requests to a requests-per-minute limit.
     */
    public RestResponse execute(RestRequest request) {
        String token;
        synchronized (this) {
            token = oauthData == null ? null : oauthData.getAccessToken();
        }
        return send(request, token);
    }

    private RestResponse send(RestRequest request, String token) {
        String url = HttpSupport.withQuery(HttpSupport.baseUrl(true) + request.getPath(), request.getQuery());
        HttpSupport.Result result;
        try {
            result = HttpSupport.call(request.getMethod(), url, token == null ? null : "bearer " + token,
                    userAgent.toString(), request.getForm());
        } catch (IOException e) {
            throw new NetworkException("I/O error on " + request.getMethod() + " " + request.getPath() + ": " + e, e);
        }
        if (result.code < 200 || result.code >= 300) {
            throw new NetworkException(result.code, result.message, request.getPath());
        }
        return new RestResponse(HttpSupport.parse(result.body));
    }

    /** Uses the tokens from now on, after reading the user name from /api/v1/me. */
    public void authenticate(OAuthData data) {
        JsonNode me = send(request().path("/api/v1/me").build(), data.getAccessToken()).getJson();
        String name = me.hasNonNull("name") ? me.get("name").asText() : null;
        synchronized (this) {
            oauthData = data;
            username = name;
        }
        if (data.getRefreshToken() != null) oauthHelper.setRefreshToken(data.getRefreshToken());
        AuthenticationManager.get().onAuthenticated(this, data, name);
    }

    public synchronized void deauthenticate() {
        oauthData = null;
        username = null;
    }

    public OAuthHelper getOAuthHelper() {
        return oauthHelper;
    }

    public synchronized boolean isAuthenticated() {
        return oauthData != null;
    }

    /** Current token data, or null when not authenticated. */
    public synchronized OAuthData getOAuthData() {
        return oauthData;
    }

    public synchronized String getAuthenticatedUser() {
        if (oauthData == null) throw new IllegalStateException("Not authenticated");
        return username;
    }

    public Listing<Thing> get(String... fullnames) {
        StringBuilder ids = new StringBuilder();
        for (String name : fullnames) {
            if (ids.length() > 0) ids.append(',');
            ids.append(name);
        }
        JsonNode data = execute(request().path("/api/info")
                .query(Collections.singletonMap("id", ids.toString())).build()).getJson().path("data");
        Listing<Thing> things = new Listing<Thing>();
        for (JsonNode child : data.path("children")) {
            String kind = child.path("kind").asText();
            if ("t1".equals(kind)) things.add(new Comment(child.path("data")));
            else if ("t3".equals(kind)) things.add(new Submission(child.path("data")));
        }
        return things;
    }

    public Submission getSubmission(SubmissionRequest request) {
        JsonNode root = execute(request().path("/comments/" + request.getId()).query(request.getQuery()).build()).getJson();
        return SubmissionSerializer.withComments(root, request.getSort());
    }
}
