/*
 * Lists pending chat notifications, showing each sender's name, badge text, last message and
 * avatar. The owning TravellersMessagesFragment supplies the Context through getActivity() and
 * also handles deletion. Tapping a row first asks the fragment to delete that pending entry, then
 * starts ChatActivity for a result through the hosting activity. The holder runs the same
 * slide-and-fade add and remove animations as the other animated adapters.
 */
package com.talrivel.adapters;

import android.content.Intent;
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
import com.talrivel.activities.ChatActivity;
import com.talrivel.beans.PushChatNotificationModel;
import com.talrivel.fragments.TravellersMessagesFragment;
import com.squareup.picasso.Picasso;
import com.tramsun.libs.prefcompat.Pref;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.Realm;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.holder.AnimateViewHolder;

public class TravellersMessagesBoxAdapter extends RecyclerView.Adapter<TravellersMessagesBoxAdapter.TravellersMessageListHolder> {
    private final Realm realm;
    FragmentTransaction ft;
    private final ArrayList<PushChatNotificationModel> pushChatNotificationModels;
    /**
     * Source of both the Context used for image loads and intents and of deletePendingsChat.
     * getActivity() is null while the fragment is detached.
     */
    TravellersMessagesFragment fragment;
    private FragmentManager fragmentManager;

    public TravellersMessagesBoxAdapter(TravellersMessagesFragment fragment, ArrayList<PushChatNotificationModel> pushChatNotificationModels, FragmentManager fragmentManager, Realm realm) {
        this.realm = realm;
        this.pushChatNotificationModels = pushChatNotificationModels;
        this.fragment = fragment;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public TravellersMessagesBoxAdapter.TravellersMessageListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.travellers_messages_row, parent, false);
        return new TravellersMessageListHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TravellersMessagesBoxAdapter.TravellersMessageListHolder holder, final int position) {
        holder.chatListName.setText(pushChatNotificationModels.get(position).getUsername());
        holder.pendingBadge.setText(pushChatNotificationModels.get(position).getBadge());
        holder.chatPendingMsg.setText(pushChatNotificationModels.get(position).getMsg());
        try {
            // An empty image path falls back to the user drawable. Any exception from the load,
            // including one caused by a null path or a detached fragment, is caught so the click
            // listener below is still attached.
            if (!pushChatNotificationModels.get(position).getImg().equals("")) {
                Picasso.with(fragment.getActivity()).load(pushChatNotificationModels.get(position).getImg()).placeholder(R.drawable.user)
                        .centerCrop()
                        .resize(500, 500)
                        .into(holder.chatListPic);
            } else {
                Picasso.with(fragment.getActivity()).load(R.drawable.user).placeholder(R.drawable.user)
                        .centerCrop()
                        .resize(500, 500)
                        .into(holder.chatListPic);
            }
        } catch (Exception e) {

        }
        holder.chatListCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All the extras are read from the list before deletePendingsChat runs, so
                // removing the entry does not change which chat opens.
                Intent in = new Intent(fragment.getActivity(), ChatActivity.class);
                in.putExtra("PROFILE_IMG", pushChatNotificationModels.get(position).getImg());
                in.putExtra("BUDDY_NAME", pushChatNotificationModels.get(position).getUsername());
                // CHAT_USER_NAME here is the logged-in user's name read from Pref under
                // "USER_NAME", not a value taken from the notification.
                in.putExtra("CHAT_USER_NAME", Pref.getString("USER_NAME"));
                // The position was captured at bind time. After the fragment removes an entry, the
                // rows after it point at shifted indexes until they are rebound.
                fragment.deletePendingsChat(position);
                // Started through the hosting activity with request code 101, so the result is
                // delivered to that activity's onActivityResult.
                fragment.getActivity().startActivityForResult(in, 101);
            }
        });


    }

    @Override
    public int getItemCount() {
        return pushChatNotificationModels.size();
    }

    /**
     * Caches the five row views and supplies the add and remove animation hooks that the item
     * animator calls.
     */
    public class TravellersMessageListHolder extends AnimateViewHolder {

        private final CardView chatListCard;
        private final TextView chatListName;
        private final TextView chatPendingMsg;
        private final TextView pendingBadge;
        private final CircleImageView chatListPic;

        public TravellersMessageListHolder(View itemView) {
            super(itemView);
            chatListCard = (CardView) itemView.findViewById(R.id.chatListCard);
            chatListName = (TextView) itemView.findViewById(R.id.chatListName);
            chatPendingMsg = (TextView) itemView.findViewById(R.id.chatPendingMsg);
            pendingBadge = (TextView) itemView.findViewById(R.id.pendingBadge);
            chatListPic = (CircleImageView) itemView.findViewById(R.id.chatListPic);
        }


        @Override
        public void animateRemoveImpl(ViewPropertyAnimatorListener listener) {
            // Slides the row up by 30% of its height and fades it to 0 over 300 ms. The listener
            // lets the animator complete the removal.
            ViewCompat.animate(itemView)
                    .translationY(-itemView.getHeight() * 0.3f)
                    .alpha(0)
                    .setDuration(300)
                    .setListener(listener)
                    .start();
        }

        @Override
        public void preAnimateAddImpl() {
            // Puts the row at the removal's end state (30% up, transparent) so that animateAddImpl
            // can animate it back in.
            ViewCompat.setTranslationY(itemView, -itemView.getHeight() * 0.3f);
            ViewCompat.setAlpha(itemView, 0);
        }

        @Override
        public void animateAddImpl(ViewPropertyAnimatorListener listener) {
            // Animates the row back to translation 0 and alpha 1 over 300 ms.
            ViewCompat.animate(itemView)
                    .translationY(0)
                    .alpha(1)
                    .setDuration(300)
                    .setListener(listener)
                    .start();
        }
    }
}
