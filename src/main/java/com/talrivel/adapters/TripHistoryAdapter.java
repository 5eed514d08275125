/*
 * Binds TripHistoryModel entries into trip_history_row cards that show the from and to dates and
 * places. Clicking a card logs a "Select Previous Trip" analytics event, then opens the detail
 * screen with the trip id, the gift id and two fixed labels. TripHistoryHolder caches the views
 * and runs the shared slide-and-fade add and remove animations.
 */
package com.talrivel.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrivel.R;
import com.talrivel.activities.TripHistoryDetailActivity;
import com.talrivel.beans.TripHistoryModel;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.holder.AnimateViewHolder;

/**
 * Recycler adapter for past trips. Each card opens TripHistoryDetailActivity for its trip.
 */
public class TripHistoryAdapter extends RecyclerView.Adapter<TripHistoryAdapter.TripHistoryHolder> {

    /**
     * Used only to start the detail activity. The new-task flag on the intent means it need not be
     * an Activity.
     */
    private final Context con;
    private final ArrayList<TripHistoryModel> tripHistoryModels;

    public TripHistoryAdapter(Context con, ArrayList<TripHistoryModel> tripHistoryModels) {
        this.con = con;
        this.tripHistoryModels = tripHistoryModels;
    }

    @Override
    public TripHistoryAdapter.TripHistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_history_row, parent, false);
        return new TripHistoryHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TripHistoryAdapter.TripHistoryHolder holder, final int position) {
        // All four texts and the click listener are reset on every bind, so a recycled holder
        // never keeps values from the trip it showed before.
        holder.txtTripHistoryFromDate.setText(tripHistoryModels.get(position).getFromDate());
        holder.txtTripHistoryToDate.setText(tripHistoryModels.get(position).getToDate());
        holder.txtTripHistoryFromPlace.setText(tripHistoryModels.get(position).getFromLoc());
        holder.txtTripHistoryToPlace.setText(tripHistoryModels.get(position).getToLoc());
        // The listener captures the bind-time position and reads the list when clicked. A list
        // changed without a rebind can open a different trip.
        holder.tripHistoryCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is logged before the activity starts, so it is recorded even
                // if the launch fails.
                RokoLogger.addEvents(new Event("Select Previous Trip"));

                Intent intent = new Intent(con, TripHistoryDetailActivity.class);
                intent.putExtra("TRIP_ID", tripHistoryModels.get(position).getTripID());
                intent.putExtra("GIFT_ID", tripHistoryModels.get(position).getGiftID());
                // HISTORY_TYPE and userType are the same constants for every row. Only TRIP_ID and
                // GIFT_ID differ between cards.
                intent.putExtra("HISTORY_TYPE", "trip");
                intent.putExtra("userType", "Gift owner");
                // FLAG_ACTIVITY_NEW_TASK allows startActivity from a non-Activity Context such as
                // the application context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                con.startActivity(intent);

            }
        });
    }

    @Override
    public int getItemCount() {
        return tripHistoryModels.size();
    }

    /**
     * Holds the card and the four text views for one row, looked up once when the row is inflated.
     */
    public class TripHistoryHolder extends AnimateViewHolder {
        private final CardView tripHistoryCard;
        private final TextView txtTripHistoryFromDate;
        private final TextView txtTripHistoryToDate;
        private final TextView txtTripHistoryFromPlace;
        private final TextView txtTripHistoryToPlace;

        public TripHistoryHolder(View itemView) {
            super(itemView);
            tripHistoryCard = (CardView) itemView.findViewById(R.id.tripHistoryCard);
            txtTripHistoryFromDate = (TextView) itemView.findViewById(R.id.txtTripHistoryFromDate);
            txtTripHistoryToDate = (TextView) itemView.findViewById(R.id.txtTripHistoryToDate);
            txtTripHistoryFromPlace = (TextView) itemView.findViewById(R.id.txtTripHistoryFromPlace);
            txtTripHistoryToPlace = (TextView) itemView.findViewById(R.id.txtTripHistoryToPlace);
        }

        @Override
        public void animateRemoveImpl(ViewPropertyAnimatorListener listener) {
            // Removal slides the row up by 30% of its height and fades it out over 300 ms. For a
            // 150 px row that is -45 px. The listener reports the end to the animator.
            ViewCompat.animate(itemView)
                    .translationY(-itemView.getHeight() * 0.3f)
                    .alpha(0)
                    .setDuration(300)
                    .setListener(listener)
                    .start();
        }

        @Override
        public void preAnimateAddImpl() {
            // Sets the start state of an add to match the removal's end state, so adds and removes
            // mirror each other.
            ViewCompat.setTranslationY(itemView, -itemView.getHeight() * 0.3f);
            ViewCompat.setAlpha(itemView, 0);
        }

        @Override
        public void animateAddImpl(ViewPropertyAnimatorListener listener) {
            // Brings the row back to translation 0 and full opacity over 300 ms.
            ViewCompat.animate(itemView)
                    .translationY(0)
                    .alpha(1)
                    .setDuration(300)
                    .setListener(listener)
                    .start();
        }
    }
}
