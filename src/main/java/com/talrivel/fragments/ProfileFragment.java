/*
 * Shows the signed-in user's profile (name, email, mobile and avatar) plus animated counts of
 * delivered trips and gifts. onCreate reads stored values and builds the App42 storage, user and
 * avatar services, which onCreateView needs in place before setupData and setupMetrics use them.
 * Profile fields come either from the "Profile_Data" preference cache or from a server fetch that
 * fills that cache and sets PROFILE_DATA_FETCHED, so later openings read locally. The two metric
 * queries run concurrently, and each writes its own count field before animating its TextView on
 * the UI thread.
 */
package com.talrivel.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivel.R;
import com.talrivel.activities.FullImageViewActivity;
import com.talrivel.adapters.ViewPagerAdapter;
import com.talrivel.utils.Configuration;
import com.talrivel.utils.MainApplication;
import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.avatar.Avatar;
import com.shephertz.app42.paas.sdk.android.avatar.AvatarService;
import com.shephertz.app42.paas.sdk.android.storage.Query;
import com.shephertz.app42.paas.sdk.android.storage.QueryBuilder;
import com.shephertz.app42.paas.sdk.android.storage.Storage;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;
import com.shephertz.app42.paas.sdk.android.user.User;
import com.shephertz.app42.paas.sdk.android.user.UserService;
import com.squareup.picasso.Picasso;
import com.tramsun.libs.prefcompat.Pref;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

