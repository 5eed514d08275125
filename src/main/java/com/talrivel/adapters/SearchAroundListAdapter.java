/*
 * Lists trips found in a search as animated cards that show the traveller's name, profile photo,
 * places and dates. Binding a row loads the photo with Picasso and falls back to the bundled user
 * drawable when the value is empty or missing. Tapping a card logs a "Select Trip" analytics event
 * and opens SearchedUsersFragment as a bottom sheet, passing the trip's fields as string arguments
 * through the fragment manager given to the constructor. The trip list is only read here and never
 * changed.
 */
package com.talrivel.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrivel.R;
import com.talrivel.beans.Gift;
import com.talrivel.beans.TripModel;
import com.talrivel.fragments.SearchedUsersFragment;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.holder.AnimateViewHolder;

public class SearchAroundListAdapter extends RecyclerView.Adapter<SearchAroundListAdapter.ListHolder> {
    FragmentTransaction ft;
    Context con;
    private FragmentManager fragmentManager;
    private ArrayList<Gift> dataArray;
    private ArrayList<Gift> giftData = new ArrayList<>();
    private final ArrayList<TripModel> tripModelArrayList;
    private Gift gift;

    public SearchAroundListAdapter(Context context, ArrayList<TripModel> datas, FragmentManager fm) {
        // Keeps the caller's list by reference; binding and getItemCount read it directly.
        tripModelArrayList = datas;
        con = context;
        // The fragment manager is passed in rather than taken from the context, so no cast of the
        // context is needed.
        fragmentManager = fm;
    }

    /**
     * Holds the views of one searchlist_row and supplies the same slide-and-fade animations the
     * item animator calls.
     */
    public class ListHolder extends AnimateViewHolder {
        private final TextView searchListName;
        private final TextView txtSearchFromDate;
        private final TextView txtSearchFromPlace;
        private final TextView txtSearchToDate;
        private final TextView txtSearchToPlace;

        private final CircleImageView searchList_profile_image;
        private final CardView searchCard;

        public ListHolder(View itemView) {
            super(itemView);
            searchCard = itemView.findViewById(R.id.searchcard);
            searchListName = itemView.findViewById(R.id.searchListName);
            txtSearchFromDate = itemView.findViewById(R.id.txtSearchFromDate);
            txtSearchFromPlace= itemView.findViewById(R.id.txtSearchFromPlace);
            txtSearchToDate = itemView.findViewById(R.id.txtSearchToDate);
            txtSearchToPlace= itemView.findViewById(R.id.txtSearchToPlace);
            searchList_profile_image = itemView.findViewById(R.id.searchList_profile_image);
        }

        @Override
        public void animateRemoveImpl(final ViewPropertyAnimatorListener listener) {
            // Moves the row up by 30% of its height and fades it out over 300 ms; a 150 px row
            // ends at -45 px.
            ViewCompat.animate(itemView)
                    .translationY(-itemView.getHeight() * 0.3f)
                    .alpha(0)
                    .setDuration(300)
                    .setListener(listener)
                    .start();
        }

        @Override
        public void preAnimateAddImpl() {
            // Starts a new row where the remove animation ends, hidden, so animateAddImpl can
            // slide it back in.
            ViewCompat.setTranslationY(itemView, -itemView.getHeight() * 0.3f);
            ViewCompat.setAlpha(itemView, 0);
        }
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


    @Override
    public SearchAroundListAdapter.ListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout parameters but left unattached, because the
        // RecyclerView attaches it.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.searchlist_row, parent, false);
        return new ListHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final SearchAroundListAdapter.ListHolder holder, final int position) {
        holder.searchListName.setText(tripModelArrayList.get(position).getName());
        holder.txtSearchFromDate.setText(tripModelArrayList.get(position).getFromDate());
        holder.txtSearchToDate.setText(tripModelArrayList.get(position).getToDate());
        holder.txtSearchFromPlace.setText(tripModelArrayList.get(position).getFromPlace());
        holder.txtSearchToPlace.setText(tripModelArrayList.get(position).getToPlace());
        try {
            // A null image value throws here and is caught below, where the row gets the user
            // drawable instead of keeping a recycled row's photo.
            if (!tripModelArrayList.get(position).getProfile_img().equals("")) {
                // The placeholder shows while the image loads, and the result is center-cropped to
                // 500 by 500 pixels.
                Picasso.with(con).load(tripModelArrayList.get(position).getProfile_img()).placeholder(R.drawable.user).centerCrop().resize(500, 500).into(holder.searchList_profile_image);
            } else {
                // An empty image value loads the bundled drawable, so a recycled row never keeps
                // the previous traveller's photo.
                Picasso.with(con).load(R.drawable.user).placeholder(R.drawable.user).centerCrop().resize(500, 500).into(holder.searchList_profile_image);
            }
        } catch (Exception e) {
            Picasso.with(con).load(R.drawable.user).placeholder(R.drawable.user).centerCrop().resize(500, 500).into(holder.searchList_profile_image);
        }
        holder.searchCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = holder.getAdapterPosition();
                // The event is logged before the sheet is built, so it is recorded even if showing
                // the sheet fails.
                RokoLogger.addEvents(new Event("Select Trip"));
                 BottomSheetDialogFragment bottomSheetDialogFragment= new SearchedUsersFragment();
                // These key names are what the bottom sheet receives; every value comes from the
                // trip the row shows now, as rows above it may have changed since it was bound.
                Bundle bundle = new Bundle();
                bundle.putString("FROM_PLACE",  tripModelArrayList.get(position).getFromPlace());
                bundle.putString("TO_PLACE",  tripModelArrayList.get(position).getToPlace());
                bundle.putString("FROM_DATE",  tripModelArrayList.get(position).getFromDate());
                bundle.putString("TO_DATE",  tripModelArrayList.get(position).getToDate());
                bundle.putString("PROFILE_IMG", tripModelArrayList.get(position).getProfile_img());
                bundle.putString("FNAME",  tripModelArrayList.get(position).getName());
                bundle.putString("USERNAME", tripModelArrayList.get(position).getUsername());
                bundle.putString("TRIP_ID",  tripModelArrayList.get(position).getTripID());

                bottomSheetDialogFragment.setArguments(bundle);

                // The sheet has not been added yet, so getTag() returns null here and the sheet is
                // shown without a tag.
                bottomSheetDialogFragment.show(fragmentManager, bottomSheetDialogFragment.getTag());
            }
        });
    }
    @Override
    public int getItemCount() {
        // Follows the caller's list size directly.
        return tripModelArrayList.size();
    }

}
