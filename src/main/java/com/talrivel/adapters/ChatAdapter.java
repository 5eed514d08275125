/*
 * Binds a list of Chat messages into a RecyclerView using two row layouts: one for the signed-in
 * user's messages and one for the other party's. The user name is read from preferences once, in
 * the constructor. getItemViewType compares each message's buddy name against it, and that type
 * decides which holder onCreateViewHolder inflates and which configure method onBindViewHolder
 * calls. Both configure methods fill in the message text and load its picture with Picasso,
 * falling back to the user drawable when the picture string is empty.
 */
package com.talrivel.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrivel.R;
import com.talrivel.beans.Chat;
import com.squareup.picasso.Picasso;
import com.tramsun.libs.prefcompat.Pref;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Read once at construction, so a later change to the stored USER_NAME preference is not seen
     * by this adapter.
     */
    private final String username;
    Context con;
    /**
     * getItemViewType returns only these two constants, so each branch in the create and bind
     * methods matches one of them.
     */
    private final int BUDDY_ROW=0;
    private final int MY_ROW=1;
    /**
     * The list is held by reference; callers that change it must notify the adapter themselves.
     */
    public ChatAdapter(Context con, ArrayList<Chat> chats) {
        this.con=con;
        this.chats=chats;
        username = Pref.getString("USER_NAME");
    }
    ArrayList<Chat> chats;
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Stays null only for a view type other than the two constants, which getItemViewType
        // never produces.
        RecyclerView.ViewHolder viewHolder=null;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        if(viewType==BUDDY_ROW) {
            View v1 = inflater.inflate(R.layout.chat_row, viewGroup, false);
            viewHolder = new BuddyChatHolder(v1);

        }else if(viewType==MY_ROW){
            View v2 = inflater.inflate(R.layout.my_chat_row, viewGroup, false);
            viewHolder = new MyChatHolder(v2);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The holder's type came from getItemViewType when it was created, so the cast below
        // matches the class built for that type.
        if(viewHolder.getItemViewType()==BUDDY_ROW){
            BuddyChatHolder buddyHolder=(BuddyChatHolder)viewHolder;
            configureBuddyHolder(buddyHolder,position);
        }
        else if(viewHolder.getItemViewType()==MY_ROW){
            MyChatHolder myChatHolder=(MyChatHolder)viewHolder;
            configureMyChatHolder(myChatHolder,position);
        }
    }
    @Override
    public int getItemViewType(int position) {
        // A message is drawn as the user's own when its buddy name equals the stored user name.
        // With username "sam", a chat whose getBuddyName() is "sam" gets MY_ROW and the
        // my_chat_row layout; any other name gets BUDDY_ROW.
        if(chats.get(position).getBuddyName().equals(username)){
            return MY_ROW;
        }
        return BUDDY_ROW;
    }
    private void configureMyChatHolder(MyChatHolder myChatHolder, int position) {
        myChatHolder.mytxtChatMsg.setText(chats.get(position).getMsg());
        myChatHolder.mytxtSendedOn.setText(chats.get(position).getSendedOn());
        // Any exception while reading the picture or starting the load is swallowed, leaving the
        // image view as it was.
        try {
            // An empty picture string loads the bundled user drawable instead of a URL; centerCrop
            // uses the 500 by 500 resize target, giving a square crop.
            if(!chats.get(position).getChatPic().equals(""))
            Picasso.with(con).load(chats.get(position).getChatPic()).placeholder(R.drawable.user).centerCrop().resize(500, 500).into(myChatHolder.mychatProfilePic);
            else{
                Picasso.with(con).load(R.drawable.user).placeholder(R.drawable.user).centerCrop().resize(500, 500).into(myChatHolder.mychatProfilePic);
            }
        }catch (Exception e){

        }
    }

    private void configureBuddyHolder(BuddyChatHolder buddyHolder, int position) {
        buddyHolder.txtChatMsg.setText(chats.get(position).getMsg());
        buddyHolder.txtSendedOn.setText(chats.get(position).getSendedOn());
        // Same picture rules as configureMyChatHolder, applied to the buddy's image view.
        try{
        if(!chats.get(position).getChatPic().equals(""))
            Picasso.with(con).load(chats.get(position).getChatPic()).placeholder(R.drawable.user).centerCrop().resize(500, 500).into(buddyHolder.chatPic);
        else{
            Picasso.with(con).load(R.drawable.user).placeholder(R.drawable.user).centerCrop().resize(500, 500).into(buddyHolder.chatPic);
        }}catch (Exception e){}
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    /**
     * Caches the views of my_chat_row, so binding needs no further findViewById calls.
     */
    class MyChatHolder extends RecyclerView.ViewHolder {
        private final TextView mytxtChatMsg;
        private final TextView mytxtSendedOn;
        private final CircleImageView mychatProfilePic;

        public MyChatHolder(View itemView) {
            super(itemView);
            mytxtChatMsg=(TextView)itemView.findViewById(R.id.mytxtChatMsg);
            mytxtSendedOn=(TextView)itemView.findViewById(R.id.mytxtSendedOn);
            mychatProfilePic=(CircleImageView)itemView.findViewById(R.id.mychatProfilePic);
        }
    }

    /**
     * Caches the views of chat_row for messages from the other party.
     */
    class BuddyChatHolder extends RecyclerView.ViewHolder {
        private final TextView txtChatMsg;
        private final TextView txtSendedOn;
        private final CircleImageView chatPic;

        public BuddyChatHolder(View itemView) {
            super(itemView);
            txtChatMsg=(TextView)itemView.findViewById(R.id.txtChatMsg);
            txtSendedOn=(TextView)itemView.findViewById(R.id.txtSendedOn);
            chatPic=(CircleImageView)itemView.findViewById(R.id.chatProfilePic);
        }
    }
}
