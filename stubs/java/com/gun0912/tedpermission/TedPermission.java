/*
 * Stand-in for the TedPermission library: checks run-time permissions and asks the user for the missing
 * ones. All granted already: onPermissionGranted at once. Otherwise a headless support Fragment added to
 * the (Fragment)Activity asks for them; when the answer comes, all granted calls onPermissionGranted,
 * else the denied message (if set) is shown and its OK button calls onPermissionDenied with the denied ones.
 */
package com.gun0912.tedpermission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class TedPermission {

    private final Context context;
    private PermissionListener listener;
    private String deniedMessage;
    private String[] permissions = new String[0];

    public TedPermission(Context context) {
        this.context = context;
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setDeniedMessage(String deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void check() {
        if (denied(context, permissions).isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        Asker asker = new Asker();
        asker.request = this;
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                .add(asker, "TedPermission").commitAllowingStateLoss();
    }

    static ArrayList<String> denied(Context context, String[] permissions) {
        ArrayList<String> denied = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                denied.add(p);
            }
        }
        return denied;
    }

    /** Asks for the permissions from inside the activity and passes the answer on. */
    public static class Asker extends Fragment {

        TedPermission request;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (request == null) {
                // re-created by the system without its request: nothing to ask
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(request.permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            final TedPermission r = request;
            Context activity = getActivity();
            final ArrayList<String> denied = denied(activity, r.permissions);
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (denied.isEmpty()) {
                r.listener.onPermissionGranted();
            } else if (r.deniedMessage == null) {
                r.listener.onPermissionDenied(denied);
            } else {
                new AlertDialog.Builder(activity).setMessage(r.deniedMessage).setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                r.listener.onPermissionDenied(denied);
                            }
                        }).show();
            }
        }
    }
}
