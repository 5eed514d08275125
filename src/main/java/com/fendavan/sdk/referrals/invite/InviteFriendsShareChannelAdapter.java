/*
 * Supplies the share dialog's channel grid with one image cell per RokoReferralsChannel. Cells are
 * inflated from channel_item_referrals and reused through a ViewHolder stored in the view tag.
 * Each icon comes from the channel's drawable when set, otherwise from the first file URL through
 * the ImageDownloadManager passed in by the dialog. addAll does not notify observers, so the list
 * must be filled before the adapter is attached, as InviteFriendsShare does.
 */
package com.fendavan.sdk.referrals.invite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.base.RokoReferralsChannel;
import com.fendavan.sdk.http.ImageDownloadManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/*
List adapter
 */
public class InviteFriendsShareChannelAdapter extends BaseAdapter {

    /**
     * Caches the cell's ImageView so recycled cells skip findViewById.
     */
    class ViewHolder {

        ImageView image;

    }

    private List<RokoReferralsChannel> mList = new ArrayList<RokoReferralsChannel>();
    /**
     * Inflater taken from the application context, so the adapter needs no activity.
     */
    private LayoutInflater inflater = (LayoutInflater) RokoMobi.getInstance().getApplicationContext().
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    private ImageDownloadManager fetcher;

    public InviteFriendsShareChannelAdapter(ImageDownloadManager imageDownloadManager) {
        fetcher = imageDownloadManager;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, since channels carry no id used here.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no cell to recycle, so a new one is inflated and tagged with
        // its holder.
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.channel_item_referrals, parent, false);

            holder.image = (ImageView) convertView.findViewById(R.id.referrals_item_id);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RokoReferralsChannel channel = mList.get(position);

        // A drawable set in code takes precedence over downloading the first file of the image
        // group.
        if (channel.imageDrawable != null) {
            holder.image.setImageDrawable(channel.imageDrawable);
        } else if (channel.imageFileGroup != null && channel.imageFileGroup.files != null
                && channel.imageFileGroup.files.size()>0) {

            String imageFile = channel.imageFileGroup.getFirstUrl();
            if (imageFile != null) {
                fetcher.loadImage(imageFile, holder.image);
            }
        }

        return convertView;
    }

    public void addAll(Collection<RokoReferralsChannel> list) {
        mList.addAll(list);
    }

}
