/*
 * Adapts a list of UserGiftRow items for a list-style AdapterView. Each call to getView inflates a
 * new user_gift_row, shows the gift's name and location, and loads its image with Picasso.
 */
package com.talrivel.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivel.R;
import com.talrivel.beans.UserGiftRow;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SelectUserGiftAdapter extends BaseAdapter {
    /**
     * Must be an Activity: getView casts it to read the layout inflater, so any other Context
     * throws ClassCastException on the first row.
     */
    private final Context con;
    private ArrayList<UserGiftRow> userGiftRows;

    public SelectUserGiftAdapter(Context con, ArrayList<UserGiftRow> userGiftRows) {
        this.con = con;
        this.userGiftRows = userGiftRows;
    }

    @Override
    public int getCount() {
        return userGiftRows.size();
    }

    @Override
    public Object getItem(int position) {
        return userGiftRows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell items apart; listeners must use the position
        // or getItem instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserGiftRow cur_obj = userGiftRows.get(position);
        // convertView is ignored, so a new row view is inflated on every call rather than reused.
        View row = ((Activity) con).getLayoutInflater().inflate(R.layout.user_gift_row, parent, false);
        TextView userGiftNAme = (TextView) row.findViewById(R.id.userGiftNAme);
        TextView usergiftLocation = (TextView) row.findViewById(R.id.usergiftLocation);
        ImageView imgGift = (ImageView) row.findViewById(R.id.imgGift);
        try {
            // An empty path loads the blankgift drawable instead. Both branches scale to 500x500
            // with centerCrop. Any exception from the image load, such as a null path, is caught
            // so the name and location below are still set.
            if (!cur_obj.getGiftImg().equals("")) {
                Picasso.with(con).load(cur_obj.getGiftImg()).placeholder(R.drawable.blank_profile)
                        .centerCrop()
                        .resize(500, 500)
                        .into(imgGift);
            } else {
                Picasso.with(con).load(R.drawable.blankgift).placeholder(R.drawable.blank_profile)
                        .centerCrop()
                        .resize(500, 500)
                        .into(imgGift);
            }
        } catch (Exception e) {

        }
        userGiftNAme.setText(cur_obj.getGiftname());
        usergiftLocation.setText(cur_obj.getGiftLocation());
        return row;
    }
}
