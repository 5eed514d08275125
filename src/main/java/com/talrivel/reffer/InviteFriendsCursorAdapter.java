/*
 * Binds each contact cursor row to a layout showing the name and a checkbox. It keeps the chosen
 * contact ids in a set, so the choices survive row recycling. The dialog reads this set through
 * getSelected when invite is pressed.
 */
package com.talrivel.reffer;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talrivel.R;

import java.util.HashSet;
import java.util.Set;

class InviteFriendsCursorAdapter extends SimpleCursorAdapter {

    /**
     * Holds contact _ID values as strings. This set, not the row views, decides whether each
     * checkbox is checked.
     */
    private Set<String> selectedIds = new HashSet<>();
    private int nameColumn;
    private int contactIdColumn;
    private Context context;

    public InviteFriendsCursorAdapter(Context context, Cursor c, String[] from, int[] to, int flags) {
        super(context, R.layout.invite_friends_item_view, c, from, to, flags);
        this.context = context;
        // Column indexes are looked up once here and reused for every row.
        nameColumn = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        contactIdColumn = c.getColumnIndex(ContactsContract.Contacts._ID);

        c.moveToFirst();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getView is overridden, so the cursor must be moved to the row here before any column is
        // read.
        getCursor().moveToPosition(position);
        final ViewHolder holder;
        // Creates the row and its holder only when there is no view to reuse. A recycled view
        // keeps its holder in the tag.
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
        // Sets the checked state every time, because a recycled view may still show the previous
        // row's state.
        holder.friendSelected.setChecked(selectedIds.contains(contactId));
        // The click listeners are set again on each bind, so they capture this row's contactId
        // rather than a stale one. Tapping the checkbox or anywhere on the row toggles the id in
        // and out of the set.
        holder.friendSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedIds.contains(contactId)) {
                    selectedIds.remove(contactId);
                    holder.friendSelected.setChecked(false);
                } else {
                    selectedIds.add(contactId);
                    holder.friendSelected.setChecked(true);
                }
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedIds.contains(contactId)) {
                    selectedIds.remove(contactId);
                    holder.friendSelected.setChecked(false);
                } else {
                    selectedIds.add(contactId);
                    holder.friendSelected.setChecked(true);
                }
            }
        });

        return convertView;
    }

    /**
     * Returns the live set, not a copy, so the caller sees all later toggles.
     */
    public Set<String> getSelected() {
        return selectedIds;
    }


    private class ViewHolder {
        CheckBox friendSelected;
        TextView friendInfo;
    }
}
