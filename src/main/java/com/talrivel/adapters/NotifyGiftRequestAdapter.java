/*
 * Shows pending gift requests as animated cards, each with accept and reject buttons, and carries
 * out the chosen answer through App42 services. A reject calls the buddy service's
 * rejectFriendRequest and, on success, removes the row, pushes a denial message to the requester
 * and refreshes the stored and displayed request counts. An accept calls acceptFriendRequest,
 * builds a JSON record of gift sender, traveller, trip and gift, and passes it to
 * storeBuddyRelationship, which inserts it into storage and only then removes the row and
 * refreshes the counts. The acceptance push is started right after that insert is started, without
 * waiting for it. Both answers write into one shared message map, and tapping a card opens a
 * dialog with the gift's details.
 */
package com.talrivel.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrivel.R;
import com.talrivel.beans.Gift;
import com.talrivel.beans.GiftNotificationItem;
import com.talrivel.fragments.GiftMoreDetailsDialogFragment;
import com.talrivel.utils.Configuration;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.buddy.Buddy;
import com.shephertz.app42.paas.sdk.android.buddy.BuddyService;
import com.shephertz.app42.paas.sdk.android.push.PushNotification;
import com.shephertz.app42.paas.sdk.android.push.PushNotificationService;
import com.shephertz.app42.paas.sdk.android.storage.Storage;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;
import com.tramsun.libs.prefcompat.Pref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import jp.wasabeef.recyclerview.animators.holder.AnimateViewHolder;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyGiftRequestAdapter extends RecyclerView.Adapter<NotifyGiftRequestAdapter.ListHolder> {
    /**
     * Supplied by the caller and used for both answers: rejectFriendRequest on reject,
     * acceptFriendRequest on accept.
     */
    private final BuddyService buddysService;
    private final ArrayList<GiftNotificationItem> giftNotificationItems;
    FragmentTransaction ft;
    Context con;
    private final PushNotificationService pushNotificationService;
    private FragmentManager fragmentManager;
    /**
     * One map shared by every push this adapter sends; each answer overwrites the same five keys
     * before handing the map to sendPushMessageToUser.
     */
    HashMap<String, String> message = new HashMap<String, String>();
    /**
     * Supplies the "id" value of each push; because the seed is fixed, every new adapter produces
     * the same sequence of ids.
     */
    Random random = new Random(77777);
    /**
     * Read once when the adapter is built, so a picture changed later is not picked up until a new
     * adapter is created; it goes out as "profileimg" in every push.
     */
    private final String currentDp =  Pref.getString("USER_CURRENT_DP");
    private Gift gift;

    public NotifyGiftRequestAdapter(Context context, ArrayList<GiftNotificationItem> giftNotificationItem, BuddyService buddyService) {
        this.buddysService = buddyService;
        // The caller's list is kept by reference, so rows removed here also disappear from the
        // caller's list.
        this.giftNotificationItems = giftNotificationItem;
        con = context;
        // The context must be an AppCompatActivity, or this cast throws; later code also casts it
        // to Activity for preferences and the navigation view.
        fragmentManager = ((AppCompatActivity) con).getSupportFragmentManager();
        // Built once and reused for every push this adapter sends.
        pushNotificationService = App42API.buildPushNotificationService();

    }

    /**
     * Holds the views of one notification_gift_row and supplies the add and remove animations that
     * the item animator calls.
     */
    public class ListHolder extends AnimateViewHolder {
        private final TextView notifyGiftName;
        private final TextView notifyAddr;
        private final TextView notifyUserName;
        private final ImageButton btnAcceptRequest;
        private final ImageButton btnRejectRequest;
        private final CardView carditem;

        public ListHolder(View itemView) {
            super(itemView);
            carditem = itemView.findViewById(R.id.giftnotificationCard);
            notifyGiftName = itemView.findViewById(R.id.notifyGiftName);
            notifyAddr = itemView.findViewById(R.id.notifyAddr);
            notifyUserName= itemView.findViewById(R.id.notifyUserName);
            btnAcceptRequest = itemView.findViewById(R.id.btnAcceptRequest);
            btnRejectRequest = itemView.findViewById(R.id.btnRejectRequest);
        }

        @Override

        public void animateRemoveImpl(final ViewPropertyAnimatorListener listener) {
            // Slides the row up by 30% of its height while fading it out over 300 ms; for a 200 px
            // row it ends at -60 px. The listener tells the animator when the removal is finished.
            ViewCompat.animate(itemView)
                    .translationY(-itemView.getHeight() * 0.3f)
                    .alpha(0)
                    .setDuration(300)
                    .setListener(listener)
                    .start();
        }

        @Override
        public void preAnimateAddImpl() {
            // Puts a new row in the same state the remove animation ends in, so animateAddImpl can
            // play it back in reverse.
            ViewCompat.setTranslationY(itemView, -itemView.getHeight() * 0.3f);
            ViewCompat.setAlpha(itemView, 0);
        }
        @Override
        public void animateAddImpl(final ViewPropertyAnimatorListener listener) {
            // Brings the row from that offset back to its laid-out place at full opacity, again
            // over 300 ms.
            ViewCompat.animate(itemView)
                    .translationY(0)
                    .alpha(1)
                    .setDuration(300)
                    .setListener(listener)
                    .start();
        }
    }


    @Override
    public NotifyGiftRequestAdapter.ListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated against the parent for its layout parameters but not attached,
        // because the RecyclerView attaches it itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_gift_row, parent, false);
        return new ListHolder(itemView);
    }

    /**
     * Each listener reads the row's current position when tapped, as rows above it may have been
     * removed since it was bound; every list lookup inside the callbacks uses that index.
     */
    @Override
    public void onBindViewHolder(final NotifyGiftRequestAdapter.ListHolder holder, final int position) {
        holder.notifyAddr.setText(giftNotificationItems.get(position).getAddr());
        // The label and the gift name are joined with no separator, so any space must already be
        // part of the approvalfor string.
        holder.notifyGiftName.setText(con.getResources().getString(R.string.approvalfor) + giftNotificationItems.get(position).getGiftname());

        holder.notifyUserName.setText(giftNotificationItems.get(position).getName());
        holder.btnRejectRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             // Shadows the bind-time position; this index is the one every callback below uses,
             // even when the response arrives much later.
             final int position = holder.getAdapterPosition();
             // Blocks the screen until the service answers; both onSuccess and onException dismiss
             // it.
             final    ProgressDialog pd=  ProgressDialog.show(con, "", con.getResources().getString(R.string.loading));
                // The item's username goes first and its name second; on success the name comes
                // back as the buddy name and becomes the push recipient.
                buddysService.rejectFriendRequest(giftNotificationItems.get(position).getUsername(), //user name
                        giftNotificationItems.get(position).getName(), //buddy name
                        new App42CallBack() {
                            public void onSuccess(Object response) {
                                pd.dismiss();
                                Buddy buddy = (Buddy) response;
                                System.out.println("userName is : " + buddy.getUserName());
                                System.out.println("buddyName is : " + buddy.getBuddyName());
                                System.out.println("sendedOn is : " + buddy.getSendedOn());
                                System.out.println("acceptedOn is : " + buddy.getAcceptedOn());



                                // The "user" key holds the same name the push is addressed to, and
                                // "msg" names the user who answered.
                                message.put("user", buddy.getBuddyName());
                                message.put("notificationType", "acceptRequest");
                                message.put("profileimg", currentDp);
                                message.put("msg","Talrivel - Gift request denied by " + buddy.getUserName());
                                message.put("id", "" + random.nextInt());

                                //remove it from the adapter
                                giftNotificationItems.remove(position);
                                // The list entry is removed first and the removal is then
                                // announced at the same index, so the rows below shift up with the
                                // remove animation.
                                notifyItemRemoved(position);

                                // Sent after the row is already gone; the result is only logged,
                                // and the row is not restored if the push fails.
                                pushNotificationService.sendPushMessageToUser(buddy.getBuddyName(), message,
                                        new App42CallBack() {
                                            public void onSuccess(Object response) {
                                                PushNotification pushNotification = (PushNotification) response;
                                                System.out.println("userName is " + pushNotification.getUserName());
                                                System.out.println("Message is " + pushNotification.getMessage());
                                                System.out.println("Expiry is" + pushNotification.getExpiry());
                                                Log.d("Success"," push notificaiton");

                                            }

                                            @Override
                                            public void onException(Exception ex) {
                                                System.out.println("Exception Message" + ex.getMessage());
                                            }
                                        });
                                // The count refresh runs after the removal, so it sees the
                                // remaining size; with three requests, rejecting one stores and
                                // shows 2.
                                try {
                                    ((Activity) con).runOnUiThread(new Runnable() {
                                        public void run() {
                                            // The preferences file is named after the app_name
                                            // string, and "giftrequest" in it holds the number of
                                            // requests still pending.
                                            SharedPreferences settings = ((Activity) con).getSharedPreferences(((Activity) con).getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = settings.edit();
                                            editor.putInt("giftrequest", giftNotificationItems.size());

                                            editor.commit();
                                            NavigationView navigation = (NavigationView) ((Activity) con).findViewById(R.id.nav_view);
                                            // Expects the nav_newRequest menu item to have a
                                            // RelativeLayout action view whose first child is the
                                            // TextView that shows the count.
                                            RelativeLayout rview = (RelativeLayout) navigation.getMenu().findItem(R.id.nav_newRequest).getActionView();
                                            TextView view = (TextView) rview.getChildAt(0);
                                            // Shows the list size as text, and "0" once the list
                                            // is empty.
                                            view.setText(giftNotificationItems.size() > 0 ? String.valueOf(giftNotificationItems.size()) : "0");
                                            try {
                                                // A failure from the launcher badge library is
                                                // caught here, so the preference and menu count are
                                                // still updated.
                                                ShortcutBadger.applyCount((con), giftNotificationItems.size());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });}
                                catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                            // On failure the row, the list and the counts stay as they were, and
                            // no push is sent.
                            public void onException(Exception ex) {
                                pd.dismiss();
                                System.out.println("Exception Message" + ex.getMessage());
                            }
                        });

            }


        });

        holder.carditem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the current position so the dialog opens for the gift this row shows now.
                final int position = holder.getAdapterPosition();
                Bundle bundle = new Bundle();
                bundle.putString("GIFT_ID", giftNotificationItems.get(position).getGiftID());

                GiftMoreDetailsDialogFragment giftMoreDetailsDialogFragment = new GiftMoreDetailsDialogFragment();
                // Keeps the same dialog fragment instance across configuration changes such as
                // rotation.
                giftMoreDetailsDialogFragment.setRetainInstance(true);
                giftMoreDetailsDialogFragment.setArguments(bundle);

                giftMoreDetailsDialogFragment.show(fragmentManager, "fragment_name");
            }
        });

        holder.btnAcceptRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = holder.getAdapterPosition();
                // Unlike the reject path, this dialog text is fixed rather than read from
                // resources.
                final ProgressDialog pd= ProgressDialog.show(con, "", "loading..");
                buddysService.acceptFriendRequest(giftNotificationItems.get(position).getUsername(), //user name
                        giftNotificationItems.get(position).getName(), //buddy name
                        new App42CallBack() {
                            @Override
                            public void onSuccess(Object response) {
                                pd.dismiss();
                                Buddy buddy = (Buddy) response;
                                System.out.println("userName is : " + buddy.getUserName());
                                System.out.println("buddyName is : " + buddy.getBuddyName());
                                System.out.println("sendedOn is : " + buddy.getSendedOn());
                                System.out.println("acceptedOn is : " + buddy.getAcceptedOn());


                                message.put("user", buddy.getBuddyName());
                                message.put("notificationType", "acceptRequest");
                                message.put("profileimg", currentDp);
                                message.put("msg", "Talrivel - Gift request accepted by " + buddy.getUserName());
                                message.put("id", "" + random.nextInt());

                                // Record linking the gift sender, the accepting traveller, trip and gift.
                                JSONObject buddyrelation = new JSONObject();
                                try {
                                    // giftUserName is the item's name, which acceptFriendRequest
                                    // received as the buddy name, and travellerID is the user name
                                    // that the service returned.
                                    buddyrelation.put("giftUserName", giftNotificationItems.get(position).getName());
                                    buddyrelation.put("travellerID", buddy.getUserName());
                                    buddyrelation.put("tripID", giftNotificationItems.get(position).getTripID());
                                    buddyrelation.put("giftID", giftNotificationItems.get(position).getGiftID());

                                    Log.d("Buddy json", buddyrelation.toString());
                                    // The row is removed inside storeBuddyRelationship only when
                                    // the insert succeeds, not here.
                                    storeBuddyRelationship(buddyrelation.toString(),position);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                                // Sent while the storage insert may still be in flight, so the
                                // requester can be told of an acceptance whose record has not yet
                                // been saved.
                                pushNotificationService.sendPushMessageToUser(buddy.getBuddyName(), message,
                                        new App42CallBack() {
                                            @Override
                                            public void onSuccess(Object response) {
                                                PushNotification pushNotification = (PushNotification) response;
                                                System.out.println("userName is " + pushNotification.getUserName());
                                                System.out.println("Message is " + pushNotification.getMessage());
                                                System.out.println("Expiry is" + pushNotification.getExpiry());
                                            }

                                            @Override
                                            public void onException(Exception ex) {
                                                System.out.println("Exception Message" + ex.getMessage());
                                            }
                                        });
                            }

                            @Override
                            public void onException(Exception ex) {
                                // On failure no record is built, no push is sent and the row
                                // stays.
                                pd.dismiss();
                                System.out.println("Exception Message" + ex.getMessage());
                            }
                        });
            }
        });
    }

    /**
     * Saves a gift sender, traveller, trip and gift record as a JSON document and, once storage
     * confirms it, removes the accepted row at position and refreshes the request counts the same
     * way the reject path does.
     */
    private void storeBuddyRelationship(String   buddyRelationJSON, final int position) {
        JSONObject buddyJSON = null;
        try {
            // Rebuilds the object from the text the caller produced.
            buddyJSON = new JSONObject(buddyRelationJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final StorageService storageService = App42API.buildStorageService();
        // The target database and collection names come from Configuration.
        storageService.insertJSONDocument(Configuration.dbName, Configuration.buddyRelationshipcollectionName, buddyJSON,
                new App42CallBack() {
                    public void onSuccess(Object response) {
                        Storage storage = (Storage) response;
                        System.out.println("dbName is " + storage.getDbName());
                        System.out.println("collection Name is " + storage.getCollectionName());
                        ArrayList<Storage.JSONDocument> jsonDocList = storage.getJsonDocList();
                        // Logs the id, timestamps and body of each document the storage service
                        // returns.
                        for (int i = 0; i < jsonDocList.size(); i++) {
                            System.out.println("objectId is " + jsonDocList.get(i).getDocId());
                            System.out.println("CreatedAt is " + jsonDocList.get(i).getCreatedAt());
                            System.out.println("UpdatedAtis " + jsonDocList.get(i).getUpdatedAt());
                            System.out.println("Jsondoc is " + jsonDocList.get(i).getJsonDoc());
                        }

                        //remove it from the notification adapter

                        giftNotificationItems.remove(position);
                        // On the accept path this is the only place the row is removed, so a
                        // failed insert leaves the request on screen.
                        notifyItemRemoved(position);

                        try {
                            ((Activity) con).runOnUiThread(new Runnable() {
                                public void run() {
                                    SharedPreferences settings = ((Activity) con).getSharedPreferences(((Activity) con).getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = settings.edit();
                                    // Runs after the removal, so it stores the number of requests
                                    // still pending.
                                    editor.putInt("giftrequest", giftNotificationItems.size());

                                    editor.commit();
                                    NavigationView navigation = (NavigationView) ((Activity) con).findViewById(R.id.nav_view);
                                    RelativeLayout rview = (RelativeLayout) navigation.getMenu().findItem(R.id.nav_newRequest).getActionView();
                                    TextView view = (TextView) rview.getChildAt(0);
                                    view.setText(giftNotificationItems.size() > 0 ? String.valueOf(giftNotificationItems.size()) : "0");
                                    try {
                                        ShortcutBadger.applyCount((con), giftNotificationItems.size());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });}
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    public void onException(Exception ex) {
                        System.out.println("Exception Message" + ex.getMessage());
                    }
                });
    }


    @Override
    public int getItemCount() {
        // Follows the list directly, so each removal above lowers the count.
        return giftNotificationItems.size();
    }
}
