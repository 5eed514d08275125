/*
 * Opens DashBoard from browsable VIEW links and checks which page and toast each link gives. It
 * also checks the start-up location check in two device states: GPS off with no fix, where the
 * settings request fails and no position is read, and a known GPS fix, which DashBoard reads and
 * logs under the tag "lat". Each test sets location state on the LocationManager shadow before
 * AppRun.register builds the dashboard, because the check runs as DashBoard starts.
 */
package com.talrivel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.fendavan.sdk.RokoMobi;
import com.talrivel.AppRun;
import com.talrivel.R;
import com.talrivel.fragments.AddTripFragment;
import com.talrivel.fragments.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** DashBoard opened from a vanity link, and its location check on start. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkLocationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aLinkOpensThePageItNamesAndOneWithoutAPageStaysHome() {
        AppRun.register("j_link", "Jay Link");
        // RokoMobi keeps the settings of the first test in this JVM that started it, maybe with another backend.
        RokoMobi.getSettings().apiUrl = AppRun.sdk.url();
        // The welcome link must end on AddTripFragment, and its toast is the link followed by "
        // (opened from a link)".
        DashBoard welcome = open("https://go.talrivel.example/welcome");
        AppRun.until("the add-trip page", () -> shown(welcome) instanceof AddTripFragment);
        assertEquals("https://go.talrivel.example/welcome (opened from a link)", ShadowToast.getTextOfLatestToast());

        DashBoard promo = open("https://go.talrivel.example/welcome10");
        // The welcome10 link names no page: the test waits for its toast, which starts with the
        // link, then requires the home page to still be shown.
        AppRun.until("the promo link's toast", () -> ShadowToast.getTextOfLatestToast().startsWith("https://go.talrivel.example/welcome10"));
        assertTrue(shown(promo) instanceof HomeFragment);
    }

    @Test
    public void withoutAPositionTheLocationSettingsAreAskedAndTheirAnswerReadsTheNewPosition() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is off and no last fix is set, so DashBoard starts without a position.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        DashBoard dashBoard = AppRun.register("j_noloc", "Jay Nowhere");
        // The settings request goes through GoogleApiClient, which fails to connect without Google Play services;
        // the settings answer never comes, so no dialog opens and DashBoard goes on without a position.
        AppRun.until("the client's end", () -> !ShadowLog.getLogsForTag("location").isEmpty());
        // The first "location" log is "failed", no settings activity was started, and no latitude
        // was logged.
        assertEquals("failed", ShadowLog.getLogsForTag("location").get(0).msg);
        assertNull(shadowOf(dashBoard).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("lat").isEmpty());

        // location turned on afterwards: the settings answer reads the new position
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.5);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The settings answer is delivered by hand with request code 1000, RESULT_OK and no data
        // intent. GPS is now on with a fix at latitude 47.5, so the handler has to read the
        // position from LocationManager itself.
        dashBoard.onActivityResult(1000, Activity.RESULT_OK, null);
        // latitude is a private field, so it is read by reflection; the delta of 0 demands exactly
        // 47.5.
        Field latitude = DashBoard.class.getDeclaredField("latitude");
        latitude.setAccessible(true);
        assertEquals(47.5, latitude.getDouble(dashBoard), 0);
    }

    @Test
    public void withAPositionDashBoardReadsItAndGoesOn() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.72);
        here.setLongitude(-9.14);
        // A last known GPS fix exists before registration, so the start-up check finds a position.
        // Nothing is logged under "location", and the first "lat" log is the latitude as text,
        // "38.72".
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        AppRun.register("j_loc", "Jay Here");
        assertTrue(ShadowLog.getLogsForTag("location").isEmpty());
        assertEquals("38.72", ShadowLog.getLogsForTag("lat").get(0).msg);
    }

    private DashBoard open(String link) {
        // The assertion checks that the manifest routes this browsable link to DashBoard. The
        // activity is then built from the same intent with its class set explicitly, and setup
        // drives it through create, start and resume.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(DashBoard.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return Robolectric.buildActivity(DashBoard.class, view.setClass(app, DashBoard.class)).setup().get();
    }

    /**
     * The fragment now in fragment_layout, or null when none is there.
     */
    private static Fragment shown(DashBoard dashBoard) {
        return dashBoard.getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
    }
}
