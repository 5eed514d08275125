/*
 * List adapter that shows one icon per share channel and reuses row views through a cached view
 * holder. An icon comes from a drawable already on the channel or, failing that, from the first
 * URL of its image file group, loaded through the fetcher. Items are only ever appended through
 * addAll.
 */
package com.fendavan.sdk.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.base.RokoShareChannel;
import com.fendavan.sdk.http.ImageDownloadManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class RokoShareChannelAdapter extends BaseAdapter {

    private ImageDownloadManager fetcher;
    private List<RokoShareChannel> mList = new ArrayList<>();
    private LayoutInflater inflater;

    public RokoShareChannelAdapter(Context context, ImageDownloadManager fetcher) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fetcher = fetcher;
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
        // The position doubles as the id, so ids shift if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is supplied, and its holder is stored in
        // the view's tag for later reuse.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.channel_item, parent, false);

            holder.image = (ImageView) convertView.findViewById(R.id.share_item_id);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RokoShareChannel channel = mList.get(position);
        // A drawable on the channel takes priority over the remote image.
        if (channel.imageDrawable != null) {
            holder.image.setImageDrawable(channel.imageDrawable);
        } else if (channel.imageFileGroup != null
                && channel.imageFileGroup.files != null
                && channel.imageFileGroup.files.size() > 0) {
            String imageFile = channel.imageFileGroup.getFirstUrl();
            if (imageFile != null) {
                fetcher.loadImage(imageFile, holder.image);
            }
        }

        return convertView;
    }

    /**
     * Appends without notifying the list view.
     */
    public void addAll(Collection<RokoShareChannel> list) {
        mList.addAll(list);
    }

    class ViewHolder {
        ImageView image;
    }
}
