/*
 * Holds one contact's name and phone number, plus a selection flag.
 */
package com.talrivel.reffer;

public class InviteFriendsContactModel implements Comparable<InviteFriendsContactModel> {

    public String name, phone;
    public boolean selected = false;

    public InviteFriendsContactModel(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    @Override
    public int compareTo(InviteFriendsContactModel another) {
        // Orders by String.compareTo on names, which is case-sensitive, so "Zoe" sorts before
        // "adam".
        return this.name.compareTo(another.name);
    }
}
