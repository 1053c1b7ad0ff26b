/*
 * Shows and edits the toolbox usernotes of one user in one subreddit. onCreate takes subreddit and
 * username, plus optional submission and comment ids, from the intent or saved state, and wires an
 * add button that opens ComposeReplyActivity in ADD_USERNOTE mode and a refresh button. onResume
 * and refresh call loadNotes, which fetches the subreddit's usernotes through RedditDataCache,
 * parses this user's entry and binds a new UsernotesAdapter. The adapter renders each note as HTML
 * and offers a remove button that asks for confirmation, calls UsernoteUtils.removeUsernote and
 * reloads the list.
 */
package name.dxdy.inlinemoddingtools2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Optional;

import java.lang.ref.WeakReference;
import java.util.Date;

import name.dxdy.inlinemoddingtools2.cache.RedditDataCache;
import name.dxdy.inlinemoddingtools2.models.ComposeReplyParameters;
import name.dxdy.inlinemoddingtools2.models.ToolboxUsernameInfoholder;
import name.dxdy.inlinemoddingtools2.models.ToolboxUsernote;
import name.dxdy.inlinemoddingtools2.utils.LoadingIndicator;
import name.dxdy.inlinemoddingtools2.utils.TextUtils;
import name.dxdy.inlinemoddingtools2.utils.UsernoteUtils;

