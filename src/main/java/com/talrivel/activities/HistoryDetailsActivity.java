/*
 * Shows the history of one gift or trip as a profile header above three tabs. The gift id, history
 * type, trip id and user type come from the intent. While a progress dialog is shown, two App42
 * storage lookups run one after the other: the gift document first, then the trip document. Both
 * result lists are stored in the MainApplication singleton before the pager is built, and the gift
 * document also supplies the owner's and deliverer's usernames. After the trip fetch, setData
 * closes the dialog, builds the tabs and fills the header for one person, whose details and avatar
 * are fetched separately. A failure in either storage fetch only closes the dialog.
 */
package com.talrivel.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivel.R;
import com.talrivel.adapters.ViewPagerAdapter;
import com.talrivel.fragments.TalrivelTransactionFragment;
import com.talrivel.fragments.GiftHistoryDetailFragment;
import com.talrivel.fragments.PaymentTransactionHistoryFragment;
import com.talrivel.utils.Configuration;
import com.talrivel.utils.MainApplication;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.avatar.Avatar;
import com.shephertz.app42.paas.sdk.android.avatar.AvatarService;
import com.shephertz.app42.paas.sdk.android.storage.Storage;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;
import com.shephertz.app42.paas.sdk.android.user.User;
import com.shephertz.app42.paas.sdk.android.user.UserService;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryDetailsActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private ImageView bgCover;
    private FragmentManager fragmentManager;
    private TabLayout tabLayout;
    private CircleImageView imgProfile;
    private TextView txtProfileName, txtProfileEmail, txtProfileNum, txtUserType;
    private MainApplication main;
    private ProgressDialog pd;
    /**
     * giftDeliverByUserName and giftOwner are filled from the gift document and read by setData to
     * choose whose profile to show; either stays null if parsing fails or no document comes back.
     */
    String giftDeliverByUserName;
    private String giftID, historyType, tripID, giftOwner, loadedImg, userType;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gifthistory_details);
        getExtras();
        initViews();


        // getGiftData creates pd, which onDestroy and every completion path dismiss.
        getGiftData();
    }

    @Override
    protected void onDestroy() {
        // Closes the loading dialog with its window when the screen goes before the fetch ends.
        pd.dismiss();
        super.onDestroy();
    }

    private void getExtras() {
        giftID = getIntent().getStringExtra("GIFT_ID");
        historyType = getIntent().getStringExtra("HISTORY_TYPE");
        tripID = getIntent().getStringExtra("TRIP_ID");
        userType = getIntent().getStringExtra("userType");

    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        fragmentManager = getSupportFragmentManager();
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        imgProfile = (CircleImageView) findViewById(R.id.imgProfile);
        txtUserType = (TextView) findViewById(R.id.txtUserType);
        txtProfileName = (TextView) findViewById(R.id.txtProfileName);
        txtProfileNum = (TextView) findViewById(R.id.txtMobNum);
        txtProfileEmail = (TextView) findViewById(R.id.txtEmail);
        // The user type label comes straight from the intent extra and is never fetched.
        txtUserType.setText(userType);
    }


    /**
     * The tabs appear in the order they are added: Details, History, Payments, with these literal
     * strings as titles.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        adapter.addFragment(new GiftHistoryDetailFragment(), "Details");
        adapter.addFragment(new TalrivelTransactionFragment(), "History ");
        adapter.addFragment(new PaymentTransactionHistoryFragment(), "Payments");

        viewPager.setAdapter(adapter);
    }



    private void getGiftData() {
        // The dialog is shown before the request starts. Each exit closes it: either fetch's
        // onException, or setData after both fetches have succeeded.
        pd = ProgressDialog.show(HistoryDetailsActivity.this, "", getResources().getString(R.string.please_wait2));
        StorageService storageService = App42API.buildStorageService();
        storageService.findDocumentById(Configuration.dbName, Configuration.collectionName, giftID,
                new App42CallBack() {
                    public void onSuccess(Object response) {
                        Storage storage = (Storage) response;
                        System.out.println("dbName is " + storage.getDbName());
                        System.out.println("collection Name is " + storage.getCollectionName());
                        ArrayList<Storage.JSONDocument> jsonDocList = storage.getJsonDocList();
                        // main is assigned here and the whole list is stored before any parsing.
                        // getTripData, called only from this callback, relies on main already
                        // being set.
                        main = MainApplication.getInstance();
                        main.setHistoryData(jsonDocList);
                        // When there are several documents, the last one that parses sets the
                        // usernames. Because "gifts" is read before "username", a missing array
                        // leaves both fields unchanged.
                        for (int i = 0; i < jsonDocList.size(); i++) {
                            System.out.println("objectId is " + jsonDocList.get(i).getDocId());
                            System.out.println("CreatedAt is " + jsonDocList.get(i).getCreatedAt());
                            System.out.println("UpdatedAtis " + jsonDocList.get(i).getUpdatedAt());
                            System.out.println("Jsondoc is " + jsonDocList.get(i).getJsonDoc());
                            JSONObject jsonObject1;
                            try {
                                jsonObject1 = new JSONObject(jsonDocList.get(i).getJsonDoc());
                                final JSONArray jsonArray = jsonObject1.getJSONArray("gifts");
                                giftOwner = jsonObject1.getString("username");
                                giftDeliverByUserName = jsonArray.getJSONObject(0).getString("giftDeliverByUserName");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }


                        // The trip fetch starts even when the gift list is empty or failed to
                        // parse. Chaining it here ensures the gift fields are set before setData
                        // reads them.
                        getTripData();
                    }

                    public void onException(Exception ex) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pd.dismiss();
                            }
                        });

                        System.out.println("Exception Message" + ex.getMessage());
                    }
                });
    }


    private void setData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is closed before the destroyed-state check, so it goes away even when
                // no tabs are built.
                pd.dismiss();
                // The tabs need a live activity; one destroyed while loading (rotated or closed)
                // gets none.
                if (getSupportFragmentManager().isDestroyed()) {
                    return;
                }
                setupViewPager(viewPager);

                // Posting defers tab linking until the current UI pass finishes; the adapter was
                // set just above, so the tabs pick up its three titles.
                tabLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        tabLayout.setupWithViewPager(viewPager);
                    }
                });


                // The HISTORY_TYPE extra must be present, since equals is called on it. Exactly
                // "gift" shows the deliverer, and any other value shows the gift owner. A null
                // username skips both header lookups.
                if (historyType.equals("gift")) {
                    if (giftDeliverByUserName != null) {
                        setTripUserData(giftDeliverByUserName);
                        setDP(giftDeliverByUserName);
                    }
                } else {
                    if (giftOwner != null) {
                        setTripUserData(giftOwner);
                        setDP(giftOwner);
                    }
                }
                
            }
        });
    }

    private void getTripData() {
        StorageService storageService = App42API.buildStorageService();
        storageService.findDocumentById(Configuration.dbName, Configuration.collectionName, tripID,
                new App42CallBack() {
                    public void onSuccess(Object response) {
                        Storage storage = (Storage) response;
                        System.out.println("dbName is " + storage.getDbName());
                        System.out.println("collection Name is " + storage.getCollectionName());
                        ArrayList<Storage.JSONDocument> jsonDocList = storage.getJsonDocList();
                        // Stores the trip results in the singleton before setData builds the
                        // pager.
                        main.setTripHistoryData(jsonDocList);
                        setData();
                    }

                    public void onException(Exception ex) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pd.dismiss();
                            }
                        });

                        System.out.println("Exception Message" + ex.getMessage());
                    }
                });
    }

    /**
     * Only the profile's first name, mobile number and email are shown. A failed lookup just logs,
     * so the header keeps its layout text.
     */
    private void setTripUserData(String userName) {
        UserService userService = App42API.buildUserService();

        userService.getUser(userName, new App42CallBack() {
            public void onSuccess(Object response) {
                final User user = (User) response;
                System.out.println("userName is :" + user.getUserName());
                System.out.println("emailId is :" + user.getEmail());
                System.out.println("First Name :" + user.getProfile().getFirstName());
                System.out.println("Last Name :" + user.getProfile().getLastName());
                System.out.println("D.O.B is:" + user.getProfile().getDateOfBirth());
                System.out.println("Sex is:" + user.getProfile().getSex());
                System.out.println("Mobile is:" + user.getProfile().getMobile());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txtProfileName.setText(user.getProfile().getFirstName());
                        txtProfileNum.setText(user.getProfile().getMobile());
                        txtProfileEmail.setText(user.getEmail());
                    }
                });

            }

            public void onException(Exception ex) {

                System.out.println("Exception Message" + ex.getMessage());
            }
        });
    }

    /**
     * If Picasso throws, or the avatar lookup fails, the bundled blank_profile image is shown, so
     * the header always gets an image once the call returns.
     */
    private void setDP(String username) {
        AvatarService avatarService = App42API.buildAvatarService();
        avatarService.getCurrentAvatar(username, new App42CallBack() {
            @Override
            public void onSuccess(Object o) {
                final Avatar avatar = (Avatar) o;
                System.out.println("avatarName is :" + avatar.getName());
                System.out.println("url is :" + avatar.getURL());
                System.out.println("tinyUrl is :" + avatar.getTinyURL());
                System.out.println("createdOn is :" + avatar.getCreatedOn());
                System.out.println("Description is :" + avatar.getDescription());
                System.out.println("Is Current :" + avatar.isCurrent());
                System.out.println("UserName is :" + avatar.getUserName());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Picasso.with(HistoryDetailsActivity.this).load(avatar.getURL())
                                    .placeholder(R.drawable.blank_profile).centerCrop().resize(500, 500)
                                    .into(imgProfile);
                        } catch (Exception e) {
                            Picasso.with(HistoryDetailsActivity.this).load(R.drawable.blank_profile).placeholder(R.drawable.blank_profile).centerCrop()
                                    .resize(500, 500).into(imgProfile);

                        }
                    }
                });
            }

            @Override
            public void onException(Exception e) {
                System.out.println("Image Exception Message" + e.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Picasso.with(HistoryDetailsActivity.this).load(R.drawable.blank_profile).placeholder(R.drawable.blank_profile)
                                .centerCrop().resize(500, 500).into(imgProfile);
                    }
                });
            }
        });
    }

}
