/*
 * Holds the settings for the invite screen: navigation banner, action buttons, invite message
 * texts, headline, background color and a UI-settings flag. Colors are kept as strings.
 */
package com.talrivel.reffer;

import com.fendavan.sdk.base.ImageFileGroup;
import com.fendavan.sdk.base.TextFont;

public class InviteFriendsScheme {

    /**
     * The nested classes are inner (non-static) classes, so creating any of them needs an
     * enclosing InviteFriendsScheme instance.
     */
    public class Navigation {
        public String bannerText;
        public TextFont bannerTextFont;
        public boolean backButtonEnabled;
        public TextFont backButtonTextFont;
        public boolean useTextForBackButton;
    }

    public class ActionButtons {
        public boolean closeButtonEnabled;
        public String closeButtonText;
        public TextFont closeButtonTextFont;
        public ImageFileGroup closeButtonImageFileGroup;
        public boolean useTextForCloseButton;
        public boolean shareButtonEnabled;
        public String shareButtonText;
        public String shareButtonColor;
        public TextFont shareButtonTextFont;
        public String inviteButtonText;
        public String inviteButtonColor;
        public TextFont inviteButtonTextFont;
    }


    public class InviteMessage {
        public String emailSubject;
        public String emailBody;
        /**
         * The dialog puts this text before the user's referral code in the SMS body. When it is
         * null, the body holds only the link.
         */
        public String smsText;
    }

    public class Headline {
        public String headlineText;
        public TextFont headlineTextFont;
    }

    public Navigation navigation;
    public ActionButtons actionButtons;
    public InviteMessage inviteMessage;
    public Headline headline;
    public String backgroundColor;
    public boolean useOwnUISettings;

}
