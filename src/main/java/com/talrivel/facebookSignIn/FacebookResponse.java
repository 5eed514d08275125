/*
 * Callback interface for sign-in failure and success, a received FacebookUser profile, and
 * sign-out.
 */
package com.talrivel.facebookSignIn;

public interface FacebookResponse {
    void onFbSignInFail();

    void onFbSignInSuccess();

    void onFbProfileReceived(FacebookUser facebookUser);

    void onFBSignOut();
}
