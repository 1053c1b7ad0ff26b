/*
 * Robolectric tests of the moderator actions on the item detail screen: approve, remove, spam, the
 * NSFW toggle, ignore reports and the flair dialog. Each test signs in, opens an item, clicks a
 * button and waits for the snackbar that reports the outcome. It then checks the JSON that standin
 * keeps for the thing and the text and button state of the item's own pane. For approve and remove
 * it also checks the cached modqueue ids. A revoked token makes one action fail.
 */
package name.dxdy.inlinemoddingtools2;

import static name.dxdy.inlinemoddingtools2.ItemDetailTest.item;
import static name.dxdy.inlinemoddingtools2.ItemDetailTest.open;
import static name.dxdy.inlinemoddingtools2.ItemDetailTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;

import net.dean.jraw.models.FlairTemplate;

import name.dxdy.inlinemoddingtools2.cache.RedditDataCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ModActionsTest extends RedditTestBase {

    /** Waits for a snackbar text; the fake clock moves on so that the previous snackbar can leave. */
    private static void snackbar(Activity a, String text) throws Exception {
        waitUntil(() -> {
            // Each poll moves the main looper's clock by 10 ms, so snackbar timeouts elapse and a
            // later snackbar can replace the earlier one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return findByText(a.getWindow().getDecorView(), text) != null;
        });
    }

    private Activity openCached(String item, String submission) throws Exception {
        // Waits for the modqueue to be cached, then opens the item without its thread context.
        waitUntil(() -> RedditDataCache.getInstance().getModqueueEntry().isPresent());
        return open(item, submission, false);
    }

    private JsonNode thing(String id) {
        // Returns the JSON that standin holds for the given fullname, read after an action to
        // check the state it left.
        return standin.thing(id);
    }

    @Test
    public void approveReachesRedditTheDetailAndTheList() throws Exception {
        signIn();
        // The list is loaded and then paused, so the detail can be opened on top of it and the
        // list checked again after resume.
        ActivityController<ModqueueItemListActivity> list = Robolectric.buildActivity(ModqueueItemListActivity.class).setup();
        waitUntil(list.get()::isModqueueLoaded);
        list.pause();

        Activity a = open("t3_8ts002", "t3_8ts002", false);
        a.findViewById(R.id.doApprove).performClick();
        snackbar(a, "Approved the Item.");
        assertEquals("modbot_dx", thing("t3_8ts002").path("approved_by").asText());
        assertTrue(text(a, R.id.mqd_contentpane).contains("approved by modbot_dx"));
        assertFalse(a.findViewById(R.id.doApprove).isEnabled());
        // Approving drops the id from the cached modqueue, which is what the resumed list is built
        // from below.
        assertFalse(RedditDataCache.getInstance().getModqueueEntry().get().getIds().contains("t3_8ts002"));

        list.resume();
        RecyclerView rv = ModqueueListTest.laidOut(list.get());
        // The list had seven rows, six items plus the footer. After approval six remain, and index
        // 2, formerly "Cheap pills here!!!", now holds the question that followed it.
        assertEquals(6, rv.getChildCount());
        assertTrue(ModqueueListTest.row(rv.getChildAt(2)).startsWith("N|Question about the rules?|"));
    }

    @Test
    public void removeThenSpamOnAComment() throws Exception {
        signIn();
        Activity a = openCached("t1_9c0004", "t3_8ts001");
        // On a comment, the spam button starts hidden.
        assertEquals(View.GONE, a.findViewById(R.id.doSpam).getVisibility());
        a.findViewById(R.id.doRemove).performClick();
        snackbar(a, "Removed the Item.");
        JsonNode c = thing("t1_9c0004");
        // Remove sets removed but not spam, records the moderator in banned_by, shows "removed by"
        // in the pane and disables Remove.
        assertTrue(c.path("removed").asBoolean());
        assertFalse(c.path("spam").asBoolean());
        assertEquals("modbot_dx", c.path("banned_by").asText());
        assertTrue(text(a, R.id.mqd_contentpane).contains("removed by modbot_dx"));
        assertFalse(a.findViewById(R.id.doRemove).isEnabled());
        assertFalse(RedditDataCache.getInstance().getModqueueEntry().get().getIds().contains("t1_9c0004"));

        a.findViewById(R.id.doSpam).performClick();
        snackbar(a, "Marked the Item as Spam.");
        assertTrue(thing("t1_9c0004").path("spam").asBoolean());
    }

    @Test
    public void nsfwTogglesIgnoreReportsAndAFailedAction() throws Exception {
        signIn();
        Activity a = openCached("t3_8ts002", "t3_8ts002");
        // One button toggles: its label reads Mark or Unmark according to over_18 and flips after
        // each successful call.
        assertEquals("Mark NSFW", ((Button) item(a, R.id.doMarkNsfw)).getText().toString());
        item(a, R.id.doMarkNsfw).performClick();
        snackbar(a, "Marked as NSFW.");
        assertTrue(thing("t3_8ts002").path("over_18").asBoolean());
        assertTrue(text(a, R.id.mqd_contentpane).contains("marked as NSFW"));
        assertEquals("Unmark NSFW", ((Button) item(a, R.id.doMarkNsfw)).getText().toString());
        item(a, R.id.doMarkNsfw).performClick();
        snackbar(a, "Unmarked NSFW.");
        assertFalse(thing("t3_8ts002").path("over_18").asBoolean());
        assertEquals("Mark NSFW", ((Button) item(a, R.id.doMarkNsfw)).getText().toString());

        item(a, R.id.doIgnoreReports).performClick();
        snackbar(a, "Ignored Reports. (Not Visible)");
        assertTrue(thing("t3_8ts002").path("ignore_reports").asBoolean());

        // With the token revoked, the remove request fails, the thing stays unremoved and Remove
        // is enabled again for another try.
        ItemDetailTest.revokeToken();
        a.findViewById(R.id.doRemove).performClick();
        snackbar(a, "Sorry, couldn't do the action.");
        assertFalse(thing("t3_8ts002").path("removed").asBoolean());
        assertTrue(a.findViewById(R.id.doRemove).isEnabled());
    }

    private Dialog flairDialog(Activity a) throws Exception {
        // The previous dialog is remembered so the wait only ends when a new dialog is showing,
        // not on a leftover one.
        Dialog before = ShadowDialog.getLatestDialog();
        item(a, R.id.doChangeFlair).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void flairPickerSetsATemplateWithText() throws Exception {
        signIn();
        Activity a = openCached("t3_8ts002", "t3_8ts002");
        Dialog d = flairDialog(a);
        Spinner spinner = (Spinner) d.findViewById(R.id.cf_flairCSSChoices);
        StringBuilder choices = new StringBuilder();
        for (int i = 0; i < spinner.getCount(); i++) choices.append(((FlairTemplate) spinner.getItemAtPosition(i)).getText()).append(',');
        // The spinner lists the subreddit's three flair templates by their text.
        assertEquals("Discussion,Question,Removed,", choices.toString());
        EditText input = (EditText) d.findViewById(R.id.cf_flairTextInput);
        spinner.setSelection(1);
        // Idling runs the spinner's selection callback, which copies the template text, here
        // "Question", into the input.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Question", input.getText().toString());
        // Typed text replaces the template's text, but the template's css class, question, is
        // still applied.
        input.setText("Spam link");
        d.findViewById(R.id.cf_idokay).performClick();
        snackbar(a, "Updated flair.");
        JsonNode t = thing("t3_8ts002");
        assertEquals("Spam link", t.path("link_flair_text").asText());
        assertEquals("question", t.path("link_flair_css_class").asText());
        assertTrue(text(a, R.id.mqd_contentpane).contains("flaired as Spam link"));

        // A subreddit without templates: the text is set alone.
        Activity plain = open("t3_8ps001", "t3_8ps001", false);
        d = flairDialog(plain);
        assertEquals(0, ((Spinner) d.findViewById(R.id.cf_flairCSSChoices)).getCount());
        ((EditText) d.findViewById(R.id.cf_flairTextInput)).setText("Needs review");
        d.findViewById(R.id.cf_idokay).performClick();
        snackbar(plain, "Updated flair.");
        assertEquals("Needs review", thing("t3_8ps001").path("link_flair_text").asText());
        assertTrue(text(plain, R.id.mqd_contentpane).contains("flaired as Needs review"));
    }

    @Test
    public void flairTextLimitAndFlairRemoval() throws Exception {
        signIn();
        Activity a = open("t3_8ts004", "t3_8ts004", false);
        assertTrue(text(a, R.id.mqd_contentpane).contains("flaired as Discussion"));
        // Closing the dialog with Cancel or with Back must both leave Change Flair enabled.
        flairDialog(a).findViewById(R.id.cf_idcancel).performClick();
        assertTrue(item(a, R.id.doChangeFlair).isEnabled());
        flairDialog(a).cancel(); // Back
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(item(a, R.id.doChangeFlair).isEnabled());
        Dialog d = flairDialog(a);
        EditText input = (EditText) d.findViewById(R.id.cf_flairTextInput);
        View ok = d.findViewById(R.id.cf_idokay);
        // A 64-character text disables OK and 63 characters enables it, so 63 is the longest flair
        // text accepted.
        input.setText(new String(new char[64]).replace('\0', 'x'));
        assertFalse(ok.isEnabled());
        input.setText(new String(new char[63]).replace('\0', 'x'));
        assertTrue(ok.isEnabled());

        ((CheckBox) d.findViewById(R.id.chckRemoveFlair)).setChecked(true);
        // With Remove Flair checked, OK sets the text and template to null and the css class to an
        // empty string. The pane then no longer mentions a flair.
        ok.performClick();
        snackbar(a, "Updated flair.");
        JsonNode t = thing("t3_8ts004");
        assertTrue(t.path("link_flair_text").isNull());
        assertTrue(t.path("link_flair_template_id").isNull());
        assertEquals("", t.path("link_flair_css_class").asText());
        assertFalse(text(a, R.id.mqd_contentpane).contains("flaired as"));
    }
}
