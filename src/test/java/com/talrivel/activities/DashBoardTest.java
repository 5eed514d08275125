/*
 * Registers a new user through AppRun, then selects each item of the DashBoard's navigation drawer
 * except logout, running queued work after each one. Each item must leave a fragment in
 * fragment_layout or start an activity.
 */
package com.talrivel.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.talrivel.AppRun;
import com.talrivel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Register from the start, reach the dashboard and open each drawer item. */
@RunWith(RobolectricTestRunner.class)
public class DashBoardTest {

    @Test
    public void registerThenOpenEveryDrawerItem() {
        DashBoard dashBoard = AppRun.register("dora", "Dora Drawer");
        Menu menu = ((NavigationView) dashBoard.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Logout is left out of the walk; every other item must show something.
            if (item.getItemId() == R.id.nav_logout) continue;
            dashBoard.onNavigationItemSelected(item);
            AppRun.idle();
            Fragment shown = dashBoard.getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
            // getNextStartedActivity removes the intent it returns, so an activity started by one
            // item is not counted again for a later item.
            boolean opened = shown != null || shadowOf(dashBoard).getNextStartedActivity() != null;
            assertTrue(item.getTitle() + " shows nothing", opened);
        }
        assertNotNull(dashBoard.getSupportFragmentManager().findFragmentById(R.id.fragment_layout));
    }
}
