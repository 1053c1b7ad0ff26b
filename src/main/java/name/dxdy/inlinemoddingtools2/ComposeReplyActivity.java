/*
 * Runs a compose screen that collects text, and depending on the action also a title, ban duration
 * and note, or usernote type, then passes it to one of five Submitter implementations. onCreate
 * reads the ComposeReplyParameters parcel and picks the submitter from its ActionKind. setupViews
 * shows or hides the fields and wires the formatting, username and template buttons. submit checks
 * the input, fills a SubmitOptions and calls Submitter.send, which either calls the Reddit API on
 * an AsyncTask or writes local preferences. Every submitter reports back through BaseSubmitter to
 * onResult, which shows the message and then either closes the screen or re-enables input for
 * another try.
 */
package name.dxdy.inlinemoddingtools2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Optional;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import name.dxdy.inlinemoddingtools2.cache.RedditDataCache;
import name.dxdy.inlinemoddingtools2.models.ComposeReplyParameters;
import name.dxdy.inlinemoddingtools2.models.Template;
import name.dxdy.inlinemoddingtools2.models.ToolboxCustomNoteType;
import name.dxdy.inlinemoddingtools2.models.ToolboxUsernote;
import name.dxdy.inlinemoddingtools2.tokenstore.StatusListener;
import name.dxdy.inlinemoddingtools2.utils.TextUtils;
import name.dxdy.inlinemoddingtools2.utils.UsernoteUtils;

import net.dean.jraw.Endpoints;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.RestResponse;
import net.dean.jraw.managers.InboxManager;

/**
 * The activity is the StatusListener handed to every submitter, so outcomes of background work
 * arrive in onResult on this same instance.
 */
public class ComposeReplyActivity extends AppCompatActivity implements StatusListener {
    private EditText composeText;
    private CheckBox distinguishCheckBox;
    private Button submitButton;
    /**
     * Filled from the Intent in onCreate; when it is missing, onCreate returns before setupViews,
     * so no submit listener is ever attached and this field is never read by submit.
     */
    private ComposeReplyParameters parameters;
    private Submitter submitter;

    /**
     * Parallel to DURATION_DAYS by index: submit finds the selected label here and takes the day
     * count at the same position, so both arrays must stay the same length and order.
     */
    public static final String[] DURATION_LABELS = {
            "1 day", "2 days", "4 days", "1 week", "2 weeks", "1 month", "permanent"
    };

    /**
     * Day counts for each label; -1 stands for a permanent ban and is the only value BanSubmitter
     * sends without a duration field.
     */
    public static final int[] DURATION_DAYS = {
            1, 2, 4, 7, 14, 30, -1
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose_reply);
        composeText = (EditText)findViewById(R.id.composeMessage);

        // Parcelable extra under the key "replyparameter"; if it is absent the screen only shows
        // an explanatory text, with no toolbar setup and no listeners.
        parameters = getIntent().<ComposeReplyParameters>getParcelableExtra("replyparameter");
        if (parameters == null) {
            composeText.setText("Sorry, it seems like the application has forgotten how you got here. Please go back. If you believe this to be in error, please report it to us.");
            return;
        }

