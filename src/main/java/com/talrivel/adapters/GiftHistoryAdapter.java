/*
 * Shows GiftHistoryModel entries as cards, each with gift name, deliverer, delivery date and
 * image, and opens HistoryDetailsActivity when a card is tapped. onBindViewHolder fills the text
 * by joining string resources with model values. It loads the image with Picasso, falling back to
 * the blankgift drawable, and attaches a click listener that logs an analytics event before
 * starting the activity. The holder extends AnimateViewHolder, so add and remove animations slide
 * the row vertically and fade it.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivel.R;
import com.talrivel.activities.HistoryDetailsActivity;
import com.talrivel.beans.GiftHistoryModel;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.holder.AnimateViewHolder;

public class GiftHistoryAdapter extends RecyclerView.Adapter<GiftHistoryAdapter.GiftHistoryHolder> {
    /**
     * Held by reference; getItemCount and every bind read this list directly.
     */
    private final ArrayList<GiftHistoryModel> giftHistoryModels;
    private final Context con;

    public GiftHistoryAdapter(Context con, ArrayList<GiftHistoryModel> giftHistoryModels) {
        this.giftHistoryModels = giftHistoryModels;
        this.con = con;
    }

    @Override
    public GiftHistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gift_history_row, parent, false);
        return new GiftHistoryHolder(itemView);
    }

    @Override
    public void onBindViewHolder(GiftHistoryHolder holder, final int position) {
        holder.txtGiftHistoryName.setText(giftHistoryModels.get(position).getGiftName());
        // The resource prefix and the value are joined with no separator, so any spacing must be
        // part of the resource text.
        holder.txtGiftHistoryDeliverBy.setText(con.getResources().getString(R.string.deliveredby) + giftHistoryModels.get(position).getDeliverByUsername());
        holder.txtGiftHistoryDeliveryDate.setText(con.getResources().getString(R.string.on) + giftHistoryModels.get(position).getDelieveryDate());

        // An empty image string goes straight to blankgift. A non-empty one is loaded as a URL,
        // with the user drawable shown while loading; an exception thrown while starting that load
        // also falls back to blankgift.
        if (!giftHistoryModels.get(position).getGiftImg().equals("")) {
            try {
                // centerCrop relies on the 500 by 500 resize target, so the image is cropped to a
                // square.
                Picasso.with(con).load(giftHistoryModels.get(position).getGiftImg()).placeholder(R.drawable.user).centerCrop().resize(500, 500).into(holder.imgGiftHistory);
            } catch (Exception e) {
                Picasso.with(con).load(R.drawable.blankgift).placeholder(R.drawable.user).centerCrop().resize(500, 500).into(holder.imgGiftHistory);
            }
        } else {
            Picasso.with(con).load(R.drawable.blankgift).placeholder(R.drawable.user).centerCrop().resize(500, 500).into(holder.imgGiftHistory);
        }
        // The listener captures this bind's position and reads the model at that index when
        // clicked.
        holder.carditem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RokoLogger.addEvents(new Event("Select Previous Gift"));
                Intent intent = new Intent(con, HistoryDetailsActivity.class);
                intent.putExtra("GIFT_ID", giftHistoryModels.get(position).getGiftID());
                intent.putExtra("TRIP_ID", giftHistoryModels.get(position).getTravelerTripID());
                // These extras tell the details screen which gift and trip to show, that the
                // record is a gift, and that the viewer is the traveler.
                intent.putExtra("HISTORY_TYPE", "gift");
                intent.putExtra("userType", "Traveler");
                // Starting an activity from a Context that is not an Activity requires a new task,
                // so this flag lets con be any Context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                con.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return giftHistoryModels.size();
    }

    /**
     * The item animator calls these three animation hooks; preAnimateAddImpl sets the start state
     * that animateAddImpl then animates back from.
     */
    public class GiftHistoryHolder extends AnimateViewHolder {
        private final TextView txtGiftHistoryName;
        private final TextView txtGiftHistoryDeliverBy;
        private final TextView txtGiftHistoryDeliveryDate;
        private ImageView imgGiftHistory;
        private final CardView carditem;

        public GiftHistoryHolder(View itemView) {
            super(itemView);
            // carditem is the click target wired up in onBindViewHolder.
            carditem = (CardView) itemView.findViewById(R.id.giftHistoryCard);
            txtGiftHistoryName = (TextView) itemView.findViewById(R.id.txtGiftHistoryName);
            txtGiftHistoryDeliverBy = (TextView) itemView.findViewById(R.id.txtGiftHistoryDeliverBy);
            txtGiftHistoryDeliveryDate = (TextView) itemView.findViewById(R.id.txtGiftHistoryDeliveryDate);
            imgGiftHistory = (ImageView) itemView.findViewById(R.id.imgGiftHistory);
        }

        @Override
        public void animateRemoveImpl(ViewPropertyAnimatorListener listener) {
            // Slides the row up by 30% of its height while fading it out over 300 ms; a 200 px row
            // ends at -60 px and alpha 0. The listener is passed so the animator learns when the
            // removal ends.
            ViewCompat.animate(itemView)
                    .translationY(-itemView.getHeight() * 0.3f)
                    .alpha(0)
                    .setDuration(300)
                    .setListener(listener)
                    .start();
        }

        @Override
        public void preAnimateAddImpl() {
            // Places the row 30% of its height above its slot and fully transparent before it
            // appears, matching where a removed row ends.
            ViewCompat.setTranslationY(itemView, -itemView.getHeight() * 0.3f);
            ViewCompat.setAlpha(itemView, 0);
        }

        @Override
        public void animateAddImpl(ViewPropertyAnimatorListener listener) {
            // Moves the row from that start state back to its slot and full opacity over 300 ms,
            // reporting the end through the listener.
            ViewCompat.animate(itemView)
                    .translationY(0)
                    .alpha(1)
                    .setDuration(300)
                    .setListener(listener)
                    .start();
        }
    }
}
