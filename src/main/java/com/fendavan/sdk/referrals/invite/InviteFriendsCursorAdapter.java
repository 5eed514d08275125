/*
 * Binds the contact cursor to checkbox rows and keeps the set of ticked contact ids, which the
 * dialog reads when the invite button is pressed. getView moves the cursor to the row's position
 * and reuses a ViewHolder from recycled rows. It sets each checkbox from the set, so ticks survive
 * scrolling and recycling. Tapping either the checkbox or the whole row toggles that contact's id.
 */
package com.fendavan.sdk.referrals.invite;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.fendavan.sdk.R;

import java.util.HashSet;
import java.util.Set;

class InviteFriendsCursorAdapter extends SimpleCursorAdapter {

    /**
     * Holds contact _ID values as strings. getSelected returns this same set, not a copy.
     */
    private Set<String> selectedIds = new HashSet<>();
    private int nameColumn;
    private int contactIdColumn;
    private Context context;


    public InviteFriendsCursorAdapter(Context context,
                                      Cursor c, String[] from, int[] to, int flags) {
        super(context, R.layout.invite_friends_item_view, c, from, to, flags);
        this.context=context;

        // Column indexes are looked up once, so the cursor must contain DISPLAY_NAME and _ID.
        nameColumn = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        contactIdColumn = c.getColumnIndex(ContactsContract.Contacts._ID);
        c.moveToFirst();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cursor must sit on this row before its name and id are read below.
        getCursor().moveToPosition(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = newView(context, getCursor(), parent);
            holder = new ViewHolder();

            holder.friendSelected = (CheckBox) convertView.findViewById(R.id.friend_selected);
            holder.friendInfo = (TextView) convertView.findViewById(R.id.friend_info);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.friendInfo.setText(String.format("%s", getCursor().getString(nameColumn)));

        final String contactId = getCursor().getString(contactIdColumn);
        // A recycled row may still show another contact's tick, so the state always comes from the
        // set.
        holder.friendSelected.setChecked(selectedIds.contains(contactId));

        final ViewHolder finalHolder = holder;

        // Listeners are replaced on every bind so they capture this row's current contactId.
        holder.friendSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedIds.contains(contactId)) {
                    selectedIds.remove(contactId);
                    finalHolder.friendSelected.setChecked(false);
                }else {
                    selectedIds.add(contactId);
                    finalHolder.friendSelected.setChecked(true);
                }
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedIds.contains(contactId)) {
                    selectedIds.remove(contactId);
                    finalHolder.friendSelected.setChecked(false);
                }else{
                    selectedIds.add(contactId);
                    finalHolder.friendSelected.setChecked(true);
                }
            }
        });

        return convertView;
    }

    public Set<String> getSelected(){
        return  selectedIds;
    }

    private class ViewHolder {
        CheckBox friendSelected;
        TextView friendInfo;
    }
}
