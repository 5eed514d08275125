/*
 * Shows the user's gifts in a RecyclerView grid and lets the user open, edit or delete each one.
 * Each Gift is bound to a card showing its delivery status, image, type, name, location and price.
 * A tap opens the gift detail screen, with a shared image transition on API 21 and above. A long
 * press offers edit or delete only while the gift is unconfirmed and undelivered: edit hands the
 * Gift to an update dialog fragment, and delete removes its document from App42 storage, then
 * removes the row and animates it out through ListHolder.
 */
package com.talrivel.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivel.R;
import com.talrivel.activities.GiftDetailsViewActivity;
import com.talrivel.beans.Gift;
import com.talrivel.fragments.UpdateGiftDialogFragment;
import com.talrivel.utils.Configuration;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Response;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.holder.AnimateViewHolder;

public class UserGiftAdapter extends RecyclerView.Adapter<UserGiftAdapter.ListHolder> {

    Context con;
    FragmentTransaction ft;
    private ArrayList<Gift> dataArray;
    private final StorageService storageService;
    private Gift gift;
    private ArrayList<Gift> giftData = new ArrayList<>();
    private FragmentManager fragmentManager;
    ArrayList<Gift> giftArrayList;

    /**
     * Requires mContext to be an AppCompatActivity, because it is cast here for the support
     * FragmentManager and later as an Activity for transitions and runOnUiThread; any other
     * Context throws ClassCastException.
     */
    public UserGiftAdapter(Context mContext, ArrayList<Gift> giftArr) {
        this.con = mContext;
        fragmentManager = ((AppCompatActivity) con).getSupportFragmentManager();
        // Keeps the caller's list itself rather than a copy, so removals made by deleteGift also
        // change the caller's list.
        this.giftArrayList = giftArr;
        storageService = App42API.buildStorageService();

    }

