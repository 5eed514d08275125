package com.fendavan.sdk.base;

import android.graphics.drawable.Drawable;

import com.fendavan.sdk.referrals.invite.InviteFriendsShareChannelType;

import java.io.Serializable;

/**
 * One channel of the referral share scheme; type holds the channel name ("email", "sms", ...).
 */
public class RokoReferralsChannel implements Serializable {

    private static final long serialVersionUID = 1L;

    public String type;
    public boolean enabled;
    public String headerText;
    public String bodyText;
    public String footerText;
    public String subjectText;
    public ImageFileGroup imageFileGroup;
    /**
     * Set by the app in place of the portal image; never sent or parsed.
     */
    public transient Drawable imageDrawable;

    public InviteFriendsShareChannelType getChannelType() {
        return InviteFriendsShareChannelType.getByString(type);
    }
}
