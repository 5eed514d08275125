/*
 * Lists the current user's approved travel buddies from the App42 backend. onCreate builds the
 * buddy and avatar services and reads the stored username. onCreateView wires a RecyclerView, with
 * an animated adapter around the shared list, and starts fetchApprovedTravellersList. That method
 * loads all friends, then asks the avatar service about each one separately. A row is added on the
 * UI thread as each avatar answer arrives, so row order follows reply order. Backend error codes
 * decide between a "no travellers" text and an error message.
 */
package com.talrivel.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.talrivel.R;
import com.talrivel.adapters.TravellerListAdapter;
import com.talrivel.beans.TravellersListModel;
import com.talrivel.utils.ApprovedRequestCount;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;
import com.shephertz.app42.paas.sdk.android.avatar.Avatar;
import com.shephertz.app42.paas.sdk.android.avatar.AvatarService;
import com.shephertz.app42.paas.sdk.android.buddy.Buddy;
import com.shephertz.app42.paas.sdk.android.buddy.BuddyService;
import com.tramsun.libs.prefcompat.Pref;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.adapters.SlideInRightAnimationAdapter;
import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

public class TravellersFragment extends Fragment {
    private RecyclerView rcTravellersList;
    private SlideInRightAnimationAdapter slideAdapter;
    private TextView txtnoTravelerFound;
    /**
     * Shared by the adapter and the async callbacks. It is created fresh in each onCreateView and
     * cleared again before every fetch.
     */
    ArrayList<TravellersListModel> travellersListModels;
    private TravellerListAdapter travellerlistAdapter;
    BuddyService buddyService;
    String username;
    private AvatarService avatarService;


    public TravellersFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The services are built once per fragment instance, before onCreateView starts the fetch
        // that uses them.
        buddyService = App42API.buildBuddyService();
        avatarService = App42API.buildAvatarService();
        // The stored username picks whose friends are fetched.
        username = Pref.getString("USER_NAME");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_travellers, container, false);
        travellersListModels = new ArrayList<TravellersListModel>();
        txtnoTravelerFound = (TextView) rootView.findViewById(R.id.txtnoTravelerFound);
        rcTravellersList = (RecyclerView) rootView.findViewById(R.id.rcTravellersList);
        getActivity().setTitle(getActivity().getResources().getString(R.string.approvedRequests));
        // The adapter also gets the fragment manager, presumably for screens opened from a row.
        travellerlistAdapter = new TravellerListAdapter(getActivity(), travellersListModels, getFragmentManager());
        rcTravellersList.setHasFixedSize(true);
        // The overshoot tension of 1 gives each item a slight bounce past its final position as it
        // slides up into place.
        rcTravellersList.setItemAnimator(new SlideInUpAnimator(new OvershootInterpolator(1f)));
        try {
            // Notifications go to slideAdapter, which wraps travellerlistAdapter. With
            // setFirstOnly(false), rows animate every time they bind, not only the first time.
            slideAdapter = new SlideInRightAnimationAdapter(travellerlistAdapter);
            rcTravellersList.setLayoutManager(new LinearLayoutManager(getActivity()));
            slideAdapter.setFirstOnly(false);
            rcTravellersList.setAdapter(slideAdapter);
        } catch (Exception e) {
            // Setup failures are printed and swallowed, so the view is returned even if the
            // adapter was not attached.
            System.out.print(e.getMessage().toString());
        }
        // Started once slideAdapter exists, as its callbacks may answer at once and notify it.
        fetchApprovedTravellersList();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    //------------------------------------------------FETCH APPROVED TRAVELLERS LIST--------------------------------
    private void fetchApprovedTravellersList() {

        // One dialog covers the whole fetch. It is dismissed by whichever avatar reply arrives
        // first, success or failure, or by the friend-list failure callback.
        final ProgressDialog pd = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.please_wait));
        // Receives each friend's buddy name through setGiftItem as the loop runs.
        final ApprovedRequestCount approvedRequestCount = new ApprovedRequestCount(getActivity());
        if(travellersListModels != null){
            travellersListModels.clear();
        }
        buddyService.getAllFriends(username, new App42CallBack() {
            @Override
            public void onSuccess(Object response) {
                // A successful getAllFriends response is cast to a list of Buddy. Each buddy's
                // buddy name is used for the avatar lookup and as the first field of its row.
                final ArrayList<Buddy> buddy = (ArrayList<Buddy>) response;

                for (int i = 0; i < buddy.size(); i++) {
                    System.out.println("userName is : " + buddy.get(i).getUserName());
                    System.out.println("acceptedOn is : " + buddy.get(i).getAcceptedOn());
                    System.out.println("buddyName is : " + buddy.get(i).getBuddyName());
                    System.out.println("message is : " + buddy.get(i).getMessage());
                    System.out.println("sendedOn is : " + buddy.get(i).getSendedOn());
                    // finalI copies the loop index into an effectively final local, so the inner
                    // callbacks still refer to this buddy after the loop moves on.
                    final int finalI = i;
                    // One avatar request is issued per buddy, without waiting for the previous
                    // one. With three friends, three requests are in flight at once and rows
                    // appear in whatever order they answer.
                    avatarService.getCurrentAvatar(buddy.get(i).getBuddyName(),
                            new App42CallBack() {
                                @Override
                                public void onSuccess(Object response) {
                                    pd.dismiss();
                                    final Avatar avatar = (Avatar) response;
                                    Log.d("imgURL", avatar.getURL());
                                    // The row is added and the adapter notified on the UI thread
                                    // because the callbacks may arrive together on other threads.
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                travellersListModels.add(new TravellersListModel(buddy.get(finalI).getBuddyName(),
                                                        buddy.get(finalI).getUserName(), avatar.getURL()));
                                                slideAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onException(Exception ex) {
                                    // Each failed avatar lookup also dismisses the shared dialog.
                                    pd.dismiss();
                                    App42Exception exception = (App42Exception) ex;
                                    // 4702: buddy has no avatar, list them without an image
                                    if (exception.getAppErrorCode() == 4702 && getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                travellersListModels.add(new TravellersListModel(buddy.get(finalI).getBuddyName(),
                                                        buddy.get(finalI).getUserName(), ""));
                                                slideAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }
                            });
                    // Runs for every buddy right after its avatar request is issued, whatever that
                    // request later returns.
                    approvedRequestCount.setGiftItem(buddy.get(finalI).getBuddyName());
                }
            }
            @Override
            public void onException(final Exception ex) {
                // Nothing is shown once the fragment is no longer attached, since getActivity() is
                // then null.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pd.dismiss();
                            System.out.println("Exception Message"+ex.getMessage());
                            App42Exception exception = (App42Exception) ex;
                            // 4604: no friends found
                            if (exception.getAppErrorCode() == 4604){
                                // The "no travellers" text replaces the list only if it is
                                // currently hidden, so repeated 4604 results change nothing.
                                if ((txtnoTravelerFound.getVisibility() == View.GONE)) {
                                    txtnoTravelerFound.setVisibility(View.VISIBLE);
                                    rcTravellersList.setVisibility(View.GONE);
                                }
                            }else{
                                // Other failures put the prefixed exception message into the text
                                // view but leave its visibility unchanged.
                                txtnoTravelerFound.setText(getActivity().getString(R.string.exceptionMessage) + ex.getMessage());
                            }
                        }
                    });
                }
            }
        });
    }
}
