/*
 * Holds plain data describing the invite screen: headline, buttons, navigation, background color
 * and the SMS and email texts. The inner classes are not static, so each of their instances needs
 * an enclosing scheme. In these files the dialog reads only inviteMessage.smsText, and it
 * tolerates a null scheme, message or text.
 */
package com.fendavan.sdk.referrals.invite;

import com.fendavan.sdk.base.ImageFileGroup;
import com.fendavan.sdk.base.TextFont;

public class InviteFriendsScheme {

    public boolean useOwnUISettings;

    public Headline headline;
    public class Headline{
        public String headlineText;

        public TextFont headlineTextFont;
    };

    public ActionButtons actionButtons;
    public class ActionButtons {
        public String inviteButtonText;
        public TextFont inviteButtonTextFont;
        public String inviteButtonColor;
        public String shareButtonText;
        public TextFont shareButtonTextFont;
        public String shareButtonColor;
        public boolean shareButtonEnabled;


        //close
        public boolean closeButtonEnabled;
        public boolean useTextForCloseButton;
        public String closeButtonText;
        public TextFont closeButtonTextFont;
        public ImageFileGroup closeButtonImageFileGroup;
    }

    public Navigation navigation;

    public class Navigation {
        public String bannerText;
        public TextFont bannerTextFont;
        public boolean backButtonEnabled;
        public boolean useTextForBackButton;
        public TextFont backButtonTextFont;
    }

    public String backgroundColor;


    public InviteMessage inviteMessage;
    public class InviteMessage {
        /**
         * Placed before the referral code and a space in the SMS body. When null, the body holds
         * only a newline and the link.
         */
        public String smsText;
        public String emailSubject;
        public String emailBody;
    }

}
