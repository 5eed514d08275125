/*
 * Tests the souvenir ideas screen opened from the drawer: the list and its pictures,
 * pull-to-refresh, an empty answer, an idea without a picture, the detail activity, search, and a
 * search started before authentication has answered. Tests that need other data start their own
 * SouvenirApi from a JSON resource, point Configuration.souvinerApiBase at it through openIdeas,
 * and stop it in a finally block. filled waits for the two-row list, and name reads a row's title.
 * volleyThreads counts live Volley threads, to check that the screen keeps one request queue and
 * releases it when it closes. Native graphics mode gives real bitmap pixels, so a loaded picture
 * can be checked by colour value.
 */
package com.talrivel.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivel.AppRun;
import com.talrivel.R;
import com.talrivel.utils.Configuration;
import com.talrivel.stub.SouvenirApi;
import com.talrivel.activities.DashBoard;
import com.talrivel.activities.SouvinerIdeaDetailView;
import com.talrivel.activities.SouvinerSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Souvenir ideas from the drawer: the list from the souvenir API stand-in (two ideas), an idea's detail, search. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SouvinerIdeasFragmentTest {

    private static DashBoard openIdeas(String user) {
        // Null keeps the API base that registering set.
        return openIdeas(user, null);
    }

    /** Registers USER and opens the souvenir ideas from API (this run's stand-in when null). */
    private static DashBoard openIdeas(String user, SouvenirApi api) {
        DashBoard d = AppRun.register(user, "Ida Ideas");
        // Set after registering and before the drawer item is chosen, because choosing the item is
        // what starts the load.
        if (api != null) Configuration.souvinerApiBase = api.base(); // registering points the app at the run's stand-in
        // The drawer item is passed straight to onNavigationItemSelected, with no tap on the
        // drawer view.
        d.onNavigationItemSelected(((NavigationView) d.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_souvineridea));
        return d;
    }

    private static RecyclerView filled(final DashBoard d) throws Exception {
        // Returns null until the RecyclerView exists with exactly two children. A list of any
        // other size never passes.
        return AppRun.await(() -> {
            RecyclerView rc = d.findViewById(R.id.rcSouviner);
            return rc != null && rc.getChildCount() == 2 ? rc : null;
        });
    }

    /**
     * row is an index into the laid-out child views, not an adapter position.
     */
    private static String name(RecyclerView rc, int row) {
        return ((TextView) rc.getChildAt(row).findViewById(R.id.txtSouvName)).getText().toString();
    }

    @Test
    public void listShowsTheIdeasWithPicturesAndRefreshReloadsThem() throws Exception {
        DashBoard d = openIdeas("iidea1");
        RecyclerView rc = filled(d);
        assertEquals("Hand-painted tile", name(rc, 0));
        assertEquals("Olive wood spoon", name(rc, 1));
        // The status text stays hidden while there are ideas to show.
        assertEquals(View.GONE, d.findViewById(R.id.txtSouvinerStat).getVisibility());
        ImageView img = rc.getChildAt(1).findViewById(R.id.imgSouv);
        // The picture loads on its own schedule, so the test waits for a bitmap whose top-left
        // pixel has the expected colour value.
        AppRun.await(() -> img.getDrawable() instanceof BitmapDrawable // the stand-in's picture of the second idea
                && ((BitmapDrawable) img.getDrawable()).getBitmap().getPixel(0, 0) == 0xFF2E86C1);

        SwipeRefreshLayout refresh = d.findViewById(R.id.refreshIdeas);
        // The layout is put into its refreshing state first, as a real pull would, and then the
        // private listener is called through reflection to stand for the gesture.
        refresh.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh(); // the pull
        AppRun.await(() -> !refresh.isRefreshing()); // authenticated again; the list is being reloaded
        // The most recent dialog is taken to be the reload's loading dialog, and the test waits
        // for it to close.
        Dialog loading = ShadowDialog.getLatestDialog();
        AppRun.await(() -> !loading.isShowing());
        // Still two items after the reload, so reloading replaces the list instead of adding to
        // it.
        assertEquals(2, rc.getAdapter().getItemCount());
        assertEquals("Hand-painted tile", name(filled(d), 0));
    }

    @Test
    public void noIdeasSaysSo() throws Exception {
        // An answer with no ideas. The finally block stops the server even when the wait fails.
        SouvenirApi empty = SouvenirApi.start("src/test/resources/souvenir-no-ideas.json");
        try {
            DashBoard d = openIdeas("iidea0", empty);
            String none = d.getString(R.string.ideas_not_found);
            // Waits for the status text to show the ideas_not_found string.
            AppRun.await(() -> d.findViewById(R.id.txtSouvinerStat) != null
                    && none.equals(((TextView) d.findViewById(R.id.txtSouvinerStat)).getText().toString()));
        } finally {
            empty.stop();
        }
    }

    @Test
    public void refreshKeepsOneRequestQueueWhichEndsWithTheList() throws Exception {
        DashBoard d = AppRun.register("iidea5", "Ida Ideas");
        // Counts Volley threads before the screen opens, as a baseline.
        long before = volleyThreads();
        d.onNavigationItemSelected(((NavigationView) d.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_souvineridea));
        filled(d);
        // The count once the first list has loaded, with the screen's queue running.
        long open = volleyThreads();
        SwipeRefreshLayout refresh = d.findViewById(R.id.refreshIdeas);
        refresh.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        AppRun.await(() -> !refresh.isRefreshing());
        // A refresh adds no threads, so the screen keeps its existing request queue.
        assertEquals(open, volleyThreads());
        d.getSupportFragmentManager().popBackStackImmediate();
        // Once the screen leaves the back stack, the count must drop back to the baseline, so the
        // queue is stopped.
        AppRun.await(() -> volleyThreads() == before);
    }

    @Test
    public void anIdeaWithoutAPictureIsListed() throws Exception {
        // The resource holds one idea with no picture, so the test waits for exactly one row.
        SouvenirApi api = SouvenirApi.start("src/test/resources/souvenir-no-picture.json");
        try {
            DashBoard d = openIdeas("iidea6", api);
            RecyclerView rc = AppRun.await(() -> {
                RecyclerView r = d.findViewById(R.id.rcSouviner);
                return r != null && r.getChildCount() == 1 ? r : null;
            });
            assertEquals("Clay cup", name(rc, 0));
        } finally {
            api.stop();
        }
    }

    @Test
    public void tappingAnIdeaShowsItsDetail() throws Exception {
        DashBoard d = openIdeas("iidea2");
        filled(d).getChildAt(1).performClick();
        // The detail activity is built from the captured intent, because under Robolectric a
        // started activity is only recorded, not launched.
        Intent open = shadowOf(d).getNextStartedActivity();
        SouvinerIdeaDetailView detail = Robolectric.buildActivity(SouvinerIdeaDetailView.class, open).setup().get();
        assertEquals("Olive wood spoon", text(detail.findViewById(R.id.txtSouvDetailName)));
        // The price is shown with two decimals.
        assertEquals("9.50", text(detail.findViewById(R.id.txtSouvDetailPrice)));
        assertEquals("Old harbour street 4, Chania, Greece", text(detail.findViewById(R.id.txtSouvDetailPlace)));
        assertEquals("A cooking spoon carved from one piece of olive wood.", text(detail.findViewById(R.id.txtSouvDetailDesc)));
    }

    @Test
    public void searchListsTheMatchesAndSaysWhenNoneMatch() throws Exception {
        DashBoard d = openIdeas("iidea3");
        filled(d);
        // "WOOD" finds "Olive wood spoon", so matching ignores case.
        SouvinerSearchActivity search = search(d, "WOOD");
        RecyclerView found = search.findViewById(R.id.rcSouvSearch);
        AppRun.await(() -> found.getAdapter().getItemCount() == 1);
        assertEquals("Olive wood spoon", name(found, 0));
        // The second search runs in the same activity, and its result must empty the list and show
        // the souviner_search_none text.
        AppRun.type(search, R.id.edtSouvSearch, "glacier");
        search.findViewById(R.id.btnSouvSearch).performClick();
        AppRun.await(() -> found.getAdapter().getItemCount() == 0);
        assertEquals(search.getString(R.string.souviner_search_none), text(search.findViewById(R.id.txtSouvSearchStat)));
    }

    @Test
    public void searchBeforeTheTokenArrivesIsRefused() throws Exception {
        DashBoard d = openIdeas("iidea4");
        // The pending transactions are run so the fragment's view exists, and search is tapped at
        // once, before the authentication answer can arrive.
        d.getSupportFragmentManager().executePendingTransactions();
        SouvinerSearchActivity search = search(d, "tile"); // tapped before the authentication answer came
        // "bearer null" shows the token was still null when the search intent was built.
        assertEquals("bearer null", search.getIntent().getStringExtra("TOKEN"));
        TextView stat = search.findViewById(R.id.txtSouvSearchStat);
        String failed = search.getString(R.string.souviner_search_failed);
        // Waits for the souviner_search_failed text, and the list must stay empty.
        AppRun.await(() -> failed.equals(text(stat)));
        assertEquals(0, ((RecyclerView) search.findViewById(R.id.rcSouvSearch)).getAdapter().getItemCount());
    }

    private static SouvinerSearchActivity search(DashBoard d, String keyword) {
        // Taps the search card, builds the started search activity from its intent, types the
        // keyword and taps search. It returns without waiting for results.
        d.findViewById(R.id.cardSearch).performClick();
        Intent open = shadowOf(d).getNextStartedActivity();
        SouvinerSearchActivity search = Robolectric.buildActivity(SouvinerSearchActivity.class, open).setup().get();
        AppRun.type(search, R.id.edtSouvSearch, keyword);
        search.findViewById(R.id.btnSouvSearch).performClick();
        return search;
    }

    private static long volleyThreads() {
        // Counts live threads whose class belongs to the com.android.volley package, which covers
        // the request queue's dispatcher threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().startsWith("com.android.volley.")).count();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }
}