        // actionExtraParameter means something different for each kind: the thing id being replied
        // to, the message recipient, the user to ban, or the template name; usernotes read it
        // later from parameters as the contribution id to link to.
        if (parameters.actionKind == ActionKind.THING_REPLY) {
            submitter = new ReplySubmitter(this, parameters.actionExtraParameter);
        }
        else if(parameters.actionKind == ActionKind.PM_AS_USER || parameters.actionKind == ActionKind.PM_AS_SUBREDDIT) {
            // Both PM kinds share one submitter; whether the message goes out as the user or as
            // the subreddit is decided at send time from parameters.fromInternal.
            submitter = new MessageSubmitter(this, parameters.actionExtraParameter);
        }
        else if(parameters.actionKind == ActionKind.BAN_USER) {
            submitter = new BanSubmitter(this, parameters.actionExtraParameter);
        }
        else if(parameters.actionKind == ActionKind.EDIT_TEMPLATE) {
            submitter = new TemplateSubmitter(this, parameters.actionExtraParameter);
        }
        else if(parameters.actionKind == ActionKind.ADD_USERNOTE) {
            submitter = new UsernoteSubmitter(this);
        }
        else {
            // Reached for NONE, which is also what ActionKind.fromCode returns for an unknown
            // code; returning here leaves the screen without toolbar or listeners.
            composeText.setText("Somehow this got called with an invalid actionKind parameter. Sorry about that. Please go back to the previous activity.");
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        this.setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        // getSupportActionBar can return null, so the up arrow and title are only set when a bar
        // exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(parameters.actionBarTitle);
        }

        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the item as handled; only unmatched items fall through to the
        // superclass result.
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home: // unsaved changes dialog
                // Whitespace-only text counts as empty and closes the screen straight away;
                // anything else asks for confirmation before discarding.
                if(composeText.getText().toString().trim().isEmpty()) {
                    finish();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Are you sure?");
                    builder.setMessage("You have an unsent comment text that will be lost once you navigate away. Sure?");
                    builder.setPositiveButton("Discard", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    // Cancel has no action of its own; the dialog closes and the text stays in
                    // place.
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void setupViews() {
        // Same view as composeText, looked up again and made final so the anonymous button
        // listeners below can capture it.
        final EditText text = (EditText)findViewById(R.id.composeMessage);
        submitButton =(Button)findViewById(R.id.doSubmit);

        text.setEnabled(true);
        text.setHint("Enter your text here.");

        // bodyText is assumed non-null; a non-empty value prefills the editor, for example a
        // template body being edited.
        if (!parameters.bodyText.isEmpty()) {
            text.setText(parameters.bodyText);
        }
        else {
            text.setText("");
        }

        // Ban fields are hidden for every other kind, and the duration spinner is only populated
        // for bans, which is also the only case in which submit reads it.
        if(parameters.actionKind != ActionKind.BAN_USER) {
            findViewById(R.id.banDurationLayout).setVisibility(View.GONE);
            findViewById(R.id.banNoteLayout).setVisibility(View.GONE);
        }
        else {
            Spinner durationSpinner = (Spinner)findViewById(R.id.banDuration);
            // The adapter items are the label strings themselves, so getSelectedItem in submit
            // returns a String that can be matched back against DURATION_LABELS.
            ArrayAdapter<String> durationAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, DURATION_LABELS);
            durationSpinner.setAdapter(durationAdapter);
        }

        View layFrom = findViewById(R.id.fromLayout);
        // When shown, the from field displays parameters.from, the value also used as the
        // subreddit name in the ban confirmation text.
        if (!parameters.showFromField) {
            layFrom.setVisibility(View.GONE);
        }
        else {
            TextView fromInfo = (TextView)findViewById(R.id.fromInfoTextView);
            fromInfo.setText(parameters.from);
        }
        View layTitle = findViewById(R.id.titleLayout);

        // Hiding the title layout does not stop submit from reading the title field; it is still
        // passed on as titleText.
        if (!parameters.gatherTitle) {
            layTitle.setVisibility(View.GONE);
        }
        // titleName and titleValue are expected non-null here, since isEmpty is called on them
        // directly.
        if (!parameters.titleName.isEmpty()) {
            ((TextView)findViewById(R.id.titleName)).setText(parameters.titleName);
        }
        if (!parameters.titleValue.isEmpty()) {
            ((TextView)findViewById(R.id.titleEditText)).setText(parameters.titleValue);
        }

        if(parameters.actionKind == ActionKind.ADD_USERNOTE) {
            findViewById(R.id.usernoteExtraParametersPane).setVisibility(View.VISIBLE);
            // Without a submission id the link switch is forced off and disabled, so submit reads
            // false for includeContribLink.
            if (parameters.submission == null) {
                Switch linkSwitch = (Switch)findViewById(R.id.includeLinkToContrib);
                linkSwitch.setChecked(false);
                linkSwitch.setEnabled(false);
            }

            // labels and values are kept at matching indexes: the spinner shows labels while
            // submit maps the selected position back to values through
            // UsernoteTypeAdapter.valueAt.
            List<CharSequence> labels = new ArrayList<>();
            List<String> values = new ArrayList<>();

            Optional<RedditDataCache.ToolboxConfigEntry> toolboxConfig = RedditDataCache.getInstance().getToolboxConfigEntry(parameters.subreddit);
            // Uses the cached toolbox configuration only when it exists for this subreddit and has
            // at least one note type; otherwise the fixed list of default keys below is offered.
            if (toolboxConfig.isPresent() && !toolboxConfig.get().getNoteTypes().isEmpty()) {
                RedditDataCache.ToolboxConfigEntry config = toolboxConfig.get();

                // Position 0 holds a placeholder entry; submit always maps position 0 to an empty
                // type, so this stored value is never sent.
                values.add("No Type");
                // Each label is rendered from HTML and then passed through trimTrailingNewlines
                // before it goes into the spinner.
                labels.add(TextUtils.trimTrailingNewlines(Html.fromHtml("No Type<br>")));

                for (Map.Entry<String, ToolboxCustomNoteType> noteType : config.getNoteTypes().entrySet()) {
                    values.add(noteType.getKey());
                    // The configured map key becomes the stored value, while the visible label
                    // comes from UsernoteUtils.getNoteTypeLabel for the entry's typeName in this
                    // subreddit.
                    labels.add(TextUtils.trimTrailingNewlines(Html.fromHtml("<br>" + UsernoteUtils.getNoteTypeLabel(noteType.getValue().typeName, parameters.subreddit) + "<br>")));
                }
            }
            else {
                // Fallback note keys, used when no toolbox note types are cached; their visible
                // labels are still resolved through UsernoteUtils.getNoteTypeLabel.
                String[] defaultNotes = new String[] {
                        "spamwatch",
                        "gooduser",
                        "botban",
                        "permban",
                        "ban",
                        "abusewarn",
                        "spamwarn"
                };

                labels.add(TextUtils.trimTrailingNewlines(Html.fromHtml("No Type<br>")));
                // In this branch position 0 stores an empty string, the same value submit sends
                // for position 0 anyway.
                values.add("");
                for (int i = 0; i < defaultNotes.length; i++) {
                    values.add(defaultNotes[i]);
                    labels.add(TextUtils.trimTrailingNewlines(Html.fromHtml("<br>" + UsernoteUtils.getNoteTypeLabel(defaultNotes[i], parameters.subreddit) + "<br>")));
                }
            }

            Spinner noteSpinner = (Spinner)findViewById(R.id.usernoteType);
            // Keeps the values list next to the displayed labels so the key for any position can
            // be recovered at submit time.
            UsernoteTypeAdapter adapter = new UsernoteTypeAdapter(this, android.R.layout.simple_spinner_item, labels, values);
            noteSpinner.setAdapter(adapter);
        }

        final Button recipientChip = (Button)findViewById(R.id.recipientChip);
        recipientChip.setText(parameters.chipText);

        // Only PUBLIC_CONTRIBUTION chips are clickable; they open the detail activity for the item
        // in chipExtra within the given submission, while every other kind gets a transparent
        // background and no listener.
        if (parameters.chipKind == ChipKind.PUBLIC_CONTRIBUTION) {
            // Copied into finals so the anonymous click listener can capture them.
            final String chipExtra = parameters.chipExtra;
            final String submissionId = parameters.submission;

            recipientChip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent intent = new Intent(ComposeReplyActivity.this, ModqueueItemDetailActivity.class);
                    intent.putExtra("submission_id", submissionId);
                    intent.putExtra("item_id", chipExtra);
                    intent.putExtra("suppressHome", true);
                    startActivity(intent);
                }
            });
        }
        else {
            recipientChip.setBackgroundColor(Color.TRANSPARENT);
        }

        // When the distinguish box is hidden, submit ignores its checked state and sends
        // distinguish as false.
        distinguishCheckBox = (CheckBox)findViewById(R.id.chckDistinguish);

        if (!parameters.showDistinguishField) {
            distinguishCheckBox.setVisibility(View.GONE);
        }

        findViewById(R.id.doSubmit).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                submit();
            }
        });

        // Bold and italic wrap the current selection in Markdown markers, two asterisks for bold
        // and one for italic.
        findViewById(R.id.doBold).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                TextUtils.insertAroundSelection(text, "**");
            }
        });
        findViewById(R.id.doItalic).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                TextUtils.insertAroundSelection(text, "*");
            }
        });

        findViewById(R.id.doInsertUsertag).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // With no autocomplete list the button does nothing, without any feedback.
                if (parameters.autocompleteUsernames == null) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(ComposeReplyActivity.this);

                // One slot more than there are names, so the last entry can be a bare "/u/"
                // prefix; for example names {n1, n2} give {"/u/n1 ", "/u/n2 ", "/u/"}. When
                // editing a template, names are listed without the prefix.
                final String[] items = new String[parameters.autocompleteUsernames.length + 1];
                for (int i = 0; i < parameters.autocompleteUsernames.length; i++) {
                    if (parameters.actionKind != ActionKind.EDIT_TEMPLATE) {
                        items[i] = "/u/" + parameters.autocompleteUsernames[i] + " ";
                    }
                    else {
                        items[i] = parameters.autocompleteUsernames[i] + " ";
                    }
                }
                items[items.length - 1] = "/u/";

                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(
                        ComposeReplyActivity.this, android.R.layout.simple_list_item_1, items);

                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped position in items, so the inserted string is exactly
                        // what the list showed.
                        TextUtils.insertAtCursor(text, items[which]);
                        dialog.dismiss();
                    }
                });
                builder.setTitle("Username Insert");
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();

            }
        });

        findViewById(R.id.doInsertLink).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Inserts a Markdown link skeleton at the cursor for the user to overwrite.
                TextUtils.insertAtCursor(text, "[LinkText](LinkURL)");

            }
        });

        // Computed once during setup: the first autocomplete name, or null when the list is
        // missing or empty; template placeholders are filled with it.
        final String firstUsername = parameters.autocompleteUsernames != null && parameters.autocompleteUsernames.length > 0
                ? parameters.autocompleteUsernames[0] : null;

        findViewById(R.id.doChooseTemplate).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The template picker also depends on the autocomplete list and does nothing when
                // it is null, even if templates exist.
                if (parameters.autocompleteUsernames == null) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(ComposeReplyActivity.this);
                builder.setTitle("Select a Template");
                // Same preferences file that TemplateSubmitter writes to, so templates saved there
                // appear in this list.
                SharedPreferences prefs = getSharedPreferences("name.dxdy.inlinemoddingtools2.sharedsettingsfile", MODE_PRIVATE);
                final List<Template> allTemplates = Template.getAllTemplates(prefs);

                // With no stored templates an informational dialog is shown and no list is built.
                if (allTemplates.size() == 0) {
                    builder.setMessage("You don't have any templates. You can create them in the \"Edit Comment Templates\" menu.");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                    return;
                }

                // Titles are listed in the order of allTemplates, so the tapped index picks the
                // matching template directly.
                final String[] items = new String[allTemplates.size()];
                for (int i = 0; i < allTemplates.size(); i++) {
                    items[i] = allTemplates.get(i).title;
                }

                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // fillInPlaceholders receives firstUsername, which may be null when no
                        // autocomplete names were given.
                        TextUtils.insertAtCursor(text, allTemplates.get(which).fillInPlaceholders(firstUsername));

                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Checks run in a fixed order: non-blank text, then a title if one is required, then the ban
     * duration; any failure shows a toast and returns before the views are disabled, so the user
     * can correct the input.
     */
    public void submit() {
        if (composeText.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, "The Text can't be empty.", Toast.LENGTH_LONG).show();
            return;
        }

        SubmitOptions options = new SubmitOptions();

        EditText title = (EditText)findViewById(R.id.titleEditText);
        if (parameters.gatherTitle && title.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, "You must provide a title.", Toast.LENGTH_LONG).show();
            return;
        }

        if(parameters.actionKind == ActionKind.BAN_USER) {
            Spinner durationSpinner = (Spinner)findViewById(R.id.banDuration);
            // The spinner items are plain label strings, so this cast matches the adapter built in
            // setupViews.
            String selectedItem = (String)durationSpinner.getSelectedItem();
            options.banNote = ((EditText)findViewById(R.id.banNote)).getText().toString().trim();

            boolean found = false;

            // Linear match of the label; for example "2 weeks" is at index 4 and gives
            // DURATION_DAYS[4] = 14.
            for (int i = 0; i < DURATION_LABELS.length; i++) {
                if (DURATION_LABELS[i].equals(selectedItem)) {
                    options.banDurationDays = DURATION_DAYS[i];
                    found = true;
                    break;
                }
            }
            // Happens when the selected label is not in DURATION_LABELS, for example when nothing
            // is selected and getSelectedItem returns null.
            if (!found) {
                Toast.makeText(this, "Couldn't decypher ban duration.", Toast.LENGTH_LONG).show();
                return;
            }
        }

        if(parameters.actionKind == ActionKind.ADD_USERNOTE) {
            Switch link = (Switch)findViewById(R.id.includeLinkToContrib);
            // Checked state of the link switch, which is forced off and disabled when there is no
            // submission.
            options.includeContribLink = link.isChecked();

            Spinner noteSpinner = (Spinner)findViewById(R.id.usernoteType);
            int idx = noteSpinner.getSelectedItemPosition();
            // Position 0 is always the no-type entry in both spinner layouts and becomes an empty
            // type; every other position is mapped to its stored key.
            if (idx == 0) {
                options.usernoteType = "";
            }
            else {
                options.usernoteType = ((UsernoteTypeAdapter)noteSpinner.getAdapter()).valueAt(idx);
            }
        }

        // Input and submit are locked from here until onResult, which unlocks them only on
        // failure, so one send cannot be started twice.
        composeText.setEnabled(false);
        submitButton.setEnabled(false);

        boolean distinguish = distinguishCheckBox.isChecked();
        // A hidden distinguish box always yields false, whatever its checked state.
        options.distinguish = parameters.showDistinguishField ? distinguish : false;
        // The title is read even when its layout is hidden; MessageSubmitter uses it as the
        // subject and TemplateSubmitter as the template title.
        options.titleText = title.getText().toString();

        // Passes this activity as the context: BanSubmitter and UsernoteSubmitter build dialogs on
        // it, and TemplateSubmitter opens preferences through it.
        submitter.send(this, composeText.getText().toString(), parameters, options);
    }

    /**
     * Messages over 100 characters appear in a dialog instead of a toast; a null message gets a
     * generic toast, whatever the success flag says.
     */
    @Override
    public void onResult(boolean success, String message) {
        if (message == null) {
            Toast.makeText(this, "There was an error.", Toast.LENGTH_LONG).show();
        }
        else if (message.length() > 100) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage(message);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });
            builder.show();
        }
        else {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

        if (success) {
            // On success the screen closes; after a reply the detail activity is started for the
            // replied-to item with force_refetch and showButtons set.
            finish();
            if (parameters.actionKind == ActionKind.THING_REPLY) {
                Intent i = new Intent(this, ModqueueItemDetailActivity.class);
                i.putExtra("item_id", parameters.actionExtraParameter);
                i.putExtra("submission_id", parameters.submission);
                i.putExtra("force_refetch", true);
                i.putExtra("showButtons", true);
                startActivity(i);
            }
            else if (parameters.actionKind == ActionKind.ADD_USERNOTE) {
                finish();
            }
        }
        else {
            // On failure, including a declined ban confirmation, input is unlocked so the user can
            // edit and send again.
            composeText.setEnabled(true);
            submitButton.setEnabled(true);
        }
    }

    /**
     * Each chip kind carries an integer code; fromCode returns the matching constant, for example
     * fromCode(2) gives USERNAME, and any unknown code such as 9 gives NONE.
     */
    public enum ChipKind {
        NONE(0), PUBLIC_CONTRIBUTION(1),
        USERNAME(2);
        public final int code;
        ChipKind(int i) {
            code = i;
        }
        public static ChipKind fromCode(int c) {
            for (ChipKind v : ChipKind.values()) {
                if (v.code == c) {
                    return v;
                }
            }
            return NONE;
        }
    }

    /**
     * Same code scheme as ChipKind; an unknown code maps to NONE, which onCreate treats as invalid
     * and refuses.
     */
    public enum ActionKind {
        NONE(0), THING_REPLY(1),
        PM_AS_USER(2), PM_AS_SUBREDDIT(3),
        BAN_USER(4), EDIT_TEMPLATE(5),
        ADD_USERNOTE(6);
        public final int code;
        ActionKind(int i) {
            code = i;
        }
        public static ActionKind fromCode(int c) {
            for (ActionKind v : ActionKind.values()) {
                if (v.code == c) {
                    return v;
                }
            }
            return NONE;
        }
    }

    /**
     * Bundle of the extra inputs gathered by submit; each submitter reads only the fields that
     * apply to it.
     */
    public static class SubmitOptions {
        public String titleText;
        public boolean distinguish;

        public String banNote;
        public int banDurationDays;

        public boolean includeContribLink;
        public String usernoteType;

        /**
         * banDurationDays is left at 0 by default, which BanSubmitter rejects, so a ban can only
         * proceed after submit has set a valid duration; includeContribLink defaults to true.
         */
        public SubmitOptions() {
            titleText = "";
            distinguish = false;
            banNote = "";
            includeContribLink = true;
            usernoteType = "";
        }
    }

    /**
     * Implementations run or start the action and report the outcome to the listener they were
     * built with, through the BaseSubmitter helpers.
     */
    public interface Submitter {
        public void send(Activity ctx, String text, ComposeReplyParameters parameters, SubmitOptions params);
    }

    /**
     * The listener is held through a WeakReference so background work does not keep the activity
     * from being collected; once it is gone, results are dropped without notice.
     */
    public abstract static class BaseSubmitter implements Submitter {
        private final WeakReference<StatusListener> callbackRef;
        private final String actionLabel;
        public BaseSubmitter(StatusListener callback, String actionLabel) {
            this.actionLabel = actionLabel;
            this.callbackRef = new WeakReference<StatusListener>(callback);
        }
        /**
         * Builds the success text from the action label, for example "Sent your reply." for
         * ReplySubmitter.
         */
        protected void reportSent() {
            deliverResult("Sent your " + actionLabel + ".");
        }
        /**
         * Success always reaches the listener with true, and failure with false, as long as the
         * listener is still reachable.
         */
        protected void deliverResult(String result) {
            StatusListener callback = callbackRef.get();
            if (callback != null) {
                callback.onResult(true, result);
            }
        }
        /**
         * Generic failure text built from the same label, for example "Couldn't send your message.
         * There was an error."
         */
        protected void reportFailure() {
            deliverFailure("Couldn't send your " + actionLabel + ". There was an error.");
        }
        protected void deliverFailure(String result) {
            StatusListener callback = callbackRef.get();
            if (callback != null) {
                callback.onResult(false, result);
            }
        }
    }

    /**
     * Spinner adapter over the display labels that also keeps the parallel list of note keys, so a
     * selected position can be turned back into a key.
     */
    public static class UsernoteTypeAdapter extends ArrayAdapter<CharSequence> {
        private final List<CharSequence> labels;
        private final List<String> values;
        public UsernoteTypeAdapter(Context ctx, int id, List<CharSequence> labels, List<String> values) {
            super(ctx, id, labels);
            this.labels = labels;
            this.values = values;
        }
        public String valueAt(int n) {
            return values.get(n);
        }
    }

    /**
     * Posts a comment reply to the thing id and, if requested, distinguishes the new comment
     * afterwards.
     */
    public static class ReplySubmitter extends BaseSubmitter {
        private final String thingId;

        public ReplySubmitter(StatusListener callback, String thingId) {
            super(callback, "reply");
            this.thingId = thingId;
        }

        @Override
        public void send(final Activity ctx, String text, ComposeReplyParameters parameters, SubmitOptions opts) {
            // Captured as a final so the background task can read it after send has returned.
            final boolean distinguishAfter = opts.distinguish;
            // doInBackground runs the network calls off the main thread; onPostExecute reports on
            // the main thread, where the listener touches views.
            new AsyncTask<String, Object, Boolean>() {
                @Override protected Boolean doInBackground(String... replyTextAndId) {
                    try {
                        Map<String, String > postData = new HashMap<String, String>();
                        postData.put("api_type", "json");
                        // Arguments come from execute(text, thingId), so index 0 is the reply body
                        // and index 1 the parent thing id.
                        postData.put("text", replyTextAndId[0]);
                        postData.put("thing_id", replyTextAndId[1]);

                        RedditClient reddit = AuthManager.peekInstance().getClient();
                        RestResponse response = reddit.execute(reddit.request().endpoint(Endpoints.COMMENT).post(postData).build());
                        // API errors are rethrown so the outer catch turns them into a false
                        // result and a failure report.
                        if (response.hasErrors()) {
                            throw response.getError();
                        }

                        final String commentId;
                        try {
                            // Reads the new comment id from json.data.things[0].data.id; if that
                            // shape is not present, the reply is still reported as sent but the
                            // distinguish step is skipped.
                            commentId = response.getJson().get("json").get("data").get("things").get(0).get("data").get("id").asText();
                        } catch (Exception e) {
                            // Ignore.
                            e.printStackTrace();
                            return true;
                        }

                        if (distinguishAfter && commentId != null) {
                            // The "t1_" prefix turns the bare comment id into the full name that
                            // the distinguish call expects.
                            String commentFullName = "t1_" + commentId;
                            // A failed distinguish is only logged; the reply has already been
                            // posted, so the result stays true.
                            try {
                                Map<String, String > distData = new HashMap<String, String>();
                                distData.put("api_type", "json");
                                distData.put("how", "yes");
                                distData.put("id", commentFullName);

                                RestResponse distinguishResponse = reddit.execute(reddit.request().endpoint(Endpoints.DISTINGUISH).post(distData).build());
                                if (distinguishResponse.hasErrors()) {
                                    throw distinguishResponse.getError();
                                }

                            } catch (Exception e) {
                                // Ignore this.
                                e.printStackTrace();
                            }
                        }
                        return true;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }

                @Override protected void onPostExecute(Boolean result) {
                    handleResult(result);
                }

                // Turns the background result into the shared success or failure report for this
                // submitter.
                protected void handleResult(Boolean result) {
                    if (result) {
                        reportSent();
                    }
                    else {
                        reportFailure();
                    }
                }
            }.execute(text, thingId);
        }
    }

    /**
     * Sends a private message to the recipient, either as the logged-in user or on behalf of the
     * name in fromInternal.
     */
    public static class MessageSubmitter extends BaseSubmitter {
        private final String recipient;

        public MessageSubmitter(StatusListener callback, String recipient) {
            super(callback, "message");
            this.recipient = recipient;
        }

        @Override
        public void send(final Activity ctx, String text, ComposeReplyParameters parameters, SubmitOptions opts) {
            final String from = parameters.fromInternal; // Or empty if not applicable.
            new AsyncTask<String, Object, Boolean>() {
                // Arguments come from execute(text, opts.titleText): index 0 is the body and index
                // 1 the subject, so compose receives the subject before the body.
                @Override protected Boolean doInBackground(String... textAndSubject) {
                    boolean result = false;
                    try {
                        InboxManager inbox = new InboxManager(AuthManager.peekInstance().getClient());
                        // An empty fromInternal uses the plain compose call; any other value is
                        // passed as the sender, which is how the PM-as-subreddit kind is sent.
                        if (from.isEmpty()) {
                            inbox.compose(recipient, textAndSubject[1], textAndSubject[0]);
                        }
                        else {
                            inbox.compose(from, recipient, textAndSubject[1], textAndSubject[0]);
                        }
                        result = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return result;
                }

                @Override protected void onPostExecute(Boolean result) {
                    handleResult(result);
                }

                protected void handleResult(Boolean result) {
                    if (result) {
                        reportSent();
                    }
                    else {
                        reportFailure();
                    }
                }
            }.execute(text, opts.titleText);
        }
    }

    /**
     * Checks the ban inputs, asks for confirmation, and on Yes sends the ban through the FRIEND
     * endpoint.
     */
    public static class BanSubmitter extends BaseSubmitter {
        private final String user;

        public BanSubmitter(StatusListener callback, String user) {
            super(callback, "ban message");
            this.user = user;
        }

        @Override
        public void send(final Activity ctx, final String text, ComposeReplyParameters parameters, SubmitOptions opts) {
            final String user = this.user;

            final String sub = parameters.subreddit;
            final int days = opts.banDurationDays;

            final String note = opts.banNote;

            // Limits are exclusive: a 100-character text or a 300-character note is refused before
            // any dialog appears, and the result goes straight to onResult as a failure.
            if (text.length() >= 100) {
                deliverFailure("Your ban title is too long.");
                return;
            }

            if (note.length() >= 300) {
                deliverFailure("Your ban note is too long.");
                return;
            }

            // Accepts -1 for permanent or 1 to 999 days; for example 0, the SubmitOptions default,
            // or 1000 is refused.
            if (!(days == -1 || (days <= 999 && days >= 1))) {
                deliverFailure("The ban duration must be between 1 and 999 days, or permanent.");
                return;
            }

            final String durationString;
            final String durationText;

            // A permanent ban sends no duration field at all, while a timed ban sends the day
            // count as a string, for example "7" with the text " for 7 days".
            if (days == -1) {
                durationString = null;
                durationText = " permanently";
            }
            else {
                durationString = Integer.toString(days);
                durationText = " for " + Integer.toString(days) + " days";
            }

            final String from = parameters.from;

            // The request only starts on Yes; Cancel reports a failure, so onResult unlocks the
            // input again.
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage("Are you sure you want to ban " + user + " from /r/" + parameters.from + durationText + "? " +
                    "If that user has already been banned, the ban you're creating " +
                    "now will add to their current ban length.");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    //Yes, I want to ban
                    new AsyncTask<String, Object, Boolean>() {
                        @Override protected Boolean doInBackground(String... nameUsed) {
                            boolean result = false;
                            try {
                                Map<String, String> payload = new HashMap<>();

                                payload.put("api_type", "json");
                                // The same text is sent as both the message shown to the user and
                                // the ban reason.
                                payload.put("ban_message", text);
                                payload.put("ban_reason", text);
                                if (durationString != null) {
                                    payload.put("duration", durationString);
                                }

                                payload.put("name", user);
                                payload.put("note", note);
                                // These fields describe adding the user to the subreddit's banned
                                // list; "r" takes parameters.from while "container" takes
                                // parameters.subreddit.
                                payload.put("type", "banned");
                                payload.put("container", sub);
                                payload.put("action", "add");
                                payload.put("id", "#banned");
                                payload.put("r", from);

                                RedditClient reddit = AuthManager.peekInstance().getClient();
                                RestResponse response = reddit.execute(reddit.request().endpoint(Endpoints.FRIEND).post(payload).build());
                                // Errors are rethrown so the catch leaves result false and a
                                // failure is reported.
                                if (response.hasErrors()) {
                                    throw response.getError();
                                }
                                result = true;
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                            return result;
                        }

                        @Override protected void onPostExecute(Boolean result) {
                            handleResult(result);
                        }

                        protected void handleResult(Boolean result) {
                            if (result) {
                                reportSent();
                            }
                            else {
                                reportFailure();
                            }
                        }
                    }.execute(user);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    //No, I don't. Cancel.
                    deliverFailure("The ban was not sent.");
                }
            });
            builder.show();
        }
    }

    /**
     * Saves the edited template to the shared preferences file under its name, without any network
     * call.
     */
    public static class TemplateSubmitter extends BaseSubmitter {
        private final String templateName;

        public TemplateSubmitter(StatusListener callback, String templateName) {
            super(callback, "template");
            this.templateName = templateName;
        }

        @Override
        public void send(final Activity ctx, String text, ComposeReplyParameters parameters, SubmitOptions opts) {
            // Same preferences file that the template picker reads, so the saved entry shows up
            // there.
            SharedPreferences prefs = ctx.getSharedPreferences("name.dxdy.inlinemoddingtools2.sharedsettingsfile", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            Template t = new Template(templateName, opts.titleText, text);

            // Storing under templateName replaces any earlier template saved with that name.
            editor.putString(templateName, t.serializeToString());
            // commit writes synchronously on the calling thread, so the template is stored before
            // reportSent closes the screen through onResult.
            editor.commit();
            reportSent();
        }
    }

    /**
     * Adds a toolbox usernote for the user in chipExtra in parameters.subreddit, showing a wait
     * dialog while the update runs.
     */
    public static class UsernoteSubmitter extends BaseSubmitter {
        public UsernoteSubmitter(ComposeReplyActivity callback) {
            super(callback, "usernote");
        }

        @Override
        public void send(final Activity ctx, final String text, ComposeReplyParameters parameters, SubmitOptions opts) {
            WeakReference<Activity> ref = new WeakReference<>(ctx);

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle("Uploading");
            builder.setMessage("Please wait while we update the usernotes. This may take a bit of time.");

            // The returned dialog is kept so both callbacks can dismiss it before reporting.
            final AlertDialog dialog = builder.show();

            ToolboxUsernote note = new ToolboxUsernote();
            // Note times are stored in whole seconds since the epoch, from the current time in
            // milliseconds divided by 1000.
            note.timeInSeconds = System.currentTimeMillis() / 1000;
            note.note = text;

            if (opts.includeContribLink) {
                // A submission id different from the item id means the item is a comment inside
                // that submission; otherwise the item itself is linked as a post. For example,
                // submission abc and item def give a comment link, while abc and abc give a post
                // link.
                if (parameters.submission != null && !parameters.submission.isEmpty() && !parameters.submission.equals(parameters.actionExtraParameter)) {
                    note.linksTo = new ToolboxUsernote.LinksToComment(parameters.submission, parameters.actionExtraParameter);
                }
                else {
                    note.linksTo = new ToolboxUsernote.LinksToPost(parameters.actionExtraParameter);
                }
            }
            else {
                note.linksTo = new ToolboxUsernote.LinksToNothing();
            }
            String noteType = opts.usernoteType;

            // The note is attached to the user named in chipExtra; success and error each dismiss
            // the wait dialog before reporting, and an error passes its message on as the failure
            // text.
            UsernoteUtils.addUsernote(parameters.subreddit, parameters.chipExtra, note, noteType, new UsernoteUtils.UsernoteCallback() {
                @Override
                public void onSuccess() {
                    dialog.dismiss();
                    deliverResult("Added the note.");
                }
                @Override
                public void onError(String s) {
                    dialog.dismiss();
                    deliverFailure(s);
                }
            });
        }
    }
}
