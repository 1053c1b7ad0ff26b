/*
 * Robolectric tests of the compose screen for replies, private messages, bans and the text
 * helpers. Each test opens the screen in one of two ways. It either presses a button on the detail
 * screen for ITEM and replays the intent that screen started, or it starts the screen directly
 * from a ComposeReplyParameters extra. It then fills fields, presses submit, and checks toasts,
 * dialogs, finishing state and what standin recorded. Results are checked after waitUntil
 * conditions such as the screen finishing or the submit button coming back.
 */
package name.dxdy.inlinemoddingtools2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import name.dxdy.inlinemoddingtools2.ComposeReplyActivity.ActionKind;
import name.dxdy.inlinemoddingtools2.ComposeReplyActivity.ChipKind;
import name.dxdy.inlinemoddingtools2.models.ComposeReplyParameters;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ComposeReplyTest extends RedditTestBase {
    /**
     * ITEM is the comment fullname used throughout, AUTHOR is its author and SUB is its subreddit.
     * The checks on standin's records and on dialog texts rely on these three.
     */
    private static final String ITEM = "t1_9c0004", AUTHOR = "spammer123", SUB = "imt_testsub";

    /**
     * Builds parameters for a distinguishable reply to ITEM without going through the detail
     * screen; the chip and the action both target ITEM.
     */
    private static ComposeReplyParameters replyParams() {
        ComposeReplyParameters pm = new ComposeReplyParameters(AUTHOR + "'s comment", ChipKind.PUBLIC_CONTRIBUTION, ITEM,
                "Compose a comment reply", new String[]{AUTHOR}, ActionKind.THING_REPLY, ITEM);
        pm.submission = "t3_8ts001";
        pm.showDistinguishField = true;
        return pm;
    }

    /** Signs in and opens spammer123's comment t1_9c0004 in the detail screen. */
    private Activity detail() throws Exception {
        signIn();
        return ItemDetailTest.open(ITEM, "t3_8ts001", false);
    }

    /** Presses the detail screen's button and opens the compose screen from the intent that it starts. */
    private static ComposeReplyActivity compose(Activity detail, int button) {
        detail.findViewById(button).performClick();
        // The compose screen is built from exactly the intent the detail screen started, so it
        // reads whatever extras the detail screen put in.
        return Robolectric.buildActivity(ComposeReplyActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
    }

    private static ComposeReplyActivity start(ComposeReplyParameters pm) {
        Intent intent = new Intent(app(), ComposeReplyActivity.class).putExtra("replyparameter", pm);
        return Robolectric.buildActivity(ComposeReplyActivity.class, intent).setup().get();
    }

    private static EditText field(ComposeReplyActivity a, int id) {
        return (EditText) a.findViewById(id);
    }

    private static void submit(ComposeReplyActivity a) throws Exception {
        a.findViewById(R.id.doSubmit).performClick();
        waitUntil(() -> true);
    }

    private static AlertDialog dialog() {
        // Returns the most recent dialog shown anywhere in the test, cast to AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) throws Exception {
        dialog().getButton(button).performClick();
        waitUntil(() -> true);
    }

    /**
     * Searches a view tree depth-first for a TextView whose text contains the given string; the
     * first match ends the search.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void distinguishedReplyIsPostedAndTheDetailReopensWithIt() throws Exception {
        ComposeReplyActivity compose = compose(detail(), R.id.doReply);
        field(compose, R.id.composeMessage).setText("Please stop posting spam links.");
        // Ticking the distinguish box means the recorded reply must carry distinguished set to
        // moderator.
        compose.findViewById(R.id.chckDistinguish).performClick();
        submit(compose);
        // The toast and standin's records are checked only once the screen is finishing, after the
        // send has completed.
        waitUntil(compose::isFinishing);
        assertEquals("Sent your reply.", ShadowToast.getTextOfLatestToast());
        List<JsonNode> replies = standin.replies(ITEM);
        assertEquals(1, replies.size());
        assertEquals("Please stop posting spam links.", replies.get(0).get("body").asText());
        assertEquals("moderator", replies.get(0).get("distinguished").asText());

        // After sending, the compose screen starts the detail screen again for ITEM with
        // force_refetch. The reopened screen must eventually show the new reply.
        Intent again = shadowOf(compose).getNextStartedActivity();
        assertEquals(ITEM, again.getStringExtra("item_id"));
        assertTrue(again.getBooleanExtra("force_refetch", false));
        ModqueueItemDetailActivity reopened = Robolectric.buildActivity(ModqueueItemDetailActivity.class, again).setup().get();
        waitUntil(() -> shows(reopened.getWindow().getDecorView(), "Please stop posting spam links."));
    }

    @Test
    public void replyBranches() throws Exception {
        signIn();
        ComposeReplyActivity a = start(replyParams());
        // Blank text counts as empty: three spaces are rejected before anything is sent, so the
        // first recorded reply below is the second attempt.
        field(a, R.id.composeMessage).setText("   ");
        submit(a);
        assertEquals("The Text can't be empty.", ShadowToast.getTextOfLatestToast());
        field(a, R.id.composeMessage).setText("not distinguished");
        submit(a);
        waitUntil(a::isFinishing);
        // Without ticking the box, distinguished is recorded as JSON null.
        assertTrue(standin.replies(ITEM).get(0).get("distinguished").isNull());

        // The item is gone by now: the stand-in refuses, the failure shows and submit works again.
        ComposeReplyParameters gone = new ComposeReplyParameters("x's comment", ChipKind.PUBLIC_CONTRIBUTION, "t1_gone01",
                "Compose a comment reply", new String[]{"x"}, ActionKind.THING_REPLY, "t1_gone01");
        gone.submission = "t3_8ts001";
        gone.showDistinguishField = true;
        ComposeReplyActivity g = start(gone);
        field(g, R.id.composeMessage).setText("reply");
        submit(g);
        // After a failed send, the submit button is enabled again and the screen stays open,
        // unlike the successful sends above.
        waitUntil(() -> g.findViewById(R.id.doSubmit).isEnabled());
        assertEquals("Couldn't send your reply. There was an error.", ShadowToast.getTextOfLatestToast());
        assertFalse(g.isFinishing());
    }

    @Test
    public void messageAuthorAsYourselfAndAsTheSubreddit() throws Exception {
        Activity detail = detail();
        ComposeReplyActivity a = compose(detail, R.id.doSendPM);
        // A direct message from the detail screen hides the from row, and sending it needs both a
        // body and a title.
        assertEquals(View.GONE, a.findViewById(R.id.fromLayout).getVisibility());
        field(a, R.id.composeMessage).setText("Your post was removed.");
        submit(a);
        assertEquals("You must provide a title.", ShadowToast.getTextOfLatestToast());
        field(a, R.id.titleEditText).setText("About your post");
        submit(a);
        waitUntil(a::isFinishing);
        assertEquals("Sent your message.", ShadowToast.getTextOfLatestToast());

        // The send-as-subreddit button shows /r/imt_testsub as the sender. The message it sends
        // records from_sr as the subreddit, while the first message's from_sr stays null.
        ComposeReplyActivity s = compose(detail, R.id.doSendAsSub);
        assertEquals("/r/" + SUB, ((TextView) s.findViewById(R.id.fromInfoTextView)).getText().toString());
        field(s, R.id.titleEditText).setText("From the mods");
        field(s, R.id.composeMessage).setText("Please read the rules.");
        submit(s);
        waitUntil(s::isFinishing);

        List<JsonNode> sent = standin.messages();
        // Messages are recorded in send order, so index 0 is the personal message and index 1 is
        // the subreddit one.
        assertEquals(2, sent.size());
        assertEquals(AUTHOR, sent.get(0).get("to").asText());
        assertEquals("About your post", sent.get(0).get("subject").asText());
        assertEquals("Your post was removed.", sent.get(0).get("text").asText());
        assertTrue(sent.get(0).get("from_sr").isNull());
        assertEquals("From the mods", sent.get(1).get("subject").asText());
        assertEquals(SUB, sent.get(1).get("from_sr").asText());
        // Unlike a reply, a sent message starts no further activity.
        assertNull(shadowOf(s).getNextStartedActivity());
    }

    @Test
    public void banAfterConfirmation() throws Exception {
        ComposeReplyActivity a = compose(detail(), R.id.doBanUser);
        ((Spinner) a.findViewById(R.id.banDuration)).setSelection(3); // 1 week
        field(a, R.id.banNote).setText("pill spam");
        field(a, R.id.composeMessage).setText("Banned for spam.");
        submit(a);
        // Submitting a ban only opens a confirmation dialog, and nothing is recorded until the
        // positive button is pressed. Spinner position 3 shows as 7 days in the dialog and is
        // recorded as a duration of 7.
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Are you sure you want to ban spammer123 from /r/imt_testsub for 7 days?"));
        assertTrue(standin.bans(SUB).isEmpty());
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(a::isFinishing);
        assertEquals("Sent your ban message.", ShadowToast.getTextOfLatestToast());
        JsonNode ban = standin.bans(SUB).get(0);
        assertEquals(AUTHOR, ban.get("name").asText());
        assertEquals("pill spam", ban.get("note").asText());
        assertEquals("Banned for spam.", ban.get("ban_message").asText());
        assertEquals(7, ban.get("duration").asInt());
    }

    @Test
    public void banChecksCancelAndPermanent() throws Exception {
        ComposeReplyActivity a = compose(detail(), R.id.doBanUser);
        Spinner duration = (Spinner) a.findViewById(R.id.banDuration);
        // The duration spinner offers exactly the DURATION_LABELS entries.
        assertEquals(ComposeReplyActivity.DURATION_LABELS.length, duration.getAdapter().getCount());
        // The limit for the message, which the screen calls the ban title, lies between 99 and 100
        // characters; for the note it lies between 299 and 300. Over-long input fails before any
        // dialog opens, and the fields and the submit button stay enabled.
        field(a, R.id.composeMessage).setText("x".repeat(100));
        submit(a);
        assertEquals("Your ban title is too long.", ShadowToast.getTextOfLatestToast());
        assertTrue(field(a, R.id.composeMessage).isEnabled());
        field(a, R.id.composeMessage).setText("x".repeat(99));
        field(a, R.id.banNote).setText("n".repeat(300));
        submit(a);
        assertEquals("Your ban note is too long.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(a.findViewById(R.id.doSubmit).isEnabled());

        field(a, R.id.banNote).setText("n".repeat(299));
        submit(a);
        // Cancelling the confirmation records no ban, keeps the screen open, and re-enables the
        // text field and the submit button.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("The ban was not sent.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertTrue(field(a, R.id.composeMessage).isEnabled() && a.findViewById(R.id.doSubmit).isEnabled());
        assertTrue(standin.bans(SUB).isEmpty());

        // Position 6 is the permanent choice: the dialog says permanently, and the recorded
        // duration is JSON null.
        duration.setSelection(6);
        field(a, R.id.composeMessage).setText("Banned.");
        submit(a);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("from /r/imt_testsub permanently?"));
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> !standin.bans(SUB).isEmpty());
        assertTrue(standin.bans(SUB).get(0).get("duration").isNull());
    }

    @Test
    public void composeHelpersEditTheText() throws Exception {
        ComposeReplyActivity a = start(replyParams());
        EditText text = field(a, R.id.composeMessage);
        // Bold wraps the selected text in double asterisks and italic in single ones; with "say y"
        // selected from 4 to 5, only the y is wrapped.
        text.setText("x");
        text.setSelection(0, 1);
        a.findViewById(R.id.doBold).performClick();
        assertEquals("**x**", text.getText().toString());
        text.setText("say y");
        text.setSelection(4, 5);
        a.findViewById(R.id.doItalic).performClick();
        assertEquals("say *y*", text.getText().toString());

        text.setText("Hi ");
        text.setSelection(3);
        // The usertag chooser lists the autocomplete usernames. Picking the first inserts
        // /u/spammer123 followed by a space at the cursor, here right after "Hi ".
        a.findViewById(R.id.doInsertUsertag).performClick();
        waitUntil(() -> true);
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("Hi /u/spammer123 ", text.getText().toString());
        text.setSelection(text.length());
        // With the cursor at the end, the link helper appends a [LinkText](LinkURL) skeleton.
        a.findViewById(R.id.doInsertLink).performClick();
        assertEquals("Hi /u/spammer123 [LinkText](LinkURL)", text.getText().toString());

        text.setText("");
        // With no template saved, the chooser shows a message instead of a list.
        a.findViewById(R.id.doChooseTemplate).performClick();
        waitUntil(() -> true);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("You don't have any templates."));
        // A template is stored as its name, the SAVEFILEDELIMITER marker, then its text. The
        // chooser lists the name, and inserting the template replaces ##username## with
        // /u/spammer123.
        a.getSharedPreferences("name.dxdy.inlinemoddingtools2.sharedsettingsfile", 0).edit()
                .putString("template_1", "Warning|SAVEFILEDELIMITER|Hello ##username##, no spam.").commit();
        a.findViewById(R.id.doChooseTemplate).performClick();
        waitUntil(() -> true);
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Warning", chooser.getItems()[0].toString());
        chooser.clickOnItem(0);
        assertEquals("Hello /u/spammer123, no spam.", text.getText().toString());
    }

    @Test
    public void upAsksBeforeDiscardingText() throws Exception {
        // Pressing Up with only whitespace finishes the screen at once with no dialog. With real
        // text it asks "Are you sure?" and finishes only after the positive button is pressed.
        ComposeReplyActivity empty = start(replyParams());
        field(empty, R.id.composeMessage).setText("  ");
        empty.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(empty.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        ComposeReplyActivity a = start(replyParams());
        field(a, R.id.composeMessage).setText("unsent");
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        waitUntil(() -> true);
        assertEquals("Are you sure?", shadowOf(dialog()).getTitle().toString());
        assertFalse(a.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }
}
