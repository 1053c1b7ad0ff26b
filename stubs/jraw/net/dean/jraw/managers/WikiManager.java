// Stand-in for JRAW (not reachable from any registry), written for this project: reading wiki pages.
package net.dean.jraw.managers;

import net.dean.jraw.RedditClient;
import net.dean.jraw.models.WikiPage;

public class WikiManager {
    private final RedditClient client;

    public WikiManager(RedditClient client) {
        this.client = client;
    }

    /** A missing page gives NetworkException ("HTTP 404 ..."). */
    public WikiPage get(String subreddit, String page) {
        return new WikiPage(client.execute(client.request().get()
                .path("/r/" + subreddit + "/wiki/" + page).build()).getJson().path("data"));
    }
}
