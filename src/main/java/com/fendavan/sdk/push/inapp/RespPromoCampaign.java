/*
 * Holds the parsed reply for a promo campaign: the result wraps a campaign, and the campaign's
 * preview carries raw style strings for a promo message. The preview's two getters turn those
 * strings into Android values. Text alignment becomes a Gravity constant, and the color string
 * becomes a color int through RokoColorUtils, so views can read the getters instead of the raw
 * fields.
 */
package com.fendavan.sdk.push.inapp;

import android.text.TextUtils;
import android.view.Gravity;

import com.fendavan.sdk.base.BaseObject;
import com.fendavan.sdk.base.BasicResult;
import com.fendavan.sdk.base.ImageFileGroup;
import com.fendavan.sdk.base.TextFont;
import com.fendavan.sdk.push.InAppResponse;
import com.fendavan.sdk.tools.RokoColorUtils;

import java.io.Serializable;

public class RespPromoCampaign extends BasicResult {

    private static final long serialVersionUID = 1677163710553482915L;

    public PromoCampaign data;

    public static class PromoCampaign extends BaseObject {

        private static final long serialVersionUID = 8280922096033103142L;

        public PromoPreview preview;

        public String status;

        public String promoCode;

        public String refInfo;
    }

    public static class PromoPreview implements Serializable {

        private static final long serialVersionUID = -8647604213651372995L;

        public String backgroundColor;

        public String messageText;

        public TextFont messageTextFont;

        public String messageTextAlignment;

        public TextFont promoCodeFont;

        public boolean showImage;

        public ImageFileGroup imageFileGroup;

        public InAppResponse.InAppShare share;

        public InAppResponse.InAppNavigation navigation;

        /**
         * Only the exact lowercase words "center", "left" and "right" map to a gravity; null,
         * empty or any other value such as "Center" falls through to NO_GRAVITY.
         */
        public int getMessageTextAlignment() {
            if (!TextUtils.isEmpty(messageTextAlignment)) {
                if ("center".equals(messageTextAlignment)) {
                    // "center" maps to horizontal centering only, which leaves vertical placement
                    // to the view.
                    return Gravity.CENTER_HORIZONTAL;
                } else if ("left".equals(messageTextAlignment)) {
                    return Gravity.LEFT;
                } else if ("right".equals(messageTextAlignment)) {
                    return Gravity.RIGHT;
                }
            }
            return Gravity.NO_GRAVITY;
        }

        public int getBackgroundColor() {
            // The raw string goes straight to RokoColorUtils, so the result for null or malformed
            // input is decided there.
            return RokoColorUtils.getColor(backgroundColor);
        }
    }
}
