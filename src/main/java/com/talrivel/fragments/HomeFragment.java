/*
 * Hosts a two-tab pager of gift and trip pages under a floating action menu, and routes the menu's
 * buttons to other screens. onCreate reads the stored user name, onCreateView binds the views and
 * builds the pager, and listeners wires page changes and menu events to analytics events and
 * screen changes. The add-gift and add-trip buttons act only when a user name was stored, and they
 * hand off to the hosting DashBoard activity. The search button swaps in a search fragment. A
 * dimming overlay frame and its touch handler are switched on and off together as the menu expands
 * and collapses.
 */
package com.talrivel.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talrivel.R;
import com.talrivel.activities.DashBoard;
import com.talrivel.activities.StripeConnectActivity;
import com.talrivel.adapters.ViewPagerAdapter;
import com.talrivel.beans.GiftNotificationItem;
import com.talrivel.utils.Configuration;
import com.talrivel.utils.MainApplication;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;
import com.shephertz.app42.paas.sdk.android.storage.Storage;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;
import com.tramsun.libs.prefcompat.Pref;

import java.util.ArrayList;

public class HomeFragment extends Fragment {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private MainApplication main;
    private FragmentManager fragmentManager;
    private FrameLayout frameLayout;
    private FloatingActionButton fab_addTrip,fab_addGift,fab_searchTraveller;
    private FloatingActionsMenu fabMenu;


