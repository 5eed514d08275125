/*
 * Stands in for the App42 client's photo service: the photo's file is copied into the app's storage and added to
 * the album; the answer is the album with the added photo. Errors: 2500 no such album, 1400 missing parameter or file.
 */
package com.shephertz.app42.paas.sdk.android.gallery;

import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;
import com.shephertz.app42.paas.sdk.android.App42Store;

public class PhotoService {

    public void addPhoto(final String userName, final String albumName, final String photoName, final String description, final String filePath, App42CallBack callBack) {
        App42Store.answer(callBack, () -> {
            App42Store.need(photoName, filePath);
            Album album = App42Store.ALBUMS.get(userName + "/" + albumName);
            if (album == null) {
                throw new App42Exception(404, 2500, "Album '" + albumName + "' of user '" + userName + "' does not exist.");
            }
            Album.Photo photo = new Album.Photo(photoName, description, App42Store.copy(filePath, "photo", photoName));
            album.photoList.add(photo);
            Album answer = new Album(userName, albumName, album.getDescription());
            answer.photoList.add(photo);
            return answer;
        });
    }
}
