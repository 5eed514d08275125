/*
 * Lists the chat notifications stored in a local Realm database and reloads them when a broadcast
 * asks for it. onCreate opens the Realm instance, and onCreateView fills the shared list from it
 * and hands that list to the message box adapter behind an alpha animation wrapper. onStart
 * registers a receiver that later refills the same list and notifies the wrapper. onPause removes
 * that receiver, and FLAG records whether one is registered. deletePendingsChat removes stored
 * rows for the sender at a list position but does not change the in-memory list or the adapter.
 */
package com.talrivel.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;

import com.talrivel.R;
import com.talrivel.adapters.TravellersMessagesBoxAdapter;
import com.talrivel.beans.PushChatNotificationModel;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.avatar.AvatarService;
import com.shephertz.app42.paas.sdk.android.buddy.BuddyService;
import com.tramsun.libs.prefcompat.Pref;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;
import jp.wasabeef.recyclerview.animators.ScaleInAnimator;

/**
 * This is for showing the messages sent by Travellers.
 */
public class TravellersMessagesFragment extends Fragment {

    private RecyclerView rcTravellersMessageList;
    private AlphaInAnimationAdapter alphaAdapter;
    private TravellersMessagesBoxAdapter travellersMessagesBoxAdapter;
    /**
     * Cleared and refilled in place by both loaders, never replaced. The same list object is the
     * one passed to the adapter in onCreateView.
     */
    ArrayList<PushChatNotificationModel> pushChatNotificationModels = new ArrayList<PushChatNotificationModel>();
    String username;
    BuddyService buddyService;
    private Handler handler;
    private RealmConfiguration realmConfig;
    /**
     * Reassigned by getPendingMessages, deletePendingsChat and the receiver. The adapter is given
     * whichever instance is current when onCreateView runs.
     */
    Realm realm;
    private AvatarService avatarService = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buddyService = App42API.buildBuddyService();
        avatarService = App42API.buildAvatarService();
        username = Pref.getString("USER_NAME");
        // Built from the activity context, so this needs an attached fragment. The receiver later
        // rebuilds the same default configuration.
        realmConfig = new RealmConfiguration.Builder(getActivity()).build();
        realm = Realm.getInstance(realmConfig);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here pairs with the unregister in onPause. The first contents of the list
        // come from onCreateView, not from this call.
        refreshPendingMessages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_travellers_messges, container, false);
        getActivity().setTitle(getActivity().getResources().getString(R.string.unread_chats));
        rcTravellersMessageList = (RecyclerView) rootView.findViewById(R.id.rcTravellersMessageList);
        // Get Pending Notifications
        getPendingMessages();
        // The list is filled before the adapter is built, so the first layout already shows the
        // stored notifications.
        travellersMessagesBoxAdapter = new TravellersMessagesBoxAdapter(this, pushChatNotificationModels, getFragmentManager(), realm);
        rcTravellersMessageList.setHasFixedSize(true);
        rcTravellersMessageList.setItemAnimator(new ScaleInAnimator(new OvershootInterpolator(1f)));
        try {
            alphaAdapter = new AlphaInAnimationAdapter(travellersMessagesBoxAdapter);
            rcTravellersMessageList.setLayoutManager(new LinearLayoutManager(getActivity()));
            // false makes the fade-in run each time an item is bound, not only on its first
            // appearance.
            alphaAdapter.setFirstOnly(false);
            rcTravellersMessageList.setAdapter(alphaAdapter);
        } catch (Exception e) {
            System.out.print(e.getMessage().toString());
        }
        return rootView;
    }

    /**
     * Refills the list with every stored PushChatNotificationModel. It is cleared first, as the
     * view is made again on the same instance when the fragment comes back from the back stack.
     */
    private void getPendingMessages() {
        pushChatNotificationModels.clear();
        // Opens a Realm instance for the configuration from onCreate. Rows are appended in query
        // order, and an empty table leaves the list empty.
        realm = Realm.getInstance(realmConfig);
        final RealmResults<PushChatNotificationModel> results = realm.where(PushChatNotificationModel.class).findAll();
        Log.d("resullt size", "" + results.size());
        for (PushChatNotificationModel pers : results) {
            pushChatNotificationModels.add(pers);
            Log.d("fragment username", pers.getUsername());
            Log.d("fragment msg", pers.getMsg());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // FLAG prevents a second unregister, because Android throws when asked to unregister a
        // receiver that is not registered.
        if (FLAG == 1) {
            getActivity().unregisterReceiver(mReceiver);
            FLAG = 0;
        }
    }

    private BroadcastReceiver mReceiver;
    /**
     * Holds 1 while mReceiver is registered with the activity and 0 otherwise.
     * refreshPendingMessages sets it and onPause clears it.
     */
    int FLAG = 0;

    /**
     * Deletes, in one transaction, every stored notification whose username matches the item at
     * pos. If a sender has three stored messages, all three go, even though only one row was
     * chosen. pos must be a valid index into the list. The row stays on screen until the list is
     * reloaded, because the list and adapter are not touched here.
     */
    public void deletePendingsChat(int pos) {
        realm = Realm.getInstance(realmConfig);
        final RealmResults<PushChatNotificationModel> results = realm.where(PushChatNotificationModel.class).equalTo("username", pushChatNotificationModels.get(pos).getUsername()).findAll();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                results.deleteAllFromRealm();
            }
        });
    }

    public void refreshPendingMessages() {
        // Only broadcasts with the action PendingMessages reach this receiver.
        IntentFilter mIntentFilter = new IntentFilter("PendingMessages");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any value other than 1 is ignored, including a missing extra, which reads as the
                // default 0.
                int n = intent.getIntExtra("REFRESH_PENDING_CHATS", 0);
                if (n == 1) {
                    realmConfig = new RealmConfiguration.Builder(getActivity()).build();
                    realm = Realm.getInstance(realmConfig);

                    // The list is refilled and the adapter notified together 1000 ms later, on
                    // the thread that runs onReceive.
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            pushChatNotificationModels.clear();
                            // Rows are copied only while the results are valid. Otherwise the list
                            // stays cleared and the adapter is notified with nothing to show.
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    final RealmResults<PushChatNotificationModel> results = realm.where(PushChatNotificationModel.class).findAll();
                                    Log.d("resullt size", "" + results.size());
                                    if (results.isValid()) {
                                        for (PushChatNotificationModel pers : results) {
                                            pushChatNotificationModels.add(pers);
                                            Log.d("fragment username", pers.getUsername());
                                            Log.d("fragment msg", pers.getMsg());
                                        }
                                    }
                                }
                            });
                            Log.d("List size in refresh", "" + pushChatNotificationModels.size());
                            // The wrapper is notified, not the inner adapter. alphaAdapter is set
                            // only after onCreateView has run.
                            alphaAdapter.notifyDataSetChanged();
                        }
                    }, 1000);
                }
            }
        };

        // Each call builds a new receiver and stores it in mReceiver, so onPause can remove only
        // the latest one.
        getActivity().registerReceiver(mReceiver, mIntentFilter);
        FLAG = 1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 101 is only logged, and no data is read from the result.
        if (requestCode == 101) {
            Log.d("Fragment", "OnActivityResult");
        }
    }

}
