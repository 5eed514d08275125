/*
 * Names the five share channels and gives each the lowercase string that keys its settings in the
 * share scheme. getByString maps such a string back to its constant.
 */
package com.fendavan.sdk.referrals.invite;

public enum InviteFriendsShareChannelType {

    EMAIL("email"),
    SMS("sms"),
    TWITTER("twitter"),
    FACEBOOK("facebook"),
    COPY("copy");

    private String typeAsString;

    InviteFriendsShareChannelType(String typeAsString) {
        this.typeAsString = typeAsString;
    }

    public String getTypeAsString() {
        return typeAsString;
    }

    /**
     * Matching is exact and case-sensitive: "sms" gives SMS, while "SMS", null or any other string
     * gives null.
     */
    public static InviteFriendsShareChannelType getByString(String type) {
        return  ("email".equals(type)) ? InviteFriendsShareChannelType.EMAIL:
                ("sms".equals(type)) ? InviteFriendsShareChannelType.SMS:
                ("twitter".equals(type)) ? InviteFriendsShareChannelType.TWITTER:
                ("facebook".equals(type)) ? InviteFriendsShareChannelType.FACEBOOK:
                ("copy".equals(type)) ? InviteFriendsShareChannelType.COPY:
                null;
    }

}
