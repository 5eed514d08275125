/*
 * Stands in for the App42 client's buddy service over the in-memory store: friend requests with a message,
 * accept/reject, friends (both sides), and messages between friends.
 * Errors: 4600 user or buddy does not exist, 4601 a request between the two is already pending, 4602 no friend
 * requests, 4603 no pending request from that buddy, 4604 no friends, 4605 not friends, 4606 no messages,
 * 4613 already friends, 1400 missing parameter.
 */
package com.shephertz.app42.paas.sdk.android.buddy;

import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;
import com.shephertz.app42.paas.sdk.android.App42Store;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.shephertz.app42.paas.sdk.android.App42Store.FRIENDS;
import static com.shephertz.app42.paas.sdk.android.App42Store.MESSAGES;
import static com.shephertz.app42.paas.sdk.android.App42Store.REQUESTS;

public class BuddyService {

    public void sendFriendRequest(final String userName, final String buddyName, final String message, App42CallBack callBack) {
        // As with every method here, the callback runs on the caller's thread before
        // sendFriendRequest returns; the App42 client answers only after a network round trip.
        App42Store.answer(callBack, () -> {
            App42Store.need(userName, buddyName);
            if (!App42Store.USERS.containsKey(userName) || !App42Store.USERS.containsKey(buddyName)) {
                throw new App42Exception(404, 4600, "User '" + userName + "' or buddy '" + buddyName + "' does not exist.");
            }
            if (find(FRIENDS, userName, buddyName) != null) {
                throw new App42Exception(400, 4613, "'" + buddyName + "' is already a friend of '" + userName + "'.");
            }
            if (find(REQUESTS, userName, buddyName) != null || find(REQUESTS, buddyName, userName) != null) {
                throw new App42Exception(400, 4601, "A friend request between '" + userName + "' and '" + buddyName + "' is already pending.");
            }
            Buddy request = new Buddy(userName, buddyName, userName, message, null, new Date(), null);
            REQUESTS.add(request);
            return request;
        });
    }

    /** The requests others sent to userName; buddyName is the sender. */
    public void getFriendRequest(final String userName, App42CallBack callBack) {
        App42Store.answer(callBack, () -> {
            ArrayList<Buddy> list = new ArrayList<>();
            for (Buddy r : REQUESTS) {
                if (r.getBuddyName().equals(userName)) {
                    list.add(new Buddy(userName, r.getUserName(), r.getUserName(), r.getMessage(), null, r.getSendedOn(), null));
                }
            }
            return nonEmpty(list, 4602, "No friend requests found for '" + userName + "'.");
        });
    }

    public void acceptFriendRequest(final String userName, final String buddyName, App42CallBack callBack) {
        App42Store.answer(callBack, () -> {
            Buddy request = pending(userName, buddyName);
            Date now = new Date();
            Buddy mine = new Buddy(userName, buddyName, buddyName, request.getMessage(), null, request.getSendedOn(), now);
            FRIENDS.add(mine);
            FRIENDS.add(new Buddy(buddyName, userName, buddyName, request.getMessage(), null, request.getSendedOn(), now));
            return mine;
        });
    }

    public void rejectFriendRequest(final String userName, final String buddyName, App42CallBack callBack) {
        App42Store.answer(callBack, () -> {
            Buddy request = pending(userName, buddyName);
            return new Buddy(userName, buddyName, buddyName, request.getMessage(), null, request.getSendedOn(), null);
        });
    }

    public void getAllFriends(final String userName, App42CallBack callBack) {
        App42Store.answer(callBack, () -> {
            ArrayList<Buddy> list = new ArrayList<>();
            for (Buddy f : FRIENDS) {
                if (f.getUserName().equals(userName)) list.add(f);
            }
            return nonEmpty(list, 4604, "No friends found for '" + userName + "'.");
        });
    }

    public void sendMessageToFriend(final String userName, final String buddyName, final String message, App42CallBack callBack) {
        App42Store.answer(callBack, () -> {
            App42Store.need(userName, buddyName, message);
            if (find(FRIENDS, userName, buddyName) == null) {
                throw new App42Exception(400, 4605, "'" + buddyName + "' is not a friend of '" + userName + "'.");
            }
            Buddy sent = new Buddy(userName, buddyName, userName, message, App42Store.newId(), new Date(), null);
            MESSAGES.add(sent);
            return sent;
        });
    }

    /** The whole conversation of the two, oldest first, seen from userName (ownerName = who wrote it). */
    public void getAllMessagesFromBuddy(final String userName, final String buddyName, App42CallBack callBack) {
        App42Store.answer(callBack, () -> {
            ArrayList<Buddy> list = new ArrayList<>();
            for (Buddy m : MESSAGES) {
                if (m.getUserName().equals(userName) && m.getBuddyName().equals(buddyName)
                        || m.getUserName().equals(buddyName) && m.getBuddyName().equals(userName)) {
                    list.add(new Buddy(userName, buddyName, m.getOwnerName(), m.getMessage(), m.getMessageId(), m.getSendedOn(), null));
                }
            }
            return nonEmpty(list, 4606, "No messages between '" + userName + "' and '" + buddyName + "'.");
        });
    }

    private static Buddy find(List<Buddy> list, String userName, String buddyName) {
        for (Buddy b : list) {
            if (b.getUserName().equals(userName) && b.getBuddyName().equals(buddyName)) return b;
        }
        return null;
    }

    /** Takes the request buddyName sent to userName out of the pending ones. */
    private static Buddy pending(String userName, String buddyName) {
        Buddy request = find(REQUESTS, buddyName, userName);
        if (request == null) {
            throw new App42Exception(404, 4603, "No pending friend request from '" + buddyName + "' to '" + userName + "'.");
        }
        REQUESTS.remove(request);
        return request;
    }

    private static ArrayList<Buddy> nonEmpty(ArrayList<Buddy> list, int code, String details) {
        if (list.isEmpty()) throw new App42Exception(404, code, details);
        return list;
    }
}
