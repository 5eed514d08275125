/*
 * Hosts the signed-in user's main screen: a navigation drawer whose items, deep-link page numbers
 * and notification hashtags either swap a fragment into R.id.fragment_layout or start the share,
 * tutorial and logout flows. onCreate reads the user name from Pref, fills the drawer header from
 * App42 and opens the Realm that onCreateOptionsMenu counts for the unread-chat title. onStart
 * registers the push device token and checks location settings. onResume re-registers the
 * profile-picture receiver, applies any pending notification page and reloads the two drawer
 * counters. onActivityResult chains image picking into cropping and hands the compressed file to
 * whichever screen asked, using the CROP_GIFT_PIC flag; the token saved in onStart is what
 * performLogout later deletes from the server.
 */
package com.talrivel.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivel.R;
import com.talrivel.beans.GiftNotificationItem;
import com.talrivel.beans.PushChatNotificationModel;
import com.talrivel.beans.TravellersListModel;
import com.talrivel.fragments.AboutFragment;
import com.talrivel.fragments.AddGiftFragment;
import com.talrivel.fragments.AddTripFragment;
import com.talrivel.fragments.GiftApprovalNotificationFragment;
import com.talrivel.fragments.HistoryFragment;
import com.talrivel.fragments.HomeFragment;
import com.talrivel.fragments.ProfileFragment;
import com.talrivel.fragments.ReferralFragment;
import com.talrivel.fragments.SouvinerIdeasFragment;
import com.talrivel.fragments.TermsAndConditionsFragment;
import com.talrivel.fragments.TravellersFragment;
import com.talrivel.fragments.TravellersMessagesFragment;
import com.talrivel.fragments.UpdateGiftDialogFragment;
import com.talrivel.fragments.UpdateInfoFragment;
import com.talrivel.push.plugin.App42GCMController;
import com.talrivel.push.plugin.App42GCMService;
import com.talrivel.receivers.ShareChannelChosen;
import com.talrivel.utils.ApprovedRequestCount;
import com.talrivel.utils.Configuration;
import com.talrivel.utils.GPSTracker;
import com.talrivel.utils.ImageCompression;
import com.talrivel.utils.MainApplication;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.links.ResponseVanityLink;
import com.fendavan.sdk.links.RokoLinks;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;
import com.shephertz.app42.paas.sdk.android.App42Response;
import com.shephertz.app42.paas.sdk.android.avatar.Avatar;
import com.shephertz.app42.paas.sdk.android.avatar.AvatarService;
import com.shephertz.app42.paas.sdk.android.buddy.Buddy;
import com.shephertz.app42.paas.sdk.android.buddy.BuddyService;
import com.shephertz.app42.paas.sdk.android.push.PushNotification;
import com.shephertz.app42.paas.sdk.android.push.PushNotificationService;
import com.shephertz.app42.paas.sdk.android.storage.Storage;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;
import com.shephertz.app42.paas.sdk.android.user.User;
import com.shephertz.app42.paas.sdk.android.user.UserService;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.tramsun.libs.prefcompat.Pref;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.util.ArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.riggaroo.materialhelptutorial.TutorialItem;

/**
 * The activity is its own drawer listener, so every drawer tap reaches onNavigationItemSelected.
 * The field fragment remembers the last page placed there, so that onActivityResult can forward
 * result codes 2222 and 1111 to it.
 */
