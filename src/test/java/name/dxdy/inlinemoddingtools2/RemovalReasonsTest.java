/*
 * Exercises the removal-reasons flow that starts from an item detail. The Removal Reasons button
 * appears only for a removed item while toolbox integration is on. The reasons screen loads the
 * subreddit's reasons and keeps them intact across leaving and returning. Sending posts the chosen
 * reasons as a distinguished reply or as a message. Each test opens the detail through
 * ItemDetailTest.open, presses the button, and builds ToolboxRemovalReasons from the intent the
 * detail started. Results are read back from the replies and messages lists of the server that
 * RedditTestBase starts, and the reopened detail is checked after the five-second redirect.
 */
package name.dxdy.inlinemoddingtools2;

import static name.dxdy.inlinemoddingtools2.ItemDetailTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.List;

import name.dxdy.inlinemoddingtools2.cache.RedditDataCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class RemovalReasonsTest extends RedditTestBase {

    /** Presses Removal Reasons in the detail and starts the screen from the intent it sends. */
    private ActivityController<ToolboxRemovalReasons> openReasons(Activity detail) {
        // The VISIBLE check guards the precondition: performClick fires the listener even on a
        // hidden view, so without it a test could pass with the button never shown.
        View button = detail.findViewById(R.id.doRemovalReasons);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent sent = shadowOf(detail).getNextStartedActivity();
        assertEquals(ToolboxRemovalReasons.class.getName(), sent.getComponent().getClassName());
        // setup() runs create, start and resume, so the screen begins loading reasons at once.
        // Callers wait for a known reason title before touching it.
        return Robolectric.buildActivity(ToolboxRemovalReasons.class, sent).setup();
    }

    private void check(ToolboxRemovalReasons screen, String title) {
        // Reason rows are CheckBoxes whose text is the reason's title, so a reason is found by its
        // visible title.
        CheckBox box = (CheckBox) findByText(screen.getWindow().getDecorView(), title);
        assertNotNull(title, box);
        box.setChecked(true);
    }

    @Test
    public void reasonsAreSentAsDistinguishedReplyAndTheItemReopens() throws Exception {
        signIn();
        Activity detail = open("t1_9c0004", "t3_8ts001", false);
        // The comment isn't removed yet, so the button starts hidden. Pressing doRemove is what
        // makes it appear, once the removal has gone through.
        assertEquals(View.GONE, detail.findViewById(R.id.doRemovalReasons).getVisibility());
        detail.findViewById(R.id.doRemove).performClick();
        waitUntil(() -> detail.findViewById(R.id.doRemovalReasons).getVisibility() == View.VISIBLE);

        ActivityController<ToolboxRemovalReasons> controller = openReasons(detail);
        ToolboxRemovalReasons screen = controller.get();
        waitUntil(() -> findByText(screen.getWindow().getDecorView(), "Off topic") != null);
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.trr_insertpoint);
        int shown = rows.getChildCount();
        // Passing through stop and restart checks that returning doesn't add the reason rows a
        // second time: the child count under trr_insertpoint must stay the same.
        controller.pause().stop().restart().start().resume(); // leave the screen and come back
        // A condition that is already true makes waitUntil idle the main looper once, so work
        // posted by the restart runs before the asserts.
        waitUntil(() -> true);
        assertEquals(shown, rows.getChildCount());
        View root = screen.getWindow().getDecorView();
        assertNotNull(findByText(root, "Spam or self-promotion is not allowed here."));
        assertNotNull(findByText(root, "Your {kind} is off topic for this community."));
        assertEquals("Send Reply", ((Spinner) screen.findViewById(R.id.trr_communicationChannel)).getSelectedItem());

        check(screen, "Off topic");
        click(screen, "Send");
        // The wait covers both the stored reply and a toast, because both are asserted right
        // after.
        waitUntil(() -> !standin.replies("t1_9c0004").isEmpty() && ShadowToast.getTextOfLatestToast() != null);
        List<JsonNode> replies = standin.replies("t1_9c0004");
        assertEquals(1, replies.size());
        String body = replies.get(0).path("body").asText();
        assertEquals("moderator", replies.get(0).path("distinguished").asText());
        // Placeholders are filled from the item: the author's name and the word comment. The check
        // at 312 that no '{' is left confirms every placeholder was replaced.
        assertTrue(body, body.startsWith("Hello spammer123,\n\nyour comment was removed from "));
        assertTrue(body, body.contains("Your comment is off topic for this community."));
        // Only Off topic was checked, so the unchecked Spam reason must not leak into the body.
        assertFalse(body, body.contains("Spam or self-promotion"));
        assertTrue(body, body.contains("[message the moderators](/message/compose?to="));
        assertFalse(body, body.contains("{"));
        assertEquals("Sent the removal reasons. Redirecting you shortly.", ShadowToast.getTextOfLatestToast());

        // The redirect is delayed. Idling five seconds of looper time lets it run: it reopens the
        // same item with force_refetch set and finishes the reasons screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ModqueueItemDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("t1_9c0004", next.getStringExtra("item_id"));
        assertEquals("t3_8ts001", next.getStringExtra("submission_id"));
        assertTrue(next.getBooleanExtra("force_refetch", false));
        assertTrue(screen.isFinishing());
    }

    /** Sends through the chosen channel and waits for the stand-in to store one more message. */
    private JsonNode sendPm(ToolboxRemovalReasons screen, int channel) throws Exception {
        // Both counts are taken before sending. Successful sends all show the same toast text, so
        // only a rise in the toast count tells that this send's toast has appeared.
        int before = standin.messages().size(), toasts = ShadowToast.shownToastCount();
        ((Spinner) screen.findViewById(R.id.trr_communicationChannel)).setSelection(channel);
        screen.findViewById(R.id.trr_submit).performClick();
        assertFalse(screen.findViewById(R.id.trr_submit).isEnabled()); // no second send while the item loads
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Sent the removal reasons. Redirecting you shortly.", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, standin.messages().size());
        // The new message sits at index before, the first entry added by this send.
        return standin.messages().get(before);
    }

    @Test
    public void submissionReasonsGoAsSubredditOrPersonalMessage() throws Exception {
        signIn();
        // Removed by othermod in the seed.
        Activity detail = open("t3_8ts005", "t3_8ts005", false);
        ToolboxRemovalReasons screen = openReasons(detail).get();
        waitUntil(() -> findByText(screen.getWindow().getDecorView(), "Spam") != null);
        // With nothing checked, sending is refused by a toast; submit stays enabled and no message
        // reaches the server.
        click(screen, "Send");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Can't send: You didn't select any removal reasons.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.trr_submit).isEnabled());
        assertTrue(standin.messages().isEmpty());

        check(screen, "Spam");
        ((CheckBox) screen.findViewById(R.id.trr_includeHeader)).setChecked(false);
        // Channel index 1 sends a message from the subreddit, so from_sr is set. With the header
        // unchecked, the text begins directly with the reason.
        JsonNode pm = sendPm(screen, 1);
        assertEquals("spammer123", pm.path("to").asText());
        assertEquals("imt_testsub", pm.path("from_sr").asText());
        assertEquals("Your submission was removed from /r/imt_testsub", pm.path("subject").asText());
        assertTrue(pm.path("text").asText(), pm.path("text").asText().startsWith("Spam or self-promotion is not allowed here."));
        assertTrue(pm.path("text").asText().contains("[message the moderators]"));
        // A message isn't also posted as a reply on the item.
        assertTrue(standin.replies("t3_8ts005").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals("t3_8ts005", next.getStringExtra("item_id"));
        assertEquals("t3_8ts005", next.getStringExtra("submission_id"));

        // Later, once the cached submission has expired, sending fetches it again.
        RedditDataCache.getInstance().clearCache();
        // The same detail opens the screen again. With the cache cleared, the submission has to be
        // fetched again before sending.
        ToolboxRemovalReasons again = openReasons(detail).get();
        waitUntil(() -> findByText(again.getWindow().getDecorView(), "Off topic") != null);
        check(again, "Off topic");
        ((CheckBox) again.findViewById(R.id.trr_includeFooter)).setChecked(false);
        // Channel index 2 sends a personal message, so from_sr is null. With the footer off, the
        // message-the-moderators link is absent.
        pm = sendPm(again, 2);
        assertTrue(pm.path("from_sr").isNull());
        assertEquals("spammer123", pm.path("to").asText());
        String text = pm.path("text").asText();
        assertTrue(text, text.startsWith("Hello spammer123,") && text.contains("Your submission is off topic"));
        assertFalse(text, text.contains("message the moderators"));
    }

    @Test
    public void reasonsNeedAToolboxPageAndIntegration() throws Exception {
        signIn();
        // Removed by othermod in the seed; imt_othersub has no toolbox page.
        Activity detail = open("t3_8os003", "t3_8os003", false);
        ToolboxRemovalReasons screen = openReasons(detail).get();
        // Loading fails because the subreddit has no toolbox page; the screen toasts and finishes
        // by itself once the background load returns.
        waitUntil(screen::isFinishing);
        assertEquals("Couldn't load removal reasons.", ShadowToast.getTextOfLatestToast());

        // Started with no extras, the screen has no item to work on: it toasts at once and leaves
        // submit disabled.
        ToolboxRemovalReasons bare = Robolectric.buildActivity(ToolboxRemovalReasons.class).setup().get();
        assertEquals("No Location Info Provided", ShadowToast.getTextOfLatestToast());
        assertFalse(bare.findViewById(R.id.trr_submit).isEnabled());

        // With toolbox integration switched off, the button is hidden even for a removed item.
        app().getSharedPreferences("name.dxdy.inlinemoddingtools2.sharedsettingsfile", 0).edit()
                .putBoolean("toolboxIntegration", false).commit();
        // The preference is read when a detail opens, so a fresh detail is opened after the write.
        assertEquals(View.GONE, open("t3_8os003", "t3_8os003", false).findViewById(R.id.doRemovalReasons).getVisibility());
    }
}
