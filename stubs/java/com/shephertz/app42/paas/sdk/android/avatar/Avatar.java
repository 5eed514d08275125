/* Stands in for the App42 client's avatar: a user's picture (file URI in the app's storage), one of them current. */
package com.shephertz.app42.paas.sdk.android.avatar;

import java.util.Date;

public class Avatar {

    private final String name, userName, url, description;
    private final Date createdOn;
    boolean current;

    Avatar(String name, String userName, String url, String description, Date createdOn) {
        this.name = name;
        this.userName = userName;
        this.url = url;
        this.description = description;
        this.createdOn = createdOn;
    }

    public String getName() {
        return name;
    }

    public String getUserName() {
        return userName;
    }

    public String getURL() {
        return url;
    }

    /** No short links here: the same file URI. */
    public String getTinyURL() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public boolean isCurrent() {
        return current;
    }
}
