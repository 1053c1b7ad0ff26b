/*
 * Robolectric tests of the modqueue list: how rows and the footer read in each load state, and
 * where a tap leads. laidOut forces a layout so the RecyclerView has child views to read, and row
 * turns a row into a compact string. bind and footer bind single rows of a fresh adapter, so
 * footer texts can be checked for any item count without loading that many items.
 */
package name.dxdy.inlinemoddingtools2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import name.dxdy.inlinemoddingtools2.ModqueueItemListActivity.ModqueueItemAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class ModqueueListTest extends RedditTestBase {

    static RecyclerView laidOut(ModqueueItemListActivity list) {
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.modqueueitem_list);
        // A width of exactly 1080 px and up to 20000 px of height leave room for every row, so all
        // of them exist as children after layout.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, 20000);
        return rv;
    }

    /** "heading|info" of a row, "-" for a hidden row, with "N|" in front when the badge shows. */
    static String row(View row) {
        TextView kind = (TextView) row.findViewById(R.id.mql_kind);
        if (row.getVisibility() != View.VISIBLE) return "-";
        return (kind.getVisibility() == View.VISIBLE && kind.length() > 0 ? kind.getText() + "|" : "")
                + ((TextView) row.findViewById(R.id.mql_heading)).getText() + "|" + ((TextView) row.findViewById(R.id.mql_info)).getText();
    }

    /** Binds row {@code position} of a fresh adapter over the ids, the way the list's RecyclerView does. */
    static String bind(ModqueueItemListActivity list, List<String> ids, int position) {
        // ModqueueItemAdapter is an inner class, so it is created through the activity instance.
        ModqueueItemAdapter adapter = list.new ModqueueItemAdapter(list, ids);
        // A single holder is created and bound directly, with no layout pass; every position, the
        // footer included, is bound into it.
        ModqueueItemAdapter.ModqueueItemViewHolder holder = adapter.createViewHolder((RecyclerView) list.findViewById(R.id.modqueueitem_list), 0);
        adapter.bindViewHolder(holder, position);
        return row(holder.rootView);
    }

    static String footer(ModqueueItemListActivity list, int items) {
        // Position items is one past the last id, which is the footer row. Only the count of ids
        // matters, and the first field of the row string is the footer's heading.
        return bind(list, Collections.nCopies(items, "t3_gone"), items).split("\\|")[0];
    }

    @Test
    public void listShowsTheModqueueAndATapOpensTheItem() throws Exception {
        signIn();
        ActivityController<ModqueueItemListActivity> controller = Robolectric.buildActivity(ModqueueItemListActivity.class).setup();
        ModqueueItemListActivity list = controller.get();
        // Seven adapter items: six modqueue entries and the footer.
        waitUntil(() -> ((RecyclerView) list.findViewById(R.id.modqueueitem_list)).getAdapter().getItemCount() == 7);
        RecyclerView rv = laidOut(list);
        assertEquals(7, rv.getChildCount());
        assertEquals("N|Comment in Useful resources list|2 reports, 1 point\n/r/imt_othersub, /u/spammer123", row(rv.getChildAt(0)));
        assertEquals("N|Comment in Welcome to imt_testsub: read this first|1 report, 1 point\n/r/imt_testsub, /u/spammer123", row(rv.getChildAt(1)));
        assertEquals("N|Cheap pills here!!! best prices online|3 reports, 1 point\n/r/imt_testsub, /u/spammer123", row(rv.getChildAt(2)));
        assertEquals("N|Question about the rules?|1 report, 2 points\n/r/imt_othersub, /u/regular_user", row(rv.getChildAt(3)));
        assertEquals("N|Submission|This is NSFW", row(rv.getChildAt(5)));
        assertEquals("The End|There are no more items.", row(rv.getChildAt(6)));

        // Shown once, the items are seen: the next display has no badge.
        controller.pause().stop().restart().resume();
        assertEquals("Submission|This is NSFW", row(laidOut(list).getChildAt(5)));

        rv = laidOut(list);
        // Row 1 is comment t1_9c0004 in the welcome thread, and its tap must carry the item id,
        // the submission id and showButtons.
        rv.getChildAt(1).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ModqueueItemDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("t1_9c0004", intent.getStringExtra("item_id"));
        assertEquals("t3_8ts001", intent.getStringExtra("submission_id"));
        assertTrue(intent.getBooleanExtra("showButtons", false));
    }

    @Test
    public void footerFollowsTheLoadStateAndTheItemCount() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ModqueueItemListActivity offline = Robolectric.buildActivity(ModqueueItemListActivity.class).setup().get();
        assertNotNull(findByText(offline.getWindow().getDecorView(), "You're not connected to the internet."));
        assertEquals("No Connection", footer(offline, 0));

        shadowOf(cm).setActiveNetworkInfo(network);
        List<Runnable> background = new ArrayList<>();
        // Background tasks are collected instead of run, so the first layout catches the Loading
        // footer.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<ModqueueItemListActivity> signedOut = Robolectric.buildActivity(ModqueueItemListActivity.class).setup();
        assertEquals("Loading|Currently loading your modqueue.", row(laidOut(signedOut.get()).getChildAt(0)));
        while (!background.isEmpty()) background.remove(0).run();
        // The tasks ran by hand while not signed in, so the load fails. Resetting restores normal
        // execution for the rest of the test.
        ShadowPausedAsyncTask.reset();
        waitUntil(signedOut.get()::hasLoadFailed);
        assertNotNull(findByText(signedOut.get().getWindow().getDecorView(), "Can't fetch modqueue!"));
        assertEquals("Failed", row(laidOut(signedOut.get()).getChildAt(0)).split("\\|")[0]);
        signedOut.pause();

        signIn();
        ModqueueItemListActivity list = Robolectric.buildActivity(ModqueueItemListActivity.class).setup().get();
        waitUntil(list::isModqueueLoaded);
        // Footer heading by item count once loaded: 0 gives "Empty Modmail.", 4 a hidden footer, 5
        // "The End" and 19 "Cropped".
        assertEquals("Empty Modmail.", footer(list, 0));
        assertEquals("-", footer(list, 4));
        assertEquals("The End", footer(list, 5));
        assertEquals("Cropped", footer(list, 19));
    }
}