    ArrayList<GiftNotificationItem> giftArray;
    String dbName = "kwwadioDB";
    String collectionName = "tripAndGiftDetails2";
    /**
     * Read once in onCreate from preferences. While it is null, the add-gift and add-trip buttons
     * only collapse the menu. It is also the key value for the storage lookup in
     * getStripeAccountDetails.
     */
    private String username=null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        main = MainApplication.getInstance();
        // Read here rather than in onCreateView, so a value saved later is not seen until the
        // fragment is created again.
        username= Pref.getString("USER_NAME");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        viewPager= (ViewPager) rootView.findViewById(R.id.viewpager);
        // This is the manager this fragment itself belongs to, so its transactions replace the
        // host's content rather than the pager's pages.
        fragmentManager = getFragmentManager();
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        frameLayout = (FrameLayout) rootView.findViewById(R.id.frame_layout);
        fabMenu= (FloatingActionsMenu) rootView.findViewById(R.id.fab_menu);
        fab_addGift= (FloatingActionButton) rootView.findViewById(R.id.fab_addGift);
        fab_addTrip= (FloatingActionButton) rootView.findViewById(R.id.fab_addtrip);
        fab_searchTraveller= (FloatingActionButton) rootView.findViewById(R.id.fab_searchTraveller);
        // The overlay starts fully transparent; onMenuExpanded raises it to 240 and
        // onMenuCollapsed sets it back to 0.
        frameLayout.getBackground().setAlpha(0);
        setupViewPager(viewPager);
        getActivity().setTitle(getActivity().getResources().getString(R.string.home));
        // Linking the tabs to the pager is posted to the tab layout's message queue, so it runs
        // after onCreateView has returned the view.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });
        listeners();
        return rootView;
    }

    private void listeners() {

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The switch keys on the titles given in setupViewPager, so renaming a tab there
                // silently stops these events. Any other title logs nothing.
                String title= ((String)viewPager.getAdapter().getPageTitle(position));
                switch (title){
                    case "Gift":
                        RokoLogger.addEvents(new Event("Select_Gift Menu"));
                        break;
                    case "Trip":
                        RokoLogger.addEvents(new Event("Select_Trip Menu"));
                        break;
                }


            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        fabMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                // Uses the page showing when the menu opens, so the logged option event matches
                // the visible tab.
                String title=(String) viewPager.getAdapter().getPageTitle(viewPager.getCurrentItem());
                switch (title){
                    case "Gift":
                        RokoLogger.addEvents(new Event("Select_Gift Options"));
                        break;
                    case "Trip":
                        RokoLogger.addEvents(new Event("Select_Trip Options"));
                        break;
                }

                // Dim the background and collapse the menu on any outside touch
                frameLayout.getBackground().setAlpha(240);
                // The listener returns true, which consumes every touch on the overlay, so taps
                // behind the open menu do not reach the pager. onMenuCollapsed removes the
                // listener again.
                frameLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        fabMenu.collapse();
                        return true;
                    }
                });
            }

            @Override
            public void onMenuCollapsed() {
                // Logged on every collapse, including collapses triggered by the overlay touch or
                // by the buttons below, which all call collapse.
                RokoLogger.addEvents(new Event("Close"));
                frameLayout.getBackground().setAlpha(0);
                frameLayout.setOnTouchListener(null);
            }
        });

        fab_addGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapsing first resets the overlay even when no user name is stored and nothing
                // else happens.
                fabMenu.collapse();
                // The host activity must be DashBoard for this cast. The number passed picks which
                // screen DashBoard opens: 2 here and 1 for the trip button.
                if(username!=null){
                    ((DashBoard)getActivity()).deepLinkFragmentOpen(2);
                }
            }
        });
        fab_addTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                fabMenu.collapse();
                if(username!=null) {
                    ((DashBoard)getActivity()).deepLinkFragmentOpen(1);
                }

            }
        });
        fab_searchTraveller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RokoLogger.addEvents(new Event("Search Trip"));
                fabMenu.collapse();
                // Replaces the content of fragment_layout with a new search screen and adds it to
                // the back stack, so Back returns to this fragment. The two animation resources
                // are the enter and exit animations.
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.fade_out,R.anim.fade_in)
                        .addToBackStack(null)
                        .replace(R.id.fragment_layout, new SearchAroundFragment())
                        .commit();
            }
        });
    }
    /**
     * Looks up the stored payment account record for the current user before opening the add-gift
     * or add-trip screen. fromSource must be "from_addGift" or "from_addTrip" to open a screen;
     * any other value only dismisses the progress dialog after the lookup.
     */
    private void getStripeAccountDetails(final String fromSource) {

        // Shown until one of the callbacks below dismisses it.
        final ProgressDialog pd= ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.loading2));
        // These locals shadow the fields of the same names, so the query uses Configuration's
        // database and collection, not the fields' values.
        String dbName = Configuration.dbName;
        String collectionName = Configuration.stripeCollectionName;
        String key = "username";
        String value = username;

        StorageService storageService  = App42API.buildStorageService();

        // The callbacks arrive asynchronously. The exception path switches to the UI thread with
        // runOnUiThread before touching the dialog or starting an activity.
        storageService.findDocumentByKeyValue(dbName,collectionName,key,value,new App42CallBack(){



            public void onSuccess(Object response) {
                Storage storage = (Storage)response;
                 pd.dismiss();
                System.out.println("dbName is " + storage.getDbName());
                System.out.println("collection Name is " + storage.getCollectionName());
                ArrayList<Storage.JSONDocument> jsonDocList = storage.getJsonDocList();

                // Only logs each matching document; the record's contents do not affect which
                // screen opens.
                for(int i=0;i<jsonDocList.size();i++)
                {
                    System.out.println("objectId is "+ jsonDocList.get(i).getDocId());
                    System.out.println("CreatedAt is "+ jsonDocList.get(i).getCreatedAt());
                    System.out.println("UpdatedAtis "+jsonDocList.get(i).getUpdatedAt());
                    System.out.println("Jsondoc is "+jsonDocList.get(i).getJsonDoc());
                }

                // A matching record counts as an existing account, so the requested add screen is
                // pushed onto the back stack. The gift screen is tagged "addgift" so it can be
                // looked up by tag.
                if(fromSource.equals("from_addGift")){
                    fragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.fade_out,R.anim.fade_in)
                            .addToBackStack(null)
                            .replace(R.id.fragment_layout, new AddGiftFragment(),"addgift")
                            .commit();
                }
                else if(fromSource.equals("from_addTrip")){
                    fragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.fade_out,R.anim.fade_in)
                            .addToBackStack(null)
                            .replace(R.id.fragment_layout, new AddTripFragment())
                            .commit();
                }



            }

            public void onException(Exception ex) {
                System.out.println("Exception Message"+ex.getMessage());

                // The cast assumes the storage service reports failures as App42Exception, whose
                // app error code picks the branch.
                App42Exception exception= (App42Exception) ex;
                // No Stripe account stored for this user yet: start the connect flow
                if (exception.getAppErrorCode() == 2601) {
                    // getActivity returns null once the fragment is detached, so nothing is posted
                    // then.
                    if (getActivity() != null) {

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                pd.dismiss();
                                    getActivity().startActivity(new Intent(getActivity(), StripeConnectActivity.class));
                            }
                        });

                    }
                } else {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                pd.dismiss();
                            }
                        });
                    }
                }

            }
        });
    }

    /**
     * Tab order follows addFragment order: Gift at position 0, Trip at 1. The child fragment
     * manager is used because the pages live inside this fragment's view.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(new FragmentGift(), "Gift");
        adapter.addFragment(new TripFragment(), "Trip");
        viewPager.setAdapter(adapter);
    }

}
