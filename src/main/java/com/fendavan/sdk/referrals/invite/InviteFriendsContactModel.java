/*
 * Holds a contact's name, phone and selection flag; instances sort by name using case-sensitive
 * String ordering.
 */
package com.fendavan.sdk.referrals.invite;

public class InviteFriendsContactModel implements Comparable<InviteFriendsContactModel> {
    public String name;
    public String phone;
    public boolean selected = false;

    public InviteFriendsContactModel(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    @Override
    public int compareTo(InviteFriendsContactModel another) {
        return this.name.compareTo(another.name);
    }
}