public class ToolboxUsernotesActivity extends AppCompatActivity {
    private String subreddit;
    private String username;
    private String commentId;
    private String submissionId;
    /**
     * Passed to LoadingIndicator so the loading state can be shown and hidden around each fetch.
     */
    private ViewGroup progressContainer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbox_usernotes);

        if (getSupportActionBar() != null){
            getSupportActionBar().setTitle("Usernote Editor");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Both subreddit and username are required. The submission and comment extras are optional
        // and may leave their fields null. Intent extras take precedence over saved state.
        if (getIntent().hasExtra("subreddit") && getIntent().hasExtra("username")) {
            username = getIntent().getStringExtra("username");
            subreddit = getIntent().getStringExtra("subreddit");
            submissionId = getIntent().getStringExtra("submission");
            commentId = getIntent().getStringExtra("comment");
        } else {
            if (savedInstanceState != null && savedInstanceState.containsKey("subreddit") && savedInstanceState.containsKey("username")) {
                username = savedInstanceState.getString("username");
                subreddit = savedInstanceState.getString("subreddit");
                submissionId = savedInstanceState.getString("submission");
                commentId = savedInstanceState.getString("comment");
            } else {
                ((TextView) findViewById(R.id.tbu_title)).setText("This was called with missing Arguments. Sorry about that. Please go back to the previous page.");
                // subreddit stays null here, so onResume skips loading, and the list and title
                // fields are never set.
                return;
            }
        }
        notesList = (ListView)findViewById(R.id.tbu_noteslist);
        titleView = (TextView)findViewById(R.id.tbu_title);
        progressContainer = (ViewGroup)findViewById(R.id.pl_total);
        titleView.setText("/u/" + username + " in /r/" + subreddit);
        findViewById(R.id.tbu_addButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent switcher = new Intent(ToolboxUsernotesActivity.this, ComposeReplyActivity.class);
                // The comment id is the target, and the submission and subreddit are set below.
                // showDistinguishField is off because distinguishing does not apply to a usernote.
                ComposeReplyParameters params = new ComposeReplyParameters(username + "'s usernotes", ComposeReplyActivity.ChipKind.NONE, username, "Compose a Usernote", new String[0], ComposeReplyActivity.ActionKind.ADD_USERNOTE, commentId);
                params.submission = submissionId;
                params.showDistinguishField = false;
                params.subreddit = subreddit;
                switcher.putExtra("replyparameter", params);
                startActivity(switcher);
            }
        });
        findViewById(R.id.tbu_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNotes(true);
            }
        });
    }

    private ListView notesList;
    private TextView titleView;

    /**
     * Refresh is disabled during the load and re-enabled only on success. On failure it stays
     * disabled and the title shows an error until a later load succeeds.
     */
    public void loadNotes(boolean shouldBustCache) {
        // Final so the callbacks can reach it, though only the success path re-enables it.
        final View refreshButton = findViewById(R.id.tbu_refresh);
        refreshButton.setEnabled(false);
        LoadingIndicator.showLoading(progressContainer);
        RedditDataCache.getInstance().fetchUsernotes(subreddit, new RedditDataCache.Callback<RedditDataCache.UsernotesEntry>() {
            @Override
            public void onSuccess(RedditDataCache.UsernotesEntry result) {
                // An entry that is not loaded, and a parse that finds nothing for this user, both
                // take the failure path.
                if (!result.isLoaded()) {
                    onFailure();
                } else {
                    LoadingIndicator.hideLoading(progressContainer);
                    Optional<ToolboxUsernameInfoholder> infoholder = UsernoteUtils.parseUsernotes(result.getNode(), username);
                    if (!infoholder.isPresent()) {
                        onFailure();
                    } else {
                        // A new adapter is bound on each successful load, replacing the previous
                        // list.
                        notesList.setAdapter(new UsernotesAdapter(ToolboxUsernotesActivity.this, subreddit, username, infoholder.get()));
                        // Restores the title, because an earlier failed load may have replaced it
                        // with the error text.
                        titleView.setText("/u/" + username + " in /r/" + subreddit);
                        refreshButton.setEnabled(true);
                    }
                }
            }

            @Override
            public void onFailure() {
                // Refresh stays disabled here, as the method's comment says, so a later onResume
                // load is the way out of this state.
                LoadingIndicator.hideLoading(progressContainer);
                titleView.setText("Sorry, can't load the data for this view at the moment.");
            }
        }, shouldBustCache);
    }

    @Override
    public void onResume() {
        // loadNotes runs on every resume, so returning from the compose screen after adding a note
        // shows the updated list.
        super.onResume();
        // Without arguments onCreate returned early and nothing can be loaded.
        if (subreddit != null) loadNotes(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class UsernotesAdapter extends ArrayAdapter<ToolboxUsernote> {
        /**
         * A weak reference, so removal callbacks that finish late do not keep a closed activity in
         * memory. Each use checks it for null.
         */
        private final WeakReference<ToolboxUsernotesActivity> activityRef;

        public UsernotesAdapter(ToolboxUsernotesActivity context, String subreddit, String username, ToolboxUsernameInfoholder infoholder) {
            // The adapter's backing list is infoholder.usernotes. The subreddit and username used
            // in bindView are the activity's fields.
            super(context, R.layout.listitem_toolbox_usernotes, infoholder.usernotes);
            this.infoHolder = infoholder;
            this.activityRef = new WeakReference<>(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return bindView(position, convertView);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return bindView(position, convertView);
        }

        /**
         * Reuses convertView when the list supplies one and inflates the row layout only when it
         * is null.
         */
        private View bindView(int position, View convertView) {
            View output = convertView;
            if (output == null) {
                output = View.inflate(getContext(), R.layout.listitem_toolbox_usernotes, null);
            }

            TextView generalContent = (TextView) output.findViewById(R.id.tbu_text_content);
            final ToolboxUsernote note = getItem(position);

            StringBuilder composedHTML = new StringBuilder("");
            // The long literal keeps seconds-to-milliseconds in long arithmetic. The moderator
            // name is looked up by index with a fallback and HTML-escaped, so characters such as <
            // appear literally.
            composedHTML.append("<b>").append(TextUtils.timeAgo(new Date(note.timeInSeconds * 1000L))).append(" by ").append(Html.escapeHtml(TextUtils.elementOrDefault(infoHolder.moderatorArray, note.moderatorArrayIndex, "unknown author"))).append("</b>");
            String noteType = TextUtils.elementOrDefault(infoHolder.warningsArray, note.warningsArrayIndex, null);
            // Three cases: an index outside warningsArray gives null and an invalid-type marker,
            // the literal string "null" gives a line break with no label, and anything else is
            // shown as a label.
            if (noteType == null || noteType.equals("null")) {
                if (noteType == null) {
                    composedHTML.append("<br>[invalid type reference]</br>");
                } else {
                    composedHTML.append("<br>");
                }
            } else {
                composedHTML.append("<br>").append(UsernoteUtils.getNoteTypeLabel(noteType, subreddit));
            }

            String reference = note.linksTo.getUrl();
            // An empty URL adds no link. Otherwise the URL is escaped, and double quotes become
            // &quot; so it stays inside the href attribute.
            if (!reference.isEmpty()) {
                composedHTML.append(" <a href=\"" + Html.escapeHtml(reference).replace("\"", "&quot;") + "\">Links To</a>");
            }
            composedHTML.append("<br>")
                    .append(note.note == null ? "" : Html.escapeHtml(note.note));
            // The trailing <br> tags would leave trailing newlines, which are trimmed.
            // LinkMovementMethod makes the "Links To" anchor clickable.
            generalContent.setText(TextUtils.trimTrailingNewlines(Html.fromHtml(composedHTML.toString())));
            generalContent.setMovementMethod(new LinkMovementMethod());


            ImageView removeButton = (ImageView) output.findViewById(R.id.tbu_removeButton);
            //noinspection Convert2Lambda
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirmation step. Only "Ok" leads to removeUsernote; "Cancel" just closes.
                    android.support.v7.app.AlertDialog.Builder confirmBuilder = new android.support.v7.app.AlertDialog.Builder(ToolboxUsernotesActivity.this);
                    confirmBuilder.setTitle("Are you sure?");
                    // Plain dialog text, so the moderator name is not HTML-escaped here, and an
                    // index outside the array shows a different fallback than the row.
                    confirmBuilder.setMessage("Are you sure you want to remove this usernote by " + TextUtils.elementOrDefault(infoHolder.moderatorArray, note.moderatorArrayIndex, "invalid moderator index") + "?");
                    confirmBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    confirmBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // If the activity has already been collected, the confirmation just
                            // closes and nothing is removed.
                            if (activityRef.get() != null) {
                                AlertDialog.Builder uploadBuilder = new AlertDialog.Builder(activityRef.get());
                                uploadBuilder.setTitle("Uploading");
                                uploadBuilder.setMessage("Please wait while we update the usernotes. This may take a bit of time.");
                                // Final so both removal callbacks can dismiss it.
                                final AlertDialog uploadDialog = uploadBuilder.show();
                                //noinspection Convert2Lambda
                                UsernoteUtils.removeUsernote(subreddit, username, note, new UsernoteUtils.UsernoteCallback() {
                                    @Override
                                    public void onSuccess() {
                                        uploadDialog.dismiss();
                                        ToolboxUsernotesActivity activity = activityRef.get();
                                        if (activity != null) {
                                            Snackbar.make(activity.findViewById(android.R.id.content), "Updated Notes.", Snackbar.LENGTH_LONG).show();
                                            // Two reloads follow a removal:
                                            // activity.loadNotes(false) right away, and another
                                            // loadNotes(false) once this forced fetch succeeds.
                                            // The list ends up on fresh data, and a failed forced
                                            // fetch is ignored.
                                            RedditDataCache.getInstance().fetchUsernotes(subreddit, new RedditDataCache.Callback<RedditDataCache.UsernotesEntry>() {
                                                @Override
                                                public void onSuccess(RedditDataCache.UsernotesEntry result) {
                                                    loadNotes(false);
                                                }

                                                @Override
                                                public void onFailure() {

                                                }
                                            }, true);
                                            activity.loadNotes(false);
                                        }
                                    }

                                    @Override
                                    public void onError(String text) {
                                        // On error only the message is shown. The list is not
                                        // reloaded, so the note stays visible.
                                        uploadDialog.dismiss();
                                        ToolboxUsernotesActivity activity = activityRef.get();
                                        if (activity != null) {
                                            Snackbar.make(activity.findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    });
                    confirmBuilder.show();
                }
            });

            return output;
        }

        /**
         * Gives the moderator and warning arrays that each note refers to by index.
         */
        private final ToolboxUsernameInfoholder infoHolder;
    }

}
