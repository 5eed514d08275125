/*
 * Drives the app's account screens end to end under Robolectric. Each test registers a fresh user
 * through AppRun, then acts through the dashboard drawer with select. Results are checked in three
 * places: App42Store, the Pref values the app keeps, and the events and sessions the SDK backend
 * recorded. The helpers answer, picture, avatar and doc seed the App42 store directly. waitFor,
 * assertShows and event poll for asynchronous results, idling the main looper between checks, and
 * quickEvents runs before every test so analytics events arrive within those waits.
 */
package com.talrivel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.analytics.RokoLogger;
import com.google.gson.JsonObject;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Store;
import com.shephertz.app42.paas.sdk.android.avatar.Avatar;
import com.shephertz.app42.paas.sdk.android.user.User;
import com.talrivel.AppRun;
import com.talrivel.R;
import com.talrivel.fragments.AboutFragment;
import com.talrivel.fragments.ProfileFragment;
import com.talrivel.fragments.TermsAndConditionsFragment;
import com.talrivel.utils.Configuration;
import com.talrivel.utils.MainApplication;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.tramsun.libs.prefcompat.Pref;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Account and profile: sign-in, log out, profile, about, terms, tutorial and share, each run from SignInActivity and the drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

    /**
     * Lowers RokoLogger.TRACKING_INTERVAL to 200 before each test so queued events are sent well
     * within waitFor's limit of about 10 s (100 tries, 100 ms apart).
     */
    @Before
    public void quickEvents() {
        RokoLogger.TRACKING_INTERVAL = 200;
    }

    @Test
    public void registerThenSignInAgain() {
        AppRun.register("e-rita", "Rita Reg");
        // Registration alone sets LOGGED_IN to 1.
        assertEquals(1, Pref.getInt("LOGGED_IN"));
        // With LOGGED_IN still 1, a new SignInActivity starts the dashboard and finishes on its
        // own; AppRun.dashBoard asserts that started intent.
        SignInActivity still = Robolectric.buildActivity(SignInActivity.class).setup().get();
        AppRun.dashBoard(still);
        assertTrue("a signed-in user goes straight on", still.isFinishing());

        // Clearing the flag and the cached name forces signIn to fetch the name from the server,
        // which the next two assertions prove.
        Pref.putInt("LOGGED_IN", 0);
        Pref.putString("NAME", null);
        DashBoard dashBoard = AppRun.signIn("e-rita");
        assertEquals("Rita Reg", Pref.getString("NAME"));
        assertEquals("Rita Reg", text(dashBoard, R.id.navFname));
    }

    @Test
    public void signInRefusesWrongPasswordAndEmptyFields() {
        AppRun.register("e-walt", "Walt Wrong");
        Pref.putInt("LOGGED_IN", 0);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        AppRun.type(signIn, R.id.edtSignInUserName, "e-walt");
        AppRun.type(signIn, R.id.edtSignInPassword, "not-his");
        signIn.findViewById(R.id.btnSignIn).performClick();
        AppRun.idle();
        // A wrong password leaves the user on the screen with the signin_wrong toast.
        assertEquals(signIn.getString(R.string.signin_wrong), ShadowToast.getTextOfLatestToast());

        // A password of a single space is refused like an empty one, with the error set on the
        // password field.
        AppRun.type(signIn, R.id.edtSignInPassword, " ");
        signIn.findViewById(R.id.btnSignIn).performClick();
        assertEquals(signIn.getString(R.string.signin_required),
                ((EditText) signIn.findViewById(R.id.edtSignInPassword)).getError().toString());

        // Registering without a name puts the error on the name field. The lines after it prove no
        // App42 user was created, no activity started and LOGGED_IN stayed 0.
        AppRun.type(signIn, R.id.edtSignInUserName, "e-wendy");
        AppRun.type(signIn, R.id.edtSignInPassword, "e-wendy-pw");
        AppRun.type(signIn, R.id.edtSignInEmail, "e-wendy@mail.example");
        signIn.findViewById(R.id.btnRegister).performClick();
        assertEquals(signIn.getString(R.string.signin_required),
                ((EditText) signIn.findViewById(R.id.edtSignInName)).getError().toString());
        assertFalse(App42Store.USERS.containsKey("e-wendy"));
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertEquals(0, Pref.getInt("LOGGED_IN"));
    }

    @Test
    public void drawerHeaderShowsNameEmailAndAvatar() throws Exception {
        AppRun.register("e-hana", "Hana Head");
        // The avatar is set in the store after registration, as if from another device, so the
        // header must fetch it from the server.
        avatar("e-hana", Color.GREEN);
        // LOGGED_IN is still 1, so a new sign-in screen goes straight to a freshly built
        // dashboard.
        DashBoard dashBoard = AppRun.dashBoard(Robolectric.buildActivity(SignInActivity.class).setup().get());
        assertEquals("Hana Head", text(dashBoard, R.id.navFname));
        assertEquals("e-hana@mail.example", text(dashBoard, R.id.navEmail));
        assertShows(header(dashBoard), Color.GREEN);
    }

    @Test
    public void logOutDeletesTheDeviceTokenAndEndsTheSdkSession() throws Exception {
        DashBoard dashBoard = AppRun.register("e-lou", "Lou Out");
        // The device token and the SDK sign-in both arrive asynchronously after registration, so
        // the test waits for both before logging out.
        waitFor(() -> !Pref.getString("DEVICE_TOKEN").isEmpty() && !RokoAccount.anonymous());
        String token = Pref.getString("DEVICE_TOKEN");
        // Kept so the test can later check that the backend no longer lists this session.
        final String session = RokoMobi.getSettings().authSession;
        assertTrue(App42Store.TOKENS.get("e-lou").contains(token));

        // A non-empty picture value lets the test see that logout clears it.
        Pref.putString("USER_CURRENT_DP", "file:///lou.png"); // as an avatar leaves it
        select(dashBoard, R.id.nav_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertFalse(App42Store.TOKENS.get("e-lou").contains(token));
        // Joining the two prefs makes one assertion show both; "|" means both were cleared to
        // empty strings.
        assertEquals("|", Pref.getString("USER_NAME") + "|" + Pref.getString("USER_CURRENT_DP"));
        assertEquals(0, Pref.getInt("LOGGED_IN"));
        assertTrue(dashBoard.isFinishing());
        assertEquals(SignInActivity.class.getName(), shadowOf(dashBoard).getNextStartedActivity().getComponent().getClassName());
        // The SDK logout finishes after the dashboard closes, so the test waits until the user is
        // anonymous and the saved session key is gone from the backend.
        waitFor(() -> RokoAccount.anonymous() && !hasSession(session));
    }

    @Test
    public void logOutGoesOnWhenTheServerHasNoTokenOfThisDevice() throws Exception {
        DashBoard dashBoard = AppRun.register("e-lea", "Lea Left");
        waitFor(() -> !Pref.getString("DEVICE_TOKEN").isEmpty());
        // With the token list emptied, logout must still reset LOGGED_IN and close the dashboard
        // instead of stopping on the failed token removal.
        App42Store.TOKENS.get("e-lea").clear(); // the push server dropped it
        select(dashBoard, R.id.nav_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals(0, Pref.getInt("LOGGED_IN"));
        assertTrue(dashBoard.isFinishing());
    }

    @Test
    public void deniedStorageIsAskedOncePerScreen() throws Exception {
        AppRun.register("e-dee", "Dee Deny");
        // Storage is denied before the dashboard is built, so the dashboard asks on start. deny
        // refuses that request, and opening profile editing must then ask exactly once more.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        DashBoard dashBoard = AppRun.dashBoard(Robolectric.buildActivity(SignInActivity.class).setup().get());
        deny(dashBoard);
        select(dashBoard, R.id.nav_profile);
        dashBoard.findViewById(R.id.editBtn).performClick();
        AppRun.idle();
        deny(dashBoard);
    }

    @Test
    public void profileShowsInfoCountersAndOpensTheAvatar() throws Exception {
        DashBoard dashBoard = AppRun.register("e-pia", "Pia Prof");
        String url = avatar("e-pia", Color.BLUE);
        // Reads the user back through the App42 client, sets a mobile number on the profile and
        // saves it, so the profile screen can show it.
        User user = (User) answer(cb -> App42API.buildUserService().getUser("e-pia", cb));
        user.getProfile().setMobile("555-0101");
        answer(cb -> App42API.buildUserService().createOrUpdateProfile(user, cb));
        // Two delivered gifts, one undelivered gift and one delivered trip yield the counters 2
        // and 1 below, so only delivered documents are counted.
        doc("gift", 1);
        doc("gift", 1);
        doc("gift", 0);
        doc("trip", 1);

        select(dashBoard, R.id.nav_profile);
        // Advances the looper clock by 2 s so the profile's delayed loading runs before the fields
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Pia Prof", text(dashBoard, R.id.profileName));
        assertEquals("e-pia@mail.example", text(dashBoard, R.id.emailID));
        assertEquals("555-0101", text(dashBoard, R.id.mobiletext));
        assertEquals("2", text(dashBoard, R.id.txtGiftsCount));
        assertEquals("1", text(dashBoard, R.id.txtTripsCount));
        // The profile screen marks its data as fetched and caches the name under Profile_Data.
        assertEquals(1, Pref.getInt("PROFILE_DATA_FETCHED"));
        assertEquals("Pia Prof", Pref.from("Profile_Data").getString("name"));

        dashBoard.findViewById(R.id.profile_image).performClick();
        // Tapping the profile picture opens FullImageViewActivity with IMG_TYPE "serverImg", and
        // the application keeps the avatar URL as giftpic1.
        Intent full = shadowOf(dashBoard).getNextStartedActivity();
        assertEquals(FullImageViewActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("serverImg", full.getStringExtra("IMG_TYPE"));
        assertEquals(url, MainApplication.getInstance().getGiftpic1());
    }

    @Test
    public void updateProfileSavesNameMobileAndNewAvatarAfterACancelledGiftCrop() throws Exception {
        DashBoard dashBoard = AppRun.register("e-uma", "Uma Upd");
        // A gift picture is picked on Add Gift, then its crop is cancelled.
        select(dashBoard, R.id.nav_addGift);
        dashBoard.findViewById(R.id.imgGift).performClick();
        // The picker result carries the picture under "image_uris", after which the dashboard asks
        // to crop it; the cancelled crop must not disturb the avatar flow later in this test.
        IntentForResult pick = shadowOf(dashBoard).getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(picture("gift", Color.YELLOW)));
        shadowOf(dashBoard).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("image_uris", uris));
        IntentForResult giftCrop = shadowOf(dashBoard).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, giftCrop.requestCode);
        shadowOf(dashBoard).receiveResult(giftCrop.intent, Activity.RESULT_CANCELED, null);

        select(dashBoard, R.id.nav_profile);
        dashBoard.findViewById(R.id.editBtn).performClick();
        AppRun.idle();
        View avatar = dashBoard.findViewById(R.id.update_profile_image);
        // The avatar is driven by a raw down and up touch pair at (1, 1), both with the same
        // timestamp, rather than by performClick.
        long now = SystemClock.uptimeMillis();
        avatar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        avatar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        IntentForResult chooser = shadowOf(dashBoard).getNextStartedActivityForResult();
        // The avatar picker is a chooser started for result, with request code 121, wrapping an
        // ACTION_PICK intent.
        assertEquals(121, chooser.requestCode);
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(dashBoard).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("me", Color.RED))));
        IntentForResult crop = shadowOf(dashBoard).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        // A real CropImageActivity is built from the crop intent and its OK button pressed by
        // label; its result code and intent are then handed back to the dashboard as the crop
        // result.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        click(cropper.getWindow().getDecorView(), cropper.getString(android.R.string.ok));
        shadowOf(dashBoard).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        AppRun.type(dashBoard, R.id.updateName, "Uma Updated");
        AppRun.type(dashBoard, R.id.updateMobNum, "555-0102");
        dashBoard.findViewById(R.id.updateBtn).performClick();
        AppRun.idle();
        assertEquals(dashBoard.getString(R.string.updated_Successfully), ShadowToast.getTextOfLatestToast());
        User user = (User) answer(cb -> App42API.buildUserService().getUser("e-uma", cb));
        assertEquals("Uma Updated", user.getProfile().getFirstName());
        assertEquals("555-0102", user.getProfile().getMobile());
        Avatar current = (Avatar) answer(cb -> App42API.buildAvatarService().getCurrentAvatar("e-uma", cb));
        // After saving, the pref must hold exactly the URL of the avatar the server now reports as
        // current.
        assertEquals(current.getURL(), Pref.getString("USER_CURRENT_DP"));
        // The update keeps the profile fragment in place, and the header picks up the new red
        // picture.
        assertTrue(dashBoard.getSupportFragmentManager().findFragmentById(R.id.fragment_layout) instanceof ProfileFragment);
        assertShows(header(dashBoard), Color.RED);
    }

    @Test
    public void changePasswordChecksThenSaveWithoutPicture() throws Exception {
        DashBoard dashBoard = AppRun.register("e-pat", "Pat Pass");
        select(dashBoard, R.id.nav_profile);
        dashBoard.findViewById(R.id.editBtn).performClick();
        AppRun.idle();
        dashBoard.findViewById(R.id.lblChangePswd).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_oldPwd)).setText("e-pat-pw");
        // With only the old password filled in, the error lands on the new-password layout.
        dialog.findViewById(R.id.updatePwd).performClick();
        assertEquals(dashBoard.getString(R.string.required_field),
                ((TextInputLayout) dialog.findViewById(R.id.edit_layout_newPwd)).getError().toString());

        ((EditText) dialog.findViewById(R.id.edit_newPwd)).setText("new-pw");
        ((EditText) dialog.findViewById(R.id.edit_RepeatPwd)).setText("new-pv");
        // The new and repeated passwords differ by one letter, so the dialog refuses with a toast.
        dialog.findViewById(R.id.updatePwd).performClick();
        assertEquals(dashBoard.getString(R.string.password_do_not_match), ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.edit_RepeatPwd)).setText("new-pw");
        dialog.findViewById(R.id.updatePwd).performClick();
        AppRun.idle();
        assertEquals(dashBoard.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        // The changed password must not be stored in prefs.
        assertEquals("the password is not kept on the device", "", Pref.getString("PSWD"));
        // answer throws if authentication fails, so this line proves the server now takes the new
        // password.
        answer(cb -> App42API.buildUserService().authenticate("e-pat", "new-pw", cb));

        AppRun.type(dashBoard, R.id.updateMobNum, "555-0103");
        // Saving with no new picture must update the mobile number and keep the first name given
        // at registration.
        dashBoard.findViewById(R.id.updateBtn).performClick();
        AppRun.idle();
        assertEquals(dashBoard.getString(R.string.updated_Successfully), ShadowToast.getTextOfLatestToast());
        User user = (User) answer(cb -> App42API.buildUserService().getUser("e-pat", cb));
        assertEquals("555-0103", user.getProfile().getMobile());
        assertEquals("Pat Pass", user.getProfile().getFirstName());
    }

    @Test
    public void aboutTermsAndTheTutorial() throws Exception {
        DashBoard dashBoard = AppRun.register("e-abe", "Abe About");
        select(dashBoard, R.id.nav_about);
        assertTrue(dashBoard.getSupportFragmentManager().findFragmentById(R.id.fragment_layout) instanceof AboutFragment);
        // Selecting About also sets the activity title.
        assertEquals(dashBoard.getString(R.string.about_title), dashBoard.getTitle().toString());

        select(dashBoard, R.id.nav_terms);
        assertTrue(dashBoard.getSupportFragmentManager().findFragmentById(R.id.fragment_layout) instanceof TermsAndConditionsFragment);
        // The terms page is a bundled asset loaded into a WebView, and opening the asset fails if
        // it is missing.
        assertEquals("file:///android_asset/terms.htm", shadowOf((WebView) dashBoard.findViewById(R.id.mybrowser)).getLastLoadedUrl());
        dashBoard.getAssets().open("terms.htm").close();

        select(dashBoard, R.id.nav_tutorial);
        IntentForResult started = shadowOf(dashBoard).getNextStartedActivityForResult();
        // The tutorial is built from the intent the dashboard started, with seven pages; six Next
        // clicks move from page 0 to page 6, the last one.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, started.intent).setup().get();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.activity_help_view_pager);
        assertEquals(7, pager.getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            click(tutorial.getWindow().getDecorView(), "Next");
        }
        assertEquals(6, pager.getCurrentItem());
        tutorial.findViewById(R.id.activity_tutorial_done).performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
        // Both the last screen and the Done tap must reach the backend as events.
        waitFor(() -> event("Screen Seven") && event("Done"));
    }

    @Test
    public void shareLogsTheChosenChannel() throws Exception {
        DashBoard dashBoard = AppRun.register("e-sam", "Sam Share");
        select(dashBoard, R.id.nav_share);
        Intent chooser = shadowOf(dashBoard).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the app's Play Store link.
        assertEquals("https://play.google.com/store/apps/details?id=com.talrivel", share.getStringExtra(Intent.EXTRA_TEXT));
        IntentSender chosen = null; // its extra's name differs between Android versions
        // Takes whichever extra is an IntentSender; if several were present, the last one read
        // would win.
        for (String key : chooser.getExtras().keySet()) {
            if (chooser.getExtras().get(key) instanceof IntentSender) chosen = (IntentSender) chooser.getExtras().get(key);
        }
        // Firing the sender with EXTRA_CHOSEN_COMPONENT plays the user's pick of a mail app; the
        // logged event name joins "Share" with that component's short class name.
        chosen.sendIntent(dashBoard, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("org.mail.app", "org.mail.app.ComposeActivity")), null, null);
        AppRun.idle();
        waitFor(() -> event("Share ComposeActivity"));
    }

    // helpers

    private interface Call {
        /**
         * Lets each call site pass the App42 callback through a lambda.
         */
        void run(App42CallBack callBack);
    }

    /** The answer of one call to the App42 stand-in (it answers on the calling thread); fails on an error. */
    private static Object answer(Call call) {
        // Works only because the App42 client answers on the calling thread; if neither callback
        // ran before returning, the result would be null.
        final Object[] out = new Object[1];
        call.run(new App42CallBack() {
            public void onSuccess(Object response) {
                out[0] = response;
            }

            public void onException(Exception ex) {
                // Rethrowing as AssertionError makes a failed call fail the test at that line.
                throw new AssertionError(ex);
            }
        });
        return out[0];
    }

    /** A picture of one colour saved as a PNG file. */
    private static File picture(String name, int color) throws Exception {
        // Written to the app's cache directory; the same name overwrites the earlier file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        // A plain 120 by 90 image of a single colour, so its centre pixel is that colour, which is
        // what assertShows samples.
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Gives USER an avatar of one colour in the App42 store (set on another device); returns its URL. */
    private static String avatar(String user, int color) throws Exception {
        File file = picture(user, color);
        // The user id also serves as the avatar name, with an empty description.
        return ((Avatar) answer(cb -> App42API.buildAvatarService().createAvatar(user, user, file.getPath(), "", cb))).getURL();
    }

    /** A gift or trip document of the signed-in user, delivered or not. */
    private static void doc(String type, int delivered) throws Exception {
        // The username comes from USER_NAME, so the document belongs to the signed-in user;
        // delivered is 1 or 0.
        JSONObject json = new JSONObject().put("username", Pref.getString("USER_NAME")).put("type", type)
                .put("successfullyDelivered", delivered);
        answer(cb -> App42API.buildStorageService().insertJSONDocument(Configuration.dbName, Configuration.collectionName, json, cb));
    }

    /** Denies the permission request DASHBOARD shows, confirms the denied message and checks it is not asked again. */
    private static void deny(DashBoard dashBoard) {
        // Takes the last recorded request, answers every permission in it as denied by calling
        // onRequestPermissionsResult directly, and accepts the explanation dialog. assertSame then
        // proves no new request was recorded.
        ShadowActivity.PermissionsRequest asked = shadowOf(dashBoard).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        dashBoard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        AppRun.idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertSame("asked again", asked, shadowOf(dashBoard).getLastRequestedPermission());
    }

    private static void select(DashBoard dashBoard, int item) {
        // Calls the dashboard's drawer handler directly with the real menu item, then idles so the
        // fragment transaction commits.
        dashBoard.onNavigationItemSelected(((NavigationView) dashBoard.findViewById(R.id.nav_view)).getMenu().findItem(item));
        AppRun.idle();
    }

    private static String text(DashBoard dashBoard, int id) {
        return ((TextView) dashBoard.findViewById(id)).getText().toString();
    }

    private static ImageView header(DashBoard dashBoard) {
        // The header is the drawer's first header view.
        return (ImageView) ((NavigationView) dashBoard.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.profile_image);
    }

    /** Waits for Picasso to put a picture of about COLOR into VIEW. */
    private static void assertShows(final ImageView view, final int color) throws Exception {
        // Compares the centre pixel with the colour by summing the absolute red, green and blue
        // differences. A sum under 30 counts as a match: a pixel of (0, 250, 5) against pure green
        // (0, 255, 0) sums to 10 and passes.
        waitFor(() -> {
            Drawable d = view.getDrawable();
            if (!(d instanceof BitmapDrawable)) return false;
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
            return Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
                    + Math.abs(Color.blue(p) - Color.blue(color)) < 30;
        });
    }

    private static void click(View root, String label) {
        // Searches depth-first and clicks every shown Button whose text matches, ignoring case, so
        // several matching buttons would all be clicked.
        if (root instanceof Button && label.equalsIgnoreCase(((Button) root).getText().toString()) && root.isShown()) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                click(((ViewGroup) root).getChildAt(i), label);
            }
        }
    }

    private static boolean event(String name) {
        // Scans every event the SDK backend has recorded, by name.
        for (JsonObject e : AppRun.sdk.events()) {
            if (name.equals(e.get("name").getAsString())) return true;
        }
        return false;
    }

    private static boolean hasSession(String key) {
        // Looks for the key among the backend's "sessions" state.
        for (JsonObject s : AppRun.sdk.state("sessions")) {
            if (s.get("sessionKey").getAsString().equals(key)) return true;
        }
        return false;
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 100 tries, 100 ms apart, idling the main looper before each check, so it fails
        // after about 10 s; exceptions thrown by done propagate.
        for (int i = 0; i < 100; i++) {
            AppRun.idle();
            if (done.call()) return;
            Thread.sleep(100);
        }
        throw new AssertionError("never happened");
    }
}
