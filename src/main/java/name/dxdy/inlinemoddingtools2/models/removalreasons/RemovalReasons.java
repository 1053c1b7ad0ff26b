/*
 * Builds removal reasons from a toolbox JSON node. The header, the footer and each reason's text
 * are URL-decoded, while pmsubject and titles are kept as they are. Missing keys become empty
 * strings, and a missing reasons array leaves the list empty.
 */
package name.dxdy.inlinemoddingtools2.models.removalreasons;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The removalReasons object of a subreddit's toolbox config page. The toolbox stores the header,
 * the footer and each reason's text URL-encoded.
 */
public class RemovalReasons {
    public final String header;
    public final String footer;
    public final String pmsubject;
    public final List<RemovalReason> reasons = new ArrayList<>();

    public RemovalReasons(JsonNode node) {
        header = decode(node.path("header").asText(""));
        footer = decode(node.path("footer").asText(""));
        pmsubject = node.path("pmsubject").asText("");
        for (JsonNode reason : node.path("reasons")) {
            reasons.add(new RemovalReason(reason.path("title").asText(""), decode(reason.path("text").asText(""))));
        }
    }

    static String decode(String encoded) {
        try {
            // URLDecoder turns + into a space, so plus signs are escaped first to stay literal:
            // "a+b%20c" decodes to "a+b c". On a malformed escape, the text comes back unchanged.
            return URLDecoder.decode(encoded.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return encoded;
        }
    }
}
