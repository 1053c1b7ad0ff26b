/*
 * Tests the reply template manager: adding, editing and removing templates, importing one from a
 * comment permalink, and reading templates back from the shared settings file. A template is
 * stored as a string preference under a key template_N, with the value being its title, SEP, then
 * its text. Each list row is matched to its key through the adapter item's id. Editing runs
 * through ComposeReplyActivity in EDIT_TEMPLATE mode and writes back under the same key, and the
 * manager shows the change once it comes back to the foreground.
 */
package name.dxdy.inlinemoddingtools2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import name.dxdy.inlinemoddingtools2.models.ComposeReplyParameters;
import name.dxdy.inlinemoddingtools2.models.Template;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class TemplateManagerTest extends RedditTestBase {
    /**
     * Separates a template's title from its text in the stored value; an empty text leaves the
     * value ending in SEP.
     */
    private static final String SEP = "|SAVEFILEDELIMITER|";

    private static SharedPreferences prefs() {
        return app().getSharedPreferences("name.dxdy.inlinemoddingtools2.sharedsettingsfile", 0);
    }

    private static ListView list(TemplateManager m) {
        return (ListView) m.findViewById(R.id.existingTemplatesList);
    }

    /** The shown row of the template stored under the given key. */
    private static View row(TemplateManager m, String id) throws Exception {
        // An always-true condition just idles the main looper so the list has its rows.
        // getChildAt(i) treats the adapter position as the child index, which holds while every
        // row is on screen and the list isn't scrolled, as with the few templates here.
        waitUntil(() -> true);
        ListView list = list(m);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Template) list.getAdapter().getItem(i)).id.equals(id)) return list.getChildAt(i);
        }
        throw new AssertionError("no row for " + id);
    }

    private static AlertDialog dialog() {
        // Always the most recent dialog; each step acts on the one it has just opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) throws Exception {
        dialog().getButton(button).performClick();
        waitUntil(() -> true);
    }

    @Test
    public void addEditAndRemoveTemplates() throws Exception {
        ActivityController<TemplateManager> controller = Robolectric.buildActivity(TemplateManager.class).setup();
        TemplateManager m = controller.get();
        // The empty-list hint shows before any template exists and hides once one is added.
        assertEquals(View.VISIBLE, m.findViewById(R.id.tm_nothaveany).getVisibility());
        click(m, "Add Template");
        click(m, "Add Template");
        assertEquals(View.GONE, m.findViewById(R.id.tm_nothaveany).getVisibility());
        assertEquals(2, list(m).getAdapter().getCount());
        assertTrue(prefs().getString("template_1", "").startsWith("Template" + SEP + "This is an example template."));
        // Both adds store the same default template, so the two values match exactly.
        assertEquals(prefs().getString("template_1", null), prefs().getString("template_2", null));

        // Clicking a row opens the editor, passing a ComposeReplyParameters extra in EDIT_TEMPLATE
        // mode.
        row(m, "template_2").performClick();
        Intent intent = shadowOf(m).getNextStartedActivity();
        assertEquals(ComposeReplyActivity.class.getName(), intent.getComponent().getClassName());
        ComposeReplyParameters pm = intent.getParcelableExtra("replyparameter");
        assertEquals(ComposeReplyActivity.ActionKind.EDIT_TEMPLATE, pm.actionKind);
        ComposeReplyActivity edit = Robolectric.buildActivity(ComposeReplyActivity.class, intent).setup().get();
        EditText title = (EditText) edit.findViewById(R.id.titleEditText);
        EditText text = (EditText) edit.findViewById(R.id.composeMessage);
        assertEquals("Template", title.getText().toString());
        assertTrue(text.getText().toString().startsWith("This is an example template."));
        title.setText("Spam warning");
        text.setText("No spam, ##username##.");
        edit.findViewById(R.id.doSubmit).performClick();
        waitUntil(edit::isFinishing);
        // Submitting rewrites template_2 in place as title + SEP + text, without adding a key.
        assertEquals("Spam warning" + SEP + "No spam, ##username##.", prefs().getString("template_2", null));
        // Leaving and returning reloads the list, which now shows the new title.
        controller.pause().stop().restart().start().resume();
        assertEquals("Spam warning", ((TextView) row(m, "template_2").findViewById(R.id.titleText)).getText().toString());

        row(m, "template_1").findViewById(R.id.doRemoveButton).performClick();
        waitUntil(() -> true);
        assertEquals("Are you sure you want to remove this template?", shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling leaves both templates in place.
        assertEquals(2, list(m).getAdapter().getCount());
        row(m, "template_1").findViewById(R.id.doRemoveButton).performClick();
        waitUntil(() -> true);
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming deletes the preference key itself, not just its value.
        assertNull(prefs().getString("template_1", null));
        assertEquals(1, list(m).getAdapter().getCount());

        click(m, "Add Template");
        // A new template takes the lowest free key: after template_1 is removed, the next add
        // reuses template_1, and template_3 is never written.
        assertTrue(prefs().getString("template_1", "").startsWith("Template" + SEP));
        assertNull(prefs().getString("template_3", null));
    }

    private static void importLink(TemplateManager m, String link) throws Exception {
        click(m, "Import");
        ((EditText) shadowOf(dialog()).getView()).setText(link);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void importFromACommentPermalink() throws Exception {
        signIn();
        TemplateManager m = Robolectric.buildActivity(TemplateManager.class).setup().get();
        // A submission link with no comment id is refused at once in a dialog; the assert runs
        // without any wait.
        importLink(m, "https://www.reddit.com/r/imt_testsub/comments/8ts001/title/");
        assertEquals("The link you provided was not a permalink to a comment.", shadowOf(dialog()).getMessage().toString());

        importLink(m, "https://www.reddit.com/r/imt_testsub/comments/8ts001/title/9zzzz9");
        // The id isn't on the server, so the load fails and the dialog text changes once the
        // request returns.
        waitUntil(() -> shadowOf(dialog()).getMessage().toString().equals("Couldn't load the comment."));

        importLink(m, "https://www.reddit.com/r/imt_testsub/comments/8ts001/title/9c0002/");
        waitUntil(() -> prefs().getString("template_1", null) != null);
        // The imported title is "Template #" plus its key, and the text is the comment body.
        assertEquals("Template #template_1" + SEP + "Thanks for the welcome! Where can I find the FAQ?", prefs().getString("template_1", null));
        assertEquals("Template #template_1", ((TextView) row(m, "template_1").findViewById(R.id.titleText)).getText().toString());

        // A trailing slash and a query such as context=3 after the comment id don't stop the
        // import.
        importLink(m, "https://www.reddit.com/r/imt_testsub/comments/8ts001/title/9c0003/?context=3");
        waitUntil(() -> prefs().getString("template_2", null) != null);
        assertEquals("Template #template_2" + SEP + "It's in the sidebar, under *Resources*.", prefs().getString("template_2", null));
    }

    @Test
    public void theTemplateListSkipsOtherSettings() {
        // The file also holds the network switches and the stored tokens.
        prefs().edit().putString("template_3", "A" + SEP + "a").putBoolean("network_settings_activity_domobile", true)
                .putString("tokenstore_x", "secret").putString("template_4", "Empty" + SEP).commit();
        // Only the template_ keys are returned: the boolean switch and the tokenstore_x string are
        // skipped. template_4 keeps an empty text instead of being dropped.
        List<Template> all = Template.getAllTemplates(prefs());
        // Sorted by id because the test doesn't depend on the order getAllTemplates returns.
        all.sort((x, y) -> x.id.compareTo(y.id));
        assertEquals(2, all.size());
        assertEquals("template_3", all.get(0).id);
        assertEquals("a", all.get(0).textContent);
        assertEquals("", all.get(1).textContent);
    }
}
