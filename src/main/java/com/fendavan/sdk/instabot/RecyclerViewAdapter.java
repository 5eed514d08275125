/*
 * Binds a list of Balloon items to chat-bubble rows in a RecyclerView, one bot or user layout per
 * row. Each item's type ordinal serves as the view type, which onCreateViewHolder uses to pick the
 * layout. For a bot balloon not yet animated, a typing animation plays for
 * TYPING_ANIMATION_DURATION, and then the message is revealed and the item's animated flag is set
 * so later binds show the text directly. Bubble colors, text colors and the bot icon come from the
 * MessageStyle captured at construction.
 */
package com.fendavan.sdk.instabot;

import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.tools.RokoColorUtils;

import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter {

    /**
     * Delay in milliseconds passed to Handler.postDelayed before the typing indicator is swapped
     * for the message text.
     */
    private static final int TYPING_ANIMATION_DURATION = 1000;

    private List<Balloon> list;
    private InstabotResponse.Data.MessageStyle scheme;
    private String applicationName;

    /**
     * metaData must be non-null; only its message style and application name are read, once, here,
     * while the list is held by reference so its size and items are read on every call.
     */
    public RecyclerViewAdapter(List<Balloon> list, InstabotResponse.Data metaData) {
        this.list = list;
        this.scheme = metaData.messageStyle;
        this.applicationName = metaData.applicationName;
    }

    /**
     * Caches the child views of one row; user rows only use messageView, so the other lookups
     * there may find nothing without harm.
     */
    private class BalloonViewHolder extends RecyclerView.ViewHolder {

        ImageView imageIcon;
        TextView textIcon;
        TextView messageView;
        ImageView typingView;

        BalloonViewHolder(View itemView) {
            super(itemView);
            this.imageIcon = (ImageView) itemView.findViewById(R.id.imageIcon);
            this.textIcon = (TextView) itemView.findViewById(R.id.textIcon);
            this.messageView = (TextView) itemView.findViewById(R.id.balloon);
            this.typingView = (ImageView) itemView.findViewById(R.id.typingView);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Fallback view for any view type other than 0 or 1, so a holder is still returned.
        View v = new View(parent.getContext());
        // view types follow Balloon.Type ordinals: 0 = bot, 1 = user
        switch (viewType) {
            case 0:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.instabot_bot_chat_balloon, parent, false);
                break;
            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.instabot_user_chat_balloon, parent, false);
                break;
            default:
                break;
        }
        return new BalloonViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Balloon item = list.get(position);
        final BalloonViewHolder view = (BalloonViewHolder) holder;
        view.messageView.setText(item.message);
        if (item.font != null) {
            view.messageView.setTypeface(item.font);
        }
        if (item.type == Balloon.Type.BOT) {
            // The typingView drawable must be an AnimationDrawable or the cast below throws; the
            // text stays hidden until the delayed runnable restores it.
            if (!item.animated) {
                view.messageView.setVisibility(View.GONE);
                view.typingView.setVisibility(View.VISIBLE);
                ((AnimationDrawable) view.typingView.getDrawable()).start();
                // Runs on the thread that binds, normally the main thread, and marks the item
                // animated so a rebind after the delay skips the animation.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.typingView.setVisibility(View.GONE);
                        view.messageView.setVisibility(View.VISIBLE);
                        item.animated = true;
                    }
                }, TYPING_ANIMATION_DURATION);
            } else {
                view.typingView.setVisibility(View.GONE);
                view.messageView.setVisibility(View.VISIBLE);
            }

            // Bot rows show either the item's icon image or a one-letter text avatar, never both.
            if (scheme.useChatIcon) {
                view.imageIcon.setImageDrawable(item.icon);
                view.imageIcon.setVisibility(View.VISIBLE);
                view.textIcon.setVisibility(View.GONE);
            } else {
                // applicationName must be non-empty or substring throws; for example "Shop" shows
                // "S".
                view.textIcon.setText(applicationName.substring(0, 1));
                view.imageIcon.setVisibility(View.GONE);
                view.textIcon.setVisibility(View.VISIBLE);
            }

            Drawable background = view.messageView.getBackground();
            // A LightingColorFilter with multiply 0 discards the drawable's RGB and adds the style
            // color, so the bubble becomes that solid color while its shape and alpha remain.
            ColorFilter filter = new LightingColorFilter(0, RokoColorUtils.getColor(scheme.dialogueColor));
            background.setColorFilter(filter);
            view.messageView.setBackground(background);

            view.messageView.setTextColor(RokoColorUtils.getColor(scheme.dialogueTextColor));
        } else {
            // User rows only recolor the bubble and text; icons and the typing view are left
            // untouched.
            Drawable background = view.messageView.getBackground();
            ColorFilter filter = new LightingColorFilter(0, RokoColorUtils.getColor(scheme.userDialogueColor));
            background.setColorFilter(filter);
            view.messageView.setBackground(background);

            view.messageView.setTextColor(RokoColorUtils.getColor(scheme.userDialogueTextColor));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Ordinals must stay aligned with the cases in onCreateViewHolder: 0 for bot, 1 for user.
        return list.get(position).type.ordinal();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

}
