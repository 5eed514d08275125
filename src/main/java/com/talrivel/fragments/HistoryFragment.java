/*
 * Hosts a two-tab pager, "Gift" showing GiftHistoryFragment and "Trip" showing
 * TripHistoryFragment, and logs an analytics event when a tab is selected. onCreateView builds the
 * pager adapter on the child fragment manager and sets the activity title. It then links the tabs
 * to the pager on a posted run and registers the page-change listener.
 */
package com.talrivel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talrivel.R;
import com.talrivel.adapters.ViewPagerAdapter;
import com.talrivel.beans.GiftNotificationItem;
import com.talrivel.utils.MainApplication;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;

import java.util.ArrayList;

public class HistoryFragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private FloatingActionsMenu fabMenu;
    private FrameLayout frameLayout;
    private FloatingActionButton fab_addGift;
    private FloatingActionButton fab_addTrip;
    private FloatingActionButton fab_searchTraveller;
    private FragmentManager fragmentManager;
    ArrayList<GiftNotificationItem> giftArray;
    String dbName = "kwwadioDB";
    String collectionName = "tripAndGiftDetails2";
    private MainApplication main;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        main = MainApplication.getInstance();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.historyViewpager);

        fragmentManager = getFragmentManager();
        tabLayout = (TabLayout) view.findViewById(R.id.historyTabs);
        setupViewPager(viewPager);
        getActivity().setTitle(getActivity().getResources().getString(R.string.history));
        // Linking the tabs is posted, so it runs on a later main-thread pass after this view has
        // been returned and attached.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });
        listeners();
        return view;
    }

    private void listeners() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The page title returned by the adapter decides which event is logged. The case
                // strings must match the titles given in setupViewPager exactly, and any other
                // title logs nothing.
                String page = (String) viewPager.getAdapter().getPageTitle(position);
                switch (page) {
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
    }

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager makes the page fragments nested children of this fragment
        // rather than of the activity.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        // The order of the addFragment calls sets the tab positions: Gift is position 0 and Trip
        // is position 1.
        adapter.addFragment(new GiftHistoryFragment(), "Gift");
        adapter.addFragment(new TripHistoryFragment(), "Trip");

        viewPager.setAdapter(adapter);
    }
}
