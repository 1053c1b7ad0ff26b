/*
 * Reads and edits moderator notes kept as JSON on a subreddit wiki page, with shared lookup tables
 * of moderators and note types. parseUsernotes turns a decoded document into a holder for one
 * user, and getNoteTypeLabel maps a type key to colored HTML. removeUsernote and addUsernote each
 * fetch the page through RedditDataCache, change a deep copy, compress the data section into a
 * blob and write the page back with the fetched revision. Both report through UsernoteCallback,
 * and formatTemplate fills placeholders from a contribution.
 */
package name.dxdy.inlinemoddingtools2.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import name.dxdy.inlinemoddingtools2.AuthManager;
import name.dxdy.inlinemoddingtools2.cache.RedditDataCache;
import name.dxdy.inlinemoddingtools2.models.RedditContribution;
import name.dxdy.inlinemoddingtools2.models.RedditSubmissionContribution;
import name.dxdy.inlinemoddingtools2.models.ToolboxCustomNoteType;
import name.dxdy.inlinemoddingtools2.models.ToolboxUsernameInfoholder;
import name.dxdy.inlinemoddingtools2.models.ToolboxUsernote;

public class UsernoteUtils {
    /**
     * Any exception during parsing becomes an absent result instead of propagating. A user who has
     * no entry still gets a present holder with an empty note list.
     */
    public static Optional<ToolboxUsernameInfoholder> parseUsernotes(JsonNode usernotesBlob, String username) {
        try {
            ToolboxUsernameInfoholder holder = new ToolboxUsernameInfoholder();

            // path() yields a missing node rather than null for absent keys, and a missing node is
            // not an array, so an absent users list throws here.
            JsonNode moderatorNode = usernotesBlob.path("constants").path("users");
            if(! moderatorNode.isArray()) {
                throw new IllegalStateException("Expected users-constants array, got no-array.");
            }
            List<String> moderatorList = new ArrayList<>();
            for(JsonNode moderatorElement : moderatorNode) {
                moderatorList.add(moderatorElement.asText());
            }
            // The arrays keep the document's order because addUsernote stores a note's moderator
            // and type as positions in these same lists.
            holder.moderatorArray = moderatorList.toArray(new String[moderatorList.size()]);

            // Holds the note type keys, and a JSON null element becomes the text "null" through
            // asText.
            JsonNode warningsNode = usernotesBlob.path("constants").path("warnings");
            if(! moderatorNode.isArray()) {
                throw new IllegalStateException("Expected users-constants array, got no-array.");
            }
            List<String> warningsList = new ArrayList<>();
            for(JsonNode warningsElement : warningsNode) {
                warningsList.add(warningsElement.asText());
            }
            holder.warningsArray = warningsList.toArray(new String[warningsList.size()]);

            JsonNode userNode = usernotesBlob.path("data").path(username);

            if(userNode.isMissingNode()) {
                holder.usernotes = new ArrayList<>();
                return Optional.of(holder);
            }

            holder.usernotes = new ArrayList<>();
            // A user entry without an ns array yields no notes, since iterating a missing node
            // produces nothing.
            for(JsonNode ns : userNode.path("ns")) {
                holder.usernotes.add(new ToolboxUsernote(ns));
            }

            return Optional.of(holder);
        } catch(Exception e) {
            return Optional.absent();
        }
    }

