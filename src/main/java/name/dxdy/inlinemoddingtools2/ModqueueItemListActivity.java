/*
 * Shows the moderation queue held by RedditDataCache as a RecyclerView list whose last row is a
 * status footer. Each onResume checks connectivity, attaches a footer-only adapter, registers a
 * named update listener and asks the cache to fetch the queue; both success callbacks hand the ids
 * to showModqueueItems, which rebuilds the adapter. The adapter's footer reads the activity's
 * three status flags to pick its text. onPause unregisters the listener by the same name, and
 * onStop marks the displayed ids as seen and writes that state out. Tapping a row opens the item
 * in a side pane on the wide layout, or in ModqueueItemDetailActivity otherwise.
 */
package name.dxdy.inlinemoddingtools2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Optional;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import name.dxdy.inlinemoddingtools2.cache.RedditDataCache;
import name.dxdy.inlinemoddingtools2.models.RedditCommentContribution;
import name.dxdy.inlinemoddingtools2.models.RedditContribution;
import name.dxdy.inlinemoddingtools2.models.RedditSubmissionContribution;
import name.dxdy.inlinemoddingtools2.utils.TextUtils;

public class ModqueueItemListActivity extends AppCompatActivity {

    /**
     * True only when the inflated layout contains the detail container, decided once in onCreate;
     * the row click handler uses it to choose between a fragment and an activity.
     */
    private boolean isTwoPane;
    /**
     * Only ever set to true, by either update callback; while it is false, and no offline or
     * failure state applies, the footer shows the Loading text.
     */
    private boolean modqueueLoaded = false;
    /**
     * Set by the fetch error callback and cleared at the start of each online onResume; the footer
     * checks it right after the offline flag.
     */
    private boolean loadFailed = false;
    /**
     * Recomputed on every onResume from the connectivity check; it outranks every other footer
     * state.
     */
    private boolean noConnection = false;
    /**
     * The ids on screen. They are marked as seen in onStop, so their "N" badges show while the list
     * is open, even when it is rebuilt.
     */
    private List<String> shownIds = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modqueueitem_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setTitle(getTitle());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The detail container exists only in the two-pane layout, so its presence is the test;
        // otherwise isTwoPane keeps its default of false.
        if (findViewById(R.id.modqueueitem_detail_container) != null) {
            isTwoPane = true;
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // shownIds stays null until the first list of ids arrives, so stopping before that marks
        // nothing but still saves the seen state.
        if (shownIds != null) {
            for (String id : shownIds) {
                RedditDataCache.getInstance().markSeen(id);
            }
        }
        // Seen marks are written out on stop, so the ids shown reach the next loadSeen from the
        // same preferences file.
        RedditDataCache.getInstance().saveSeen(getSharedPreferences("name.dxdy.inlinemoddingtools2.sharedsettingsfile", MODE_PRIVATE));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes by the name that both listeners return from getName, so updates stop arriving
        // while the activity is not in the foreground.
        RedditDataCache.getInstance().removeListener("ModqueueItemListActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.modqueueitem_list);

        // Offline: the flag is set before the adapter is attached, so the footer binds with the No
        // Connection text, and no fetch is attempted.
        if (!TextUtils.isNetworkConnected(this))
        {
            Snackbar.make(findViewById(android.R.id.content), "You're not connected to the internet.", Snackbar.LENGTH_LONG).show();
            noConnection = true;
            recyclerView.setAdapter(new ModqueueItemAdapter(this, null));
        }
        else
        {
            // The flags are cleared before the empty adapter is attached, so its footer shows
            // Loading (or the count-based text once a list has loaded) rather than an old failure.
            noConnection = false;
            loadFailed = false;
            recyclerView.setAdapter(new ModqueueItemAdapter(this, null));

            // A listener for later cache updates; an error here closes the activity, unlike the
            // fetch callback below.
            RedditDataCache.getInstance().addListener(new RedditDataCache.ModqueueUpdateListener() {
                @Override
                public void onUpdate(RedditDataCache.ModqueueEntry entry) {
                    modqueueLoaded = true;
                    showModqueueItems(entry.getIds());
                }

                @Override
                public void onError() {
                    Snackbar.make(findViewById(android.R.id.content), "Can't fetch modqueue!", Snackbar.LENGTH_LONG).show();
                    finish();
                }

                @Override
                public String getName() {
                    return "ModqueueItemListActivity";
                }
            });

            // The callback for this fetch: success rebuilds the list, while failure keeps the
            // activity open and turns the footer into the Failed message.
            RedditDataCache.getInstance().fetchModqueue(new RedditDataCache.ModqueueUpdateListener() {
                @Override
                public void onUpdate(RedditDataCache.ModqueueEntry entry) {
                    modqueueLoaded = true;
                    showModqueueItems(entry.getIds());
                }

                @Override
                public void onError() {
                    Snackbar.make(findViewById(android.R.id.content), "Can't fetch modqueue!", Snackbar.LENGTH_LONG).show();
                    loadFailed = true;
                    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.modqueueitem_list);
                    // Rebinding the current adapter makes the footer read loadFailed again through
                    // its weak reference to this activity.
                    recyclerView.getAdapter().notifyDataSetChanged();
                }

                @Override
                public String getName() {
                    return "ModqueueItemListActivity";
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the list from the given ids and keeps them for onStop to mark as seen. A null list
     * gives a footer-only adapter.
     */
    private void showModqueueItems(List<String> modqueueItemIds)
    {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.modqueueitem_list);
        assert recyclerView != null;

        // The seen state is reloaded from the preferences file before the new adapter binds any
        // row, so the N badges match what earlier onStop calls saved.
        RedditDataCache.getInstance().loadSeen(getSharedPreferences("name.dxdy.inlinemoddingtools2.sharedsettingsfile", MODE_PRIVATE));
        recyclerView.setAdapter(new ModqueueItemAdapter(this, modqueueItemIds));
        shownIds = modqueueItemIds;
    }

    public boolean isModqueueLoaded()
    {
        return modqueueLoaded;
    }

    public boolean hasLoadFailed() { return loadFailed; }

    public boolean hasNoConnection() {return noConnection; }

    /**
     * One row per queued id plus a trailing status footer. Ids without a valid cache entry become
     * null placeholders, so row positions stay aligned with the ids.
     */
    public class ModqueueItemAdapter
            extends RecyclerView.Adapter<ModqueueItemAdapter.ModqueueItemViewHolder> {

        private final List<RedditContribution> items = new ArrayList<>();

        /**
         * The footer reads the activity's flags through this. If it is cleared, every activity != null
         * test fails and the footer falls through to the item-count branch.
         */
        private final WeakReference<ModqueueItemListActivity> activityRef;

        /**
         * Looks up each id with getValidEntry. For ids [a, b, c] where only b has no valid entry,
         * items becomes [A, null, C]: three item rows plus the footer. A null id list leaves items
         * empty, so only the footer shows.
         */
        public ModqueueItemAdapter(ModqueueItemListActivity parent, List<String> itemIds) {

            if (itemIds != null) {
                for (String itemId : itemIds) {
                    Optional<RedditDataCache.CacheEntry> entry = RedditDataCache.getInstance().getValidEntry(itemId);
                    if (!entry.isPresent()) {
                        items.add(null);
                    } else {
                        items.add(((RedditDataCache.ContributionEntry) entry.get()).getContribution());
                    }
                }
            }

            activityRef = new WeakReference<ModqueueItemListActivity>(parent);
        }

        @Override
        public ModqueueItemViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.modqueueitem_list_content, parent, false);
            return new ModqueueItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ModqueueItemViewHolder holder, int position) {
            if (items != null) {
                // the extra last row is a status footer
                if (position == items.size()) {
                    holder.contribution = null;
                    holder.kindText.setText("");
                    ModqueueItemListActivity activity = activityRef.get();
                    if (activity != null && activity.hasNoConnection())
                    {
                        holder.headingText.setText("No Connection");
                        holder.infoText.setText("You're not connected to the internet.");
                    }
                    else if (activity != null && activity.hasLoadFailed())
                    {
                        holder.headingText.setText("Failed");
                        holder.infoText.setText("Couldn't load your modqueue. Are you connected to the internet?");
                    }
                    else if (activity != null && !activity.isModqueueLoaded())
                    {
                        holder.headingText.setText("Loading");
                        holder.infoText.setText("Currently loading your modqueue.");
                    }
                    else
                    {
                        // Count-based footer: 0 items gives the empty message, 1 to 4 hides the
                        // footer row, 19 or more gives Cropped, and 5 to 18 gives The End; for
                        // example, 12 items shows The End.
                        if (items.size() == 0)
                        {
                            holder.headingText.setText("Empty Modmail.");
                            holder.infoText.setText("Good work!");
                        }
                        else if (items.size() < 5)
                        {
                            holder.rootView.setVisibility(View.GONE);
                        }
                        else if (items.size() > 18)
                        {
                            holder.headingText.setText("Cropped");
                            holder.infoText.setText("Displaying only the 20 newest modqueue items.");
                        }
                        else {
                            holder.headingText.setText("The End");
                            holder.infoText.setText("There are no more items.");
                        }
                    }
                    holder.rootView.setOnClickListener(null);
                } else {
                    holder.contribution = items.get(position);
                    // A null placeholder from the constructor: the row shows an error message and
                    // has no click action.
                    if (holder.contribution == null)
                    {
                        holder.headingText.setText("Error");
                        holder.infoText.setText("Couldn't load this item.");
                        holder.rootView.setOnClickListener(null);
                    }
                    else {
                        // NSFW submissions show only a generic heading and note instead of their
                        // listing text.
                        if (holder.contribution instanceof RedditSubmissionContribution && ((RedditSubmissionContribution)holder.contribution).isNsfw())
                        {
                            holder.headingText.setText("Submission");
                            holder.infoText.setText("This is NSFW");
                        }
                        else {
                            Pair<String, String> listingInfo = items.get(position).generateListingInfo();
                            holder.headingText.setText(listingInfo.first);
                            holder.infoText.setText(Html.fromHtml(listingInfo.second));
                        }
                        // The N badge shows for ids the cache has not marked seen; marking happens
                        // only in onStop, so badges stay visible while the list is open.
                        if (!RedditDataCache.getInstance().isSeen(holder.contribution.getId())) {
                            holder.kindText.setText("N");
                            holder.kindText.setVisibility(View.VISIBLE);
                        } else {
                            holder.kindText.setVisibility(View.GONE);
                        }
                        holder.rootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String surroundingSubmissionId;
                                // A comment opens within its parent submission, so the submission
                                // id comes from the comment; a submission serves as its own
                                // surrounding submission.
                                if (holder.contribution instanceof RedditCommentContribution)
                                    surroundingSubmissionId = ((RedditCommentContribution) holder.contribution).getSubmissionId();
                                else
                                    surroundingSubmissionId = holder.contribution.getId();

                                // Both paths pass the same two ids; only the activity path also
                                // asks for the action buttons.
                                if (isTwoPane) {
                                    Bundle arguments = new Bundle();
                                    arguments.putString("item_id", holder.contribution.getId());
                                    arguments.putString("submission_id", surroundingSubmissionId);
                                    ModqueueItemDetailFragment fragment = new ModqueueItemDetailFragment();
                                    fragment.setArguments(arguments);
                                    getSupportFragmentManager().beginTransaction().replace(R.id.modqueueitem_detail_container, fragment).commit();
                                } else {
                                    Context context = v.getContext();
                                    Intent intent = new Intent(context, ModqueueItemDetailActivity.class);
                                    intent.putExtra("item_id", holder.contribution.getId());
                                    intent.putExtra("submission_id", surroundingSubmissionId);
                                    intent.putExtra("showButtons", true);

                                    context.startActivity(intent);
                                }
                            }
                        });
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // One extra row for the footer, so even an empty or null id list yields one row.
            return items.size() + 1;
        }

        public class ModqueueItemViewHolder extends RecyclerView.ViewHolder {
            public final View rootView;
            public final TextView headingText;
            public final TextView kindText;
            public final TextView infoText;
            /**
             * Set on every bind and read by the click listener when tapped, so a recycled holder
             * opens the item it currently shows.
             */
            public RedditContribution contribution;

            public ModqueueItemViewHolder(View view) {
                super(view);
                rootView = view;
                headingText = (TextView) view.findViewById(R.id.mql_heading);
                kindText = (TextView) view.findViewById(R.id.mql_kind);
                infoText = (TextView) view.findViewById(R.id.mql_info);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + infoText.getText() + "'";
            }
        }
    }
}
