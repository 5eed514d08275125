/*
 * Stands in for the App42 client's avatar service: a new avatar's file is copied into the app's storage and
 * becomes the user's current one. Errors: 2000 no such user, 4702 the user has no avatar, 1400 missing parameter.
 */
package com.shephertz.app42.paas.sdk.android.avatar;

import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;
import com.shephertz.app42.paas.sdk.android.App42Store;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.shephertz.app42.paas.sdk.android.App42Store.AVATARS;

public class AvatarService {

    public void createAvatar(final String avatarName, final String userName, final String filePath, final String description, App42CallBack callBack) {
        // The callback has already run when createAvatar returns, because App42Store.answer calls
        // it synchronously; the App42 client answers only after its network round trip.
        App42Store.answer(callBack, () -> {
            App42Store.need(avatarName, userName, filePath);
            if (!App42Store.USERS.containsKey(userName)) {
                throw new App42Exception(404, 2000, "User by the name '" + userName + "' does not exist.");
            }
            Avatar avatar = new Avatar(avatarName, userName, App42Store.copy(filePath, "avatar", avatarName), description, new Date());
            List<Avatar> avatars = AVATARS.get(userName);
            if (avatars == null) AVATARS.put(userName, avatars = new ArrayList<>());
            for (Avatar a : avatars) a.current = false;
            avatar.current = true;
            avatars.add(avatar);
            return avatar;
        });
    }

    public void getCurrentAvatar(final String userName, App42CallBack callBack) {
        App42Store.answer(callBack, () -> {
            List<Avatar> avatars = AVATARS.get(userName);
            if (avatars != null) {
                for (Avatar a : avatars) {
                    if (a.current) return a;
                }
            }
            throw new App42Exception(404, 4702, "No current avatar for user '" + userName + "'.");
        });
    }
}
