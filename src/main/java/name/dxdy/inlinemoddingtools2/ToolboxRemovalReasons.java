/*
 * Lets a moderator choose toolbox removal reasons for one Reddit contribution and send them.
 * onCreate gets a LocationOnReddit, then loadRemovalReasons fetches the toolbox config for its
 * enclosing value, and displayReasons adds one container per reason. The containers are added in
 * the same order as removalReasons.reasons, which sendReasons depends on. submit refetches the
 * contribution, and sendReasons builds the text from the header, the chosen reasons and the
 * footer, fills its templates and hands it to a ComposeReplyActivity submitter picked by the
 * channel spinner. The activity passes itself to the submitter as a StatusListener, and onResult
 * either redirects to the item detail screen or re-enables submit.
 */
package name.dxdy.inlinemoddingtools2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.List;

import name.dxdy.inlinemoddingtools2.cache.RedditDataCache;
import name.dxdy.inlinemoddingtools2.models.ComposeReplyParameters;
import name.dxdy.inlinemoddingtools2.models.LocationOnReddit;
import name.dxdy.inlinemoddingtools2.models.RedditCommentContribution;
import name.dxdy.inlinemoddingtools2.models.RedditContribution;
import name.dxdy.inlinemoddingtools2.models.removalreasons.RemovalReason;
import name.dxdy.inlinemoddingtools2.models.removalreasons.RemovalReasons;
import name.dxdy.inlinemoddingtools2.tokenstore.StatusListener;
import name.dxdy.inlinemoddingtools2.utils.UsernoteUtils;

public class ToolboxRemovalReasons extends AppCompatActivity implements StatusListener {

