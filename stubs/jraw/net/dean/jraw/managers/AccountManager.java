// Stand-in for JRAW (not reachable from any registry), written for this project: flair choices for a submission.
package net.dean.jraw.managers;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.RedditClient;
import net.dean.jraw.models.FlairTemplate;
import net.dean.jraw.models.Submission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AccountManager {
    private final RedditClient client;

    public AccountManager(RedditClient client) {
        this.client = client;
    }

    public List<FlairTemplate> getFlairChoices(Submission submission) {
        JsonNode json = client.execute(client.request()
                .path("/r/" + submission.getSubredditName() + "/api/flairselector")
                .post(Collections.singletonMap("link", submission.getFullName())).build()).getJson();
        List<FlairTemplate> templates = new ArrayList<FlairTemplate>();
        for (JsonNode choice : json.path("choices")) templates.add(new FlairTemplate(choice));
        return templates;
    }
}
