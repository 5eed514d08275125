/*
 * Stands in for the App42 client's user service over the in-memory store.
 * Errors: 2000 no such user (name or e-mail), 2001 user name taken, 2002 name/password do not match,
 * 2003 e-mail taken, 1400 missing parameter.
 */
package com.shephertz.app42.paas.sdk.android.user;

import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;
import com.shephertz.app42.paas.sdk.android.App42Response;
import com.shephertz.app42.paas.sdk.android.App42Store;

import static com.shephertz.app42.paas.sdk.android.App42Store.USERS;

public class UserService {

    public void createUser(final String userName, final String password, final String email, App42CallBack callBack) {
        App42Store.answer(callBack, () -> {
            App42Store.need(userName, password, email);
            if (USERS.containsKey(userName)) {
                throw new App42Exception(400, 2001, "The request parameters are invalid. Username '" + userName + "' already exists.");
            }
            if (byEmail(email) != null) {
                throw new App42Exception(400, 2003, "The request parameters are invalid. User with emailId '" + email + "' already exists.");
            }
            User user = new User(userName, email);
            user.password = password;
            USERS.put(userName, user);
            return user.copy();
        });
    }

    public void authenticate(final String userName, final String password, App42CallBack callBack) {
        App42Store.answer(callBack, () -> {
            User user = find(userName);
            if (!user.password.equals(password)) {
                throw new App42Exception(401, 2002, "UserName/Password did not match. Authentication Failed.");
            }
            return user.copy();
        });
    }

    public void getUser(final String userName, App42CallBack callBack) {
        App42Store.answer(callBack, () -> find(userName).copy());
    }

    public void getUserByEmailId(final String email, App42CallBack callBack) {
        App42Store.answer(callBack, () -> {
            User user = byEmail(email);
            if (user == null) {
                throw new App42Exception(404, 2000, "User with emailId '" + email + "' does not exist.");
            }
            return user.copy();
        });
    }

    public void createOrUpdateProfile(final User user, App42CallBack callBack) {
        App42Store.answer(callBack, () -> {
            User stored = find(user.getUserName());
            stored.merge(user.getProfile());
            return stored.copy();
        });
    }

    public void changeUserPassword(final String userName, final String oldPassword, final String newPassword, App42CallBack callBack) {
        App42Store.answer(callBack, () -> {
            App42Store.need(newPassword);
            User user = find(userName);
            if (!user.password.equals(oldPassword)) {
                throw new App42Exception(401, 2002, "Old Password did not match for user '" + userName + "'.");
            }
            user.password = newPassword;
            return new App42Response("userName", userName);
        });
    }

    private static User find(String userName) {
        User user = USERS.get(userName);
        if (user == null) {
            throw new App42Exception(404, 2000, "User by the name '" + userName + "' does not exist.");
        }
        return user;
    }

    private static User byEmail(String email) {
        for (User user : USERS.values()) {
            if (user.email.equalsIgnoreCase(email)) return user;
        }
        return null;
    }
}
