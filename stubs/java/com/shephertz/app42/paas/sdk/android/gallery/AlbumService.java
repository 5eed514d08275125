/* Stands in for the App42 client's album service. Errors: 2501 the user has an album of that name, 1400 missing parameter. */
package com.shephertz.app42.paas.sdk.android.gallery;

import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;
import com.shephertz.app42.paas.sdk.android.App42Store;

public class AlbumService {

    public void createAlbum(final String userName, final String albumName, final String description, App42CallBack callBack) {
        App42Store.answer(callBack, () -> {
            App42Store.need(userName, albumName);
            String key = userName + "/" + albumName;
            if (App42Store.ALBUMS.containsKey(key)) {
                throw new App42Exception(400, 2501, "Album '" + albumName + "' of user '" + userName + "' already exists.");
            }
            App42Store.ALBUMS.put(key, new Album(userName, albumName, description));
            return new Album(userName, albumName, description);
        });
    }
}