    /**
     * Starts from seven built-in types, and the subreddit's cached config then overrides or adds
     * keys through putAll. For example, a config type keyed "ban" replaces the built-in Ban label
     * and color. The map is rebuilt on every call.
     */
    public static String getNoteTypeLabel(String noteTypeKey, String subreddit) {
        if(noteTypeKey == null) {
            return "Null-passed-error";
        } else {
            Map<String, ToolboxCustomNoteType> noteTypes = new HashMap<>();
            noteTypes.put("spamwatch", new ToolboxCustomNoteType("spamwatch", "Spam Watch", "#FF00FF"));
            noteTypes.put("gooduser", new ToolboxCustomNoteType("gooduser", "Good Contributor", "#00AA00"));
            noteTypes.put("botban", new ToolboxCustomNoteType("botban", "Bot Ban", "#000000"));
            noteTypes.put("permban", new ToolboxCustomNoteType("permban", "Permanent Ban", "#AA0000"));
            noteTypes.put("ban", new ToolboxCustomNoteType("ban", "Ban", "#FF0000"));
            noteTypes.put("abusewarn", new ToolboxCustomNoteType("abusewarn", "Abuse Warn", "#EE7700"));
            noteTypes.put("spamwarn", new ToolboxCustomNoteType("spamwarn", "Spam Warn", "#AA00AA"));

            Optional<RedditDataCache.ToolboxConfigEntry> entry = RedditDataCache.getInstance().getToolboxConfigEntry(subreddit);
            if(entry.isPresent()) {
                noteTypes.putAll(entry.get().getNoteTypes());
            }

            ToolboxCustomNoteType useType = noteTypes.get(noteTypeKey);

            // Unknown keys come back as plain bracketed text with no color, and known ones are
            // wrapped in a font tag using the type's color.
            if(useType == null) {
                return "[unknown type " + noteTypeKey + "]";
            } else {
                return "<font color=\"" + useType.typeColor + "\">[" + useType.typeDisplayName + "]" + "</font>";
            }
        }
    }

    /**
     * Reports the outcome of adding or removing a note: onSuccess once the wiki page is saved, or
     * onError with a message for any failure before that.
     */
    public interface UsernoteCallback {
        void onSuccess();
        void onError(String reason);
    }

    /**
     * Removes at most the first stored note that equals the given one, comparing a ToolboxUsernote
     * parsed from each element. If none matches, the page is written back with its notes
     * unchanged.
     */
    public static void removeUsernote(final String subreddit, final String user, final ToolboxUsernote note, final UsernoteCallback callback) {
        RedditDataCache.getInstance().fetchUsernotes(subreddit, new RedditDataCache.Callback<RedditDataCache.UsernotesEntry>() {
            @Override
            public void onSuccess(RedditDataCache.UsernotesEntry entry) {
                try {
                    if(! entry.isLoaded()) {
                        throw new IllegalStateException("You can't remove notes when there is no toolbox usernotes page in your subreddit.");
                    }

                    // Changes are made on a deep copy, so the node held by the fetched entry is
                    // left as it was if a later step throws.
                    JsonNode oldVersion = entry.getNode().deepCopy();
                    // Pages whose ver is above 6 are refused. A missing ver reads as 0 and passes.
                    if (oldVersion.path("ver").asInt() > 6) {
                        throw new IllegalStateException("There has been an update to the toolbox addon. Until this app is updated, notes are read-only from it to ensure it doesn't negatively impact other users.");
                    }

                    JsonNode userNode = oldVersion.path("data").path(user);
                    if (userNode.isMissingNode()) {
                        throw new IllegalStateException("The note you're trying to remove does not exist anymore.");
                    }

                    // If ns is absent or not an array, this cast throws, and the catch below
                    // passes that exception's message on.
                    ArrayNode usernotes = (ArrayNode) userNode.path("ns");

                    Iterator<JsonNode> iter = usernotes.iterator();
                    while(iter.hasNext()) {
                        JsonNode element = iter.next();
                        if(new ToolboxUsernote(element).equals(note)) {
                            iter.remove();
                            // Only remove one note.
                            break;
                        }
                    }

                    ObjectMapper objectWriter = new ObjectMapper();
                    objectWriter.getFactory().configure(JsonGenerator.Feature.ESCAPE_NON_ASCII, true);

                    // The old blob is dropped and only the data section is serialized and
                    // compressed. The copy then loses data and gains the new blob, so the page
                    // stores notes only in compressed form alongside the other top-level fields.
                    ObjectNode oldVersionObj = (ObjectNode) oldVersion;
                    oldVersionObj.remove("blob");

                    String asString = objectWriter.writeValueAsString(oldVersion.path("data"));

                    String zipped = RedditDataCache.deflateAndEncode(asString);

                    if (zipped == null) {
                        throw new IllegalStateException("Couldn't rezip Usernotes");
                    }

                    ObjectNode newVersion = oldVersionObj.deepCopy();
                    newVersion.remove("data");
                    newVersion.put("blob", zipped);

                    // Sends the new page text with the revision of the fetched copy and forwards
                    // the upload outcome to the caller.
                    RedditDataCache.getInstance().editWikiPage(subreddit, "usernotes", objectWriter.writeValueAsString(newVersion), entry.getRevision(), "Removed usernote for " + user, new RedditDataCache.CompletionCallback() {
                        @Override
                        public void onSuccess() {
                            callback.onSuccess();
                        }

                        @Override
                        public void onFailure() {
                            callback.onError("Couldn't upload wiki page.");
                        }
                    });
                } catch(Exception e) {
                    // Exceptions from every step above, including the checks' own messages, reach
                    // the caller as onError text.
                    callback.onError(e.getMessage());
                }
            }

            @Override
            public void onFailure() {
                callback.onError("Could not download a current version of the subreddit usernotes.");
            }
        }, true);
    }