@SuppressWarnings("ALL")
public class ProfileFragment extends Fragment {
    private TextView profilename, profileEmail, profileNum, txtTripsCount, txtGiftsCount;
    private CircleImageView profileImg;
    private FloatingActionButton edtBtn;
    /**
     * Read from preferences in onCreate; username keys every server request, and email is what
     * fetchNewData caches because the user service response is not read for it.
     */
    private String username, email, pswd;
    private AvatarService avatarService;
    private StorageService storageService;
    private MainApplication main;
    private FragmentManager fragmentManager;
    /**
     * userImg holds the avatar URL that the image click hands to the full-screen viewer; it stays
     * null until a local read or the avatar callback sets it.
     */
    public String name,userImg;
    public String mobi;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    User user;
    FragmentTransaction ft;
    /**
     * Length in milliseconds of the move animation that onCreateAnimation returns for both
     * entering and leaving.
     */
    private static final long DURATION = 500L;
    UserService userService;
    private ImageView imgBg;
    /**
     * Latest delivered counts; the query callbacks write them and the posted animation runnables
     * read them, and a failed query resets its count to 0.
     */
    private int tripCount=0,giftCount=0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.profileViewpager);
        profileImg = (CircleImageView) rootView.findViewById(R.id.profile_image);
        profilename = (TextView) rootView.findViewById(R.id.profileName);
        profileEmail = (TextView) rootView.findViewById(R.id.emailID);
        profileNum = (TextView) rootView.findViewById(R.id.mobiletext);
        edtBtn = (FloatingActionButton) rootView.findViewById(R.id.editBtn);
        imgBg = (ImageView) rootView.findViewById(R.id.imgbg);
        txtTripsCount = (TextView) rootView.findViewById(R.id.txtTripsCount);
        txtGiftsCount = (TextView) rootView.findViewById(R.id.txtGiftsCount);
        // The digital-style font goes only on the two counters; createFromAsset throws if the
        // asset path is not found.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/digitalfont.ttf");
        txtTripsCount.setTypeface(tf);
        txtGiftsCount.setTypeface(tf);
        getActivity().setTitle(getActivity().getResources().getString(R.string.profile));
        // Both calls need the views found above and the services built in onCreate; the requests
        // they start run asynchronously and can finish in any order.
        setupData();
        setupMetrics();
        registerEvents();
        return rootView;
    }

    /*Animation for DecelerateInterpolator with initial value, final value and TextView*/
    public void animateTextView(int initialValue, int finalValue, final TextView textview) {
        // Schedules one delayed setText per value between the two ends rather than running an
        // animator. The delay for each count is round(interpolation(count/difference)*50)*count
        // ms, so the gaps grow toward the end. For 0 to 5, count 0 posts at 0 ms and count 5 posts
        // at round(1*50)*5 = 250 ms. When both values are equal, difference is 0, so 0/0 gives
        // NaN, Math.round makes it 0, and the single value posts at once.
        DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(0.8f);
        int start = Math.min(initialValue, finalValue);
        int end = Math.max(initialValue, finalValue);
        int difference = Math.abs(finalValue - initialValue);
        // The Handler binds to the calling thread's looper, so this must run on the UI thread for
        // setText to be legal; the metric callbacks post it there.
        Handler handler = new Handler();
        for (int count = start; count <= end; count++) {
            int time = Math.round(decelerateInterpolator.getInterpolation((((float) count) / difference)) * 50) * count;
            // The shown value is initialValue minus count when counting down; for 5 to 0 that
            // shows 5 at count 0 and 0 at count 5.
            final int finalCount = ((initialValue > finalValue) ? initialValue - count : count);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    textview.setText("" + finalCount);
                }
            }, (time));
        }
    }

    /**
     * Must run after onCreate has set main and fragmentManager, because the click handlers
     * dereference both.
     */
    private void registerEvents() {
        profileImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scene transitions need API 21; below that, the same intent starts without the
                // shared-element animation. Both branches hand userImg to the application object,
                // and IMG_TYPE marks it as a server image.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = new Intent(getActivity(), FullImageViewActivity.class);
                    intent.putExtra("IMG_TYPE","serverImg");
                    main.setGiftpic1(userImg);
                    // fullImg is the shared-element name; it has to match the transition name on
                    // the target activity's view for the avatar to animate into place.
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeSceneTransitionAnimation(getActivity(), profileImg, "fullImg");
                        startActivity(intent,  options.toBundle());
                } else {
                    Intent intent = new Intent(getActivity(), FullImageViewActivity.class);
                    intent.putExtra("IMG_TYPE","serverImg");
                    main.setGiftpic1(userImg);
                    startActivity(intent);
                }

            }
        });
        edtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the content container with UpdateInfoFragment and records the
                // transaction on the back stack as updateInfo, so Back returns to this profile.
                ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
                ft.addToBackStack("updateInfo");
                ft.replace(R.id.fragment_layout, new UpdateInfoFragment(), "UPDATE_PROFILE").commit();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the manager hosting this fragment, so the edit button's replace swaps this
        // fragment out.
        fragmentManager = getFragmentManager();
        // username keys the user fetch, the avatar fetch and both metric queries.
        username = Pref.getString("USER_NAME");
        email = Pref.getString("EMAIL_ID");
        pswd = Pref.getString("PSWD");
        // The services must exist before onCreateView runs setupData and setupMetrics, which is
        // why they are built here.
        buildAPiService();
        main = MainApplication.getInstance();

        user = main.getUser_2();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // One factory call serves entering and leaving, distinguished by the enter flag, each
        // lasting DURATION.
        return MoveAnimation.create(4, enter, DURATION);
    }

    private void setupData() {
        // PROFILE_DATA_FETCHED becomes 1 only inside fetchNewData's success path; until then, each
        // opening fetches from the server.
        int isProfileDataFetched = Pref.getInt("PROFILE_DATA_FETCHED");
        // LoginVia defaults to 1, so a missing value takes the server-backed path. Any other value
        // shows the plain preference keys, with an empty mobile when Mobile is absent, and loads
        // no avatar.
        int loginVia=Pref.getInt("LoginVia",1);
        if(loginVia==1){
            if (isProfileDataFetched==1) {
                fetchDataFromLocal();
            } else {
                fetchNewData();
            }

        }else {
            name= Pref.getString("USER_NAME");
            email=Pref.getString("Email");
            mobi=Pref.getString("Mobile","");
            profilename.setText(name);
            profileEmail.setText(email);
            profileNum.setText(mobi);
        }


    }

    private void setupMetrics() {
        getGiftsMetrics();
        getTripsMetrics();

    }

    private void getTripsMetrics() {
        // The three conditions are ANDed, so only this user's trip documents with
        // successfullyDelivered equal to 1 count. The count is the size of the returned document
        // list.
        Query q1 = QueryBuilder.build("username", username, QueryBuilder.Operator.EQUALS);
        Query q2 = QueryBuilder.build("type", "trip", QueryBuilder.Operator.EQUALS);
        Query q3 = QueryBuilder.build("successfullyDelivered", 1, QueryBuilder.Operator.EQUALS);
        Query query = QueryBuilder.compoundOperator(q1, QueryBuilder.Operator.AND, q2);
        Query query1 = QueryBuilder.compoundOperator(query, QueryBuilder.Operator.AND, q3);
        storageService.findDocumentsByQuery(Configuration.dbName, Configuration.collectionName, query1, new App42CallBack() {
            @Override
            public void onSuccess(Object o) {
                Storage storage = (Storage) o;
                System.out.println("dbName is " + storage.getDbName());
                System.out.println("collection Name is " + storage.getCollectionName());
                ArrayList<Storage.JSONDocument> jsonDocList = storage.getJsonDocList();
                // Written before posting so the runnable reads the fresh value; for 3 matches the
                // counter shows 0, 1, 2, 3, with the last step at 150 ms.
                tripCount = jsonDocList.size();
                Log.d("tripCount", "" + tripCount);
                // A detached fragment has no activity, so the update is dropped instead of posted.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            animateTextView(0, tripCount, txtTripsCount);
                        }
                    });
                }
            }

            @Override
            public void onException(final Exception e) {

                // A failed query shows 0; the try block keeps any error thrown inside the runnable
                // from escaping.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                System.out.println("Exception Message" + e.getMessage());
                                tripCount = 0;
                                animateTextView(0, tripCount, txtTripsCount);
                            } catch (Exception ex) {
                                ;
                            }

                        }
                    });
                }


            }
        });
    }

    private void getGiftsMetrics() {
        // Same compound query as getTripsMetrics, but with type gift.
        Query q1 = QueryBuilder.build("username", username, QueryBuilder.Operator.EQUALS);
        Query q2 = QueryBuilder.build("type", "gift", QueryBuilder.Operator.EQUALS);
        Query q3 = QueryBuilder.build("successfullyDelivered", 1, QueryBuilder.Operator.EQUALS);
        Query query = QueryBuilder.compoundOperator(q1, QueryBuilder.Operator.AND, q2);
        Query query1 = QueryBuilder.compoundOperator(query, QueryBuilder.Operator.AND, q3);
        storageService.findDocumentsByQuery(Configuration.dbName, Configuration.collectionName, query1, new App42CallBack() {
            @Override
            public void onSuccess(Object o) {
                Storage storage = (Storage) o;
                System.out.println("dbName is " + storage.getDbName());
                System.out.println("collection Name is " + storage.getCollectionName());
                ArrayList<Storage.JSONDocument> jsonDocList = storage.getJsonDocList();
                giftCount = jsonDocList.size();
                Log.d("giftCount", "" + giftCount);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            animateTextView(0, giftCount, txtGiftsCount);
                        }
                    });
                }
            }

            @Override
            public void onException(final Exception e) {
                // This handler does not check for an activity first; a null activity throws here
                // and the catch prints it, so no 0 is shown in that case.
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            System.out.println("Exception Message" + e.getMessage());
                            giftCount = 0;
                            animateTextView(0, giftCount, txtGiftsCount);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }

    /**
     * Reads the cache that fetchNewData writes; every key comes from the Profile_Data preference
     * file.
     */
    private void fetchDataFromLocal() {
        name = Pref.from("Profile_Data").getString("name");
        email = Pref.from("Profile_Data").getString("email");
        mobi = Pref.from("Profile_Data").getString("mobi");
        userImg = Pref.from("Profile_Data").getString("userimg");
        // Image load errors are swallowed so the text fields below still get filled; the avatar
        // and the background load the same URL, cropped to 500 by 500.
        try {
            Picasso.with(getActivity()).load(userImg).placeholder(R.drawable.blank_profile).centerCrop().resize(500, 500).into(profileImg);
            Picasso.with(getActivity()).load(userImg).centerCrop().resize(500, 500).into(imgBg);
        } catch (Exception e) {
        }
        profilename.setText(name);
        profileEmail.setText(email);
        profileNum.setText(mobi);
    }

    private void fetchNewData() {
        // The dialog is dismissed in the success and failure paths of both requests.
        final ProgressDialog pd = ProgressDialog.show(getActivity(), "", "loading..");
        userService.getUser(username, new App42CallBack() {
            @Override
            public void onSuccess(Object o) {
                final User userProfile = (User) o;
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            // Name and mobile come from the server profile; email is not read from
                            // it, so the cached email is the one loaded from preferences in
                            // onCreate.
                            name = userProfile.getProfile().getFirstName();
                            mobi = userProfile.getProfile().getMobile();
                            // The avatar request is asynchronous, so the preference writes below
                            // run before its callback. The userimg stored then is whatever userImg
                            // already held, and the callback stores the fetched URL once it
                            // arrives.
                            avatarService.getCurrentAvatar(username, new App42CallBack() {
                                public void onSuccess(Object o) {
                                    final Avatar userAvatar2 = (Avatar) o;
                                    userImg = userAvatar2.getURL();
                                    Pref.from("Profile_Data").putString("userimg", userImg);
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                try {
                                                    pd.dismiss();
                                                    Picasso.with(getActivity()).load(userAvatar2.getURL()).placeholder(R.drawable.blank_profile).centerCrop().resize(500, 500).into(profileImg);
                                                    Picasso.with(getActivity()).load(userAvatar2.getURL()).centerCrop().resize(500, 500).into(imgBg);
                                                } catch (Exception e) {

                                                }

                                            }
                                        });
                                    }
                                }

                                public void onException(Exception ex) {
                                    pd.dismiss();

                                }
                            });
                            Pref.from("Profile_Data").putString("name", name);
                            Pref.from("Profile_Data").putString("mobi", mobi);
                            Pref.from("Profile_Data").putString("userimg", userImg);
                            Pref.from("Profile_Data").putString("email", email);
                            // Setting the flag here means the next opening reads the cache even if
                            // the avatar request later fails.
                            Pref.putInt("PROFILE_DATA_FETCHED",1);
                            profilename.setText(name);
                            profileEmail.setText(email);
                            profileNum.setText(mobi);
                        }
                    });
                }
            }

            @Override
            public void onException(Exception e) {
                // On failure nothing is cached and the flag stays unset, so the next opening
                // retries; the text views keep whatever they showed.
                pd.dismiss();
            }
        });
    }

    private void buildAPiService() {
        // Builds the three services this fragment uses from App42API.
        storageService = App42API.buildStorageService();
        userService = App42API.buildUserService();
        avatarService = App42API.buildAvatarService();
    }

    private void setupViewPager(ViewPager viewPager) {
        // Adds two FragmentChart pages labelled ONE and TWO through the child fragment manager, so
        // the pages belong to this fragment.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(new FragmentChart(), "ONE");
        adapter.addFragment(new FragmentChart(), "TWO");
        viewPager.setAdapter(adapter);
    }
}