    @Override
    public ListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid, parent, false);
        return new ListHolder(v);
    }

    @Override
    public void onBindViewHolder(final ListHolder holder, final int position) {
        // Status codes: 0 shows the pending text, 1 the delivered text, and any other value the
        // no-status text.
        if (giftArrayList.get(position).getSuccessfullyDelivered() == 0) {
            holder.lblDeliveryStatus.setText(con.getResources().getString(R.string.pending2));
        } else if (giftArrayList.get(position).getSuccessfullyDelivered() == 1) {
            holder.lblDeliveryStatus.setText(con.getResources().getString(R.string.delivered2));
        } else {
            holder.lblDeliveryStatus.setText(con.getResources().getString(R.string.no_status2));
        }

        // A null image URL throws on equals and, like any exception thrown in this block, falls
        // through to the catch, which shows the blank gift image. An empty URL shows that image
        // directly.
        try {
            if (!giftArrayList.get(position).getGiftImgUrl().equals("")) {
                Picasso.with(con).load(giftArrayList.get(position).getGiftImgUrl()).placeholder(R.drawable.blankgift).into(holder.imgGift);
            } else {
                Picasso.with(con).load(R.drawable.blankgift).placeholder(R.drawable.blankgift).into(holder.imgGift);

            }
        } catch (Exception e) {
            Picasso.with(con).load(R.drawable.blankgift).placeholder(R.drawable.blank_profile).into(holder.imgGift);
        }
        holder.lblGiftType.setText(giftArrayList.get(position).getGiftType());
        holder.lblGiftTitle.setText(giftArrayList.get(position).getGiftName());
        holder.lblGiftLoc.setText(giftArrayList.get(position).getGiftBringFromLoc());
        // Shows the usd resource text with the price appended directly, adding no separator or
        // formatting.
        holder.lblGridgiftPrice.setText(con.getResources().getString(R.string.usd) + giftArrayList.get(position).getGiftPrice());

        holder.carditem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the holder's current position instead of the bound one. notifyItemRemoved
                // does not rebind later rows, so after row 2 is deleted the old row 3 still
                // carries 3 from binding, while getAdapterPosition returns 2.
                final int position = holder.getAdapterPosition();
                RokoLogger.addEvents(new Event("Select_Existing Gift"));

                // Shared element transition is only available from API 21
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent i = new Intent(con, GiftDetailsViewActivity.class);
                    i.putExtra("GIFT_ID", giftArrayList.get(position).getGiftID());
                    i.putExtra("LOADED_IMG", giftArrayList.get(position).getGiftImgUrl());
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Shares the image view under the transition name "fullImg"; the detail
                    // screen's view needs the same name for the image to carry across.
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeSceneTransitionAnimation((Activity) con, holder.imgGift, "fullImg");
                    con.startActivity(i, options.toBundle());
                } else {
                    // Older devices get the same extras but a plain start with no transition.
                    Intent i = new Intent(con, GiftDetailsViewActivity.class);
                    i.putExtra("LOADED_IMG", giftArrayList.get(position).getGiftImgUrl());
                    i.putExtra("GIFT_ID", giftArrayList.get(position).getGiftID());
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    con.startActivity(i);
                }
            }
        });

        holder.carditem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final int position = holder.getAdapterPosition();
                PopupMenu popupMenu = new PopupMenu(con, v);
                // Actions are offered only when both flags are 0. Otherwise a toast refuses, the
                // menu is never shown, and the listener set below never fires.
                if (giftArrayList.get(position).getIsRequestConfirmed() == 0 && giftArrayList.get(position).getSuccessfullyDelivered() == 0) {

                    popupMenu.getMenuInflater().inflate(R.menu.gift_action_menu, popupMenu.getMenu());
                    popupMenu.show();
                } else {
                    Toast.makeText(con, con.getResources().getString(R.string.can_not_perform), Toast.LENGTH_SHORT).show();
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        if (item.getItemId() == R.id.menu_edit) {
                            UpdateGiftDialogFragment updateGiftDialogFragment = new UpdateGiftDialogFragment();
                            // Retaining the instance lets the dialog fragment survive a
                            // configuration change of the host activity.
                            updateGiftDialogFragment.setRetainInstance(true);
                            Bundle bundle = new Bundle();
                            // The Gift is passed as a Serializable under "GIFT_DATA" for the
                            // dialog to read.
                            bundle.putSerializable("GIFT_DATA", giftArrayList.get(position));
                            updateGiftDialogFragment.setArguments(bundle);
                            updateGiftDialogFragment.show(fragmentManager, "update_fragment");
                        } else if (item.getItemId() == (R.id.menu_delete)) {
                            // Passes the position captured at long-press time; deleteGift removes
                            // that index only after the server confirms.
                            deleteGift(giftArrayList.get(position).getGiftID(), position);

                        }
                        return true;
                    }
                });
                return true;
            }
        });
    }

    /**
     * Deletes the gift's document by id from the App42 database and collection named in
     * Configuration, showing a progress dialog until the callback returns. On success the row is
     * removed locally; on exception the dialog is dismissed and the message printed, and the list
     * is left unchanged.
     */
    private void deleteGift(String giftID, final int pos) {
        final ProgressDialog pd = ProgressDialog.show(con, "", "deleting....");
        storageService.deleteDocumentById(Configuration.dbName, Configuration.collectionName, giftID, new App42CallBack() {
            @Override
            public void onSuccess(Object response) {
                App42Response app42Response = (App42Response) response;
                System.out.println("response is " + app42Response);
                System.out.println("Deleted relationship ");
                ((Activity) con).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs inside runOnUiThread so the list edit and notifyItemRemoved happen
                        // on the main thread, whatever thread delivers the callback.
                        pd.dismiss();
                        giftArrayList.remove(pos);
                        // notifyItemRemoved, unlike a full data-set change, lets the item animator
                        // play this holder's remove animation for just this row.
                        notifyItemRemoved(pos);
                        Toast.makeText(con, con.getResources().getString(R.string.gift_Delete), Toast.LENGTH_SHORT).show();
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

    @Override
    public int getItemCount() {
        return giftArrayList.size();
    }


    /**
     * Looks up the card's views once per inflated row. Also supplies the add and remove animations
     * that the recyclerview-animators AnimateViewHolder hooks call.
     */
    public class ListHolder extends AnimateViewHolder {
        private final CardView carditem;
        private final TextView lblGiftTitle, lblGiftLoc, lblGiftType, lblDeliveryStatus, lblGridgiftPrice;
        private ImageView imgGift;

        public ListHolder(View v) {
            super(v);
            carditem = (CardView) v.findViewById(R.id.callerCard);
            this.lblGiftTitle = (TextView) v.findViewById(R.id.giftName);
            this.lblGiftLoc = (TextView) v.findViewById(R.id.giftLoc);
            this.lblGiftType = (TextView) v.findViewById(R.id.lblGiftType);
            this.lblDeliveryStatus = (TextView) v.findViewById(R.id.deliveryStatus);
            this.lblGridgiftPrice = (TextView) v.findViewById(R.id.lblGridgiftPrice);
            this.imgGift = (ImageView) v.findViewById(R.id.imgGift);

        }

        /**
         * Slides the row up by 30% of its height while fading it out over 300 ms; for example, a
         * 200 px row ends 60 px higher at alpha 0. The listener is passed on so the animator
         * learns when the removal ends.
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
         * Sets the starting state for an add, the same 30% upward offset and zero alpha, so
         * animateAddImpl has a place to move from.
         */
        @Override
        public void preAnimateAddImpl() {
            ViewCompat.setTranslationY(itemView, -itemView.getHeight() * 0.3f);
            ViewCompat.setAlpha(itemView, 0);
        }

        /**
         * Moves the row back to its laid-out place at full opacity over 300 ms, undoing the
         * pre-add offset.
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
