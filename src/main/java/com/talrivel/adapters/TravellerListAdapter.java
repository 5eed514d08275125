/*
 * Shows traveller buddies as cards with a name and a circular profile image, and opens
 * ChatActivity when a card is tapped. The chat screen receives the image path, buddy name and user
 * name as extras. On Lollipop and later, the profile image is used as a shared element named
 * "chatImage". TravellersListHolder extends AnimateViewHolder, so the item animator calls its
 * hooks: removal slides a row up by 30% of its height while fading it out, and an add plays the
 * reverse from that same offset, each over 300 ms.
 */
package com.talrivel.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrivel.R;
import com.talrivel.activities.ChatActivity;
import com.talrivel.beans.TravellersListModel;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.holder.AnimateViewHolder;

public class TravellerListAdapter extends RecyclerView.Adapter<TravellerListAdapter.TravellersListHolder> {
    /**
     * Kept by reference, not copied, so changes the caller makes to this list appear only after
     * the matching notify call on the adapter.
     */
    private final ArrayList<TravellersListModel> travellersListModels;
    FragmentTransaction ft;
    Context con;
    private FragmentManager fragmentManager;

    /**
     * con is cast to Activity for the transition on Lollipop and later, so it must be an Activity
     * on those devices.
     */
    public TravellerListAdapter(Context con, ArrayList<TravellersListModel> travellersListModels, FragmentManager fragmentManager) {
        this.travellersListModels = travellersListModels;
        this.con = con;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public TravellerListAdapter.TravellersListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.travellers_list_row, parent, false);
        return new TravellersListHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final TravellerListAdapter.TravellersListHolder holder, final int position) {

        // Logs every bind under the tag "traveller", which shows how often rows are rebound while
        // scrolling.
        Log.d("traveller","OnBind");
        holder.travellerListName.setText(travellersListModels.get(position).getbuddyNname());
        try {
            // An empty image path falls back to the user drawable, which is also the placeholder.
            // Exceptions from the load, such as a null path, are caught so the click listener
            // below still gets attached.
            if (!travellersListModels.get(position).getImg().equals("")) {
                Picasso.with(con).load(travellersListModels.get(position).getImg()).placeholder(R.drawable.user)
                        .centerCrop()
                        .resize(500, 500)
                        .into(holder.travellerList_profile_image);
            } else {
                Picasso.with(con).load(R.drawable.user).placeholder(R.drawable.user)
                        .centerCrop()
                        .resize(500, 500)
                        .into(holder.travellerList_profile_image);
            }
        } catch (Exception e) {

        }
        holder.travellercard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches put the same three extras. Only API 21 and later adds the scene
                // transition, because shared-element activity transitions need Lollipop.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent in = new Intent(con, ChatActivity.class);
                    in.putExtra("PROFILE_IMG",travellersListModels.get(position).getImg());
                    in.putExtra("BUDDY_NAME",travellersListModels.get(position).getbuddyNname());
                    in.putExtra("CHAT_USER_NAME",travellersListModels.get(position).getUserName());
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The holder's profile image is the shared element under the name "chatImage".
                    // ChatActivity must give its target view the same transition name for the
                    // image to animate between the screens.
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) con, holder.travellerList_profile_image, "chatImage");
                    con.startActivity(in, options.toBundle());
                } else {
                    Intent in = new Intent(con, ChatActivity.class);
                    in.putExtra("PROFILE_IMG",travellersListModels.get(position).getImg());
                    in.putExtra("BUDDY_NAME",travellersListModels.get(position).getbuddyNname());
                    in.putExtra("CHAT_USER_NAME",travellersListModels.get(position).getUserName());
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    con.startActivity(in);
                }

            }
        });


    }

    @Override
    public int getItemCount() {
        return travellersListModels.size();
    }

    /**
     * Caches the card, name and image views, and supplies the add and remove animations that the
     * wasabeef item animator runs.
     */
    public class TravellersListHolder extends AnimateViewHolder {

        private final CardView travellercard;
        private final TextView travellerListName;
        private final CircleImageView travellerList_profile_image;

        public TravellersListHolder(View itemView) {
            super(itemView);
            travellercard = (CardView) itemView.findViewById(R.id.travellercard);
            travellerListName = (TextView) itemView.findViewById(R.id.travellerListName);
            travellerList_profile_image = (CircleImageView) itemView.findViewById(R.id.travellerList_profile_image);
        }

        @Override
        public void animateRemoveImpl(ViewPropertyAnimatorListener listener) {
            // Moves the row up by 30% of its height while fading to transparent. For a 200 px row
            // it ends at -60 px and alpha 0 after 300 ms. The listener tells the animator when the
            // run ends so it can finish removing the view.
            ViewCompat.animate(itemView)
                    .translationY(-itemView.getHeight() * 0.3f)
                    .alpha(0)
                    .setDuration(300)
                    .setListener(listener)
                    .start();
        }

        @Override
        public void preAnimateAddImpl() {
            // Sets the starting state before animateAddImpl runs: the same -30% offset and full
            // transparency that a removal ends in.
            ViewCompat.setTranslationY(itemView, -itemView.getHeight() * 0.3f);
            ViewCompat.setAlpha(itemView, 0);
        }

        @Override
        public void animateAddImpl(ViewPropertyAnimatorListener listener) {
            // Returns the row to its resting position and full opacity over 300 ms, reversing the
            // removal motion.
            ViewCompat.animate(itemView)
                    .translationY(0)
                    .alpha(1)
                    .setDuration(300)
                    .setListener(listener)
                    .start();
        }
    }
}
