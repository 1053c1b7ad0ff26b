/*
 * Drives the usernotes screens end to end under Robolectric against standin's wiki, checking both
 * what the app shows and the JSON it writes back to the usernotes page. Helpers open screens, read
 * list rows and their links, fill the compose form, and decode the page's blob (base64 of
 * zlib-deflated JSON) so tests can compare stored notes field by field. Every test that touches
 * the network calls signIn() first and uses waitUntil so background fetches and wiki writes finish
 * before any assertion.
 */
package name.dxdy.inlinemoddingtools2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import name.dxdy.inlinemoddingtools2.cache.RedditDataCache;
import name.dxdy.inlinemoddingtools2.models.ToolboxUsernameInfoholder;
import name.dxdy.inlinemoddingtools2.models.ToolboxUsernote;
import name.dxdy.inlinemoddingtools2.utils.UsernoteUtils;

import net.dean.jraw.RedditClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UsernotesTest extends RedditTestBase {
    private static final ObjectMapper M = new ObjectMapper();

    /** The usernotes page on the stand-in, with its blob inflated into "data". */
    private ObjectNode page() throws Exception {
        // content_md holds the whole page as one JSON string, so it is parsed a second time to get
        // an object with blob and constants.
        ObjectNode page = (ObjectNode) M.readTree(standin.wikiPage("imt_testsub", "usernotes").path("content_md").asText());
        // InflaterInputStream expects the zlib format that DeflaterOutputStream writes, which the
        // desktop-style save later in this class relies on.
        byte[] zipped = Base64.getDecoder().decode(page.path("blob").asText());
        // The decoded notes are put beside blob as "data", so callers read
        // page().path("data").path(user).path("ns").
        return page.set("data", M.readTree(new InflaterInputStream(new ByteArrayInputStream(zipped))));
    }

    private static ListAdapter notes(ToolboxUsernotesActivity screen) {
        return ((ListView) screen.findViewById(R.id.tbu_noteslist)).getAdapter();
    }

    private static TextView row(ToolboxUsernotesActivity screen, int i) {
        // Builds a fresh row view with no recycled view and no parent; as the asserts show, index
        // 0 is the newest note.
        return (TextView) notes(screen).getView(i, null, null).findViewById(R.id.tbu_text_content);
    }

    private static String link(TextView row) {
        URLSpan[] spans = ((Spanned) row.getText()).getSpans(0, row.length(), URLSpan.class);
        // Only the first URLSpan counts, and a row without a link gives "" so it compares equal to
        // the empty link form.
        return spans.length == 0 ? "" : spans[0].getURL();
    }

    /** Presses Add Note, types the note and picks the type (null: none); returns the compose screen. */
    private static ComposeReplyActivity compose(ToolboxUsernotesActivity screen, String type, String text) {
        // Add Note starts ComposeReplyActivity through an intent, so the intent is taken from the
        // shadow and the activity is built by hand.
        screen.findViewById(R.id.tbu_addButton).performClick();
        Intent sent = shadowOf(screen).getNextStartedActivity();
        ComposeReplyActivity form = Robolectric.buildActivity(ComposeReplyActivity.class, sent).setup().get();
        ((EditText) form.findViewById(R.id.composeMessage)).setText(text);
        Spinner types = (Spinner) form.findViewById(R.id.usernoteType);
        // Position 0 is skipped as the no-type entry; with a null type the loop never runs and the
        // selection stays at 0.
        for (int i = 1; type != null && i < types.getCount(); i++) {
            if (((ComposeReplyActivity.UsernoteTypeAdapter) types.getAdapter()).valueAt(i).equals(type)) types.setSelection(i);
        }
        // Fails fast when the spinner has no such type, which would otherwise send the note with
        // no type.
        assertTrue(type == null || types.getSelectedItemPosition() > 0);
        click(form, "Send");
        return form;
    }

    @Test
    public void notesAreListedAddedAndRemoved() throws Exception {
        signIn();
        // item_id is the comment and submission_id its parent post; showButtons makes the
        // moderation buttons appear.
        Intent open = new Intent(app(), ModqueueItemDetailActivity.class).putExtra("item_id", "t1_9c0004")
                .putExtra("submission_id", "t3_8ts001").putExtra("showButtons", true);
        ModqueueItemDetailActivity detail = Robolectric.buildActivity(ModqueueItemDetailActivity.class, open).setup().get();
        View pane = detail.findViewById(R.id.mqd_contentpane); // the item itself, not its parent submission above
        // Waits for both the enabled button and the cached toolbox config for the subreddit, so
        // the click does not land before that data is loaded.
        waitUntil(() -> pane.findViewById(R.id.doModifyUsernotes) != null && pane.findViewById(R.id.doModifyUsernotes).isEnabled()
                && RedditDataCache.getInstance().getToolboxConfigEntry("imt_testsub").isPresent());
        pane.findViewById(R.id.doModifyUsernotes).performClick();
        Intent sent = shadowOf(detail).getNextStartedActivity();
        ToolboxUsernotesActivity screen = Robolectric.buildActivity(ToolboxUsernotesActivity.class, sent).setup().get();
        waitUntil(() -> notes(screen) != null);
        assertEquals("/u/spammer123 in /r/imt_testsub", ((TextView) screen.findViewById(R.id.tbu_title)).getText().toString());
        assertEquals(2, notes(screen).getCount());
        // (?s) lets . match across newlines; a row reads "<age> ago by <mod>\n[<type label>] Links
        // To\n<note>", with the type shown by its label, Spam Watch here.
        assertTrue(row(screen, 0).getText().toString().matches("(?s).+ ago by modbot_dx\n\\[Spam Watch\\] Links To\nPosted spam links"));
        assertEquals("https://www.reddit.com/comments/8ts002/", link(row(screen, 0)));
        // A note with neither type nor link leaves the middle line empty, hence the blank line.
        assertTrue(row(screen, 1).getText().toString().matches("(?s).+ ago by othermod\n\nWarned in modmail"));
        assertEquals("", link(row(screen, 1)));

        ComposeReplyActivity form = compose(screen, "abusewarn", "Pill spam again");
        waitUntil(form::isFinishing);
        assertEquals("Added the note.", ShadowToast.getTextOfLatestToast());
        // Two revisions means adding the note made exactly one wiki edit.
        assertEquals(2, standin.wikiRevisionCount("imt_testsub", "usernotes"));
        JsonNode added = page().path("data").path("spammer123").path("ns");
        // The new note goes first, making three notes with index 0 the one just added.
        assertEquals(3, added.size());
        assertEquals("Pill spam again", added.path(0).path("n").asText());
        // m and w are indexes into the page's constants users and warnings arrays, not names.
        assertEquals(0, added.path(0).path("m").asInt()); // modbot_dx
        assertEquals(3, added.path(0).path("w").asInt()); // abusewarn
        // The link form is "l,<post id>,<comment id>", built from t3_8ts001 and t1_9c0004 with
        // their prefixes dropped.
        assertEquals("l,8ts001,9c0004", added.path(0).path("l").asText());
        // t is in seconds and must be within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - added.path(0).path("t").asLong()) < 60);

        // The list is not updated by the add itself; Refresh fetches the page again.
        click(screen, "Refresh");
        waitUntil(() -> notes(screen).getCount() == 3);
        // A note a few seconds old reads "N second(s) ago", and its comment link expands to the
        // full URL with the post's title slug.
        assertTrue(row(screen, 0).getText().toString().matches("(?s)\\d+ seconds? ago by modbot_dx\n\\[Abuse Warning\\] Links To\nPill spam again"));
        assertEquals("https://www.reddit.com/comments/8ts001/tests_for_distinguishes/9c0004", link(row(screen, 0)));

        notes(screen).getView(0, null, null).findViewById(R.id.tbu_removeButton).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A third revision plus a list back at two rows shows the removal was written and shown.
        waitUntil(() -> standin.wikiRevisionCount("imt_testsub", "usernotes") == 3 && notes(screen).getCount() == 2);
        JsonNode data = page().path("data");
        assertEquals(2, data.path("spammer123").path("ns").size());
        // Checks no trace of the removed note is left anywhere in the data.
        assertFalse(data.toString().contains("Pill spam again"));
        assertEquals("Posted spam links", data.path("spammer123").path("ns").path(0).path("n").asText());
        // Other users' notes survive the rewrite.
        assertEquals(1, data.path("regular_user").path("ns").size());
    }

    /** Tries to add a note on the usernotes screen of the subreddit; returns the error shown. */
    private String addNoteError(String subreddit, String type) throws Exception {
        Intent open = new Intent(app(), ToolboxUsernotesActivity.class).putExtra("subreddit", subreddit)
                .putExtra("username", "spammer123").putExtra("comment", "t1_9c0004").putExtra("submission", "t3_8ts001");
        ToolboxUsernotesActivity screen = Robolectric.buildActivity(ToolboxUsernotesActivity.class, open).setup().get();
        // Recorded before the attempt so the check below proves a failed add made no wiki edit.
        int revisions = standin.wikiRevisionCount(subreddit, "usernotes");
        ComposeReplyActivity form = compose(screen, type, "A note");
        // The submit button being enabled again marks the form as done handling the failure.
        waitUntil(() -> form.findViewById(R.id.doSubmit).isEnabled());
        assertEquals(revisions, standin.wikiRevisionCount(subreddit, "usernotes"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The error reaches the user either as a dialog message or as a toast; whichever is
        // showing is returned.
        return dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** Saves the usernotes page with other constants, as toolbox on the desktop would. */
    private void desktopEdit(String constants) throws Exception {
        ObjectNode page = page();
        // Dropping the decoded data keeps the stored blob as it was, so only the constants change
        // and the existing indexes now resolve through the new arrays.
        page.remove("data");
        page.set("constants", M.readTree(constants));
        save(page);
    }

    private static void save(ObjectNode page) {
        RedditClient c = AuthManager.peekInstance().getClient();
        // Posts the wiki edit directly, so the page content is stored exactly as given, without
        // the app's usernote code.
        c.execute(c.request().path("/r/imt_testsub/api/wiki/edit").post(Map.of("page", "usernotes", "content", page.toString())).build());
    }

    private static RedditDataCache.UsernotesEntry fetch() throws Exception {
        AtomicReference<RedditDataCache.UsernotesEntry> entry = new AtomicReference<>();
        // onFailure does nothing, so a failed fetch leaves entry null and waitUntil decides the
        // outcome.
        RedditDataCache.getInstance().fetchUsernotes("imt_testsub", new RedditDataCache.Callback<RedditDataCache.UsernotesEntry>() {
            @Override public void onFailure() { }
            @Override public void onSuccess(RedditDataCache.UsernotesEntry e) { entry.set(e); }
        }, true);
        waitUntil(() -> entry.get() != null);
        return entry.get();
    }

    @Test
    public void addingANoteExplainsWhyItCannot() throws Exception {
        signIn();
        // Started with no extras at all, which the screen reports in its title.
        ToolboxUsernotesActivity bare = Robolectric.buildActivity(ToolboxUsernotesActivity.class).setup().get();
        assertTrue(((TextView) bare.findViewById(R.id.tbu_title)).getText().toString().startsWith("This was called with missing Arguments."));

        // imt_othersub has no usernotes page, so adding is refused before any write.
        assertEquals("You can't use this app to add usernotes when there is no toolbox usernotes page in your subreddit.",
                addNoteError("imt_othersub", null));

        // The warnings array has no "ban", so a note of that type cannot be added.
        desktopEdit("{\"users\": [\"modbot_dx\", \"othermod\"], \"warnings\": [null, \"gooduser\", \"spamwatch\", \"abusewarn\"]}");
        assertTrue(addNoteError("imt_testsub", "ban").startsWith("Anyone in the subreddit has to have created this note type"));

        // users no longer lists modbot_dx, the signed-in moderator at index 0 above, so that mod
        // cannot add a note.
        desktopEdit("{\"users\": [\"othermod\"], \"warnings\": [null, \"gooduser\", \"spamwatch\"]}");
        assertTrue(addNoteError("imt_testsub", null).startsWith("You must have created at least one usernote"));
    }

    @Test
    public void blobRoundTripKeepsNotesIntact() throws Exception {
        signIn();
        ToolboxUsernote note = new ToolboxUsernote();
        // 200 multibyte characters check that non-ASCII text survives the deflate and base64 round
        // trip.
        note.note = "äöü ß € ✓ ".repeat(20);
        note.timeInSeconds = 1500000000L;
        AtomicReference<String> result = new AtomicReference<>();
        UsernoteUtils.addUsernote("imt_testsub", "new_user", note, "gooduser", new UsernoteUtils.UsernoteCallback() {
            @Override public void onSuccess() { result.set("ok"); }
            @Override public void onError(String reason) { result.set(reason); }
        });
        waitUntil(() -> result.get() != null);
        assertEquals("ok", result.get());

        RedditDataCache.UsernotesEntry entry = fetch();
        ToolboxUsernameInfoholder holder = UsernoteUtils.parseUsernotes(entry.getNode(), "new_user").get();
        assertEquals(1, holder.usernotes.size());
        assertEquals(note.note, holder.usernotes.get(0).note);
        // Comparing whole notes covers every field, and the stored warning index must map back to
        // gooduser.
        assertEquals(note, holder.usernotes.get(0));
        assertEquals("gooduser", holder.warningsArray[holder.usernotes.get(0).warningsArrayIndex]);
        // The cached entry must hold the same data as the page decoded independently.
        assertEquals(page().path("data"), entry.getNode().path("data"));
        // A user with no notes gives an empty list, not an empty Optional.
        assertTrue(UsernoteUtils.parseUsernotes(entry.getNode(), "nobody").get().usernotes.isEmpty());

        // Toolbox on the desktop stores raw UTF-8, whose characters may straddle inflate chunks.
        ObjectNode desktop = page();
        // € and ✓ are three bytes each in UTF-8, so 600 characters make 1800 bytes, enough to
        // split characters across inflate buffers.
        String text = "€✓".repeat(300);
        ((ObjectNode) desktop.path("data")).set("desk_user", M.readTree("{\"ns\":[{\"n\":\"" + text + "\",\"t\":1,\"m\":0,\"w\":0,\"l\":\"\"}]}"));
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(zipped)) {
            // remove("data") both returns the notes to deflate and leaves the page without them,
            // so only the blob carries them.
            out.write(M.writeValueAsBytes(desktop.remove("data")));
        }
        desktop.put("blob", Base64.getEncoder().encodeToString(zipped.toByteArray()));
        save(desktop);
        assertEquals(text, UsernoteUtils.parseUsernotes(fetch().getNode(), "desk_user").get().usernotes.get(0).note);
    }

    @Test
    public void noteLinksReadAndWriteEachForm() throws Exception {
        // Each pair is a stored l value and the URL it shows: a post, a comment in a post, a
        // modmail message, and no link.
        String[][] forms = {
                {"l,8ts002", "https://www.reddit.com/comments/8ts002/"},
                {"l,8ts001,9c0002", "https://www.reddit.com/comments/8ts001/tests_for_distinguishes/9c0002"},
                {"m,2kq8zt", "https://www.reddit.com/message/messages/2kq8zt"},
                {"", ""}};
        for (String[] form : forms) {
            ToolboxUsernote note = new ToolboxUsernote(M.readTree("{\"n\":\"x\",\"t\":1,\"m\":0,\"w\":0,\"l\":\"" + form[0] + "\"}"));
            assertEquals(form[1], note.linksTo.getUrl());
            // Writing the note back must give the identical l string, so reading and writing are
            // inverses.
            assertEquals(form[0], note.asJsonNode().path("l").asText());
        }
        // LinksToPost takes a fullname with the t3_ prefix and stores the id without it.
        assertEquals("l,8ts002", new ToolboxUsernote.LinksToPost("t3_8ts002").getJsonCompatible());
    }
}
