// Stand-in for JRAW (not reachable from any registry), written for this project: sending private messages.
package net.dean.jraw.managers;

import net.dean.jraw.RedditClient;
import net.dean.jraw.http.RestResponse;

import java.util.LinkedHashMap;
import java.util.Map;

public class InboxManager {
    private final RedditClient client;

    public InboxManager(RedditClient client) {
        this.client = client;
    }

    public void compose(String to, String subject, String body) {
        compose(null, to, subject, body);
    }

    /** fromSubreddit: subreddit name to send as (null or empty: as the user). */
    public void compose(String fromSubreddit, String to, String subject, String body) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("api_type", "json");
        form.put("to", to);
        form.put("subject", subject);
        form.put("text", body);
        if (fromSubreddit != null && !fromSubreddit.isEmpty()) form.put("from_sr", fromSubreddit);
        RestResponse response = client.execute(client.request().path("/api/compose").post(form).build());
        if (response.hasErrors()) throw response.getError();
    }
}
