/*
 * Lists the user's trips in a RecyclerView, binding each TripModel's from and to places and dates
 * into a trip_row card. A tap logs an analytics event and opens the trip details screen with the
 * trip id and user name. A long press offers edit or delete only while the trip is unconfirmed and
 * undelivered. Edit passes the TripModel to an update dialog; delete removes the trip's document
 * from App42 storage, then drops the row from the caller's list and animates it out through
 * TripListHolder.
 */
package com.talrivel.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivel.R;
import com.talrivel.activities.TripDetailsActivity;
import com.talrivel.beans.Gift;
import com.talrivel.beans.TripModel;
import com.talrivel.fragments.UpdateTripDialog;
import com.talrivel.utils.Configuration;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Response;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.holder.AnimateViewHolder;

public class UserTripAdapter extends RecyclerView.Adapter<UserTripAdapter.TripListHolder> {

    Context con;
    FragmentTransaction ft;
    private ArrayList<Gift> dataArray;
    private ArrayList<TripModel> tripModels;
    private final StorageService storageService;
    private Gift gift;
    private FragmentManager fragmentManager;

    /**
     * mContext must be an AppCompatActivity, because it is cast for the support FragmentManager
     * here and as an Activity in deleteTrip; other Context types throw ClassCastException.
     */
    public UserTripAdapter(Context mContext, ArrayList<TripModel> tripModels) {
        this.con = mContext;
        fragmentManager = ((AppCompatActivity) con).getSupportFragmentManager();
        // Stores the caller's list by reference, so deleteTrip's removals also change the caller's
        // list.
        this.tripModels = tripModels;
        storageService = App42API.buildStorageService();

    }

    @Override
    public TripListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_row, parent, false);
        return new TripListHolder(v);
    }

    @Override
    public void onBindViewHolder(final TripListHolder holder, final int position) {

        // The places and dates are shown exactly as the model returns them; nothing is formatted
        // here.
        holder.txtFromPlace.setText(tripModels.get(position).getFromPlace());
        holder.txtToPlace.setText(tripModels.get(position).getToPlace());
        holder.txtFromTripDate.setText(tripModels.get(position).getFromDate());
        holder.txtToTripDate.setText(tripModels.get(position).getToDate());


        holder.tripCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the current adapter position, because rows after a removed one are not
                // rebound and their bind-time position is one too high.
                final int position = holder.getAdapterPosition();

                RokoLogger.addEvents(new Event("Select_Existing Trip"));

                // The trip id and the owner's user name go to the details screen as extras.
                Intent i = new Intent(con, TripDetailsActivity.class);
                i.putExtra("TRIP_ID", tripModels.get(position).getTripID());
                i.putExtra("TRIP_USER_NAME", tripModels.get(position).getUsername());
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                con.startActivity(i);
            }
        });

        holder.tripCard.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final int position = holder.getAdapterPosition();
                PopupMenu popupMenu = new PopupMenu(con, v);
                // Edit and delete are offered only when both flags are 0. Otherwise a toast
                // refuses, and the menu, never shown, never calls its listener.
                if (tripModels.get(position).getIsRequestConfirmed() == 0 && tripModels.get(position).getSuccessfullyDelivered() == 0) {

                    popupMenu.getMenuInflater().inflate(R.menu.gift_action_menu, popupMenu.getMenu());
                    popupMenu.show();
                } else {
                    Toast.makeText(con, con.getResources().getString(R.string.can_not_perform), Toast.LENGTH_SHORT).show();
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        if (item.getItemId() == R.id.menu_edit) {
                            UpdateTripDialog updateTripDialog = new UpdateTripDialog();
                            // Retaining the instance keeps the dialog across a configuration
                            // change of the host activity.
                            updateTripDialog.setRetainInstance(true);
                            Bundle bundle = new Bundle();
                            // The TripModel is passed as a Serializable under "TRIP_DATA".
                            bundle.putSerializable("TRIP_DATA", tripModels.get(position));
                            updateTripDialog.setArguments(bundle);
                            updateTripDialog.show(fragmentManager, "update_trip_fragment");
                        } else if (item.getItemId() == (R.id.menu_delete)) {
                            // Uses the position captured at long-press time as the index to remove
                            // once deletion succeeds.
                            deleteTrip(tripModels.get(position).getTripID(), position);
                        }
                        return true;
                    }
                });
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return tripModels.size();
    }

    /**
     * Deletes the trip's document by id from the database and collection named in Configuration,
     * with the progress text taken from resources. On success the row is removed locally; on
     * exception the dialog is dismissed, the message printed, and the list left unchanged.
     */
    private void deleteTrip(String tripID, final int pos) {
        final ProgressDialog pd = ProgressDialog.show(con, "", con.getResources().getString(R.string.deleting));
        storageService.deleteDocumentById(Configuration.dbName, Configuration.collectionName, tripID, new App42CallBack() {
            @Override
            public void onSuccess(Object response) {
                App42Response app42Response = (App42Response) response;
                System.out.println("response is " + app42Response);
                System.out.println("Deleted relationship ");
                ((Activity) con).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted to the UI thread so the list change and notifyItemRemoved run on
                        // the main thread, whatever thread the callback arrives on.
                        pd.dismiss();
                        tripModels.remove(pos);
                        // Notifying only the removed index lets the animator run this holder's
                        // remove animation and shift later rows up.
                        notifyItemRemoved(pos);
                        Toast.makeText(con, con.getResources().getString(R.string.trip_Delete), Toast.LENGTH_SHORT).show();

                    }
                });

            }


            @Override
            public void onException(Exception ex) {
                pd.dismiss();
                System.out.println("Exception Message" + ex.getMessage());
            }
        });
    }

    /**
     * Looks up the trip card's views once per inflated row and provides the add and remove
     * animations called by the AnimateViewHolder hooks.
     */
    public class TripListHolder extends AnimateViewHolder {
        private final CardView tripCard;
        private final TextView txtFromPlace, txtToPlace, txtFromTripDate, txtToTripDate;


        public TripListHolder(View v) {
            super(v);
            tripCard = (CardView) v.findViewById(R.id.tripCard);
            this.txtFromPlace = (TextView) v.findViewById(R.id.txtFromPlace);
            this.txtToPlace = (TextView) v.findViewById(R.id.txtToPlace);
            txtFromTripDate = (TextView) v.findViewById(R.id.txtFromTripDate);
            txtToTripDate = (TextView) v.findViewById(R.id.txtToTripDate);
        }

        /**
         * Removal slides the row up by 30% of its height and fades it to alpha 0 in 300 ms; for
         * example, a 150 px row rises 45 px. The listener lets the animator know when it ends.
         */
        @Override
        public void animateRemoveImpl(final ViewPropertyAnimatorListener listener) {
            ViewCompat.animate(itemView)
                    .translationY(-itemView.getHeight() * 0.3f)
                    .alpha(0)
                    .setDuration(300)
                    .setListener(listener)
                    .start();
        }

        /**
         * Puts the row at the same offset and zero alpha before an add, so animateAddImpl starts
         * from there.
         */
        @Override
        public void preAnimateAddImpl() {
            ViewCompat.setTranslationY(itemView, -itemView.getHeight() * 0.3f);
            ViewCompat.setAlpha(itemView, 0);
        }

        /**
         * Returns the row to translation 0 and alpha 1 over 300 ms.
         */
        @Override
        public void animateAddImpl(final ViewPropertyAnimatorListener listener) {
            ViewCompat.animate(itemView)
                    .translationY(0)
                    .alpha(1)
                    .setDuration(300)
                    .setListener(listener)
                    .start();
        }
    }
}
