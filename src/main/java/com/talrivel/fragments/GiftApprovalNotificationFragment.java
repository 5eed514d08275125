/*
 * Lists the signed-in user's pending friend requests that carry gift data, and keeps a stored
 * count, a navigation-drawer counter and the launcher badge in line with that list. onCreate takes
 * the list from MainApplication, and displayData hands that same reference to the adapter, so
 * setData's clear-and-refill shows up after notifyDataSetChanged. setData runs once in
 * onActivityCreated and again on each swipe-to-refresh. It fetches requests through the
 * BuddyService, parses each message as JSON and rebuilds the rows on the UI thread. Both the
 * success path and the error path end the progress dialog and the refresh indicator.
 */
package com.talrivel.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrivel.R;
import com.talrivel.adapters.NotifyGiftRequestAdapter;
import com.talrivel.beans.GiftNotificationItem;
import com.talrivel.utils.MainApplication;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;
import com.shephertz.app42.paas.sdk.android.avatar.AvatarService;
import com.shephertz.app42.paas.sdk.android.buddy.Buddy;
import com.shephertz.app42.paas.sdk.android.buddy.BuddyService;
import com.shephertz.app42.paas.sdk.android.user.UserService;
import com.tramsun.libs.prefcompat.Pref;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.adapters.SlideInRightAnimationAdapter;
import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftApprovalNotificationFragment extends Fragment {

    private UserService userService;
    private AvatarService avatarService;
    private BuddyService buddyService;
    private MainApplication main;
    private RecyclerView giftNotifyList;
    private TextView txtNoRequestFound;
    private NotifyGiftRequestAdapter notifylistAdapter;
    private SlideInRightAnimationAdapter slideAdapter;
    /**
     * Holds the current loop index, so buddy.get(newI) reads the same request whose message was
     * just parsed.
     */
    private int newI;
    private String tripID;
    /**
     * Hold the most recently parsed message fields; each request overwrites them before its row is
     * built.
     */
    String giftID, msg, giftName, giftLoc;
    private String profileImg;
    private String username;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    ProgressDialog pd;
    /**
     * Replaced in onCreate by the application's list; the adapter and setData share this one
     * reference.
     */
    ArrayList<GiftNotificationItem> giftNotificationItems = new ArrayList<GiftNotificationItem>();

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildAPiService();
        main = MainApplication.getInstance();
        // This reference must stay the one the adapter holds: setData only clears and refills it,
        // and never reassigns it.
        giftNotificationItems = main.getGiftData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notify_gift, container, false);
        // Set title bar
        getActivity().setTitle(getActivity().getResources().getString(R.string.giftRequests));

        // The stored user name is both the account whose requests are fetched and the first field
        // of every row.
        username = Pref.getString("USER_NAME");
        giftNotifyList = (RecyclerView)rootView.findViewById(R.id.giftNotifyList);
        giftNotifyList.setLayoutManager(new LinearLayoutManager(getActivity()));
        giftNotifyList.setHasFixedSize(true);
        txtNoRequestFound = (TextView)rootView.findViewById(R.id.txtNoRequestFound);
        mSwipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.refreshGiftRequest);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorAccent, R.color.colorAccent);
        giftNotifyList.setItemAnimator(new SlideInUpAnimator(new OvershootInterpolator(1f)));
        // Must run after giftNotifyList is assigned, because it sets the adapter. The fragment
        // lifecycle runs onCreateView before onActivityCreated, so slideAdapter already exists
        // when setData's callback calls notifyDataSetChanged.
        displayData();
        registerEvents();

        return rootView;
    }

    private void registerEvents() {
        // A pull starts the same fetch as the first load; both callbacks turn the spinning
        // indicator off again.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                setData();
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First fetch, run once the views and adapter from onCreateView exist.
        setData();
    }

    public void setData() {
        // ProgressDialog.show has to run on the main thread, so the whole request is started from
        // there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pd = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.loading2));

                // The SDK returns the requests to onSuccess as an ArrayList<Buddy>; any failure
                // goes to onException.
                buddyService.getFriendRequest(username, new App42CallBack() {

                    public void onSuccess(Object response) {

                        pd.dismiss();
                        final ArrayList<Buddy> buddy = ( ArrayList<Buddy>)response;

                        // The callback can arrive after the fragment has left its activity. In
                        // that case neither the list nor any view, preference or badge is
                        // updated.
                        if(getActivity()!=null) {
                            try{
                                // Posted to the UI thread because it touches views, the adapter
                                // and the list the adapter shows.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                                            mSwipeRefreshLayout.setRefreshing(false);
                                        }
                                        // Clearing first makes a refresh replace the rows instead
                                        // of appending to them. For example, with 3 requests where
                                        // one message lacks giftID, the list ends with 2 rows.
                                        giftNotificationItems.clear();
                                        for (int i = 0; i <buddy.size(); i++) {

                                            System.out.println("userName is : " + buddy.get(i).getUserName());
                                            System.out.println("buddyName is : " + buddy.get(i).getBuddyName());
                                            System.out.println("message is : " + buddy.get(i).getMessage());
                                            System.out.println("sendedOn is : " + buddy.get(i).getSendedOn());
                                            newI = i;
                                            try {
                                                // The message must be a JSON object with the keys msg, giftName,
                                                // giftLoc, tripID and giftID; getString throws if any is missing.
                                                // Such a request is not a gift request and gets no row.
                                                JSONObject obj = new JSONObject(buddy.get(i).getMessage());

                                                msg = obj.getString("msg");
                                                giftName = obj.getString("giftName");
                                                giftLoc = obj.getString("giftLoc");
                                                tripID = obj.getString("tripID");
                                                giftID = obj.getString("giftID");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                continue;
                                            }
                                            // The location column joins giftName and giftLoc with
                                            // a comma, so "Scarf" and "Paris" become
                                            // "Scarf,Paris".
                                            giftNotificationItems.add(new GiftNotificationItem(username, buddy.get(newI).getBuddyName(),
                                                    msg, giftName+","+giftLoc, giftID , tripID));
                                        }
                                        // The empty-state text appears only when no request
                                        // survived parsing, including when the server returned
                                        // requests that carried no gift data.
                                        txtNoRequestFound.setVisibility(giftNotificationItems.isEmpty() ? View.VISIBLE : View.GONE);
                                        slideAdapter.notifyDataSetChanged();

                                        // Uses the same preferences file (named after app_name)
                                        // and the same "giftrequest" key as displayData. Other
                                        // screens therefore read the count of the last load.
                                        SharedPreferences.Editor editor = getActivity().getSharedPreferences
                                                (getResources().getString(R.string.app_name), Context.MODE_PRIVATE).edit();
                                        editor.putInt("giftrequest", giftNotificationItems.size());
                                        editor.commit();

                                        // The drawer counter is the first child of the action view
                                        // on the nav_newRequest menu item. The activity must
                                        // contain nav_view with that layout.
                                        NavigationView navigation = (NavigationView) getActivity().findViewById(R.id.nav_view);
                                        RelativeLayout rview = (RelativeLayout) navigation.getMenu().findItem(R.id.nav_newRequest).getActionView();
                                        TextView view = (TextView) rview.getChildAt(0);
                                        view.setText((giftNotificationItems.size() > 0) ? String.valueOf(giftNotificationItems.size()) : "0");
                                        try {
                                            // Badge failures are caught and printed so they cannot
                                            // abort the rest of the UI update.
                                            ShortcutBadger.applyCount(getActivity(), giftNotificationItems.size());

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                            catch (Exception e)
                            {
                                System.out.print(e.getMessage().toString());
                            }

                        }

                    }
                    public void onException(Exception ex) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pd.dismiss();
                                    if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                                        mSwipeRefreshLayout.setRefreshing(false);
                                    }
                                }
                            });
                        }

                        // The error code decides between an empty-list result and a plain stop of
                        // the loading indicators.
                        App42Exception exception = ((App42Exception)ex);
                        int appErrorCode = exception.getAppErrorCode();
                        // Only error code 4602 (no requests) empties the list, the stored count,
                        // the drawer counter and the badge, as a success with no requests does,
                        // and reveals the empty-state text; any other error just ends the dialog
                        // and the refresh indicator.
                        if(appErrorCode == 4602 && getActivity() != null){
                            onSuccess(new ArrayList<Buddy>());
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    txtNoRequestFound.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        System.out.println("Exception Message"+ex.getMessage());
                    }

                });
            }
        });

    }
    /**
     * Creates the App42 service clients; setData and NotifyGiftRequestAdapter both use
     * buddyService.
     */
    private void buildAPiService()
    {
        userService = App42API.buildUserService();
        avatarService = App42API.buildAvatarService();
        buddyService = App42API.buildBuddyService();
    }

    /**
     * Shows the list as it stood before any fetch and publishes that count to preferences, the
     * drawer counter and the badge. It then wraps NotifyGiftRequestAdapter in a slide-in animation
     * adapter. It needs the fragment attached and giftNotifyList already found.
     */
    public void displayData() {

        SharedPreferences.Editor editor = getActivity().getSharedPreferences
                (getResources().getString(R.string.app_name), Context.MODE_PRIVATE).edit();
        editor.putInt("giftrequest", giftNotificationItems.size());
        editor.commit();

        NavigationView navigation = (NavigationView) getActivity().findViewById(R.id.nav_view);
        RelativeLayout rview = (RelativeLayout) navigation.getMenu().findItem(R.id.nav_newRequest).getActionView();
        TextView view = (TextView) rview.getChildAt(0);
        view.setText((giftNotificationItems.size() > 0) ? String.valueOf(giftNotificationItems.size()) : "0");
        notifylistAdapter = new NotifyGiftRequestAdapter(getActivity(), giftNotificationItems, buddyService);
        slideAdapter = new SlideInRightAnimationAdapter(notifylistAdapter);
        // With setFirstOnly(false), rows animate on every bind, including when they scroll back
        // into view and after each refresh, not only the first time they appear.
        slideAdapter.setFirstOnly(false);
        giftNotifyList.setAdapter(slideAdapter);
        try {
            ShortcutBadger.applyCount(getActivity(), giftNotificationItems.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
