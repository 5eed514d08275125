/*
 * Holds a user's ID, email, name, gender, picture URLs, bio and about text as public strings, plus
 * a raw JSONObject response.
 */
package com.talrivel.facebookSignIn;

import org.json.JSONObject;

public class FacebookUser {
    public String facebookID;
    public String email;
    public String name;
    public String gender;
    public String profilePic;
    public String coverPicUrl;
    public String bio;
    public String about;
    public JSONObject response;

}
