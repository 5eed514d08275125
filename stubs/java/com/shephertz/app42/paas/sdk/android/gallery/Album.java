/* Stands in for the App42 client's photo album: a user's named album and its photos (file URIs in the app's storage). */
package com.shephertz.app42.paas.sdk.android.gallery;

import java.util.ArrayList;

public class Album {

    private final String userName, name, description;
    final ArrayList<Photo> photoList = new ArrayList<>();

    Album(String userName, String name, String description) {
        this.userName = userName;
        this.name = name;
        this.description = description;
    }

    public String getUserName() {
        return userName;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<Photo> getPhotoList() {
        return photoList;
    }

    /** No thumbnails or short links here: every URL is the photo's file URI. */
    public static class Photo {
        private final String name, description, url;

        Photo(String name, String description, String url) {
            this.name = name;
            this.description = description;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getUrl() {
            return url;
        }

        public String getTinyUrl() {
            return url;
        }

        public String getThumbNailUrl() {
            return url;
        }

        public String getThumbNailTinyUrl() {
            return url;
        }
    }
}
