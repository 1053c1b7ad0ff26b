/*
 * Models one user note in a compact JSON form with single-letter keys. "l" holds what the note
 * links to, "n" the text, "t" a time in seconds, and "m" and "w" integer indices. The JsonNode
 * constructor parses that form and asJsonNode writes the same keys back. The link is one of the
 * LinksTo subclasses, chosen from the prefix of "l". Equality and hashing compare links by their
 * JSON string.
 */
package name.dxdy.inlinemoddingtools2.models;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class ToolboxUsernote {
    /**
     * Each subclass renders itself both as the "l" JSON value and as a browser URL.
     */
    public abstract static class LinksTo {
        public abstract String getJsonCompatible();
        public abstract String getUrl();
    }

    public static class LinksToNothing extends LinksTo {
        public String getJsonCompatible() {
            // An empty "l" value reads back as LinksToNothing, since it starts with neither "m"
            // nor "l".
            return "";
        }
        public String getUrl() {
            return "";
        }
    }

    public static class LinksToPost extends LinksTo {
        public final String postId;
        /**
         * parts is the "l" value split on commas: index 0 is the type letter and index 1 the post id.
         */
        public LinksToPost(String[] parts) {
            postId = parts[1];
        }
        /**
         * A value starting with "t" loses its first three characters, so the fullname "t3_abc"
         * becomes "abc". Anything else, including null, is kept as it is.
         */
        public LinksToPost(String postFullname) {
            postId = postFullname != null && postFullname.startsWith("t") ? postFullname.substring(3) : postFullname;
        }

        public String getJsonCompatible() {
            return "l," + postId;
        }
        public String getUrl() {
            return "https://www.reddit.com/comments/" + postId + "/";
        }
    }

    public static class LinksToComment extends LinksTo {
        public final String postId;
        public final String commentId;

        /**
         * parts holds the type letter, the post id and the comment id; for example, "l,abc,def"
         * gives post "abc" and comment "def".
         */
        public LinksToComment(String[] parts) {
            postId = parts[1];
            commentId = parts[2];
        }
        public LinksToComment(String postFullname, String commentFullname) {
            postId = postFullname != null && postFullname.startsWith("t") ? postFullname.substring(3) : postFullname;
            commentId = commentFullname != null && commentFullname.startsWith("t") ? commentFullname.substring(3) : commentFullname;
        }
        public String getJsonCompatible() {
            return "l," + postId + "," + commentId;
        }
        public String getUrl() {
            return "https://www.reddit.com/comments/" + postId + "/tests_for_distinguishes/" + commentId;
        }
    }

    public static class LinksToModmail extends LinksTo {
        public final String messageId;

        /**
         * The value must carry an id after the comma. "m" alone splits into one element, and
         * parts[1] then throws.
         */
        public LinksToModmail(String[] parts) {
            messageId = parts[1];
        }
        public String getJsonCompatible() {
            return "m," + messageId;
        }
        public String getUrl() {
            return "https://www.reddit.com/message/messages/" + messageId;
        }
    }

    public String note;
    public long timeInSeconds;
    public int moderatorArrayIndex;
    public int warningsArrayIndex;
    public LinksTo linksTo;

    /**
     * A blank note with empty text, zero time and indices, and a link to nothing, so asJsonNode
     * writes an empty "l".
     */
    public ToolboxUsernote() {
        note = "";
        timeInSeconds = 0;
        moderatorArrayIndex = 0;
        warningsArrayIndex = 0;
        linksTo = new LinksToNothing();
    }

    public ToolboxUsernote(JsonNode node) {
        String linkSpecs = node.get("l").asText();
        // The value of "l" picks the link type. "m" means modmail, "l" with three or more comma
        // parts means a comment, "l" with fewer means a post, and anything else links to nothing.
        // So "l,abc,def" is a comment and "l,abc" is a post.
        String[] split = linkSpecs.split(",");
        if(linkSpecs.startsWith("m")) {
            linksTo = new LinksToModmail(split);
        } else if(linkSpecs.startsWith("l") && split.length > 2) {
            linksTo = new LinksToComment(split);
        } else if(linkSpecs.startsWith("l")) {
            linksTo = new LinksToPost(split);
        } else {
            linksTo = new LinksToNothing();
        }

        // Each of these keys must be present, because Jackson's get returns null for a missing key
        // and the call on that null throws.
        note = node.get("n").asText();
        timeInSeconds = node.get("t").asInt();
        moderatorArrayIndex = node.get("m").asInt();
        warningsArrayIndex = node.get("w").asInt();
    }

    public JsonNode asJsonNode() {
        // Writes the same keys the JsonNode constructor reads, with the link in its "l" string
        // form.
        ObjectNode objectNode = new ObjectMapper().createObjectNode();
        objectNode.put("l", linksTo.getJsonCompatible());
        objectNode.put("n", note);
        objectNode.put("t", timeInSeconds);
        objectNode.put("m", moderatorArrayIndex);
        objectNode.put("w", warningsArrayIndex);
        return objectNode;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ToolboxUsernote that = (ToolboxUsernote) o;

        if (timeInSeconds != that.timeInSeconds) return false;
        if (moderatorArrayIndex != that.moderatorArrayIndex) return false;
        if (warningsArrayIndex != that.warningsArrayIndex) return false;
        if (!note.equals(that.note)) return false;
        //make sure these are both null or both non-null before we try the following
        if((linksTo != null || that.linksTo != null) && (that.linksTo == null || linksTo == null)) return false;
        // Links compare by their JSON string rather than by identity, so separately built links to
        // the same target are equal.
        return linksTo.getJsonCompatible().equals(that.linksTo.getJsonCompatible());
    }

    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, including the link's JSON string, so equal
        // notes hash alike. The long time is folded into an int by XORing its high and low halves.
        int result = note.hashCode();
        result = 31 * result + (int) (timeInSeconds ^ (timeInSeconds >>> 32));
        result = 31 * result + moderatorArrayIndex;
        result = 31 * result + warningsArrayIndex;
        result = 31 * result + linksTo.getJsonCompatible().hashCode();
        return result;
    }
}