    /**
     * Set once by displayReasons. sendReasons reads header, footer, pmsubject and reasons from it,
     * and matches reasons by index against the children of trr_insertpoint.
     */
    private RemovalReasons removalReasons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbox_removal_reasons);
        // The intent extra takes precedence over saved state. If neither supplies a location,
        // submit is disabled, location stays null and no reasons are loaded.
        if (getIntent().hasExtra("location")) {
            location = getIntent().getParcelableExtra("location");
        } else {
            if (savedInstanceState != null && savedInstanceState.containsKey("location")) {
                location = savedInstanceState.getParcelable("location");
            }
        }
        if (location == null) {
            findViewById(R.id.trr_submit).setEnabled(false);
            Toast.makeText(this, "No Location Info Provided", Toast.LENGTH_LONG).show();
            return;
        }
        loadRemovalReasons();
    }

    /**
     * This runs once, from onCreate. Abort or any load failure closes the whole activity.
     */
    private void loadRemovalReasons() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Please Wait");
        builder.setMessage("Please wait while we load your toolbox config page.");
        builder.setNegativeButton("Abort", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        // Kept in a final local so both fetch callbacks can dismiss it.
        final AlertDialog dialog = builder.show();

        RedditDataCache.getInstance().fetchToolboxConfig(location.getEnclosing(), new RedditDataCache.Callback<RedditDataCache.ToolboxConfigEntry>() {
            @Override
            public void onSuccess(RedditDataCache.ToolboxConfigEntry result) {
                dialog.dismiss();
                // A config without removal reasons takes the failure path, so the user gets the
                // same toast and the activity closes.
                if (!result.getRemovalReasons().isPresent()) {
                    onFailure();
                    return;
                }
                displayReasons(result.getRemovalReasons().get());
            }

            @Override
            public void onFailure() {
                dialog.dismiss();
                Toast.makeText(ToolboxRemovalReasons.this, "Couldn't load removal reasons.", Toast.LENGTH_LONG).show();
                finish();
            }
        }, false);
    }

    /**
     * The submit listener is attached only here, so submit does nothing until reasons have loaded.
     */
    private void displayReasons(RemovalReasons result) {
        removalReasons = result;
        {
            Spinner communicationChannel = (Spinner)findViewById(R.id.trr_communicationChannel);
            // sendReasons matches these labels as literal strings. A label changed here and not
            // there leaves the method at -1, which reports an invalid channel.
            communicationChannel.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, new String[]{"Send Reply", "Send Subreddit PM", "Send Personal PM"}));
            communicationChannel.setSelection(0);
        }
        // Converts 7dp to pixels for this display, for example 14px at a density of 2.0.
        int padding7dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
        LinearLayout reasonInserter = (LinearLayout)findViewById(R.id.trr_insertpoint);
        // Each reason gets its own child container in list order, so child i of trr_insertpoint
        // belongs to reasons.get(i).
        for (RemovalReason removal : removalReasons.reasons) {
            LinearLayout inserter = new LinearLayout(reasonInserter.getContext());
            inserter.setOrientation(LinearLayout.VERTICAL);
            inserter.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            inserter.setPadding(0,padding7dp,0,padding7dp);

            removal.populateView(inserter);
            reasonInserter.addView(inserter);
        }
        findViewById(R.id.trr_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * Fetches the contribution fresh so the templates are filled from its current data. Submit is
     * disabled until the reasons are sent. On failure it only toasts and enables submit again, so
     * the form stays usable for a retry.
     */
    public void submit() {
        findViewById(R.id.trr_submit).setEnabled(false);
        // Fetched by location.getLocation(), so the {kind}/{subreddit}-style templates are filled
        // from the item itself rather than its enclosing value.
        RedditDataCache.getInstance().fetchComment(location.getLocation(), new RedditDataCache.Callback<RedditDataCache.ContributionEntry>() {
            @Override
            public void onSuccess(RedditDataCache.ContributionEntry result) {
                sendReasons(result.getContribution());
            }

            @Override
            public void onFailure() {
                Toast.makeText(ToolboxRemovalReasons.this, "Couldn't load contribution information. Feel free to retry.", Toast.LENGTH_LONG).show();
                findViewById(R.id.trr_submit).setEnabled(true);
            }
        });
    }

    private LocationOnReddit location;
    /**
     * Set by sendReasons and dismissed on every early return there and in onResult.
     */
    private AlertDialog progressDialog = null;

    public void sendReasons(RedditContribution contribution) {
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            // Not cancelable, so the user cannot close it while sending. Only code paths in this
            // class dismiss it.
            alert.setCancelable(false);
            alert.setTitle("Please wait");
            alert.setMessage("Please wait while your removal reasons are applied.");
            progressDialog = alert.show();
        }
        String reasonText;
        {
            //generate the reason text
            try {
                // Any exception while building the text, including a reason's generateOutput
                // throwing or the no-selection IllegalStateException, ends in a toast with its
                // message, re-enables submit and closes the dialog.
                StringBuilder output = new StringBuilder();
                if (((CheckBox) findViewById(R.id.trr_includeHeader)).isChecked()) {
                    output.append(removalReasons.header).append("\n\n");
                }
                ViewGroup groups = (ViewGroup) findViewById(R.id.trr_insertpoint);
                boolean hadReasons = false;
                List<RemovalReason> reasons = removalReasons.reasons;
                for (int i = 0; i < reasons.size(); i++) {
                    RemovalReason reason = reasons.get(i);
                    // Passes child i to reason i, which relies on the order set up in
                    // displayReasons.
                    String reasonOutput = reason.generateOutput((ViewGroup) groups.getChildAt(i));
                    if (reasonOutput != null) {
                        reasonOutput = reasonOutput.trim();
                    }
                    // Null or whitespace-only output is skipped and does not count as a selected
                    // reason. For example, "  " trims to "" and is left out.
                    if (reasonOutput != null && !reasonOutput.isEmpty()) {
                        output.append(reasonOutput).append("\n\n");
                        hadReasons = true;
                    }
                }
                if (!hadReasons) {
                    throw new IllegalStateException("You didn't select any removal reasons.");
                }
                if (((CheckBox) findViewById(R.id.trr_includeFooter)).isChecked()) {
                    // The last reason already ended with "\n\n", so this adds a second blank gap.
                    // Header "H", reason "R" and footer "F" give "H\n\nR\n\n\n\nF".
                    output.append("\n\n").append(removalReasons.footer);
                }
                reasonText = output.toString();
            } catch (Exception e) {
                Toast.makeText(this, "Can't send: " + e.getMessage(), Toast.LENGTH_LONG).show();
                findViewById(R.id.trr_submit).setEnabled(true);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                return;
            }
            // submit() has disabled submit already. It is re-enabled on an invalid channel or a
            // failed result.
            findViewById(R.id.trr_submit).setEnabled(false);
        }
        // -1 means the selection matched no label. 1 is a personal PM, 2 a public reply and 3 a
        // subreddit PM.
        int method=-1;

        String channel=(String) ((Spinner)findViewById(R.id.trr_communicationChannel)).getSelectedItem();
        if ("Send Personal PM".equals(channel)) {
            method=1;
        }
        if ("Send Reply".equals(channel)) {
            method=2;
        }
        if ("Send Subreddit PM".equals(channel)) {
            method=3;
        }
        if (method==-1) {
            Toast.makeText(ToolboxRemovalReasons.this, "You need to select a valid means of sending.", Toast.LENGTH_LONG).show();
            findViewById(R.id.trr_submit).setEnabled(true);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            return;
        }
        // Template placeholders are filled from the freshly fetched contribution only after the
        // channel is known to be valid.
        String fullText = UsernoteUtils.formatTemplate(reasonText, contribution);

        // The personal PM and subreddit PM branches differ only in fromInternal. It is empty here,
        // and the location's enclosing value in branch 3.
        if (method == 1) {
            ComposeReplyParameters params = new ComposeReplyParameters(contribution.getAuthorName(), ComposeReplyActivity.ChipKind.USERNAME, contribution.getAuthorName(), "", new String[0], ComposeReplyActivity.ActionKind.PM_AS_USER, contribution.getAuthorName());
            params.fromInternal = "";
            ComposeReplyActivity.MessageSubmitter submitter = new ComposeReplyActivity.MessageSubmitter(this, contribution.getAuthorName());
            // An empty toolbox pmsubject falls back to the default template, which is then filled
            // from the contribution like the body.
            String title = this.removalReasons.pmsubject.isEmpty() ? "Your {kind} was removed from {subreddit}" : this.removalReasons.pmsubject;
            title = UsernoteUtils.formatTemplate(title, contribution);
            ComposeReplyActivity.SubmitOptions options = new ComposeReplyActivity.SubmitOptions();
            options.titleText = title;
            submitter.send(this, fullText, params, options);
        } else if (method == 2) {
            ComposeReplyParameters params = new ComposeReplyParameters("", ComposeReplyActivity.ChipKind.PUBLIC_CONTRIBUTION, contribution.getId(), "Compose a comment reply", new String[0], ComposeReplyActivity.ActionKind.THING_REPLY, contribution.getId());
            // A comment reply needs its parent submission id. A submission uses its own id.
            params.submission = contribution instanceof RedditCommentContribution ? ((RedditCommentContribution) contribution).getSubmissionId() : contribution.getId();
            ComposeReplyActivity.ReplySubmitter submitter = new ComposeReplyActivity.ReplySubmitter(this, contribution.getId());
            ComposeReplyActivity.SubmitOptions options = new ComposeReplyActivity.SubmitOptions();
            // The public reply is the only channel that asks for distinguishing.
            options.distinguish = true;
            submitter.send(this, fullText, params, options);
        } else if (method == 3) {
            ComposeReplyParameters params = new ComposeReplyParameters(contribution.getAuthorName(), ComposeReplyActivity.ChipKind.USERNAME, contribution.getAuthorName(), "", new String[0], ComposeReplyActivity.ActionKind.PM_AS_USER, contribution.getAuthorName());
            params.fromInternal = location.getEnclosing();
            ComposeReplyActivity.MessageSubmitter submitter = new ComposeReplyActivity.MessageSubmitter(this, contribution.getAuthorName());
            String title = this.removalReasons.pmsubject.isEmpty() ? "Your {kind} was removed from {subreddit}" : this.removalReasons.pmsubject;
            title = UsernoteUtils.formatTemplate(title, contribution);
            ComposeReplyActivity.SubmitOptions options = new ComposeReplyActivity.SubmitOptions();
            options.titleText = title;
            submitter.send(this, fullText, params, options);
        }


    }

    @Override
    public void onResult(boolean success, String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (success) {
            // Waits 5000 ms so the toast can be read, then opens the detail screen with
            // force_refetch so the removal shows, and finishes this activity.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent switcher = new Intent(ToolboxRemovalReasons.this, ModqueueItemDetailActivity.class);
                    switcher.putExtra("item_id", location.getLocation());
                    // A submission is its own enclosing submission; a comment passes its parent submission.
                    switcher.putExtra("submission_id", location.isSubmission() ? location.getLocation() : location.getParent());
                    switcher.putExtra("force_refetch", true);
                    switcher.putExtra("showButtons", true);
                    startActivity(switcher);
                    finish();
                }
            }, 5000);
            Toast.makeText(this, "Sent the removal reasons. Redirecting you shortly.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Error: " + message, Toast.LENGTH_LONG).show();
            // The progress dialog was already dismissed above, so re-enabling submit is all a
            // retry needs.
            findViewById(R.id.trr_submit).setEnabled(true);
        }
    }
}
