/*
 * Shows one moderation queue item, a submission or a comment, with its thread context and
 * moderator controls inside an Android fragment. onCreate takes the item and submission ids from
 * the arguments or the saved state, and onCreateView finds the fixed views. Every onResume calls
 * loadItem, which either draws a cached item through showItem or asks RedditDataCache for the
 * submission tree; ThreadCallback hands that tree to showThread or onLoadFailed. showThread draws
 * the parent submission and ancestor comments above the item, and its replies or the top-level
 * comments below it. Mod actions and flair changes are POSTed from AsyncTasks through the JRAW
 * RedditClient; on success they update the shared contribution field and call showItem again,
 * which rebuilds the detail view and rebinds its listeners.
 */
package name.dxdy.inlinemoddingtools2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Optional;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import name.dxdy.inlinemoddingtools2.cache.RedditDataCache;
import name.dxdy.inlinemoddingtools2.cache.RedditDataCache.CommentTreeNode;
import name.dxdy.inlinemoddingtools2.cache.RedditDataCache.SubmissionTreeEntry;
import name.dxdy.inlinemoddingtools2.utils.LoadingIndicator;
import name.dxdy.inlinemoddingtools2.utils.TextUtils;
import name.dxdy.inlinemoddingtools2.utils.ToolboxSettings;
import name.dxdy.inlinemoddingtools2.utils.UsernoteUtils;
import name.dxdy.inlinemoddingtools2.models.ComposeReplyParameters;
import name.dxdy.inlinemoddingtools2.models.LocationOnReddit;
import name.dxdy.inlinemoddingtools2.models.RedditCommentContribution;
import name.dxdy.inlinemoddingtools2.models.RedditContribution;
import name.dxdy.inlinemoddingtools2.models.RedditSubmissionContribution;
import name.dxdy.inlinemoddingtools2.models.ToolboxUsernameInfoholder;

import net.dean.jraw.Endpoints;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.RestResponse;
import net.dean.jraw.models.Flair;
import net.dean.jraw.models.FlairTemplate;
import net.dean.jraw.models.Submission;

/**
 * The fragment must be created with an arguments bundle: onCreate calls getArguments() without a
 * null check, and showItem reads the "showButtons" key from the same bundle.
 */
public class ModqueueItemDetailFragment extends Fragment {

