package com.talrivel.utils;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.NavigationView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrivel.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Counts the approved travellers (accepted buddies) of one fetch and shows the count on the drawer
 * item nav_travellers of the given activity. Make one per fetch and call setGiftItem for each buddy.
 */
public class ApprovedRequestCount {

    private final Activity activity;
    private final Set<String> buddies = new HashSet<>();

    public ApprovedRequestCount(Context context) {
        this.activity = (Activity) context;
    }

    public void setGiftItem(String buddyName) {
        final int count;
        synchronized (buddies) {
            buddies.add(buddyName);
            count = buddies.size();
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NavigationView navigation = (NavigationView) activity.findViewById(R.id.nav_view);
                RelativeLayout rview = (RelativeLayout) navigation.getMenu().findItem(R.id.nav_travellers)
                        .getActionView();
                TextView view = (TextView) rview.getChildAt(0);
                view.setText(String.valueOf(count));
            }
        });
    }
}
