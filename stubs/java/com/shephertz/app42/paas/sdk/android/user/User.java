/* Stands in for the App42 client's user: name, e-mail and profile (the password stays in the store). */
package com.shephertz.app42.paas.sdk.android.user;

import java.util.Date;

public class User {

    final String userName;
    final String email;
    String password;
    private Profile profile = new Profile();

    User(String userName, String email) {
        this.userName = userName;
        this.email = email;
    }

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    /** Takes the profile fields that are set in the given profile. */
    void merge(Profile from) {
        if (from == null) return;
        if (from.firstName != null) profile.firstName = from.firstName;
        if (from.lastName != null) profile.lastName = from.lastName;
        if (from.mobile != null) profile.mobile = from.mobile;
    }

    /** What a caller gets: a copy without the password, so changing it does not change the store. */
    User copy() {
        User user = new User(userName, email);
        user.merge(profile);
        return user;
    }

    public class Profile {
        String firstName;
        String lastName;
        String mobile;
        String sex;
        Date dateOfBirth;

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getSex() {
            return sex;
        }

        public Date getDateOfBirth() {
            return dateOfBirth;
        }
    }
}