    /**
     * Id of the shown item. A "t3_" prefix is treated as a submission in loadItem, and a "t1_"
     * prefix as a comment in fetchItemTree.
     */
    private String itemId = null;
    /**
     * Id of the submission the item belongs to. It names the tree to fetch, and it is the cache
     * key used to find the parent submission when the item is a comment.
     */
    private String submissionId = null;
    /**
     * Set by showItem and showThread, and read by every click handler and async result callback.
     * Those handlers act on whatever object this field holds when they run, not on the object that
     * existed when they were bound.
     */
    private RedditContribution contribution;
    /**
     * Holds, for a comment, the parent submission, the stickied comment, an omission notice and
     * the nested chain of ancestor comments; showThread clears it on each call.
     */
    private ViewGroup contentPaneAbove;
    /**
     * Holds the loading message and the list of replies, or the top-level comments for a
     * submission; showThread clears it on each call.
     */
    private ViewGroup contentPaneBelow;
    private Button fetchContextUpButton;
    private Button fetchContextDownButton;
    private Button nsfwButton;
    /**
     * When true, loadItem skips the cached copy, and the flag is also passed to
     * fetchSubmissionTree. It is set from the "force_refetch" argument or saved-state key.
     */
    private boolean forceRefetch = false;
    private ImageButton removeButton;
    private ViewGroup buttonGroup;
    /**
     * Holds only the item's own detail view, which showItem empties and rebuilds on every call.
     */
    private ViewGroup contentPane;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments take precedence over saved state, and both ids must be present for either
        // source to be used; otherwise itemId and submissionId stay null and the fragment shows
        // nothing.
        if (getArguments().containsKey("item_id") && getArguments().containsKey("submission_id")) {
            itemId = getArguments().getString("item_id");
            submissionId = getArguments().getString("submission_id");
            // The flag is cleared in the same bundle it was read from, because a recreated
            // fragment reads that bundle again and would otherwise refetch a second time.
            if (getArguments().containsKey("force_refetch")) {
                forceRefetch = getArguments().getBoolean("force_refetch");
                getArguments().putBoolean("force_refetch", false); // Only refetch once.
            }
        } else if (savedInstanceState != null) {
            // Saved state is consulted only when the arguments lack one of the ids. Here
            // getString() results are tested for null rather than using containsKey().
            if (savedInstanceState.getString("item_id") != null
                    && savedInstanceState.getString("submission_id") != null) {
                itemId = savedInstanceState.getString("item_id");
                submissionId = savedInstanceState.getString("submission_id");
                if (savedInstanceState.containsKey("force_refetch")) {
                    forceRefetch = savedInstanceState.getBoolean("force_refetch");
                    savedInstanceState.putBoolean("force_refetch", false); // Only refetch once.
                }
            }
        }

    }

    /**
     * Re-found by bindButtons inside each newly built detail view. It stays null when that view
     * has no flair control, so every use checks for null first.
     */
    private Button flairButton;

    private ImageButton approveButton;
    private Button spamButton;
    private Button ignoreReportsButton;
    /**
     * Found inside the detail view by showItem, so it stays null until the first showItem call has
     * run.
     */
    private ImageView viewOnRedditButton;
    private ImageButton replyButton;
    /**
     * The progress area that loadItem shows and that showItem and showThread hide through
     * LoadingIndicator.
     */
    private ViewGroup progressLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        final View root = inflater.inflate(R.layout.modqueueitem_detail, container, false);


        // Views are looked up only when both ids are known. In the other branch these fields stay
        // null, and loadItem returns early, so it never touches them.
        if (itemId != null && submissionId != null) {
            removeButton = (ImageButton) root.findViewById(R.id.doRemove);
            approveButton = (ImageButton) root.findViewById(R.id.doApprove);
            spamButton = (Button) root.findViewById(R.id.doSpam);
            replyButton = (ImageButton) root.findViewById(R.id.doReply);

            fetchContextDownButton = (Button) root.findViewById(R.id.fetchContextDown);
            fetchContextUpButton = (Button) root.findViewById(R.id.fetchContextUp);
            contentPane = (ViewGroup) root.findViewById(R.id.mqd_contentpane);
            contentPaneAbove = (ViewGroup) root.findViewById(R.id.mqd_contentpane_above);
            contentPaneBelow = (ViewGroup) root.findViewById(R.id.mqd_contentpane_below);
            buttonGroup = (ViewGroup) root.findViewById(R.id.itemDetailButtongroup);
            progressLayout = (ViewGroup)root.findViewById(R.id.pl_total);
        } else {
            // Posted rather than shown directly, so the Snackbar is created after the root view
            // has been attached and has a parent for Snackbar.make() to search from.
            root.post(new Runnable() {
                @Override
                public void run() {
                    Snackbar.make(root, "Ooops. This was called without a submission id", Snackbar.LENGTH_LONG).show();
                }
            });
        }

        return root;
    }

    /**
     * These two controls live inside the per-item detail view, not in the fragment layout, so they
     * must be looked up again each time showItem replaces that view.
     */
    private void bindButtons(View root) {
        nsfwButton = (Button) root.findViewById(R.id.doMarkNsfw);
        flairButton = (Button) root.findViewById(R.id.doChangeFlair);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every onResume() call, so coming back to the screen reloads the item from cache or
        // network.
        loadItem();
    }

    /**
     * Chooses between the cached item and a fresh tree fetch. The early return covers a fragment
     * that started without ids, so the else branch below is never taken in practice.
     */
    private void loadItem() {
        if (itemId == null || submissionId == null) return;
        if (itemId != null && submissionId != null) {

            if (itemId != null) {
                // A submission has no parent to fetch, so the upward context button is hidden for
                // "t3_" items.
                if (itemId.startsWith("t3_")) {
                    fetchContextUpButton.setVisibility(View.GONE); // Submissions have no parent
                }
            }

            LoadingIndicator.showLoading(progressLayout);

            // The lookup happens on every resume, so a mod action that updated the cached
            // contribution is reflected without a fetch.
            Optional<RedditDataCache.ContributionEntry> cachedEntry = RedditDataCache.getInstance().getContributionEntry(this.itemId);

            // The cached contribution is shown directly only when cachedEntry.isPresent() holds, the device is not
            // on Wi-Fi and no forced refetch was requested. In every other case the whole
            // submission tree is fetched, and the detail is drawn from showThread().
            if (cachedEntry.isPresent() && !AuthManager.isOnWifi(getContext()) && !forceRefetch) {
                showItem(cachedEntry.get().getContribution());
            } else {

                // The result arrives asynchronously through ThreadCallback. showThread then calls
                // showItem itself when contentPane is still empty.
                fetchItemTree();
            }
        } else {
            Snackbar.make(getView(), "Called without a submission id.", Snackbar.LENGTH_LONG).show();
        }

    }

    /**
     * Draws the item into contentPane and wires every control. It is called from loadItem,
     * showThread, a mod action's result and onFlairUpdated, and each call replaces the previous
     * detail view and listeners.
     */
    private void showItem(RedditContribution contribution_) {
        this.contribution = contribution_;

        // The spinner is hidden before the null check, so it also goes away when the item could
        // not be loaded.
        LoadingIndicator.hideLoading(progressLayout);
        if (contribution_ == null) {
            Toast.makeText(getContext(), "Couldn't load the info for the item.", Toast.LENGTH_LONG).show();
        } else {
            // A contribution for a different id is ignored; nothing below runs for it.
            if (!contribution_.getId().equals(itemId)) return;

             this.contribution = contribution_;

            View root = getView();
            // With no view (fragment detached or view destroyed), nothing can be drawn, although
            // the field has already been updated.
            if (root == null) return;

            // Submission details:
             contentPane.removeAllViews();

            if (this.contribution == null) return;

            // The seen mark stays in memory here and is written to shared preferences in onStop().
            RedditDataCache.getInstance().markSeen(this.contribution.getId());
            final Activity activity = getActivity();

            contentPane.removeAllViews();

            // A submission gets an empty string where a comment passes its submission's author.
            ViewGroup detailGroup =
                    (ViewGroup) this.contribution.setupDetailView(this.contentPane, getContext(), false, 0,
                            // For comments, pass the author of the submission.
                            contribution instanceof RedditCommentContribution ? ((RedditCommentContribution)contribution).getSubmissionAuthor() : "",
                            true);

            contentPane.addView(detailGroup);

            // Taken from the freshly built detail view, so it is re-bound on every showItem call.
            viewOnRedditButton = (ImageView) detailGroup.findViewById(R.id.doViewOnReddit);

            bindButtons(
                    detailGroup
            );

            // The summary info line is hidden in this detail screen.
            ViewGroup infoLine = (ViewGroup) detailGroup.findViewById(R.id.mqd_sp_infoline);
            if (infoLine != null) {
                infoLine.setVisibility(View.GONE);
            }




            // Controls are wired unless "showButtons" is present and false. For example, an absent
            // key or true shows them, and an explicit false hides them in the else branch.
            if (!getArguments().containsKey("showButtons") ||
                    getArguments().getBoolean("showButtons")) {


                // Each mod-action button starts the request and then disables the controls at
                // once; enableActions in the request's result handler turns them back on.
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Remove and spam use the same REMOVE endpoint; only the spam flag passed
                        // to performModAction differs.
                        performModAction(Endpoints.REMOVE, false, "Removed the Item.");
                        disableActions();
                    }
                });
                // The spam button is offered only when getRemovedUser().isPresent() holds, and is hidden
                // otherwise.
                if (contribution.getRemovedUser().isPresent()) {
                    spamButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            performModAction(Endpoints.REMOVE, true, "Marked the Item as Spam.");
                            disableActions();
                        }
                    });
                    spamButton.setVisibility(View.VISIBLE);
                } else {
                    spamButton.setVisibility(View.GONE);
                }

                approveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performModAction(Endpoints.APPROVE, false, "Approved the Item.");
                        disableActions();
                    }
                });
                ignoreReportsButton = (Button) detailGroup.findViewById(R.id.doIgnoreReports);

                ignoreReportsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performModAction(Endpoints.IGNORE_REPORTS, false, "Ignored reports on the Item.");
                        disableActions();
                    }
                });

                // Reply opens ComposeReplyActivity as a reply to this item. pm.submission is the
                // parent submission id for a comment, and the item's own id for a submission.
                getView().findViewById(R.id.doReply)
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, ComposeReplyActivity.class);


                                ComposeReplyParameters pm =
                                        new ComposeReplyParameters(contribution.getAuthorName() + "'s " + ((contribution instanceof RedditCommentContribution) ? "comment" : "submission"),
                                                ComposeReplyActivity.ChipKind.PUBLIC_CONTRIBUTION, contribution.getId(), "Compose a comment reply",
                                                new String[]{contribution.getAuthorName()},
                                                ComposeReplyActivity.ActionKind.THING_REPLY,
                                                contribution.getId()
                                        );

                                pm.submission = (contribution instanceof RedditCommentContribution) ?
                                                ((RedditCommentContribution) contribution).getSubmissionId() :
                                                contribution.getId();

                                pm.showDistinguishField = true;

                                intent.putExtra("replyparameter", pm
                                );
                                activity.startActivity(intent);

                            }
                        });

                // Messaging and banning are disabled for the moderator's own items and for
                // "[deleted]" authors; in that branch these three controls get no listeners here.
                if (contribution.getAuthorName().equals(
                        AuthManager.peekInstance().getLastUsername()) ||
                        contribution.getAuthorName().equals("[deleted]")) {
                    getView().findViewById(R.id.doSendPM).setEnabled(false);
                    getView().findViewById(R.id.doSendAsSub).setEnabled(false);
                    getView().findViewById(R.id.doBanUser).setEnabled(false);
                } else {
                    // Sends a message as the subreddit. The displayed sender is "/r/" plus the
                    // name, while fromInternal carries the bare subreddit name.
                    getView().findViewById(R.id.doSendAsSub)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(activity, ComposeReplyActivity.class);


                                    ComposeReplyParameters pm =
                                            new ComposeReplyParameters(contribution.getAuthorName(),
                                                    ComposeReplyActivity.ChipKind.USERNAME,
                                                    contribution.getAuthorName(),
                                                    "Compose a message",
                                                    new String[]{contribution.getAuthorName()},
                                                    ComposeReplyActivity.ActionKind.PM_AS_SUBREDDIT,
                                                    contribution.getAuthorName()
                                            );
                                    pm.showFromField = true;
                                    pm.from = "/r/" + contribution.getSubredditName();
                                    pm.fromInternal = contribution.getSubredditName();
                                    pm.gatherTitle = true;
                                    pm.showDistinguishField = false;

                                    intent.putExtra("replyparameter", pm
                                    );
                                    activity.startActivity(intent);

                                }
                            });

                    // Sends a message as the moderator's own account, so the sender field is
                    // hidden and fromInternal is empty.
                    getView().findViewById(R.id.doSendPM).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, ComposeReplyActivity.class);


                            ComposeReplyParameters pm =
                                    new ComposeReplyParameters(contribution.getAuthorName(),
                                            ComposeReplyActivity.ChipKind.USERNAME,
                                            contribution.getAuthorName(),
                                            "Compose a message",
                                            new String[]{contribution.getAuthorName()},
                                            ComposeReplyActivity.ActionKind.PM_AS_USER,
                                            contribution.getAuthorName()
                                    );
                            pm.showFromField = false;
                            pm.from = "Yourself";
                            pm.fromInternal = "";
                            pm.gatherTitle = true;
                            pm.showDistinguishField = false;

                            intent.putExtra("replyparameter", pm
                            );
                            activity.startActivity(intent);

                        }
                    });

                    // The ban form gets the subreddit's full name in pm.subreddit and has no title
                    // field.
                    getView().findViewById(R.id.doBanUser).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, ComposeReplyActivity.class);

                            ComposeReplyParameters pm =
                                    new ComposeReplyParameters(contribution.getAuthorName(),
                                            ComposeReplyActivity.ChipKind.USERNAME,
                                            contribution.getAuthorName(),
                                            "Ban a User",
                                            new String[]{contribution.getAuthorName()},
                                            ComposeReplyActivity.ActionKind.BAN_USER,
                                            contribution.getAuthorName()
                                    );
                            pm.showFromField = false;

                            pm.from = contribution.getSubredditName();
                            pm.fromInternal = "";
                            pm.gatherTitle = false;
                            pm.subreddit = contribution.getSubredditFullName();
                            pm.showDistinguishField = false;

                            intent.putExtra("replyparameter", pm
                            );
                            activity.startActivity(intent);
                        }
                    });
                }

                // NSFW and flair controls apply only to submissions. Flair wiring sits inside this
                // check, so it also depends on the detail view having an NSFW button.
                if (contribution instanceof RedditSubmissionContribution && nsfwButton != null) {

                    nsfwButton.setVisibility(View.VISIBLE);
                    // The label and action follow the current state. After a successful request,
                    // onResult flips setNsfw and calls showItem, which wires the opposite action.
                    if (((RedditSubmissionContribution)contribution).isNsfw()) {
                        nsfwButton.setText("Unmark NSFW");
                        nsfwButton.setOnClickListener(new View.OnClickListener() {
                                                          @Override
                                                          public void onClick(View v) {
                                                              performModAction(Endpoints.UNMARKNSFW, false, "Unmarked NSFW.");
                                                              disableActions();
                                                          }
                                                      }
                        );
                    } else {
                        nsfwButton.setText("Mark NSFW");
                        nsfwButton.setOnClickListener(new View.OnClickListener() {
                                                          @Override
                                                          public void onClick(View v) {
                                                              performModAction(Endpoints.MARKNSFW, false, "Marked as NSFW.");
                                                              disableActions();
                                                          }
                                                      }
                        );
                    }

                    if (flairButton != null) {
                        // The listener gets the JRAW Submission wrapped by the contribution, which
                        // it needs to fetch the flair templates.
                        flairButton.setOnClickListener(new FlairPickerListener(this, (Submission) contribution.getContribution()));
                    }
                }
            } else {
                // If we don't show buttons, hide all of this stuff.
                removeButton.setVisibility(View.GONE);
                getView().findViewById(R.id.doRemoveLabel).setVisibility(View.GONE);
                approveButton.setVisibility(View.GONE);
                getView().findViewById(R.id.doApproveLabel).setVisibility(View.GONE);
                spamButton.setVisibility(View.GONE);
                if (ignoreReportsButton != null) {
                    ignoreReportsButton.setVisibility(View.GONE);
                }
                nsfwButton.setVisibility(View.GONE);
                if (flairButton != null) flairButton.setVisibility(View.GONE);


                replyButton.setVisibility(View.GONE);
                getView().findViewById(R.id.doReply).setVisibility(View.GONE);
                getView().findViewById(R.id.doReplyLabel).setVisibility(View.GONE);
            }

            // The header button exists only in layouts that contain it, hence the null check.
            if (viewOnRedditButton != null) {
                viewOnRedditButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The link opens only when some installed activity can handle it;
                        // resolveActivity returns null otherwise, and startActivity would then
                        // throw.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, contribution.getPermalink());
                        if (browserIntent.resolveActivity(activity.getPackageManager()) != null) {
                            startActivity(browserIntent);
                        }
                    }
                });
            }


            // Both context buttons do the same thing: they refetch the whole submission tree
            // through retryLoad.
            fetchContextUpButton.setEnabled(true);
            fetchContextUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryLoad();

                }
            });
            fetchContextDownButton.setEnabled(true);
            fetchContextDownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryLoad();
                }
            });

            // Remove is disabled when getRemovedUser().isPresent() holds, and Approve when
            // getApprovingUser().isPresent() holds. This keeps an action from being repeated on an item
            // already in that state.
            if (contribution.getRemovedUser().isPresent()) {
                removeButton.setEnabled(false);
            } else {
                removeButton.setEnabled(true);
            }

            // Approve is enabled or disabled from the approving-user state alone; Remove and Spam
            // are governed by the removal state above.
            if (contribution.getApprovingUser().isPresent()) {
                approveButton.setEnabled(false);
            } else {
                approveButton.setEnabled(true);
            }

            if (fetchContextDownButton.getVisibility() == View.GONE) {
                resetLayout();
            }

            Button showRemovalReasons =
                    (Button)getView().findViewById(R.id.doRemovalReasons);

            // Removal reasons are offered only for removed items, and only when Toolbox
            // integration is enabled; the screen receives the item's LocationOnReddit.
            if (contribution.getRemovedUser().isPresent() &&
                    ToolboxSettings.getInstance().isIntegrationEnabled(getContext())) {
                showRemovalReasons.setVisibility(View.VISIBLE);
                showRemovalReasons.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getContext(), ToolboxRemovalReasons.class);
                        i.putExtra("location", LocationOnReddit.fromContribution(contribution));
                        startActivity(i);
                    }
                });
            } else {
                showRemovalReasons.setVisibility(View.GONE);
            }

            // Starts with a placeholder; the usernotes callback below replaces it.
            final TextView usernotesText = (TextView)detailGroup.findViewById(R.id.mqd_sp_usernotes);
            usernotesText.setText("Loading usernotes.");

            final Button usernotesButton = (Button)detailGroup.findViewById(R.id.doModifyUsernotes);
            usernotesButton.setEnabled(false); // Until we've got them.

            // The usernotes screen receives the subreddit, the author, and under "comment" this
            // item's id even for a submission, plus the submission id.
            usernotesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ToolboxUsernotesActivity.class);
                    intent.putExtra("subreddit", contribution.getSubredditName());
                    intent.putExtra("username", contribution.getAuthor());

                    intent.putExtra("comment", contribution.getId());

                    intent.putExtra("submission", (contribution instanceof RedditCommentContribution) ?
                            ((RedditCommentContribution)contribution).getSubmissionId() : contribution.getId());

                    startActivity(intent);
                }
            });

            // The callback writes into views captured from this detail view. If showItem has
            // rebuilt the pane meanwhile, it updates views that are no longer shown.
            if (ToolboxSettings.getInstance().isIntegrationEnabled(getContext())) {

                RedditDataCache.getInstance().fetchUsernotes(contribution.getSubredditName(),
                        new RedditDataCache.Callback<RedditDataCache.UsernotesEntry>() {

                            @Override
                            public void onSuccess(RedditDataCache.UsernotesEntry entry) {
                                // An entry that is not loaded means the subreddit has no usernotes
                                // wiki page, so editing stays disabled.
                                if (!entry.isLoaded()) {
                                    usernotesText.setText("No Usernotes Wiki Page present.");
                                    if (usernotesButton != null) usernotesButton.setEnabled(false);

                                } else {
                                    // The wiki data is searched only for this item's author; an
                                    // absent result is shown as a lookup failure.
                                    Optional<ToolboxUsernameInfoholder> infoHolder =
                                            UsernoteUtils.parseUsernotes(entry.getNode(), contribution.getAuthor());

                                    if (!infoHolder.isPresent()) {
                                        usernotesText.setText("Couldn't lookup usernotes.");
                                    } else {
                                        // The edit button is enabled once a result exists for the
                                        // author, even if that result holds no notes.
                                        usernotesButton.setEnabled(true);
                                        ToolboxUsernameInfoholder holder = infoHolder.get();
                                        if (holder.usernotes.isEmpty()) {
                                            usernotesText.setText("No Usernotes.");
                                        } else {
                                            StringBuilder builder = new StringBuilder("");
                                            // At most five notes are listed, each as a bullet
                                            // entity followed by <br>. For example, 7 notes give 5
                                            // lines followed by "and more.", while 5 notes give 5
                                            // lines and no suffix.
                                            for (int i = 0; i < Math.min(5, holder.usernotes.size()); i++) {
                                                builder.append("&#8226; " + holder.usernotes.get(i).note + "<br>");
                                            }

                                            if (holder.usernotes.size() > 5) {
                                                builder.append("and more.");
                                            }

                                            // trim() removes only whitespace from the HTML source;
                                            // the trailing <br> is left for Html.fromHtml, and its
                                            // result then goes through trimTrailingNewlines.
                                            usernotesText.setText(TextUtils.trimTrailingNewlines(
                                                    Html.fromHtml(builder.toString().trim()))
                                            );
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFailure() {
                                usernotesText.setText("Couldn't lookup usernotes.");
                            }
                        }, false);
            } else {
                usernotesButton.setEnabled(false);
                usernotesText.setText("Toolbox integration disabled.");
            }

        }
    }

    private void resetLayout() {

    }

    /**
     * Both context buttons are disabled so a second tap cannot start another fetch. showThread
     * later hides them, or onLoadFailed re-enables them.
     */
    public void retryLoad() {
        fetchContextDownButton.setEnabled(false);
        fetchContextUpButton.setEnabled(false);
        fetchItemTree();
    }

    private void fetchItemTree() {
        // A comment id is passed along with the submission id; a submission passes null instead.
        // The forceRefetch flag is forwarded, and the result goes to a new ThreadCallback.
        RedditDataCache.getInstance().fetchSubmissionTree(this.submissionId, itemId.startsWith("t1_") ? itemId : null, new ThreadCallback(this), forceRefetch);
    }

    @Override
    public void onStop() {
        // Seen marks collected by showItem through markSeen are written into the app's private
        // shared preferences each time the screen stops.
        super.onStop();


        RedditDataCache.getInstance()
                .saveSeen(getActivity().getSharedPreferences("name.dxdy.inlinemoddingtools2.sharedsettingsfile", Context.MODE_PRIVATE));
    }




    /**
     * Called through ThreadCallback when the tree fetch fails. The view check covers a result that
     * arrives after the view was destroyed.
     */
    public void onLoadFailed() {
        if (getView() == null) return;
        Snackbar.make(getView(), "Couldn't load the item.", Snackbar.LENGTH_LONG).show();
        // The context buttons are relabelled as retries; their listeners set in showItem still
        // call retryLoad.
        fetchContextUpButton.setText("Retry Context");
        fetchContextUpButton.setEnabled(true);
        fetchContextDownButton.setText("Retry Context");
        fetchContextDownButton.setEnabled(true);
    }

    /**
     * Inflates the info message with the container as the layout parent but not attached, then
     * inserts it at the given position; showThread uses position 0 so it comes first.
     */
    public void addLoadingMessage(ViewGroup container, int index) {
        container.addView(((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.subthread_info_msg, container, false), index);
    }

    /**
     * Adds a cached comment to container, always at the end, and returns its insert point so that a child
     * comment can be nested inside it. It throws IllegalStateException("2") when the id is not
     * cached, and showThread() turns that into an "Error: 2" Snackbar.
     */
    private ViewGroup addCommentNode(RedditDataCache cache,
                                     ViewGroup container, String id, int index, String submissionPoster) {
        // The comment must already be in the cache, filled by the tree fetch; the node id alone is
        // not enough to draw it.
        Optional<RedditDataCache.ContributionEntry> entry = cache.getContributionEntry(id);

        if (!entry.isPresent()) {
            throw new IllegalStateException("2");
        }
        RedditCommentContribution contribution =
                (RedditCommentContribution) entry.get().getContribution();
        // The child count is set to -1 on the cached contribution before its view is built.
        contribution.setNumChildren(-1);


        // Comment nodes are built at level 1 with the submission's author passed through, so each
        // node can mark that author.
        View v = contribution.setupDetailView(container, getContext(), false, 1, submissionPoster, false);

        ((ViewGroup) v.findViewById(R.id.mqd_sp_comment_headerline)).removeView(
                v.findViewById(
                        R.id.doViewOnReddit
                )
        );
        ((ViewGroup) v.findViewById(R.id.mqd_sp_comment_headerline)).removeView(v.findViewById(R.id.doViewOnRedditLabel));

        ((ViewGroup) v.findViewById(R.id.mqd_sp_reportscontainer)).removeView(
                v.findViewById(
                        R.id.doIgnoreReports
                )
        );

        // Tapping a node's text opens that comment as its own detail screen through
        // ItemDetailClickListener, which finishes the current one.
        v.findViewById(R.id.mqd_sp_selftext).setOnClickListener(new ItemDetailClickListener(contribution.getId(), contribution.getSubmissionId(), getContext()));

        container.addView(v, container.getChildCount());

        // The returned insert point lets the next ancestor be nested inside this one, which is how
        // showThread builds the indented chain.
        return ((ViewGroup) v.findViewById(R.id.mqd_sp_insertpoint));
    }

    // Returns node if it or one of its descendants has the given id, else null.
    public CommentTreeNode findNode(String key, CommentTreeNode node) {
        // Note that a match deeper down returns the node passed in, not the matching descendant,
        // so callers only test the result for null.
        if (key.equals(node.getId())) {
            return node;
        } else {
            for (CommentTreeNode child : node.children) {
                if (findNode(key, child) != null) return node;
            }

            return null;

        }
    }

    /**
     * Counts the steps taken by showThread's second walk; it is reset to 0 on each call, so a
     * retry starts from the top again.
     */
    private int depth;

    /**
     * Draws the context around the item from a freshly fetched tree. It is called only through
     * ThreadCallback, and every failure inside the try block ends in an "Error:" Snackbar.
     */
    public void showThread(SubmissionTreeEntry treeEntry) {
        if (getView() == null) return;

        // Hide the context buttons once the thread is loaded.
        fetchContextDownButton.setVisibility(View.GONE);
        fetchContextUpButton.setVisibility(View.GONE);

        // Both context panes are cleared first, so a retry through retryLoad does not leave
        // earlier nodes in place.
        contentPaneBelow.removeAllViews();
        contentPaneAbove.removeAllViews();

        LoadingIndicator.hideLoading(progressLayout);

        try {
            // The item itself has not been drawn yet when loadItem chose the fetch path, so it is
            // taken from the cache that the fetch just filled.
            if (contribution == null || contentPane.getChildCount() == 0) {
                Optional<RedditDataCache.CacheEntry> cachedEntry =
                        RedditDataCache.getInstance().getValidEntry(itemId);

                if (!cachedEntry.isPresent()) {
                    Snackbar.make(getView(), "Can't locate item.", Snackbar.LENGTH_LONG).show();
                    return;
                }

                // The cast assumes the cache entry under itemId is a contribution entry; any other
                // type raises a ClassCastException, which the catch below reports.
                RedditDataCache.ContributionEntry entry =
                        (RedditDataCache.ContributionEntry) cachedEntry.get();
                contribution = entry.getContribution();
                showItem(contribution);
            }

            String submissionPoster = null;

            RedditDataCache cache = RedditDataCache.getInstance();
            // For a comment, the parent submission is drawn at the top of contentPaneAbove with
            // its link, report, flair and NSFW controls hidden. A missing cache entry throws "1",
            // which is shown as "Error: 1".
            if ( contribution instanceof RedditCommentContribution) {
                // For a comment, attempt to find the submission.

                Optional<RedditDataCache.ContributionEntry> entry = cache.getContributionEntry(this.submissionId);
                if (!entry.isPresent()) {
                    throw new IllegalStateException("1");
                }

                RedditSubmissionContribution sub =
                        (RedditSubmissionContribution) entry.get()
                                .getContribution();

                // This author is passed to every comment node drawn below, so each node can mark
                // the submission's poster.
                submissionPoster = sub.getAuthorName();

                View v = sub.setupDetailView(contentPaneAbove, this.getContext(), false, 0
                , submissionPoster, false);
                contentPaneAbove.addView(v, 0);
                View control = v.findViewById(R.id.doViewOnReddit);
                if (control != null) {
                    control.setVisibility(View.GONE);
                }

                control = v.findViewById(R.id.doIgnoreReports);
                if (control != null) {
                    control.setVisibility(View.GONE);
                }
                // Tapping the parent submission opens it as the item of a new detail screen.
                v.setOnClickListener(new ItemDetailClickListener(sub.getId(), sub.getId(), getContext()));

                control = v.findViewById(R.id.doChangeFlair);
                if (control != null) {
                    control.setVisibility(View.GONE);
                }

                control = v.findViewById(R.id.doMarkNsfw);
                if (control != null) {
                    control.setVisibility(View.GONE);
                }
            } else {
                // For a submission, its own author is the poster.
                submissionPoster = contribution.getAuthorName();
            }

            {

                // The root's children are the top-level comments, and it records the stickied
                // comment id separately.
                CommentTreeNode root = treeEntry.getRoot();

                // A stickied comment other than the item is appended above for a comment, after
                // the parent submission, and below for a submission. There it ends up after the
                // loading message, which is inserted at index 0 later.
                if (root.hasStickied() &&
                        !root.stickiedId.equals(itemId)) {
                    addCommentNode(cache,
                            (contribution instanceof RedditCommentContribution) ?
                                    contentPaneAbove : contentPaneBelow,
                                    root.stickiedId, 0, submissionPoster);
                }

                CommentTreeNode branch = null;

                // Find the top-level comment that contains the item.
                for (int i = 0; i < root.children.size(); i++) {
                    CommentTreeNode match = findNode(itemId, root.children.get(i));

                    if (match != null) {
                        branch = root.children.get(i);
                        break;
                    }
                }

                // Only a comment found in no branch and not being the stickied one stops here.
                // When the item is the stickied comment, branch stays null, both walks are skipped
                // and no replies are listed.
                if (branch == null &&
                        !(contribution instanceof RedditSubmissionContribution) &&
                        (!root.hasStickied() || !root.stickiedId.equals(itemId))) {
                    Toast.makeText(getActivity(), "Can't locate element.", Toast.LENGTH_LONG).show();
                    return;
                }

                depth = 0;


                // First walk: count the steps from branch down to the item. For top-level, then reply,
                // then item, levels is 2.
                if (contribution instanceof RedditCommentContribution) {

                    // Count the levels between the top-level comment and this comment.
                    int levels = 0;
                    CommentTreeNode node = branch;
                    // Each step moves to the child whose subtree contains the item and counts one
                    // level. The walk ends on the item, or with node null when no child contains
                    // it.
                    while (node != null && !node.getId().equals(contribution.getId())) {
                        boolean found = false;

                        if (node.children.size() > 0) {
                            for (int i = 0; i < node.children.size(); i++) {
                                CommentTreeNode match = findNode(contribution.getId(), node.children.get(i));

                                if (match != null) {
                                    node = node.children.get(i);
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                node = null;
                            }
                        } else {
                            // A leaf that is not the item ends the walk as well.
                            node = null;
                        }
                        levels++;
                    }

                    // viewNode starts at the above pane and then becomes each drawn ancestor's
                    // insert point, so every ancestor is nested inside the previous one.
                    ViewGroup viewNode = contentPaneAbove;
                    int ancestorIndex = 0;
                    // Only the last seven parent levels are shown.
                    if (levels > 7) {
                        // The notice is appended to contentPaneAbove after the parent submission
                        // and before the first ancestor that is drawn.
                        TextView tv = new TextView(getContext());
                        tv.setText("Omitted the display of further levels of comments up to the parent submission. Click on one of the parent comments to navigate up.");
                        tv.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT)
                        );

                        viewNode.addView(tv);
                    }
                    // Second walk over the same path. With levels = 10, depths 0 to 2 are skipped and
                    // depths 3 to 9 are drawn, which is 7 ancestors. When levels is 7 or less, levels - 7 is
                    // at most 0 and every level is drawn.
                    while (branch != null && !branch.getId().equals(contribution.getId())) {
                        if (depth >= levels - 7) {
                            // ancestorIndex is passed but addCommentNode appends at the end
                            // regardless, so the order comes from the walk itself.
                            viewNode = addCommentNode(cache, viewNode, branch.getId(), ancestorIndex, submissionPoster);
                            ancestorIndex++;
                        }
                        boolean found = false;

                        if (branch.children.size() > 0) {
                            for (int i = 0; i < branch.children.size(); i++) {
                                CommentTreeNode match = findNode(contribution.getId(), branch.children.get(i));

                                if (match != null) {
                                    branch = branch.children.get(i);
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                branch = null;
                            }
                        } else {
                            // When the path breaks, branch becomes null, which also skips the
                            // reply listing below.
                            branch = null; // if no branch is found, set to null
                        }
                        depth++;
                    }
                }

                // The loading message goes to index 0 of the below pane, ahead of any stickied
                // comment already appended there.
                addLoadingMessage(contentPaneBelow, 0);

                // For a comment, the walk above stops with branch on the item itself, so its direct
                // replies are listed here. For a submission, the top-level comments are listed.
                if (branch != null || contribution instanceof RedditSubmissionContribution) {
                    // For a comment, root is reused to point at the item's own node, so the loop
                    // lists its direct replies; a submission keeps the tree root and lists the
                    // top-level comments.
                    if (!(contribution instanceof RedditSubmissionContribution))
                    root = branch;

                    for (int i = 0; i < root.children.size(); i++) {
                        CommentTreeNode child = root.children.get(i);
                        // Only direct children are drawn, each as a separate node appended in tree
                        // order; their own replies are not expanded here.
                        addCommentNode(cache, contentPaneBelow, child.getId(), 0, submissionPoster);
                    }
                }
            }

            resetLayout();

        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(getView(), "Error: " + e.getMessage(), Snackbar.LENGTH_LONG).show();
        }


    }

    /**
     * Called from each mod action's result handler. nsfwButton is checked because bindButtons
     * finds it only in detail views that contain it.
     */
    public void enableActions() {
        removeButton.setEnabled(true);
        approveButton.setEnabled(true);
        spamButton.setEnabled(true);
        ignoreReportsButton.setEnabled(true);
        viewOnRedditButton.setEnabled(true);
        replyButton.setEnabled(true);

        if (nsfwButton != null) {
            nsfwButton.setEnabled(true);
        }
    }


    /**
     * Called by each mod-action click right after the request starts, so the controls cannot be
     * pressed again until the result arrives.
     */
    public void disableActions() {
        removeButton.setEnabled(false);
        approveButton.setEnabled(false);
        spamButton.setEnabled(false);
        ignoreReportsButton.setEnabled(false);
        viewOnRedditButton.setEnabled(false);
        replyButton.setEnabled(false);

        if (nsfwButton != null) {
            nsfwButton.setEnabled(false);
        }
    }

    /**
     * Delivers the tree fetch result through a WeakReference; when get() returns null the result
     * is dropped and nothing is drawn.
     */
    public class ThreadCallback implements RedditDataCache.Callback<SubmissionTreeEntry> {
        private WeakReference<ModqueueItemDetailFragment> fragmentRef;
        public ThreadCallback(ModqueueItemDetailFragment fragment) {
            fragmentRef = new WeakReference<ModqueueItemDetailFragment>(fragment);
        }

        @Override
        public void onSuccess(SubmissionTreeEntry result) {
            ModqueueItemDetailFragment fragment = fragmentRef.get();
            if (fragment != null) fragment.showThread(result);
        }

        @Override
        public void onFailure() {
            ModqueueItemDetailFragment fragment = fragmentRef.get();
            if (fragment != null) fragment.onLoadFailed();
        }
    }






    /**
     * POSTs one moderation call for the current item in the background. The map holds the item id
     * and, for REMOVE only, a "spam" flag; for example, the spam button sends spam "true" with id
     * set to the item's id. On success the local contribution is updated and redrawn.
     */
    public void performModAction(final Endpoints endpoint, final boolean spam, final String message) {

        new AsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... ids) {
                try {

                    Map<String, String> map = new HashMap<>();
                    if (endpoint == Endpoints.REMOVE) {
                        map.put("spam", (spam ? "true" : "false"));
                    }
                    // ids[0] is the id passed to execute() below, taken when the action starts
                    // rather than when the request runs.
                    map.put("id", ids[0]);


                    RedditClient client = AuthManager.peekInstance().getClient();
                    RestResponse response;

                    response = client.execute(client.request().endpoint(endpoint).post(map).build());

                    // An API-level error is thrown here so that it takes the same catch path as a
                    // network failure, which returns false.
                    if (response.hasErrors()) {
                        throw response.getError();
                    } else {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // onPostExecute runs on the main thread, so the result handler can touch views
                // directly.
                onResult(success);
            }

            protected void onResult(Boolean result) {
                // Controls are re-enabled before the view check, so their state is restored even
                // when no feedback can be shown.
                enableActions();

                if (getView() == null) return;

                if (result) {
                    if (endpoint == Endpoints.APPROVE) {
                        // Approving and removing record the current moderator's name locally and
                        // take the item off the cached mod queue; the NSFW endpoints only flip the
                        // submission's flag.
                        contribution.setAsApproved(AuthManager.peekInstance().getLastUsername());
                        RedditDataCache.getInstance().removeFromModqueue(contribution.getId());
                    } else if (endpoint == Endpoints.REMOVE) {
                        contribution.setAsRemoved(AuthManager.peekInstance().getLastUsername());
                        RedditDataCache.getInstance().removeFromModqueue(contribution.getId());
                    } else if (endpoint == Endpoints.MARKNSFW) {
                        ((RedditSubmissionContribution)contribution).setNsfw(true);
                    } else if (endpoint == Endpoints.UNMARKNSFW) {
                        ((RedditSubmissionContribution)contribution).setNsfw(false);
                    }

                    // Redrawing rebinds the buttons, so the approve, remove and NSFW states shown
                    // match the updated contribution.
                    showItem(contribution); // Update the detail view.


                    // Ignoring reports changes nothing that is drawn, which is why its message
                    // says it is not visible.
                    if (endpoint != Endpoints.IGNORE_REPORTS) {
                        Snackbar.make(getView(), message,
                                Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(getView(), "Ignored Reports. (Not Visible)",
                                Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(getView(), "Sorry, couldn't do the action.",
                            Snackbar.LENGTH_LONG).show();
                }

            }
        }.execute(contribution.getId());
    }

    /**
     * The flair button is disabled by FlairPickerListener on click and re-enabled here on every
     * way out of the picker.
     */
    private void enableFlairButton() {
        if (flairButton != null) flairButton.setEnabled(true);
    }
    /**
     * On success the chosen flair is stored as an override on the submission and the item is
     * redrawn. Because showItem rebuilds the view, the flair button gets a fresh listener.
     */
    private void onFlairUpdated(boolean success, Flair flair) {
        enableFlairButton();

        if (success) {
            ((RedditSubmissionContribution)contribution)
                    .setFlairTemplateOverride(flair);
            showItem(contribution);
        }

        // The view check guards the Snackbars, but the override and redraw above run even when the
        // view is gone.
        if (getView() != null) {
            if (!success) {
                Snackbar.make(getView(), "Couldn't update flair.",
                        Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(getView(), "Updated flair.",
                        Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches the subreddit's flair templates on click, shows a picker dialog when they arrive,
     * and POSTs the choice to the FLAIR endpoint. The link's full name and subreddit name are read
     * once, at construction, for that POST.
     */
    class FlairPickerListener implements View.OnClickListener,
            RedditDataCache.Callback<List<FlairTemplate>> {
        private final WeakReference<ModqueueItemDetailFragment> fragmentRef;

        private final Submission submission;
        private final String fullName;
        private final String subredditName;

        public FlairPickerListener(ModqueueItemDetailFragment fragment,
                                   Submission submission) {

            this.fragmentRef = new WeakReference<ModqueueItemDetailFragment>(
                    fragment
            );
            this.submission = submission;
            fullName = submission.getFullName();
            subredditName = submission.getSubredditName();
        }
        @Override
        public void onClick(View v) {
            RedditDataCache.getInstance().fetchFlairChoices(submission, this);
            // The clicked view stays disabled until the picker is left or the fetch fails.
            v.setEnabled(false);
        }

        @Override
        public void onSuccess(final List<FlairTemplate> result) {
            final ModqueueItemDetailFragment fragment = fragmentRef.get();
            // The fetch can finish after the fragment or its view is gone; in that case no dialog
            // is opened and the button stays disabled.
            if (fragment == null || fragment.getView() == null)return;

            // The dialog uses the outer fragment's context; this class is a non-static inner class
            // of the fragment.
            final Dialog dialog = new Dialog(getContext());
            dialog.setContentView(R.layout.choose_link_flair_dialog);

            dialog.show();

            final TextView characterCounter = (TextView) dialog.findViewById(R.id.cf_flairTextCharCounter);

            final EditText flairInput = (EditText) dialog.findViewById(R.id.cf_flairTextInput);
            final Button okButton = (Button) dialog.findViewById(R.id.cf_idokay);

            final Spinner spinner = (Spinner) dialog.findViewById(R.id.cf_flairCSSChoices);
            final CheckBox removeFlairBox = (CheckBox) dialog.findViewById(
                    R.id.chckRemoveFlair);
            dialog.setTitle("Choose Link Flair");


            // Each spinner row shows a template's text and CSS class through FlairTemplateAdapter.
            spinner.setAdapter(new FlairTemplateAdapter(fragment.getContext(), result));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing a template replaces whatever was typed with that template's text.
                    flairInput.setText(result.get(position).getText()); // Prefill with the template's text
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            flairInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // For example, 63 characters show "63 / 64" with OK enabled, while 64
                    // characters disable it, so the dialog accepts at most 63. The counter changes
                    // only when the text changes.
                    characterCounter.setText(Integer.toString(s.length()) + " / 64" );
                    // Disable the okay button if we exceed the submit requirements.
                    if (s.length() >= 64) {
                        okButton.setEnabled(false);
                    } else {
                        okButton.setEnabled(true);
                    }
                }
            });


            // Backing out of the dialog enables the flair button as Cancel does.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    fragment.enableFlairButton();
                }
            });
            dialog.findViewById(R.id.cf_idcancel).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // dismiss() does not fire the OnCancelListener, so the button has to
                            // be re-enabled here as well.
                            dialog.dismiss();
                            fragment.enableFlairButton();
                        }
                    }
            );

            okButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The length is checked on the untrimmed text, while the trimmed text
                            // is what gets sent.
                            if (flairInput.getText().toString().length()  <= 64) {

                                final String flairChoiceText = flairInput.getText().toString().trim();
                                // Without templates nothing is selected, and the text is sent alone.
                                final FlairTemplate selectedItem = (FlairTemplate) spinner.getSelectedItem();
                                final String cssClassName = selectedItem == null ? "" : selectedItem.getCssClass();
                                // All dialog values are read on the main thread before the task
                                // starts, so the background thread touches no views.
                                final boolean removeFlair = removeFlairBox.isChecked();

                                new AsyncTask<Void, Void, Boolean>() {
                                    @Override
                                    protected Boolean doInBackground(Void... params) {
                                        try {
                                            RedditClient client = AuthManager.peekInstance().getClient();

                                            Map<String, String> args = new HashMap<String, String>();

                                            // Removal sends an empty text and an empty template
                                            // id. Otherwise the trimmed text is sent with the
                                            // selected template's id, or an empty id when nothing
                                            // is selected.
                                            args.put("text", removeFlair ? "" : flairChoiceText);
                                            args.put("flair_template_id", removeFlair || selectedItem == null ? "" : selectedItem.getId());
                                            args.put("link", fullName);
                                            args.put("r", subredditName);

                                            RestResponse resp =
                                                    client.execute(client.request().endpoint(Endpoints.FLAIR).post(args).build());

                                            // API errors are thrown into the same catch as network
                                            // failures, so both end as a false result.
                                            if (resp.hasErrors()) {
                                                throw resp.getError();
                                            }
                                             return true;
                                        } catch (Exception e) {
                                            return false;
                                        }
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean success) {
                                        onResult(success);
                                    }

                                    protected void onResult(Boolean result) {
                                        // The fragment is checked again because it may have gone
                                        // away during the request. In that case onFlairUpdated is
                                        // not called and the flair button stays disabled.
                                        ModqueueItemDetailFragment fragment = fragmentRef.get();
                                        if (fragment == null|| fragment.getView() == null) return;
                                        // A removal reports a Flair built from an empty CSS class
                                        // and the text "null"; otherwise the chosen CSS class and
                                        // trimmed text are used.
                                        fragment.onFlairUpdated(result, removeFlair ? new Flair("", "null") :
                                                    new Flair(cssClassName, flairChoiceText));
                                    }
                                }.execute();
                                // The dialog closes as soon as the request starts, without waiting
                                // for its result; the button stays disabled because dismiss() does
                                // not reach the cancel listener.
                                dialog.dismiss();
                            }
                        }
                    }
            );
        }

        @Override
        public void onFailure() {
            // A failed template fetch re-enables the button only when the fragment's view still
            // exists.
            final ModqueueItemDetailFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getView() == null)return;

            Snackbar.make(fragment.getView(), "Couldn't load flair choices.",
                    Snackbar.LENGTH_LONG).show();
            fragment.enableFlairButton();
        }
    }

    /**
     * Lists flair templates in two-line rows, template text on top and CSS class below, in both
     * the closed spinner and its dropdown.
     */
    class FlairTemplateAdapter extends ArrayAdapter<FlairTemplate> {

        public FlairTemplateAdapter(Context context, List<FlairTemplate> result) {
            super(context, android.R.layout.simple_list_item_2, result);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return bindView(position, convertView);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return bindView(position, convertView);
        }

        private View bindView(int position, View convertView) {
            // Recycled rows are reused; a new row is inflated without a parent because the adapter
            // view attaches it itself.
            if (convertView == null) {
                convertView = View.inflate(getContext(), android.R.layout.simple_list_item_2, null);
            }

            // Lookup view for data population
            TextView t1 = (TextView) convertView.findViewById(android.R.id.text1);
            TextView t2 = (TextView) convertView.findViewById(android.R.id.text2);

            t1.setText(getItem(position).getText());
            t2.setText(getItem(position).getCssClass());

            return convertView;
        }
    }

    /**
     * Opens another item, a parent submission or a comment node, in a new
     * ModqueueItemDetailActivity with buttons shown and "suppressHome" set.
     */
    public class ItemDetailClickListener implements View.OnClickListener {
        private final String itemId;
        private final String submissionId;
        private final WeakReference<Context> contextRef;

        public ItemDetailClickListener(String itemId, String submissionId, Context context) {
            this.itemId = itemId;
            this.submissionId = submissionId;
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void onClick(View v) {
            Context c = contextRef.get();
            // Nothing happens once the context has been collected or when no item id was given.
            if (c == null || itemId == null) return;
            Intent intent = new Intent(c, ModqueueItemDetailActivity.class);
            intent.putExtra("item_id", itemId);
            intent.putExtra("submission_id", submissionId);
            intent.putExtra("suppressHome", true);
            intent.putExtra("showButtons", true);

            // The Activity returned by getActivity() is finished before the new screen starts, so moving
            // between items does not pile up detail screens.
            getActivity().finish();

            // startActivity here is the fragment's own method; it still works after finish()
            // because the fragment stays attached until the activity is destroyed.
            startActivity(intent);
        }
    }
}
