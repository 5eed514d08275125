/*
 * Lets a user edit their profile name, mobile number and picture, and change their password,
 * through the App42 user and avatar services. onCreate reads cached profile values and account
 * keys from Pref, builds the services, asks for storage read permission and prepares a spring that
 * shrinks the avatar while it is pressed. onCreateView fills the form from those cached values and
 * only then wires the listeners. Saving looks the user up by email, replaces the profile with the
 * typed name and number, and first uploads the picture as an avatar if one was chosen. It then
 * writes the profile and pops the "updateInfo" back-stack entry. A chosen picture enters through
 * the public setUpdatePic, which takes a file path, and the password dialog calls
 * changeUserPassword on its own.
 */
package com.talrivel.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivel.R;
import com.talrivel.utils.MainApplication;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;
import com.shephertz.app42.paas.sdk.android.avatar.Avatar;
import com.shephertz.app42.paas.sdk.android.avatar.AvatarService;
import com.shephertz.app42.paas.sdk.android.user.User;
import com.shephertz.app42.paas.sdk.android.user.UserService;
import com.squareup.picasso.Picasso;
import com.tramsun.libs.prefcompat.Pref;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class UpdateInfoFragment extends Fragment {

    /**
     * Form fields; their text is read when saving, so what is on screen at save time is what gets
     * written to the profile.
     */
    private EditText updateName, updateEmail, updateNum;
    private TextView lblChangePwd;
    /**
     * Set only by setUpdatePic; null means no new picture, and the save button then takes the path
     * without an avatar upload.
     */
    private File chosenFile;
    private CircleImageView updateProfilePic;
    private ImageView updateimgbg;
    private FloatingActionButton updateInfoBtn;
    /**
     * Shared by createProfile and both update paths, which hide or dismiss it from their
     * callbacks; it must be created before either path starts.
     */
    private ProgressDialog pdGetUserObject;

    private Dialog dialog;
    /**
     * Filled from the getUserByEmailId response and then given a new Profile before it is written
     * back.
     */
    private User user;
    /**
     * Created in onCreate, so it exists before the touch listener that drives it is attached in
     * onCreateView.
     */
    private Spring spring;
    /**
     * Flags passed to createProfile to choose the update path: 0 skips the avatar upload and 1
     * performs it.
     */
    private int WITHOUT_PROFILE_PIC = 0;
    private int WITH_PROFILE_PIC = 1;
    /**
     * username keys the password change and email keys the user lookup; both come from Pref in
     * onCreate.
     */
    private String username, email, pswd;
    /**
     * Cached profile values used to prefill the form; userImg is overwritten with the new avatar
     * URL after an upload.
     */
    private String name, mobi, userImg;

    UserService userService;
    private HashMap<String, String> otherMetaHeaders;
    AvatarService avatarService;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The button starts disabled and is enabled only by a text change in name or number, or by
        // a picked picture.
        View rootView = inflater.inflate(R.layout.update_info, container, false);
        updateName = (EditText) rootView.findViewById(R.id.updateName);
        updateEmail = (EditText) rootView.findViewById(R.id.updateEmail);
        updateNum = (EditText) rootView.findViewById(R.id.updateMobNum);
        updateInfoBtn = (FloatingActionButton) rootView.findViewById(R.id.updateBtn);
        updateInfoBtn.setEnabled(false);
        updateProfilePic = (CircleImageView) rootView.findViewById(R.id.update_profile_image);
        updateimgbg = (ImageView) rootView.findViewById(R.id.updateimgbg);
        lblChangePwd = (TextView) rootView.findViewById(R.id.lblChangePswd);

        getActivity().setTitle(getActivity().getResources().getString(R.string.update_info));
        // setupData runs before listeners, so filling the fields with cached values does not fire
        // the watchers and the save button stays disabled until the user edits.
        setupData();
        listeners();
        return rootView;
    }

    private void listeners() {

        // Any change to the number, even one that restores the old value, enables the save button;
        // nothing disables it again.
        updateNum.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateInfoBtn.setEnabled(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        updateName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateInfoBtn.setEnabled(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        lblChangePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePwd();
            }
        });

        // The choice of path depends only on whether a file was picked, not on which fields
        // changed.
        updateInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                RokoLogger.addEvents(new Event("Save Changes"));
                if (chosenFile == null)
                    createProfile(view, WITHOUT_PROFILE_PIC);
                else
                    createProfile(view, WITH_PROFILE_PIC);
            }
        });

        // Press shrinks the avatar through the spring, and release or cancel restores it and opens
        // the image picker. Returning true consumes the DOWN event so that the UP or CANCEL event
        // for the same gesture reaches this listener.
        updateProfilePic.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        spring.setEndValue(1f);
                        break;
                    case MotionEvent.ACTION_UP:
                        spring.setEndValue(0f);
                        selectImage();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        spring.setEndValue(0f);
                        selectImage();
                        break;
                }
                return true;
            }
        });

    }

    /**
     * Records the picked file, enables saving and previews it in both the round avatar and the
     * background view, each center-cropped to 500 by 500 pixels. The file is uploaded only later,
     * when the save button is pressed.
     */
    public void setUpdatePic(String filePath) {
        chosenFile = new File(filePath);
        updateInfoBtn.setEnabled(true);
        Picasso.with(getActivity())
                .load(chosenFile)
                .centerCrop()
                .resize(500, 500)
                .into(updateProfilePic);
        Picasso.with(getActivity())
                .load(chosenFile)
                .centerCrop()
                .resize(500, 500)
                .into(updateimgbg);
    }

    /**
     * Builds a title-less dialog with a transparent background and a custom enter and exit
     * animation, then attaches the submit handler after showing it. The dialog is kept in a field
     * so that the API callbacks can dismiss it.
     */
    private void changePwd() {
        dialog = new Dialog(getActivity());
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
        dialog.setContentView(R.layout.dialog_chnge_pwd);
        final TextInputLayout tiOldPwd = (TextInputLayout) dialog.findViewById(R.id.edit_layout_oldPwd);
        final TextInputLayout tiNewPwd = (TextInputLayout) dialog.findViewById(R.id.edit_layout_newPwd);
        final TextInputLayout tiRepeatNewPwd = (TextInputLayout) dialog.findViewById(R.id.edit_layout_repeatPwd);
        final EditText edtOldPwd = (EditText) dialog.findViewById(R.id.edit_oldPwd);
        final EditText edtNewPwd = (EditText) dialog.findViewById(R.id.edit_newPwd);
        final EditText edtRepeatNewPwd = (EditText) dialog.findViewById(R.id.edit_RepeatPwd);
        FloatingActionButton btnChangePwd = (FloatingActionButton) dialog.findViewById(R.id.updatePwd);
        dialog.show();

        btnChangePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three fields must be non-empty after trimming. The match check then compares
                // the untrimmed text, so "abc" and "abc " count as different passwords.
                if (!edtOldPwd.getText().toString().trim().isEmpty() &&
                        !edtNewPwd.getText().toString().trim().isEmpty() &&
                        !edtRepeatNewPwd.getText().toString().trim().isEmpty())
                    if (!edtNewPwd.getText().toString().equals(edtRepeatNewPwd.getText().toString())) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.password_do_not_match), Toast.LENGTH_SHORT).show();
                    } else changePwdAPICall();
                else validations();
            }

            // Sends the untrimmed old and new passwords. Both outcomes dismiss the progress and
            // the dialog on the UI thread, and are skipped if the fragment has lost its activity.
            private void changePwdAPICall() {
                final ProgressDialog pd = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.loading2));
                userService.changeUserPassword(username, edtOldPwd.getText().toString(), edtNewPwd.getText().toString(), new App42CallBack() {
                    @Override
                    public void onSuccess(Object object) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pd.dismiss();
                                    dialog.dismiss();

                                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.password_changed), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pd.dismiss();
                                    dialog.dismiss();

                                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }

            // Flags only the first empty field, checked in the order old, new, repeat. Errors
            // already set on other fields are never cleared here.
            private void validations() {
                if (edtOldPwd.getText().toString().trim().isEmpty()) {
                    tiOldPwd.setError(getActivity().getResources().getString(R.string.required_field));
                }
                else if (edtNewPwd.getText().toString().trim().isEmpty()) {
                    tiNewPwd.setError(getActivity().getResources().getString(R.string.required_field));
                }
                else if (edtRepeatNewPwd.getText().toString().trim().isEmpty()) {
                    tiRepeatNewPwd.setError(getActivity().getResources().getString(R.string.required_field));
                }
            }

        });
    }

    /**
     * Shows the shared progress dialog before branching; each update path is responsible for
     * hiding or dismissing it.
     */
    private void createProfile(View view, int userImg) {
        pdGetUserObject = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.please_wait2));
        if (userImg == WITHOUT_PROFILE_PIC) {
            updateInfoWithoutProfilePic();
        } else updateInfoWithPic();
    }

    /**
     * Callback chain: look up the user by email, replace the profile, upload the avatar, store its
     * URL, broadcast the change, write the profile, then update caches and leave the screen. A
     * failure at any step hides the progress and stops the chain.
     */
    private void updateInfoWithPic() {
        userService.getUserByEmailId(email, new App42CallBack() {
            @Override
            public void onSuccess(Object response) {
                user = (User) response;

                // A fresh Profile holds only first name and mobile, so any other profile fields on
                // the fetched user are replaced.
                User.Profile profile = user.new Profile();
                profile.setFirstName(updateName.getText().toString());
                profile.setMobile(updateNum.getText().toString());
                user.setProfile(profile);

                Random random = new Random();
                // The avatar name is the file name followed by a random int, so "me.jpg" with 5821
                // becomes "me.jpg5821", and a negative draw gives names like "me.jpg-77". The
                // upload reads chosenFile's path directly.
                avatarService.createAvatar(chosenFile.getName() + random.nextInt(), user.getUserName(), chosenFile.getPath(), "xcvc", new App42CallBack() {
                    @Override
                    public void onSuccess(Object response) {
                        Avatar avatar = (Avatar) response;
                        Log.i("imageurl", avatar.getURL());
                        // The URL is stored in the userImg field and in both Pref stores before
                        // the profile write, so the new picture stays cached even if the later
                        // profile update fails.
                        userImg = avatar.getURL();
                        Pref.from("Profile_Data").putString("userimg", userImg);
                        Pref.putString("USER_CURRENT_DP", avatar.getURL());
                        // Sent before the profile write finishes, so receivers of "updateDP" see
                        // the new picture URL already in Pref.
                        updateDpBroadcast();
                        userService.createOrUpdateProfile(user, new App42CallBack() {
                            @Override
                            public void onSuccess(Object response) {
                                // This local user shadows the field and holds the server's updated
                                // copy, which becomes the app-wide user on MainApplication.
                                User user = (User) response;
                                MainApplication main = MainApplication.getInstance();
                                main.setUser(user);
                                Pref.putString("USER_NAME", user.getUserName());
                                Pref.putString("EMAIL_ID", user.getEmail());
                                // Cache updates and the back-stack pop are skipped when the
                                // fragment is detached; the Pref keys written before this check
                                // are stored either way.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pdGetUserObject.hide();
                                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.updated_Successfully), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    Pref.from("Profile_Data").putString("name", user.getProfile().getFirstName());
                                    Pref.from("Profile_Data").putString("mobi", user.getProfile().getMobile());
                                    Pref.from("Profile_Data").putString("userimg", userImg);
                                    Pref.putInt("SETUP_PROFILE", 1);
                                    // Resets the fetched flag to 0 after a successful update.
                                    Pref.putInt("PROFILE_DATA_FETCHED", 0);
                                    // Pops the "updateInfo" entry and everything above it, closing
                                    // this screen.
                                    getActivity().getSupportFragmentManager().popBackStack("updateInfo", FragmentManager.POP_BACK_STACK_INCLUSIVE);

                                }
                            }

                            @Override
                            public void onException(Exception e) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pdGetUserObject.hide();
                                        }
                                    });
                                }
                            }
                        });
                    }

                    @Override
                    public void onException(Exception e) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pdGetUserObject.hide();
                                }
                            });
                        }
                        // Only written to standard output; the user sees the progress disappear
                        // and no message.
                        System.out.print(e.getMessage().toString());
                    }
                });
            }

            @Override
            public void onException(Exception e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pdGetUserObject.hide();
                        }
                    });
                }
                System.out.print(e.getMessage().toString());
            }
        });
    }

    /**
     * Same lookup and profile replacement as the picture path, but with no avatar upload and no
     * cache update for name or number. Only PROFILE_DATA_FETCHED is reset, and the screen is
     * popped.
     */
    private void updateInfoWithoutProfilePic() {
        userService.getUserByEmailId(email, new App42CallBack() {
            public void onSuccess(Object response) {
                user = (User) response;

                User.Profile profile = user.new Profile();
                profile.setFirstName(updateName.getText().toString());
                profile.setMobile(updateNum.getText().toString());
                user.setProfile(profile);

                userService.createOrUpdateProfile(user, new App42CallBack() {
                    @Override
                    public void onSuccess(Object object) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Exceptions from the toast or the pop, such as when the
                                    // activity has gone between the check and this run, are caught
                                    // and ignored.
                                    try {
                                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.updated_Successfully), Toast.LENGTH_SHORT).show();
                                        Pref.putInt("PROFILE_DATA_FETCHED", 0);
                                        getActivity().getSupportFragmentManager().popBackStack("updateInfo", FragmentManager.POP_BACK_STACK_INCLUSIVE);

                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                        // Only closes the progress, with no message and without leaving the
                        // screen.
                        pdGetUserObject.dismiss();
                    }
                });
                // Runs right after the profile write is started, so the progress closes before
                // that write's result arrives.
                pdGetUserObject.dismiss();
            }

            // The failure is cast to App42Exception and a toast is shown only when its app error
            // code is 0; any other code closes the progress silently.
            public void onException(Exception ex) {
                pdGetUserObject.dismiss();
                App42Exception exception = ((App42Exception) ex);
                int appErrorCode = exception.getAppErrorCode();
                if (appErrorCode == 0) {
                    try {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {e.printStackTrace();}
                }
            }
        });
    }


    /**
     * Sends a broadcast with action "updateDP" and no extras; any exception, such as from a
     * detached fragment, is swallowed.
     */
    public void updateDpBroadcast() {
        try {
            Intent in = new Intent("updateDP");
            getActivity().sendBroadcast(in);
        } catch (Exception e) {
        }
    }

    /**
     * Fills the form from the values cached in onCreate. A null or empty URL falls into the catch,
     * leaving the views without that image.
     */
    private void setupData() {

        updateName.setText(name);
        updateEmail.setText(email);
        updateNum.setText(mobi);
        try {
            Picasso.with(getActivity())
                    .load(userImg)
                    .placeholder(R.drawable.blank_profile)
                    .centerCrop()
                    .resize(500, 500)
                    .into(updateProfilePic);
            Picasso.with(getActivity())
                    .load(userImg)
                    .centerCrop()
                    .resize(500, 500)
                    .into(updateimgbg);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Profile_Data holds the cached display values. The email read here is overwritten three
        // lines later by EMAIL_ID, which is the value both the form and the user lookup use.
        name = Pref.from("Profile_Data").getString("name");
        email = Pref.from("Profile_Data").getString("email");
        mobi = Pref.from("Profile_Data").getString("mobi");
        userImg = Pref.from("Profile_Data").getString("userimg");

        username = Pref.getString("USER_NAME");
        email = Pref.getString("EMAIL_ID");
        pswd = Pref.getString("PSWD");

        // Services are built here and not in onCreateView, so they exist before any listener can
        // start a call.
        buildAPiService();
        setPermissions();
        initializeSpringEffect();
    }

    private void buildAPiService() {
        otherMetaHeaders = new HashMap<String, String>();
        userService = App42API.buildUserService();
        avatarService = App42API.buildAvatarService();
    }

    private void initializeSpringEffect() {
        SpringSystem springSystem = SpringSystem.create();
        try {
            spring = springSystem.createSpring();
            spring.addListener(new SimpleSpringListener() {
                @Override
                public void onSpringUpdate(Spring spring) {
                    float value = (float) spring.getCurrentValue();
                    // Maps spring value to scale: 0 gives 1.0 (full size) and 1 gives 0.5, so a
                    // full press halves the avatar in both axes.
                    float scale = 1f - (value * 0.5f);
                    updateProfilePic.setScaleX(scale);
                    updateProfilePic.setScaleY(scale);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setPermissions() {
        checkRuntimePermissions();
    }

    /**
     * Requests READ_EXTERNAL_STORAGE with a denial message. Both callbacks are empty, so the
     * result changes nothing here.
     */
    private void checkRuntimePermissions() {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            }

        };

        new TedPermission(getActivity())
                .setPermissionListener(permissionlistener)
                .setDeniedMessage(getActivity().getResources().getString(R.string.reject_permission))
                .setPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                .check();
    }


    /**
     * Builds a Profile with the given first name and mobile and an empty last name, and sets it on
     * the user field, which must already be loaded.
     */
    private void setProfileData(String userFName, String mobileNum) {
        User.Profile profile = user.new Profile();
        profile.setFirstName(userFName);
        profile.setLastName("");
        profile.setMobile(mobileNum);
        user.setProfile(profile);
    }

    /**
     * The activity, not the fragment, starts the picker with request code 121. The result
     * therefore goes to the host activity's onActivityResult and not to this fragment.
     */
    private void selectImage() {
        int CODE = 121;
        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        getActivity().startActivityForResult(Intent.createChooser(intent, "Select File"), CODE);
    }

    /**
     * Looks up the file path in the media store's DATA column for a content Uri and returns it
     * from the first row. It assumes the query returns a cursor with at least one row.
     */
    @SuppressWarnings("deprecation")
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
}