    /**
     * Puts the note at the front of the user's list, creating the user's entry first if needed.
     * The note object passed in gets its moderator and type indexes written into it, and both
     * values must already exist in the constants arrays.
     */
    public static void addUsernote(final String subreddit, final String user, final ToolboxUsernote note, final String noteTypeKey, final UsernoteCallback callback) {
        RedditDataCache.getInstance().fetchUsernotes(subreddit, new RedditDataCache.Callback<RedditDataCache.UsernotesEntry>() {
            @Override
            public void onSuccess(RedditDataCache.UsernotesEntry entry) {
                try {
                    if (! entry.isLoaded()) {
                        throw new IllegalStateException("You can't use this app to add usernotes when there is no toolbox usernotes page in your subreddit.");
                    }

                    JsonNode oldVersion = entry.getNode().deepCopy();
                    if (oldVersion.path("ver").asInt() > 6) {
                        throw new IllegalStateException("There has been an update to the toolbox addon. Until this app is updated, notes are read-only from it to ensure it doesn't negatively impact other users.");
                    }

                    JsonNode userNode = oldVersion.path("data").path(user);
                    if (userNode.isMissingNode()) {
                        // A user seen for the first time gets an object with an empty ns array
                        // attached under data in the copy, so the insert below has a list to go
                        // into.
                        ObjectMapper mapper = new ObjectMapper();
                        ObjectNode struct = mapper.createObjectNode();

                        // Initialize empty list.
                        struct.set("ns", mapper.createArrayNode());

                        ((ObjectNode) oldVersion.path("data")).set(user, struct);
                        userNode = struct;
                    }

                    ArrayNode usernotes = (ArrayNode) userNode.path("ns");

                    // The moderator is the last logged-in username, and it must already appear in
                    // constants.users.
                    String moderator = AuthManager.peekInstance().getLastUsername();

                    // A linear search in which idx counts the elements before the match, or
                    // becomes -1 when the iterator runs out. For example, users ["a","b"] and
                    // moderator "b" give 1.
                    int idx = 0;
                    Iterator<JsonNode> iter = oldVersion.path("constants").path("users").iterator();
                    while(true) {
                        if(! iter.hasNext()) {
                            idx = -1;
                            break;
                        }

                        JsonNode element = iter.next();
                        if(element.asText().equals(moderator)) {
                            break;
                        }

                        idx ++;
                    }

                    if(idx < 0) {
                        throw new IllegalStateException("You must have created at least one usernote with the Moderator Toolbox Addon on Desktop in this subreddit before you can use its features in this app. This is to ensure maximum possible compatibility.");
                    }

                    note.moderatorArrayIndex = idx;

                    JsonNode warningsNode = oldVersion.path("constants").path("warnings");

                    String noteType;
                    // An absent, empty or literal "null" key becomes "null", which can then match
                    // a JSON null entry in warnings.
                    if(noteTypeKey == null || noteTypeKey.equals("null") || noteTypeKey.isEmpty()) {
                        noteType = "null";
                    } else {
                        noteType = noteTypeKey;
                    }

                    idx = 0;
                    iter = warningsNode.iterator();
                    while(true) {
                        if(! iter.hasNext()) {
                            idx = -1;
                            break;
                        }

                        JsonNode element = iter.next();

                        // A JSON null entry matches when the type is "null", and otherwise entries
                        // match by their text.
                        if((noteType.equals("null") && element.isNull()) || element.asText().equals(noteType)) {
                            break;
                        }

                        idx ++;
                    }

                    if(idx < 0) {
                        throw new IllegalStateException("Anyone in the subreddit has to have created this note type at least once before on desktop. This is to maintain maximum compatibility. Once that is done you can use the note type with this app.");
                    }

                    note.warningsArrayIndex = idx;

                    // Inserting at index 0 makes the new note the first one in the user's list.
                    usernotes.insert(0, note.asJsonNode());

                    // These are the same serialization, compression and upload steps as in
                    // removeUsernote, differing only in the edit reason.
                    ObjectMapper objectWriter = new ObjectMapper();
                    objectWriter.getFactory().configure(JsonGenerator.Feature.ESCAPE_NON_ASCII, true);

                    ObjectNode oldVersionObj = (ObjectNode) oldVersion;
                    oldVersionObj.remove("blob");

                    String asString = objectWriter.writeValueAsString(oldVersion.path("data"));

                    String zipped = RedditDataCache.deflateAndEncode(asString);

                    if (zipped == null) {
                        throw new IllegalStateException("Couldn't rezip Usernotes");
                    }

                    ObjectNode newVersion = oldVersionObj.deepCopy();
                    newVersion.remove("data");
                    newVersion.put("blob", zipped);

                    RedditDataCache.getInstance().editWikiPage(subreddit, "usernotes", objectWriter.writeValueAsString(newVersion), entry.getRevision(), "Added usernote for " + user, new RedditDataCache.CompletionCallback() {
                        @Override
                        public void onSuccess() {
                            callback.onSuccess();
                        }

                        @Override
                        public void onFailure() {
                            callback.onError("Couldn't upload wiki page.");
                        }
                    });
                } catch(Exception e) {
                    callback.onError(e.getMessage());
                }
            }

            @Override
            public void onFailure() {
                callback.onError("Could not download a current version of the subreddit usernotes.");
            }
        }, true);
    }

    /**
     * Replaces each placeholder everywhere it occurs, and {subreddit} gets the "/r/" prefix. For
     * comments, {title} and {domain} become "null" and {link} becomes "undefined".
     */
    public static String formatTemplate(String input, RedditContribution contribution) {
        return input.replace("{subreddit}", "/r/" + contribution.getSubredditName())
                .replace("{author}", contribution.getAuthorName())
                .replace("{kind}", contribution instanceof RedditSubmissionContribution ? "submission" : "comment")
                .replace("{mod}", AuthManager.peekInstance().getLastUsername())
                .replace("{title}", contribution instanceof RedditSubmissionContribution ? ((RedditSubmissionContribution) contribution).getTitle() : "null")
                .replace("{url}", contribution.getPermalink().toString())
                .replace("{domain}", contribution instanceof RedditSubmissionContribution ? ((RedditSubmissionContribution) contribution).getDomain() : "null")
                .replace("{link}", contribution instanceof RedditSubmissionContribution ? ((RedditSubmissionContribution) contribution).getLink() : "undefined");
    }

}