public class DashBoard extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Built once by buildAPiService in onCreate. onResume then uses buddyService and avatarService
     * for the drawer counters, so onCreate must build them before the first onResume.
     */
    private UserService userService;
    private AvatarService avatarService;
    private BuddyService buddyService;
    private PushNotificationService pushNotificationService;
    private CircleImageView navigation_profile_img;
    private DrawerLayout drawer;
    private NavigationView navigationView;
    private BroadcastReceiver mReceiver;
    private FragmentManager fragmentManager;
    /**
     * Holds the push registration id received in onStart. performLogout does not read this field:
     * it sends the copy saved to Pref under DEVICE_TOKEN.
     */
    private  String DEVICE_TOKEN;
    /**
     * Rebuilt by fetchGiftRequest on each successful fetch. Its size feeds the stored giftrequest
     * count, the Gift Requests drawer badge and the launcher badge.
     */
    ArrayList<GiftNotificationItem> giftNotificationItems = new ArrayList<>();
    private FragmentTransaction ft;
    boolean doubleBackToExitPressedOnce = false;
    private TextView expenses,numOfTrips,numOfGifts;
    TextView navFname,navEmail;
    /**
     * The last page placed by the drawer or a deep link, starting with the HomeFragment from
     * onCreate. Gift Requests and pending chats are committed without being stored here.
     * onActivityResult forwards result codes 2222 and 1111 to whatever this holds.
     */
    Fragment fragment = null;
    private Fragment homeFragment;
    private Dialog dialog;
    private int FLAG = 0;
    private Menu menus = null;
    /**
     * Number of PushChatNotificationModel rows in Realm when the menu was last built. The
     * invalidateOptionsMenu call in onStart makes it count again.
     */
    private int badgeCount = 0;
    private MainApplication main;
    /**
     * Tells the crop result which screen receives the picture. The value 1 sends it to
     * AddGiftFragment, 22 to the gift update dialog, and any other value to UpdateInfoFragment. It
     * is set when a crop is launched and read when CropImage returns.
     */
    private int CROP_GIFT_PIC = 0;
    /**
     * Becomes 1 once refreshDp has registered updateDpReciever. onPause unregisters that receiver
     * only when this flag is non-zero and the receiver exists.
     */
    private int UPDATE_DP=0;
    /**
     * Callback through which an implementer receives a chosen image path in onPressYes.
     */
    public interface UpdateDataListener
    {
        public void onPressYes(String imgPath);

    }
    private BroadcastReceiver updateDpReciever = null;
    private String username;
    private GPSTracker gps;
    private double latitude;
    private double longitude;
    private int counter;
    /**
     * Request code for the TutorialActivity launched by loadTutorial.
     */
    private static final int REQUEST_CODE = 5000;
    private FragmentTransaction transaction;
    /**
     * Request code for the location-settings dialog. On RESULT_OK onActivityResult re-reads the
     * GPS tracker, and on RESULT_CANCELED it starts another settings check.
     */
    private static final  int REQUEST_CHECK_SETTINGS = 1000;
    /**
     * Replaced by a newly built and connected client on every settingsrequest call.
     */
    private GoogleApiClient mGoogleApiClient;
    private int count;
    private RealmConfiguration realmConfig;
    /**
     * Opened in onCreate with a default configuration. onCreateOptionsMenu reads it to count
     * stored chat notifications.
     */
    private io.realm.Realm realm;
    private StripeConnectionListener stripeConnectListener;
    /**
     * newI and the five strings below are scratch values written by the parse loop in
     * fetchGiftRequest. Each loop pass overwrites them before building its own item, so afterwards
     * they hold only the last request that parsed.
     */
    private int newI;
    private String tripID;
    String giftID;
    String giftName;
    String giftLoc;
    String msg;
    /**
     * Builds the seven tutorial pages for TutorialActivity, in this order: add gift, add trip,
     * Stripe connect, search, approval, delivery, receipt. Each page pairs a title and a subtitle
     * with colorPrimaryDark and its own drawable. The context argument is never read, so every
     * caller gets an equal list.
     */
    public static ArrayList<TutorialItem> getTutorialItems(Context context) {

        TutorialItem tutorialItem1 =
                new TutorialItem("Add Gift","Add a gift using add gift menu", R.color.colorPrimaryDark,
                        R.drawable.addgift);

        TutorialItem tutorialItem2 =
                new TutorialItem("Add Trip","Add a trip using add trip menu", R.color.colorPrimaryDark,
                            R.drawable.addtrip);

        TutorialItem tutorialItem3 =
                new TutorialItem("Stripe Connect","Before continuing other processes, you need to connect with stripe", R.color.colorPrimaryDark,
                        R.drawable.stripe);

        TutorialItem tutorialItem4 =
                new TutorialItem("Search Trip","Search a trip using search menu", R.color.colorPrimaryDark,
                        R.drawable.search);

        TutorialItem tutorialItem5 =
                new TutorialItem("Gift Approval","Click on pay and confirm gift button to confirm your gift at gift owner side", R.color.colorPrimaryDark,
                        R.drawable.paymentapproval);

        TutorialItem tutorialItem6 =
                new TutorialItem("Gift Delivery","Pay your gift amount to trip user", R.color.colorPrimaryDark,
                        R.drawable.delivery);

        TutorialItem tutorialItem7 =
                new TutorialItem("Receipt","Check your gift, trip, payment history here", R.color.colorPrimaryDark,
                        R.drawable.receipt);

        // The order of the adds below fixes the order of the returned list, and so the order in
        // which the items reach the tutorial.
        ArrayList<TutorialItem> tutorialItems = new ArrayList<>();
        tutorialItems.add(tutorialItem1);
        tutorialItems.add(tutorialItem2);
        tutorialItems.add(tutorialItem3);
        tutorialItems.add(tutorialItem4);
        tutorialItems.add(tutorialItem5);
        tutorialItems.add(tutorialItem6);
        tutorialItems.add(tutorialItem7);
        return tutorialItems;
    }
    /**
     * Order matters here. username must be read before setDP and setProfileInfo use it, and the
     * header views must be found before those callbacks fill them. Realm is opened here so that it
     * is ready when the options menu asks for the chat count. The HomeFragment is committed
     * without a back-stack entry, so Back from it leaves the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dash_board);
        // The stored user name keys every App42 call made in this class: profile, avatar, device
        // token, friends and friend requests.
        username = Pref.getString("USER_NAME");
        buildAPiService();
        fragmentManager = getSupportFragmentManager();
        ft = fragmentManager.beginTransaction();
        // Built on the application context. onStart and onActivityResult read coordinates from it,
        // and its canGetLocation answer decides whether settingsrequest runs.
        gps = new GPSTracker(getApplicationContext());
        // Requests storage, fine location and camera at runtime. RokoMobi gets its account user
        // only after all three are granted.
        setPermissions();
        count = Pref.getInt("CHAT_COUNT");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.dashBoard));
        main = MainApplication.getInstance();
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar's navigation button. The override adds a Menu analytics
        // event each time the drawer finishes opening.
        ActionBarDrawerToggle toggle =  new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Tracking the screen view
                RokoLogger.addEvents( new Event("Menu")
                );

            }
        };
        drawer.setDrawerListener(toggle);
        // Makes the toolbar icon match the drawer's current open or closed state.
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View headerLayout =
                navigationView.getHeaderView(0); // 0-index header
        // The header holds the avatar, name and e-mail views that the App42 callbacks fill in
        // later.
        navigation_profile_img = (CircleImageView)headerLayout.findViewById(R.id.profile_image);
        navFname = (TextView)headerLayout.findViewById(R.id.navFname);
        navEmail = (TextView) headerLayout.findViewById(R.id.navEmail);
        // Stored in fragment so that forwarded activity results reach the home page until another
        // page replaces it.
        fragment = new HomeFragment();
        fragmentManager.beginTransaction().setCustomAnimations(R.anim.zoom_out, R.anim.zoom_in).
                replace(R.id.fragment_layout, fragment).commit();
        // Built with the activity context and no further options.
        realmConfig = new RealmConfiguration.Builder(this).build();
        realm = io.realm.Realm.getInstance(realmConfig);

        // Both calls return at once. Their App42 callbacks update the header later through
        // runOnUiThread.
        setDP();
        setProfileInfo(username);
        numOfGifts = (TextView)findViewById(R.id.numofgifts);
        numOfTrips = (TextView)findViewById(R.id.numoftrips);
        expenses = (TextView)findViewById(R.id.expenses);

        // Started here on every create. initRokoMobi starts it again with a callback once
        // permissions are granted, and that callback is where the account user is set. Push taps
        // are sent to this activity by its class name.
        RokoMobi.start(this);
        RokoMobi.getSettings().setPushActivity("com.talrivel.activities.DashBoard");

        // When the launching intent holds a vanity link, a successful lookup shows a toast with
        // the link and then passes the link on.
        RokoLinks.getByVanityLinkCmd(
                this,
                getIntent(),
                new RokoLinks.CallbackVanityLink() {
                    @Override
                    public void success(final ResponseVanityLink res) {
                        // Posted to the UI thread because the toast and the fragment change touch
                        // views and the fragment manager.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DashBoard.this, getIntent().getDataString()+getResources().getString(R.string.deep), Toast.LENGTH_LONG).show();
                                handleMobiDeepLink(res);
                            }
                        });
                    }
                    @Override
                    public void failure(String res) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                });

    }


    /**
     * Passes page numbers 0 to 12 unchanged to deepLinkFragmentOpen. Any other number, whether
     * negative or above 12, falls through the switch and changes nothing. Both handleMobiDeepLink
     * and the notification hashtags in onResume arrive here.
     */
    public void deepLinkChangeFragment(int appPage)
    {
        switch(appPage) {
            case 0:deepLinkFragmentOpen(0);break;
            case 1:deepLinkFragmentOpen(1);break;
            case 2:deepLinkFragmentOpen(2);break;
            case 3:deepLinkFragmentOpen(3);break;
            case 4:deepLinkFragmentOpen(4);break;
            case 5:deepLinkFragmentOpen(5);break;
            case 6:deepLinkFragmentOpen(6);break;
            case 7:deepLinkFragmentOpen(7);break;
            case 8:deepLinkFragmentOpen(8);break;
            case 9:deepLinkFragmentOpen(9);break;
            case 10:deepLinkFragmentOpen(10);break;
            case 11:deepLinkFragmentOpen(11);break;
            case 12:deepLinkFragmentOpen(12);break;
        }

    }

    /**
     * Only logs and routes; the page that opens depends only on the link's advanced "page"
     * setting.
     */
    public void handleMobiDeepLink(ResponseVanityLink res)
    {
        Log.i("MobiCallbackVanityLink", "deep link of type: " + res.data.linkType +
                " created on " + res.data.createDate +
                " with target of " + res.data.target);

        // Gson reads the "page" setting as a Double; a link without one opens no page.
        final Object appPage = res.data.advancedSettings == null ? null : res.data.advancedSettings.get("page");
        // For example, a page value of 5.0 becomes 5 and opens HistoryFragment, while 2.7
        // truncates to 2 and opens Add Gift. A string value is not a Number and opens nothing.
        if (appPage instanceof Number) deepLinkChangeFragment(((Number) appPage).intValue());
    }

    /**
     * Fetches the user's App42 profile and puts the first name and e-mail into the drawer header.
     * It builds its own UserService instead of using the field. On failure it only prints the
     * message, so the header keeps whatever text the layout gave it.
     */
    private void setProfileInfo(String username)
    {
        UserService userService = App42API.buildUserService();
        userService.getUser(username,new App42CallBack(){
            public void onSuccess(Object response) {
                final User user = (User)response;
                System.out.println("userName is :"+user.getUserName());
                System.out.println("emailId is :"+user.getEmail());
                System.out.println("First Name :"+user.getProfile().getFirstName());
                System.out.println("Last Name :"+user.getProfile().getLastName());
                System.out.println("D.O.B is:"+user.getProfile().getDateOfBirth());
                System.out.println("Sex is:"+user.getProfile().getSex());
                System.out.println("Mobile is:"+user.getProfile().getMobile());
                // The view updates are posted to the UI thread because they change header
                // TextViews from inside the service callback.
                DashBoard.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navFname.setText(user.getProfile().getFirstName());
                        navEmail.setText(user.getEmail());
                    }
                });
            }
            public void onException(Exception ex)
            {
                System.out.println("Exception Message"+ex.getMessage());
            }
        });
    }

    /**
     * Reads the user's current avatar and saves its URL under USER_CURRENT_DP, where refreshDp's
     * receiver later reloads it. It then loads the image into the header at 500 by 500 pixels,
     * centre-cropped, with blank_profile as placeholder. Any exception thrown while starting the
     * load is swallowed.
     */
    private void setDP() {
        Log.d("username",username);
        AvatarService avatarService = App42API.buildAvatarService();
        avatarService.getCurrentAvatar(username,new App42CallBack(){
            public void onSuccess(Object response) {
                final Avatar avatar = (Avatar)response;
                System.out.println("avatarName is :"+avatar.getName());
                System.out.println("url is :"+avatar.getURL());
                // Must be saved before any updateDP broadcast arrives, because the receiver reads
                // this key rather than the avatar object.
                Pref.putString("USER_CURRENT_DP",avatar.getURL());
                DashBoard.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Picasso.with(DashBoard.this).load(avatar.getURL())
                                    .placeholder(R.drawable.blank_profile)
                                    .centerCrop()
                                    .resize(500,500)
                                    .into(navigation_profile_img);
                        }catch (Exception ex)
                        {

                        }
                    }
                });
            }
            public void onException(Exception ex)
            {
                System.out.println("Image Exception Message"+ex.getMessage());
            }
        });

    }

    /**
     * Builds the four App42 services kept as fields. onStart rebuilds pushNotificationService
     * before using it; fetchApprovedTravellersList and fetchGiftRequest use the buddy and avatar
     * services built here.
     */
    private void buildAPiService()
    {
        userService = App42API.buildUserService();
        avatarService = App42API.buildAvatarService();
        buddyService=App42API.buildBuddyService();
        pushNotificationService=App42API.buildPushNotificationService();
    }

    /**
     * Waits 3000 ms on the calling thread's looper, then reads the tracker, stores latitude and
     * longitude and shows them in a long toast. new Handler() requires that the calling thread has
     * a Looper.
     */
    public void getLocation()
    {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                latitude = gps.getLatitude();
                longitude = gps.getLongitude();

                Log.d("lat", latitude + "");
                Log.d("lng", longitude + "");

                // \n is for new line
                Toast.makeText(getApplicationContext(), "Your Location is - \nLat: "
                        + latitude + "\nLong: " + longitude, Toast.LENGTH_LONG).show();
            }
        },3000);
    }

    /**
     * Runs each time the activity comes to the foreground. It uploads the server push key, then on
     * success obtains a registration id, and only then stores that id against username. The calls
     * are nested because each step starts inside the previous step's success callback. A failure
     * at any step is printed and the later steps are skipped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        pushNotificationService=App42API.buildPushNotificationService();
        pushNotificationService.uploadApiKey(Configuration.GCM_SERVER_KEY ,new App42CallBack() {
            public void onSuccess(Object response) {
                final PushNotification pushNotification = (PushNotification) response;
                System.out.println(pushNotification);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        App42GCMController.getRegistrationId(DashBoard.this, Configuration.GOOGLE_PROJECT_NO, new App42GCMController.App42GCMListener() {
                            @Override
                            public void onGCMRegistrationId(final String gcmRegId) {
                                DEVICE_TOKEN = gcmRegId;
                                pushNotificationService.storeDeviceToken(username, DEVICE_TOKEN, new App42CallBack() {
                                    public void onSuccess(Object response) {
                                        final PushNotification pushNotification = (PushNotification) response;
                                        System.out.println("userName is " + pushNotification.getUserName());
                                        System.out.println("DeviceToken is " + pushNotification.getDeviceToken());
                                        // performLogout reads this key to delete the token from
                                        // the server, so a token is only removed at logout if it
                                        // reached this line.
                                        Pref.putString("DEVICE_TOKEN",pushNotification.getDeviceToken());
                                    }

                                    public void onException(Exception ex) {
                                        System.out.println("Exception Message" + ex.getMessage());
                                    }
                                });
                            }

                            // Registration errors and the controller's other messages are ignored,
                            // so no new token is stored and any token saved earlier in Pref stays.
                            @Override
                            public void onError(String errorMsg) {
                            }

                            @Override
                            public void onApp42Response(String responseMessage) {
                            }

                            @Override
                            public void onRegisterApp42(String responseMessage) {

                            }
                        });
                    }
                });

            }

            public void onException(Exception ex) {

                System.out.println("Exception Message" + ex.getMessage());

            }
        });

        // Makes onCreateOptionsMenu run again, so the unread-chat title includes notifications
        // stored while the activity was stopped.
        invalidateOptionsMenu();
        // When location is available the coordinates are read at once. Otherwise settingsrequest
        // asks for the system settings dialog, and its answer returns in onActivityResult under
        // REQUEST_CHECK_SETTINGS.
        if (gps.canGetLocation()) {
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();

            Log.d("lat", latitude + "");
            Log.d("lng", longitude + "");
        } else {
            settingsrequest();
        }
    }

    /** The toolbar action opens the pending chats, titled with how many App42GCMService stored. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dash_board, menu);
        menus = menu;
        // For example, three stored rows give a title made of unread_chats followed by " 3".
        badgeCount = realm.where(PushChatNotificationModel.class).findAll().size();
        menus.findItem(R.id.action_pending_chats).setTitle(getString(R.string.unread_chats) + " " + badgeCount);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the pending-chats action is handled here. It stacks TravellersMessagesFragment with
        // a back-stack entry so Back returns to the previous page, the same thing request 101 does
        // in onActivityResult.
        if (item.getItemId() != R.id.action_pending_chats) return super.onOptionsItemSelected(item);
        fragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_out, R.anim.fade_in).addToBackStack(null)
                .replace(R.id.fragment_layout, new TravellersMessagesFragment(), "Pending msgs").commit();
        return true;
    }

    /**
     * Checks whether the device settings allow high-accuracy location updates; no updates are
     * actually requested. Each call builds and connects a new client, and the check result arrives
     * asynchronously in the callback below.
     */
    public void settingsrequest()
    {
         mGoogleApiClient =new GoogleApiClient.Builder(getApplicationContext()).addApi(LocationServices.API).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                Log.d("location","connected");
            }

            @Override
            public void onConnectionSuspended(int i) {
                Log.d("location","suspended");
            }
        }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                Log.d("location","failed");
            }
        }).build();
         mGoogleApiClient.connect();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The interval is 30 * 1000 = 30000 ms, and the fastest interval below is 5 * 1000 = 5000
        // ms.
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        // Always show the dialog to enable location
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                final LocationSettingsStates state = result.getLocationSettingsStates();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location
                        // requests here.
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(DashBoard.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        break;
                }
            }
        });
    }

    /**
     * Kept as a separate entry point; it only runs the runtime-permission check.
     */
    public void setPermissions() {
        checkRuntimePermissions();
    }

    /**
     * TedPermission shows reject_permission itself when something is refused. The listener then
     * toasts the refused names as a list, for example [android.permission.CAMERA]. Only a full
     * grant reaches initRokoMobi.
     */
    public void checkRuntimePermissions() {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                initRokoMobi();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                Toast.makeText(DashBoard.this, getResources().getString(R.string.permission_denied) + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
            }

        };


        new TedPermission(this)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage(getResources().getString(R.string.reject_permission))
                .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.CAMERA)
                .check();
    }



    /**
     * After RokoMobi reports that it has started, this sets the Instabot activity by class name
     * and binds the analytics account to the current user name.
     */
    protected void initRokoMobi() {

        RokoMobi.start(this, new RokoMobi.CallbackStart() {
            @Override
            public void start() {
                RokoMobi.getSettings().setInstabotActivity("com.talrivel.activities.INSTABOT_ACTIVITY");
                RokoAccount.setUser(username);
            }
        });
    }

    /**
     * Undoes the registerReceiver in refreshDp, which runs on every onResume, so registrations and
     * unregistrations pair up across resume and pause. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, and the empty catch blocks
     * absorb that.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (FLAG == 1) {
            try {
                unregisterReceiver(mReceiver);
            }catch(Exception ex)
            {

            }

        }
        if (UPDATE_DP != 0 && updateDpReciever != null) {
            try {
                unregisterReceiver(updateDpReciever);
            }catch (Exception ex)
            {

            }


        }

    }


    /**
     * Handles results in three independent steps: an if/else chain for image, crop and chat
     * requests, a second chain for picker requests 2 and 22 and for forwarded result codes, and a
     * final switch for the location dialog. The image path goes from a picker (2 or 22) or the
     * gallery (121) to CropImage and back as a crop result, which CROP_GIFT_PIC routes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("OnActivityResult", "Called");
        // A new compressor is made on every call; it is used only in the crop-result branch.
        ImageCompression imageCompression = new ImageCompression(this);
        // Request 121 gives one image URI in data. Its crop ends in the profile branch because the
        // flag is reset below.
        if (requestCode == 121 && resultCode == Activity.RESULT_OK) {
            Uri selectedImageUri = data.getData();
            CropImage.activity(selectedImageUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(this);
            CROP_GIFT_PIC = 0;
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // getActivityResult is read before the result code is checked, because the error
            // branch also needs it.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();

                String imgPath = resultUri.getPath();
                Log.d("imgPath", imgPath);

                // AddGiftFragment is looked up in the content container, so it must still be the
                // visible page when the crop returns. The update dialog is found by its
                // "update_fragment" tag instead.
                if (CROP_GIFT_PIC == 1) {
                    // Both gift branches also store the compressed path in MainApplication through
                    // setSelectedImg; the profile branch does not.
                    String giftImage = imageCompression.compressImage(imgPath);
                    main.setSelectedImg(giftImage);
                    AddGiftFragment addGiftFragment = (AddGiftFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
                    addGiftFragment.setGiftPic(giftImage);
                }
                else if( CROP_GIFT_PIC == 22 ) {
                    String giftImage = imageCompression.compressImage(imgPath);
                    main.setSelectedImg(giftImage);
                    UpdateGiftDialogFragment updateGiftDialogFragment = (UpdateGiftDialogFragment) getSupportFragmentManager().findFragmentByTag("update_fragment");
                    updateGiftDialogFragment.setGiftPic(giftImage);
                }
                else {

                    // Any flag other than 1 or 22 ends here, and the compressed crop becomes the
                    // new profile picture in UpdateInfoFragment.
                    String profileImage = imageCompression.compressImage(imgPath);
                    UpdateInfoFragment updateInfoFragment = (UpdateInfoFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
                    updateInfoFragment.setUpdatePic(profileImage);
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // With the error result code, the crop library's exception is only logged.
                Exception error = result.getError();
                Log.d("error img", error.getMessage());
            }
        } else if (requestCode == 101) {
            // Request 101 opens the pending chats the same way the toolbar action does.
            ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
            ft.addToBackStack(null);
            ft.replace(R.id.fragment_layout, new TravellersMessagesFragment(), "Pending msgs").commit();
        }
        // Picker results carry an image_uris list. Exactly one image is cropped; two or more only
        // show please_select_one, and an empty list is ignored. For example, picking 3 images
        // gives the toast and no crop.
        if(requestCode == 2 && resultCode == Activity.RESULT_OK)
        {
            ArrayList<Uri> image_uris = data.getParcelableArrayListExtra("image_uris");
            if(image_uris.size() != 0)
            {
                if(image_uris.size() > 1)
                {
                    Toast.makeText(this,getResources().getString(R.string.please_select_one),Toast.LENGTH_SHORT).show();
                }
                else
                {
                            // Only the path of the returned URI is kept, and it is rewrapped as a
                            // file URI for the cropper.
                            CropImage.activity(Uri.fromFile(new File(image_uris.get(0).getPath())))
                                    .setGuidelines(CropImageView.Guidelines.ON)
                                    .start(this);
                            // The flag is set after the crop is launched, which works because the
                            // crop result only arrives in a later onActivityResult call. Request
                            // 121 sets it back to 0.
                            CROP_GIFT_PIC = 1;

                }
            }
        }
        else if(requestCode == 22 && resultCode == Activity.RESULT_OK)
        {
            ArrayList<Uri> image_uris = data.getParcelableArrayListExtra("image_uris");
            if(image_uris.size() != 0)
            {
                if(image_uris.size() > 1)
                {
                    Toast.makeText(this,getResources().getString(R.string.please_select_one),Toast.LENGTH_SHORT).show();
                }
                else
                {
                    CropImage.activity(Uri.fromFile(new File(image_uris.get(0).getPath())))
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .start(this);
                    // Set after launching, like request 2 does; 22 routes the crop to the gift
                    // update dialog.
                    CROP_GIFT_PIC = 22;

                }
            }
        }
        else if(resultCode == 2222)
        {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        else if(resultCode==1111)
        {
            fragment.onActivityResult(requestCode, resultCode, data);
        }

        // Runs after both chains whatever they did, and acts only on REQUEST_CHECK_SETTINGS.
        switch(requestCode){
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode){
                    case Activity.RESULT_OK:
                        // All required changes were successfully made
                        if (gps.canGetLocation()) {
                            latitude = gps.getLatitude();
                            longitude = gps.getLongitude();
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        // The user was asked to change settings, but chose not to
                        settingsrequest();
                        break;
                }
                break;
        }
    }

    /**
     * Each resume re-registers the picture receiver, applies at most one pending push page, and
     * reloads both drawer counters. The page is chosen by the message's ending hashtag. For
     * example, "Gift approved #history" ends with #history and opens page 5. Every tag starts with
     * # and contains no other #, so no tag can end another, and the order of tests does not
     * matter.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshDp();
        String message = App42GCMService.NotiMessage;
        if(message != null && !message.equals("")) {
            if(message.endsWith("#home"))
            {
                deepLinkChangeFragment(0);
            }
            else if(message.endsWith("#addtrip"))
            {
                deepLinkChangeFragment(1);
            }
            else if(message.endsWith("#addgift")) {
                deepLinkChangeFragment(2);
            }
            else if(message.endsWith("#approverequest")) {
                deepLinkChangeFragment(3);
            }
            else if(message.endsWith("#giftrequest")) {
                deepLinkChangeFragment(4);
            }
            else if(message.endsWith("#history")) {
                deepLinkChangeFragment(5);
            }
            else if(message.endsWith("#souvenirideas")) {
                deepLinkChangeFragment(6);
            }
            else if(message.endsWith("#profile")) {
                deepLinkChangeFragment(7);
            }
            else if(message.endsWith("#logout")) {
                deepLinkChangeFragment(8);
            }
            else if(message.endsWith("#howtouse")) {
                deepLinkChangeFragment(9);
            }
            else if(message.endsWith("#share")) {
                deepLinkChangeFragment(10);
            }
            else if(message.endsWith("#aboutus")) {
                deepLinkChangeFragment(11);
            }
            else if(message.endsWith("#privacynterms")) {
                deepLinkChangeFragment(12);
            }
            // Cleared whether or not a tag matched, so each stored message is acted on at most
            // once.
            App42GCMService.NotiMessage = "";
        }
        // Both fetches are asynchronous and update the drawer badges when their callbacks return.
        fetchApprovedTravellersList();
        fetchGiftRequest();

    }
    /**
     * Numbers map to drawer pages: 0 home, 1 add trip, 2 add gift, 3 approved travellers, 4 gift
     * requests, 5 history, 6 souvenir ideas, 7 profile, 8 logout, 9 tutorial, 10 share, 11 about,
     * 12 privacy and terms. Each branch logs the same event and does the same work as the matching
     * drawer item, so a change must be made in both places. Referral has no number; other numbers
     * do nothing.
     */
    public void deepLinkFragmentOpen(int pos) {

        if (pos == 0) {

            // Tracking the screen view
            RokoLogger.addEvents( new Event("Home")
            );
            FragmentTransaction fragmentTransaction =
                    getSupportFragmentManager().beginTransaction();
            fragment = new HomeFragment();
            // Unlike the first home page from onCreate, this one gets a back-stack entry, so Back
            // returns to the page shown before it.
            fragmentTransaction.replace(R.id.fragment_layout, fragment, "home");
            fragmentTransaction.addToBackStack("Frag1");
            fragmentTransaction.commit();
        }
        else if (pos == 1) {

            // Tracking the screen view
            RokoLogger.addEvents( new Event("Add Trip")
            );
                fragment = new AddTripFragment();
                // Reuses the shared ft field rather than a local transaction; the field is
                // overwritten on each add-trip open.
                ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
                ft.addToBackStack("addTrip");
                ft.replace(R.id.fragment_layout, fragment, "ADDTRIP").commit();
            }
        else if( pos == 11) {

            // Tracking the screen view
            RokoLogger.addEvents( new Event("About")
            );
            FragmentTransaction fragmentTransaction =
                    getSupportFragmentManager().beginTransaction();
            fragment = new AboutFragment();
            fragmentTransaction.replace(R.id.fragment_layout, fragment);
            fragmentTransaction.addToBackStack("Frag3");
            fragmentTransaction.commit();
        }
        else if( pos == 7) {

            // Tracking the screen view
            RokoLogger.addEvents( new Event("Profile")
            );

            FragmentTransaction fragmentTransaction =
                    getSupportFragmentManager().beginTransaction();

            fragment = new ProfileFragment();
            fragmentTransaction.replace(R.id.fragment_layout, fragment);
            fragmentTransaction.addToBackStack("Frag3");
            fragmentTransaction.commit();
        }
        else if( pos == 3){

            // Tracking the screen view
            RokoLogger.addEvents( new Event("Approved Requests")
            );

            FragmentTransaction fragmentTransaction =
                    getSupportFragmentManager().beginTransaction();
            fragment = new TravellersFragment();
            fragmentTransaction.replace(R.id.fragment_layout, fragment);
            fragmentTransaction.addToBackStack("Frag2");
            fragmentTransaction.commit();
        }
        else if(pos == 4)
        {
            // Tracking the screen view
            RokoLogger.addEvents( new Event("Gift Requests")
            );
            // The gift-requests page is not stored in fragment, so forwarded activity results
            // still go to the page opened before it.
            FragmentTransaction fragmentTransaction =
                    getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.replace(R.id.fragment_layout, new GiftApprovalNotificationFragment(), "Gift notifications").commit();
        }
        else if( pos == 2) {

            // Tracking the screen view
            RokoLogger.addEvents( new Event("Add Gift")
            );
                fragment = new AddGiftFragment();

                FragmentTransaction fragmentTransaction =
                        getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
                fragmentTransaction.addToBackStack("addGift");
                fragmentTransaction.replace(R.id.fragment_layout, fragment, "AddGift").commit();
        }
        else if(pos == 10) {

            // Tracking the screen view
            RokoLogger.addEvents( new Event("Share")
                    .set("Page", "Share") );
            // Share, logout and the tutorial change no fragment and leave fragment as it was.
            shareTextUrl();
        }
        else if( pos == 8) {

            // Tracking the screen view
            RokoLogger.addEvents( new Event("Logout")
            );

            performLogout();
        }
        else if( pos == 5) {

            // Tracking the screen view
            RokoLogger.addEvents( new Event("History")
            );
            FragmentTransaction fragmentTransaction =
                    getSupportFragmentManager().beginTransaction();
            fragment = new HistoryFragment();
            fragmentTransaction.replace(R.id.fragment_layout, fragment);
            fragmentTransaction.addToBackStack("FragHistory");
            fragmentTransaction.commit();
        }
        else if( pos == 9) {

            // Tracking the screen view
            RokoLogger.addEvents( new Event("How to Use")
            );
            loadTutorial();
        }
        else if( pos == 12) {

            // Tracking the screen view
            RokoLogger.addEvents( new Event("Privacy and Terms")
            );
            FragmentTransaction fragmentTransaction =
                    getSupportFragmentManager().beginTransaction();
            fragment = new TermsAndConditionsFragment();
            fragmentTransaction.replace(R.id.fragment_layout, fragment);
            fragmentTransaction.addToBackStack("TermsAndConditons");
            fragmentTransaction.commit();
        }
        else if(pos == 6) {

            // Tracking the screen view
            RokoLogger.addEvents( new Event("Souvenir ideas")
            );
            FragmentTransaction fragmentTransaction =
                    getSupportFragmentManager().beginTransaction();
            fragment = new SouvinerIdeasFragment();
            fragmentTransaction.replace(R.id.fragment_layout, fragment);
            fragmentTransaction.addToBackStack("SouvinerIdeas");
            fragmentTransaction.commit();
        }

    }

    /**
     * Closes the drawer first and then acts on the tapped item. Returning false tells
     * NavigationView not to mark the item as checked. One try wraps every branch, so an exception
     * while building a page is printed and the drawer stays closed.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        try {

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
            transaction = getSupportFragmentManager().beginTransaction();
            // Handle navigation view item clicks here.
            int id = item.getItemId();

            if (id == R.id.nav_home) {

                // Tracking the screen view
                RokoLogger.addEvents( new Event("Home")
                );
                FragmentTransaction fragmentTransaction =
                        getSupportFragmentManager().beginTransaction();
                fragment = new HomeFragment();
                fragmentTransaction.replace(R.id.fragment_layout, fragment, "home");
                fragmentTransaction.addToBackStack("Frag1");
                fragmentTransaction.commit();
            }
            else if (id == R.id.nav_addTrip) {
                // Tracking the screen view
                RokoLogger.addEvents( new Event("Add Trip")
                );
                    fragment = new AddTripFragment();
                    ft = fragmentManager.beginTransaction();
                    ft.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
                    ft.addToBackStack("addTrip");
                    ft.replace(R.id.fragment_layout, fragment, "ADDTRIP").commit();

            }
            else if( id == R.id.nav_about) {
                // Tracking the screen view
                RokoLogger.addEvents( new Event("About")
                );
                FragmentTransaction fragmentTransaction =
                        getSupportFragmentManager().beginTransaction();
                fragment = new AboutFragment();
                fragmentTransaction.replace(R.id.fragment_layout, fragment);
                fragmentTransaction.addToBackStack("Frag3");
                fragmentTransaction.commit();
            }
            else if( id == R.id.nav_reffer) {

                // Referral can be reached only from the drawer; no deep-link number or hashtag
                // opens it.
                RokoLogger.addEvents( new Event("Referral")
                );
                FragmentTransaction fragmentTransaction =
                        getSupportFragmentManager().beginTransaction();
                fragment = new ReferralFragment();
                fragmentTransaction.replace(R.id.fragment_layout, fragment);
                fragmentTransaction.addToBackStack("referral");
                fragmentTransaction.commit();
            }

            else if( id == R.id.nav_profile) {
                // Tracking the screen view
                RokoLogger.addEvents( new Event("Profile")
                );

                FragmentTransaction fragmentTransaction =
                        getSupportFragmentManager().beginTransaction();

                 fragment = new ProfileFragment();
                fragmentTransaction.replace(R.id.fragment_layout, fragment);
                fragmentTransaction.addToBackStack("Frag3");
                fragmentTransaction.commit();
            }
            else if( id == R.id.nav_travellers){
                // Tracking the screen view
                RokoLogger.addEvents( new Event("Approved Requests")
                );

                FragmentTransaction fragmentTransaction =
                        getSupportFragmentManager().beginTransaction();
                fragment = new TravellersFragment();
                fragmentTransaction.replace(R.id.fragment_layout, fragment);
                fragmentTransaction.addToBackStack("Frag2");
                fragmentTransaction.commit();
            }
            else if(id == R.id.nav_newRequest) {

                // Tracking the screen view
                RokoLogger.addEvents( new Event("Gift Requests")
                );

                FragmentTransaction fragmentTransaction =
                        getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.replace(R.id.fragment_layout, new GiftApprovalNotificationFragment(), "Gift notifications").commit();
            }
            else if( id == R.id.nav_addGift){

                // Tracking the screen view
                RokoLogger.addEvents( new Event("Add Gift")
                );
                    fragment = new AddGiftFragment();

                    FragmentTransaction fragmentTransaction =
                            getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
                    fragmentTransaction.addToBackStack("addGift");
                fragmentTransaction.replace(R.id.fragment_layout, fragment, "AddGift").commit();
            }
            else if( id == R.id.nav_share) {

                // Tracking the screen view
                RokoLogger.addEvents( new Event("Share")
                        .set("Page", "Share") );
                shareTextUrl();
            }

            else if( id == R.id.nav_logout) {

                // Tracking the screen view
                RokoLogger.addEvents( new Event("Logout")
                );

                performLogout();
            }
            else if( id == R.id.nav_history) {

                // Tracking the screen view
                RokoLogger.addEvents( new Event("History")
                );

                FragmentTransaction fragmentTransaction =
                        getSupportFragmentManager().beginTransaction();
                fragment = new HistoryFragment();
                fragmentTransaction.replace(R.id.fragment_layout, fragment);
                fragmentTransaction.addToBackStack("FragHistory");
                fragmentTransaction.commit();

            }
            else if (id == R.id.nav_tutorial) {
                // Tracking the screen view
                RokoLogger.addEvents( new Event("How to Use")
                );
                loadTutorial();
            }
            else if( id == R.id.nav_terms) {

                // Tracking the screen view
                RokoLogger.addEvents( new Event("Privacy and Terms")
                );

                FragmentTransaction fragmentTransaction =
                        getSupportFragmentManager().beginTransaction();
                fragment = new TermsAndConditionsFragment();
                fragmentTransaction.replace(R.id.fragment_layout, fragment);
                fragmentTransaction.addToBackStack("TermsAndConditons");
                fragmentTransaction.commit();
            }
            else if(id == R.id.nav_souvineridea) {

                // Tracking the screen view
                RokoLogger.addEvents( new Event("Souvenir ideas")
                );

                FragmentTransaction fragmentTransaction =
                        getSupportFragmentManager().beginTransaction();
                fragment = new SouvinerIdeasFragment();
                fragmentTransaction.replace(R.id.fragment_layout, fragment);
                fragmentTransaction.addToBackStack("SouvinerIdeas");
                fragmentTransaction.commit();
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Registers a new receiver for the "updateDP" action on each call. When it fires, the header
     * reloads the URL saved under USER_CURRENT_DP, so a sender must save the new URL to that key
     * before broadcasting. onPause unregisters the receiver.
     */
    public void refreshDp() {
        IntentFilter mIntentFilter = new IntentFilter("updateDP");
        updateDpReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DashBoard.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Picasso.with(DashBoard.this).load(Pref.getString("USER_CURRENT_DP"))
                                    .placeholder(R.drawable.blank_profile)
                                    .centerCrop()
                                    .resize(500, 500)
                                    .into(navigation_profile_img);
                        }catch (Exception ex)
                        {

                        }
                    }
                });
            }
        };
        registerReceiver(updateDpReciever, mIntentFilter);
        // Lets onPause know a registration exists to undo.
        UPDATE_DP = 1;

    }

    /**
     * Looks up the user's document in the Stripe collection by the username key. When it is found,
     * fromSource picks the page: "from_addGift" stacks AddGiftFragment, "from_addTrip" stacks
     * AddTripFragment, and any other value only closes the progress dialog. App42 error 2601
     * closes the dialog and opens StripeConnectActivity instead.
     */
    private void getStripeAccountDetails(final String fromSource)
    {
        final ProgressDialog pd = ProgressDialog.show(this,"",getResources().getString(R.string.loading2));
        String dbName = Configuration.dbName;
        String collectionName = Configuration.stripeCollectionName;
        String key = "username";
        String value = username;
        StorageService storageService = App42API.buildStorageService();
        storageService.findDocumentByKeyValue(dbName, collectionName,key,value, new App42CallBack() {
            public void onSuccess(Object response) {
                Storage storage = (Storage) response;
                pd.dismiss();
                System.out.println("dbName is " + storage.getDbName());
                System.out.println("collection Name is " + storage.getCollectionName());

                ArrayList<Storage.JSONDocument> jsonDocList = storage.getJsonDocList();
                // The documents are only printed; the page that opens does not depend on their
                // content.
                for (int i = 0; i < jsonDocList.size(); i++) {
                    System.out.println("objectId is " + jsonDocList.get(i).getDocId());
                    System.out.println("CreatedAt is " + jsonDocList.get(i).getCreatedAt());
                    System.out.println("UpdatedAtis " + jsonDocList.get(i).getUpdatedAt());
                    System.out.println("Jsondoc is " + jsonDocList.get(i).getJsonDoc());
                }
                if(fromSource.equals("from_addGift")) {
                    FragmentTransaction fragmentTransaction =
                            getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.replace(R.id.fragment_layout, new AddGiftFragment(), "AddGift").commit();
                }
                else if(fromSource.equals("from_addTrip")) {
                    ft = fragmentManager.beginTransaction();
                    ft.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
                    ft.addToBackStack("addTrip");
                    ft.replace(R.id.fragment_layout, new AddTripFragment(), "ADDTRIP").commit();
                }
            }
            public void onException(Exception ex)
            {
                System.out.println("Exception Message" + ex.getMessage());
                // The cast assumes every failure reported by the storage call is an
                // App42Exception.
                final App42Exception exception = (App42Exception)ex;
                if(exception.getAppErrorCode()==2601) {
                    DashBoard.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pd.dismiss();
                            startActivity(new Intent(DashBoard.this, StripeConnectActivity.class));
                        }
                    });
                }
            }

        });
    }

    /**
     * Asks for confirmation first. The No button passes a null listener, so it only closes the
     * dialog. The token sent for deletion is the one onStart saved in Pref.
     */
    private void performLogout()
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.myDialog);
        builder.setTitle(getResources().getString(R.string.logout));
        builder.setMessage(getResources().getString(R.string.sureto_logout));
        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String device_token=Pref.getString("DEVICE_TOKEN");
                final ProgressDialog pd= ProgressDialog.show(DashBoard.this,"","Logout ...");
                PushNotificationService pushNotificationService=App42API.buildPushNotificationService();

                // The server token is deleted first. Only when that succeeds, or no such token is
                // stored (1700), are the RokoMobi session and local preferences cleared and the
                // sign-in screen opened. On any other failure the user stays signed in and a toast
                // says so.
                pushNotificationService.deleteDeviceToken(username, device_token, new App42CallBack() {
                    public void onSuccess(Object response) {
                        // The analytics session is logged out before local data is cleared; this
                        // path also runs when error 1700 calls onSuccess with a null response.
                        RokoAccount.logout(DashBoard.this, null);
                        pd.dismiss();
                        App42Response app42response=(App42Response)response;
                        // Runs only after the server accepted the deletion or reported 1700, so a
                        // failed logout keeps the stored user and token.
                        flushAllData();
                        Log.d("Logout status","succesfully");
                        // finish removes DashBoard from the back stack, so Back on the sign-in
                        // screen does not return here.
                        finish();
                        startActivity(new Intent(DashBoard.this,SignInActivity.class));
                        System.out.println("response is "+app42response);
                    }
                    public void onException(Exception ex)
                    {
                        final App42Exception app42Exception = (App42Exception)ex;
                        final int errorCode = app42Exception.getAppErrorCode();
                        System.out.println("Exception Message"+ex.getMessage());
                        if(errorCode==1700) {
                            onSuccess(null);
                            return;
                        }
                        DashBoard.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pd.dismiss();
                                // Error 1500 shows internal_server_error; any other code shows
                                // something_wrong.
                                if(errorCode==1500) {
                                    Toast.makeText(DashBoard.this,getResources().getString(R.string.internal_server_error),Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    Toast.makeText(DashBoard.this,getResources().getString(R.string.something_wrong),Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }

                });
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.no), null);
        builder.show();
    }

    /**
     * Resets the sign-in keys: the name, user, picture URL, e-mail and device-token values to
     * null, and the LOGGED_IN and PROFILE_DATA_FETCHED flags to 0. Clearing DEVICE_TOKEN means a
     * later logout sends no old token.
     */
    private void flushAllData() {
        Pref.putString("NAME",null);
        Pref.putString("USER_NAME",null);
        Pref.putObject("USER",null);
        Pref.putString("USER_CURRENT_DP",null);
        Pref.putString("EMAIL_ID",null);
        Pref.putInt("LOGGED_IN",0);
        Pref.putInt("PROFILE_DATA_FETCHED",0);
        Pref.putString("DEVICE_TOKEN",null);
    }

    /**
     * Shares a plain-text store link through the system chooser. On API 22 (LOLLIPOP_MR1) and
     * above, the chooser gets an IntentSender, so the picked app is reported to the
     * ShareChannelChosen receiver. Request code 0 with FLAG_UPDATE_CURRENT reuses one
     * PendingIntent for every share. Older versions show the chooser without that report.
     */
    private void shareTextUrl() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        share.putExtra(Intent.EXTRA_SUBJECT, "Checkout Talrivel App");
        share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="+"com.talrivel");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            Intent receiver = new Intent(this, ShareChannelChosen.class);
            startActivity(Intent.createChooser(share, "Share !", PendingIntent.getBroadcast(this, 0, receiver, PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender()));
        }
        else
        {
            startActivity(Intent.createChooser(share, "Share !"));
        }
    }

    /**
     * Hides the soft keyboard when a touch that began with an EditText focused is released outside
     * the focused view. The touch is dispatched first, so the view still gets the event, and the
     * original result is returned unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        View view = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);

        // Focus is read before dispatch, so only touches that start while an EditText has focus
        // are checked. The bounds test then uses whichever view has focus after dispatch.
        if (view instanceof EditText) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // The raw screen position is moved into the parent's coordinates. For example, a view
            // whose left is 40 and whose screen x is 100, tapped at raw x 300, gives 300 + 40 -
            // 100 = 240. With getRight at 240, x >= right counts as outside.
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];

            if (event.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight()
                    || y < w.getTop() || y > w.getBottom()) ){

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        }
        return ret;
    }

    /**
     * super first pops a back-stack page, or finishes the activity when none is left; the drawer
     * is closed afterwards in both cases.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        drawer.closeDrawers();
    }

    /**
     * Loads the given URL into the header straight away. Unlike the broadcast path, it does not
     * save the URL under USER_CURRENT_DP, so a later updateDP broadcast shows the saved URL
     * instead.
     */
    public void updateDp(String url)
    {
        try {
            Picasso.with(DashBoard.this).load(url)
                    .placeholder(R.drawable.blank_profile)
                    .centerCrop()
                    .resize(500, 500)
                    .into(navigation_profile_img);
      } catch (Exception e)
      {
           Log.d("Pic error",e.getMessage());
      }
    }

    /**
     * Sends the seven items from getTutorialItems as "tutorial_items", using REQUEST_CODE 5000.
     */
    public void loadTutorial() {

        Intent mainAct = new Intent(this, TutorialActivity.class);
        mainAct.putParcelableArrayListExtra("tutorial_items",
                getTutorialItems(this));
        startActivityForResult(mainAct, REQUEST_CODE);
    }
    /**
     * Lists the user's accepted friends and looks up each friend's avatar. Avatar lookups can
     * finish in any order, so travellersListModels fills in arrival order rather than friend
     * order. Error 4702 adds the friend with an empty URL, and other avatar errors leave the
     * friend out of the list.
     */
    private void fetchApprovedTravellersList()
    {
        final ArrayList<TravellersListModel> travellersListModels = new ArrayList<>();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NavigationView navigation = (NavigationView) findViewById(R.id.nav_view);
                RelativeLayout rview = (RelativeLayout) navigation.getMenu().findItem(R.id.nav_travellers)
                        .getActionView();
                TextView view = (TextView)rview.getChildAt(0);
                view.setText(travellersListModels.size()>0?String.valueOf(counter):"0");
            }
        });

        buddyService.getAllFriends(username,new App42CallBack() {
            // A single ApprovedRequestCount, created with the callback, records every friend from
            // this response.
            final ApprovedRequestCount approvedRequestCount = new ApprovedRequestCount(DashBoard.this);
            public void onSuccess(Object response) {

                final ArrayList<Buddy> buddy=(ArrayList<Buddy>)response;
                for(int i=0; i < buddy.size(); i++){
                    System.out.println("userName is : " + buddy.get(i).getUserName());
                    System.out.println("acceptedOn is : " + buddy.get(i).getAcceptedOn());
                    System.out.println("buddyName is : " + buddy.get(i).getBuddyName());
                    System.out.println("message is : " + buddy.get(i).getMessage());
                    System.out.println("sendedOn is : " + buddy.get(i).getSendedOn());
                    // finalI copies the loop index so the inner callbacks and runnable can read
                    // it.
                    final int finalI = i;
                    avatarService.getCurrentAvatar(buddy.get(i).getBuddyName(),new App42CallBack() {
                        public void onSuccess(Object response)
                        {
                            final Avatar avatar = (Avatar)response;
                            Log.d("imgURL",avatar.getURL());
                            travellersListModels.add(new TravellersListModel(buddy.get(finalI).getBuddyName(),buddy.get(finalI).getUserName(),avatar.getURL()));

                        }
                        public void onException(Exception ex)
                        {
                            App42Exception ex1 = (App42Exception)ex;
                            int errorCode = ex1.getAppErrorCode();
                            if(errorCode == 4702)
                            {
                                travellersListModels.add(new TravellersListModel(buddy.get(finalI).getBuddyName(),buddy.get(finalI).getUserName(),""));
                            }
                        }
                    });
                    // Records each friend's name whether or not its avatar lookup succeeds,
                    // because this runnable is posted without waiting for that lookup.
                    DashBoard.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            approvedRequestCount.setGiftItem(buddy.get(finalI).getBuddyName());
                        }
                    });
                }
            }
            public  void onException(final Exception ex)
            {
                DashBoard.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("Exception Message" + ex.getMessage());
                    }
                });

            }
        });
    }

    /**
     * Each friend request message must be a JSON object with msg, giftName, giftLoc, tripID and
     * giftID. Each such request becomes one GiftNotificationItem whose location reads
     * "giftName,giftLoc"; any other request is not counted.
     */
    public void fetchGiftRequest() {

        // The request is started from a runnable on the UI thread, and its results are posted back
        // there before the drawer and launcher badges change.
        DashBoard.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buddyService.getFriendRequest(username, new App42CallBack() {
                    public void onSuccess(Object response) {
                        // Cleared at the start of every successful fetch, so repeated resumes do
                        // not add the same requests twice.
                        giftNotificationItems.clear();
                        final ArrayList<Buddy> buddy = (ArrayList<Buddy>) response;
                        for (int i = 0; i < buddy.size(); i++) {


                            System.out.println("userName is : " + buddy.get(i).getUserName());
                            System.out.println("buddyName is : " + buddy.get(i).getBuddyName());
                            System.out.println("message is : " + buddy.get(i).getMessage());
                            System.out.println("sendedOn is : " + buddy.get(i).getSendedOn());
                            newI = i;
                            try {
                                // For example
                                // {"msg":"Hi","giftName":"Tea","giftLoc":"Paris","tripID":"t1","giftID":"g1"}
                                // gives the location "Tea,Paris". A missing key or non-JSON text
                                // throws JSONException, and continue skips that request.
                                final JSONObject obj = new JSONObject(buddy.get(i).getMessage());
                                msg = obj.getString("msg");
                                giftName = obj.getString("giftName");
                                giftLoc = obj.getString("giftLoc");
                                tripID = obj.getString("tripID");
                                giftID = obj.getString("giftID");

                            } catch (JSONException e) {
                                e.printStackTrace();
                                continue;
                            }


                            // newI equals i at this point, since nothing else in the loop changes
                            // it.
                            giftNotificationItems.add(new GiftNotificationItem(username, buddy.get(newI).getBuddyName(), msg, giftName + "," + giftLoc, giftID, tripID));


                        }
                        try {

                            DashBoard.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The count goes into the preferences file named by the
                                    // app_name string under "giftrequest"; commit writes it before
                                    // returning.
                                    SharedPreferences.Editor editor = getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE).edit();
                                    editor.putInt("giftrequest", giftNotificationItems.size());
                                    editor.commit();
                                    NavigationView navigation = (NavigationView) findViewById(R.id.nav_view);
                                    RelativeLayout rview = (RelativeLayout) navigation.getMenu().findItem(R.id.nav_newRequest)
                                            .getActionView();
                                    // Assumes the menu item's action view is a RelativeLayout
                                    // whose first child is the counter TextView.
                                    TextView view = (TextView) rview.getChildAt(0);
                                    // Both branches show the list size, so an empty list shows
                                    // "0".
                                    view.setText(giftNotificationItems.size() > 0 ? String.valueOf(giftNotificationItems.size()) : "0");
                                    try {
                                        // Launcher badge failures are only printed; the drawer
                                        // count above is already set.
                                        ShortcutBadger.applyCount(DashBoard.this,giftNotificationItems.size());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        catch (Exception ex)
                        {
                            System.out.print(ex.getMessage().toString());
                        }
                    }

                    public void onException(Exception ex) {
                        System.out.println("Exception Message"+ex.getMessage());
                        // 4602: the server holds no requests now.
                        if (((App42Exception) ex).getAppErrorCode() == 4602) {
                            giftNotificationItems.clear();
                        }
                        DashBoard.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On another failure the list is not cleared, so the stored count
                                // and the badges repeat the last successful fetch, or show 0 if
                                // there was none.
                                SharedPreferences.Editor editor = getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE).edit();
                                editor.putInt("giftrequest", giftNotificationItems.size());
                                editor.commit();
                                NavigationView navigation = (NavigationView) findViewById(R.id.nav_view);
                                RelativeLayout rview = (RelativeLayout) navigation.getMenu().findItem(R.id.nav_newRequest)
                                        .getActionView();
                                TextView view = (TextView)rview.getChildAt(0);
                                view.setText(giftNotificationItems.size()>0?String.valueOf(giftNotificationItems.size()):"0");
                                try {
                                    ShortcutBadger.applyCount(DashBoard.this,giftNotificationItems.size());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
        });


    }

    /**
     * Callback that reports either a connection id through onConnected or an error Intent through
     * onConnectionError.
     */
    public interface StripeConnectionListener
    {
        public void onConnected(int id);

        public void onConnectionError(Intent intent);

    }


}
