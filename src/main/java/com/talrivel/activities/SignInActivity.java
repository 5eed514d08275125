/*
 * Signs a user in or registers one through the App42 user service, then records who is signed in
 * in preferences and moves on to DashBoard. Each button first checks its fields with filled, then
 * starts a chain of asynchronous App42 calls. Sign-in authenticates, fetches the user, then the
 * current avatar. Registration creates the user, then its profile. Every chain ends in signedIn or
 * failed; both move to the UI thread and dismiss the dialog that signIn or register put in pd, so
 * pd is set before any callback can use it.
 */
package com.talrivel.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.talrivel.R;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.avatar.Avatar;
import com.shephertz.app42.paas.sdk.android.avatar.AvatarService;
import com.shephertz.app42.paas.sdk.android.user.User;
import com.shephertz.app42.paas.sdk.android.user.UserService;
import com.tramsun.libs.prefcompat.Pref;

/**
 * The first screen. Signs an App42 user in (user name, password) or registers a new one (also
 * e-mail and name), stores who is signed in for the other screens and opens DashBoard. A user who
 * is still signed in (LOGGED_IN 1) goes straight to DashBoard.
 */
public class SignInActivity extends AppCompatActivity {

    private EditText edtSignInUserName, edtSignInPassword, edtSignInEmail, edtSignInName;
    private UserService userService;
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView, so a signed-in user never sees the form; the early return
        // skips building the form because openDashBoard finishes this activity.
        if (Pref.getInt("LOGGED_IN") == 1) {
            openDashBoard();
            return;
        }
        setContentView(R.layout.activity_sign_in);
        userService = App42API.buildUserService();
        edtSignInUserName = (EditText) findViewById(R.id.edtSignInUserName);
        edtSignInPassword = (EditText) findViewById(R.id.edtSignInPassword);
        edtSignInEmail = (EditText) findViewById(R.id.edtSignInEmail);
        edtSignInName = (EditText) findViewById(R.id.edtSignInName);
        findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The non-short-circuit & calls filled on every field, so each empty field gets
                // its error mark in one tap, not only the first. The password is passed untrimmed,
                // unlike the user name.
                if (filled(edtSignInUserName) & filled(edtSignInPassword)) {
                    signIn(edtSignInUserName.getText().toString().trim(), edtSignInPassword.getText().toString());
                }
            }
        });
        findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same check over all four fields; with both e-mail and name empty, both show
                // their error at once.
                if (filled(edtSignInUserName) & filled(edtSignInPassword) & filled(edtSignInEmail) & filled(edtSignInName)) {
                    register(edtSignInUserName.getText().toString().trim(), edtSignInPassword.getText().toString(),
                            edtSignInEmail.getText().toString().trim(), edtSignInName.getText().toString().trim());
                }
            }
        });
    }

    /**
     * Whitespace-only text counts as empty: "   " returns false and marks the field with
     * signin_required.
     */
    private boolean filled(EditText field) {
        if (field.getText().toString().trim().isEmpty()) {
            field.setError(getString(R.string.signin_required));
            return false;
        }
        return true;
    }

    /**
     * A failed authenticate shows signin_wrong. A failed user fetch after a good password shows
     * signin_failed instead. The fetch supplies the e-mail and first name that are stored on
     * success.
     */
    private void signIn(final String userName, final String password) {
        pd = ProgressDialog.show(this, "", getString(R.string.signin_wait));
        userService.authenticate(userName, password, new App42CallBack() {
            public void onSuccess(Object response) {
                userService.getUser(userName, new App42CallBack() {
                    public void onSuccess(Object response) {
                        User user = (User) response;
                        // Falls back to the typed user name as the display name when the user has
                        // no profile.
                        String name = user.getProfile() != null ? user.getProfile().getFirstName() : userName;
                        withAvatar(userName, password, user.getEmail(), name);
                    }

                    public void onException(Exception ex) {
                        failed(R.string.signin_failed);
                    }
                });
            }

            public void onException(Exception ex) {
                failed(R.string.signin_wrong);
            }
        });
    }

    /**
     * Any failure of the avatar lookup still signs the user in, only with an empty picture URL.
     */
    private void withAvatar(final String userName, final String password, final String email, final String name) {
        AvatarService avatarService = App42API.buildAvatarService();
        avatarService.getCurrentAvatar(userName, new App42CallBack() {
            public void onSuccess(Object response) {
                signedIn(userName, password, email, name, ((Avatar) response).getURL());
            }

            public void onException(Exception ex) {
                // 4702: no picture yet
                signedIn(userName, password, email, name, "");
            }
        });
    }

    /**
     * The user is signed in only when both the create and the profile update succeed; either
     * failure shows register_failed. A new user starts with no picture.
     */
    private void register(final String userName, final String password, final String email, final String name) {
        pd = ProgressDialog.show(this, "", getString(R.string.signin_wait));
        userService.createUser(userName, password, email, new App42CallBack() {
            public void onSuccess(Object response) {
                User user = (User) response;
                User.Profile profile = user.new Profile();
                profile.setFirstName(name);
                user.setProfile(profile);
                userService.createOrUpdateProfile(user, new App42CallBack() {
                    public void onSuccess(Object response) {
                        signedIn(userName, password, email, name, "");
                    }

                    public void onException(Exception ex) {
                        failed(R.string.register_failed);
                    }
                });
            }

            public void onException(Exception ex) {
                failed(R.string.register_failed);
            }
        });
    }

    /**
     * Posted to the UI thread so the preference writes, dialog dismissal and activity start happen
     * there, whatever thread the App42 callback runs on. LOGGED_IN 1 is what onCreate checks to
     * skip the form next time, and PROFILE_DATA_FETCHED is reset to 0 on every sign-in.
     */
    private void signedIn(final String userName, final String password, final String email, final String name, final String img) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Pref.putString("USER_NAME", userName);
                Pref.putString("EMAIL_ID", email);
                Pref.putString("NAME", name);
                Pref.putString("USER_CURRENT_DP", img);
                Pref.putInt("LoginVia", 1);
                Pref.putInt("PROFILE_DATA_FETCHED", 0);
                Pref.putInt("LOGGED_IN", 1);
                pd.dismiss();
                openDashBoard();
            }
        });
    }

    /**
     * Dismisses the dialog and shows the given string resource; the form stays open, so the user
     * can correct the input and try again.
     */
    private void failed(final int message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pd.dismiss();
                Toast.makeText(SignInActivity.this, getString(message), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * finish removes this screen, so Back from DashBoard does not return to the form.
     */
    private void openDashBoard() {
        startActivity(new Intent(this, DashBoard.class));
        finish();
    }
}
