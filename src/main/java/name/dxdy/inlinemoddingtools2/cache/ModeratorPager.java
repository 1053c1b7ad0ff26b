/*
 * Fetches a moderation listing page by page through the client's raw request API and turns each
 * child into a JRAW Comment or Submission according to its kind. Each pass asks only for the count
 * still missing, adds the matching children, then follows the listing's after cursor. The loop
 * ends once n items are held or no cursor comes back.
 */
package name.dxdy.inlinemoddingtools2.cache;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dean.jraw.RedditClient;
import net.dean.jraw.models.Comment;
import net.dean.jraw.models.PublicContribution;
import net.dean.jraw.models.Submission;

/**
 * Pages through a moderation listing, /r/{subreddit}/about/{where}, comments and submissions
 * merged as reddit orders them (newest first).
 */
public class ModeratorPager {
    private final RedditClient client;
    private final String subreddit;
    private final String where;

    public ModeratorPager(RedditClient client, String subreddit, String where) {
        this.client = client;
        this.subreddit = subreddit;
        this.where = where;
    }

    /**
     * The first n items, following "after" across pages until n are read or the listing ends.
     */
    public List<PublicContribution> accumulateMerged(int n) {
        List<PublicContribution> items = new ArrayList<>();
        String after = null;
        do {
            Map<String, String> query = new HashMap<>();
            // Requests only what is still missing, capped at 100 per page: for n = 250 the pages
            // ask for 100, then 100, then 50.
            query.put("limit", Integer.toString(Math.min(100, n - items.size())));
            if (after != null) query.put("after", after);
            JsonNode listing = client.execute(client.request().get()
                    .path("/r/" + subreddit + "/about/" + where).query(query).build()).getJson().path("data");
            for (JsonNode child : listing.path("children")) {
                // Guards against a page that returns more children than were requested.
                if (items.size() >= n) break;
                // Only t1 and t3 children are kept; any other kind is skipped and does not count
                // toward n.
                if (child.path("kind").asText().equals("t1")) {
                    items.add(new Comment(child.path("data")));
                } else if (child.path("kind").asText().equals("t3")) {
                    items.add(new Submission(child.path("data")));
                }
            }
            // A missing or JSON-null after value is not textual, so it ends the loop.
            after = listing.path("after").isTextual() ? listing.path("after").asText() : null;
        } while (after != null && items.size() < n);
        return items;
    }
}
